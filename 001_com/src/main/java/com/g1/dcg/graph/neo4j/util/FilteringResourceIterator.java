package com.g1.dcg.graph.neo4j.util;

import com.g1.dcg.graph.util.Filter;

import java.util.NoSuchElementException;

import org.neo4j.graphdb.ResourceIterator;

/**
 * A {@link ResourceIterator} that returns only the elements of another one that the filter
 * accepts. Closing it closes the filtered iterator.
 *
 * @param <T> the element type
 */
public class FilteringResourceIterator<T> implements ResourceIterator<T> {

    private final ResourceIterator<T> iterator;
    private final Filter<T> filter;

    /**
     * True when nextValue holds an accepted element that has not been returned yet.
     */
    private boolean ahead = false;
    private T nextValue;

    public FilteringResourceIterator(ResourceIterator<T> iterator, Filter<T> filter) {
        this.iterator = iterator;
        this.filter = filter;
    }

    @Override
    public boolean hasNext() {
        // Reads ahead until an accepted element is found or the source ends; rejected elements are
        // consumed. Once an element is held, further calls do not advance.
        while (!ahead && iterator.hasNext()) {
            T value = iterator.next();
            if (filter.accept(value)) {
                nextValue = value;
                ahead = true;
            }
        }
        return ahead;
    }

    @Override
    public T next() {
        // hasNext fills nextValue; on an exhausted source this throws NoSuchElementException.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ahead = false;
        T value = nextValue;
        // Cleared so the iterator holds no reference to an element it has returned.
        nextValue = null;
        return value;
    }

    @Override
    public void close() {
        iterator.close();
    }
}
