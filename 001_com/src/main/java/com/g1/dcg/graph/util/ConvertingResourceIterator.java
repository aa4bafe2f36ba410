package com.g1.dcg.graph.util;

import java.util.function.Function;

import org.neo4j.graphdb.ResourceIterator;

/**
 * Converting iterator for ResourceIterators
 *
 *
 * @param <I> The type in the iterator
 * @param <O> The type for the element to be converted into
 */
public class ConvertingResourceIterator<I, O> extends ConvertingIterator<I, O> implements ResourceIterator<O> {
    /**
     * A typed reference is kept because the superclass holds only a plain Iterator, which has no
     * close().
     */
    private final ResourceIterator<I> resourceIterator;

    /**
     * Constructor creates a converting iterator
     *
     * @param resourceIterator Iterator that implements ResourceIterator to be converted
     * @param converter Lambda of the converter
     */
    public ConvertingResourceIterator(ResourceIterator<I> resourceIterator, Function<I, O> converter) {
        super(resourceIterator, converter);
        this.resourceIterator = resourceIterator;
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        // Closing passes through to the source, so the underlying resources are released.
        resourceIterator.close();
    }
}
