package com.g1.dcg.graph.util;

import java.util.Iterator;
import java.util.function.Function;

/**
 * Converting iterator for when an Iterator is passed to a method in this class as an iterator of type
 * O, the converter will be used to convert each element into an element of type O.
 *
 *
 * @param <I> The type in the iterator
 * @param <O> The type for the element to be converted to
 */
public class ConvertingIterator<I, O> implements Iterator<O> {
    /**
     * Iteration state is held by this iterator; the converter only maps each element as it is
     * returned.
     */
    private final Iterator<I> iterator;
    private final Function<I, O> converter;

    /**
     * Constructor creates a converting iterator
     *
     * @param iterator Iterator to be converted
     * @param converter Lambda of the converter
     */
    public ConvertingIterator(Iterator<I> iterator, Function<I, O> converter) {
        this.iterator = iterator;
        this.converter = converter;
    }

    /** {@inheritDoc} */
    @Override
    public O next() {
        // The converter runs lazily, once per next() call, and runs again if the same position is
        // read again.
        return converter.apply(iterator.next());
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }
}
