package com.g1.dcg.graph.tinkerpop;

import com.g1.dcg.graph.util.ConvertingIterator;

import java.util.function.Function;

import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;

/**
 * Converting iterator for CloseableIterators: each element is converted as it is read, and
 * closing passes through to the source.
 *
 * @param <I> The type in the iterator
 * @param <O> The type for the element to be converted into
 */
public class ConvertingCloseableIterator<I, O> extends ConvertingIterator<I, O> implements CloseableIterator<O> {

    private final CloseableIterator<I> closeableIterator;

    public ConvertingCloseableIterator(CloseableIterator<I> closeableIterator, Function<I, O> converter) {
        // The same iterator is the source to convert and the one to close.
        super(closeableIterator, converter);
        this.closeableIterator = closeableIterator;
    }

    @Override
    public void close() {
        // Closing skips the converter, so elements not yet read are never converted.
        closeableIterator.close();
    }
}
