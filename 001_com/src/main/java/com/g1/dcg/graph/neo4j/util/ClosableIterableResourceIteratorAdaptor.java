package com.g1.dcg.graph.neo4j.util;

import com.g1.dcg.graph.util.CloseableIterable;

import java.util.Iterator;

import org.neo4j.graphdb.ResourceIterator;

/**
 * Adapts a {@link CloseableIterable} to a Neo4j {@link ResourceIterator}: the elements are read
 * from one iterator of the iterable, and closing the iterator closes the iterable.
 *
 * @param <T> the element type
 */
public class ClosableIterableResourceIteratorAdaptor<T> implements ResourceIterator<T> {

    private final CloseableIterable<T> iterable;

    /**
     * Opened on first use, so an adaptor that is only closed never starts an iteration.
     */
    private Iterator<T> iterator;

    /**
     * Closing the adaptor closes the iterable, so the iterable must not be used once the adaptor
     * is closed.
     */
    public ClosableIterableResourceIteratorAdaptor(CloseableIterable<T> iterable) {
        this.iterable = iterable;
    }

    private Iterator<T> getIterator() {
        if (iterator == null) {
            iterator = iterable.iterator();
        }
        return iterator;
    }

    @Override
    public boolean hasNext() {
        return getIterator().hasNext();
    }

    @Override
    public T next() {
        return getIterator().next();
    }

    @Override
    public void remove() {
        // Delegated, so removal works only where the iterable's iterator supports it.
        getIterator().remove();
    }

    @Override
    public void close() {
        iterable.close();
    }
}
