/*
 * Adapts a plain iterator plus a separate closeable resource to TinkerPop's CloseableIterator, so
 * iteration reads from the iterator and close releases the resource. emptyIterator returns one
 * shared empty instance for any element type.
 */
package com.g1.dcg.graph.tinkerpop;

import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;

import java.util.Iterator;

import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;

public class CloseableIteratorImpl<T> implements CloseableIterator<T> {
    
    /**
     * Built over an empty closeable iterable, so it yields no elements.
     */
    private static final CloseableIteratorImpl<?> EMPTY_ITERATOR = new CloseableIteratorImpl<>(CollectionUtils.emptyCloseableIterable());
    
    private final AutoCloseable closeable;
    private final Iterator<T> iterator;

    /**
     * Takes the iterator once, here; the iterable itself is what close releases.
     */
    public CloseableIteratorImpl(CloseableIterable<T> closeableIterable) {
        closeable = closeableIterable;
        iterator = closeableIterable.iterator();
    }

    public CloseableIteratorImpl(AutoCloseable closeable, Iterator<T> iterator) {
        this.closeable = closeable;
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public T next() {
        return iterator.next();
    }

    @Override
    public void close() {
        // Goes through closeUnchecked because CloseableIterator.close declares no checked
        // exception while AutoCloseable.close does.
        CollectionUtils.closeUnchecked(closeable);
    }

    /**
     * One shared instance serves every element type because it never yields an element of any
     * type.
     */
    @SuppressWarnings("unchecked")
    public static <E> CloseableIterator<E> emptyIterator() {
        return (CloseableIterator<E>)EMPTY_ITERATOR;
    }
}
