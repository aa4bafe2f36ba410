/*
 * Combines Iterable with Closeable and narrows close() to throw no checked exception. One
 * stateless EMPTY_ITERABLE is shared, and emptyIterable() returns it for any element type.
 */
package com.g1.dcg.graph.util;

import java.io.Closeable;
import java.util.Collections;
import java.util.Iterator;

public interface CloseableIterable<T> extends Iterable<T>, Closeable
{
    CloseableIterable EMPTY_ITERABLE = new CloseableIterable()
    {
        @Override
        public Iterator iterator()
        {
            return Collections.emptyList().iterator();
        }

        @Override
        public void close()
        {

        }

        @Override
        public boolean isEmpty()
        {
            return true;
        }

        @Override
        public String toString()
        {
            return "EMPTY_CLOSEABLE_ITERABLE";
        }
    };

    @SuppressWarnings({"unchecked", "SameReturnValue"})
    static <E> CloseableIterable<E> emptyIterable()
    {
        return EMPTY_ITERABLE;
    }

    @Override
    void close();

    /**
     * Answers false unless overridden, so true comes only from implementations that actually
     * check.
     */
    default boolean isEmpty()
    {
        return false;
    }
}
