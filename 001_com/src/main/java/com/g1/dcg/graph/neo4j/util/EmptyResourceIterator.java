package com.g1.dcg.graph.neo4j.util;

import java.util.NoSuchElementException;

import org.neo4j.graphdb.ResourceIterator;

/**
 * A {@link ResourceIterator} with no elements and no resources to release.
 *
 * @param <T> the element type
 */
public class EmptyResourceIterator<T> implements ResourceIterator<T> {

    /**
     * Shared, stateless instance; closing it has no effect.
     */
    @SuppressWarnings("rawtypes")
    private static final EmptyResourceIterator EMPTY = new EmptyResourceIterator();

    /**
     * The cast is sound for every T because this iterator never returns an element.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResourceIterator<T> emptyResourceIterator() {
        return EMPTY;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public T next() {
        throw new NoSuchElementException();
    }

    /**
     * Nothing to release; may be called any number of times. remove keeps Iterator's default,
     * which throws.
     */
    @Override
    public void close() {
    }
}
