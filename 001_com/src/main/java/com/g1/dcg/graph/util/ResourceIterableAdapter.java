package com.g1.dcg.graph.util;

import java.util.function.Function;

import org.neo4j.graphdb.ResourceIterable;
import org.neo4j.graphdb.ResourceIterator;

/**
 * Adapts a {@link ResourceIterable} to one with a different element type.
 *
 * @param <I> the element type of the wrapped iterable
 * @param <O> the element type produced by the converter
 */
public class ResourceIterableAdapter<I, O> implements ResourceIterable<O> {

    private final ResourceIterable<I> resourceIterable;

    private final Function<I, O> converter;

    /**
     * The converter is applied lazily, once for each element, as the iterator is consumed.
     */
    public ResourceIterableAdapter(ResourceIterable<I> resourceIterable, Function<I, O> converter) {
        this.resourceIterable = resourceIterable;
        this.converter = converter;
    }

    @Override
    public ResourceIterator<O> iterator() {
        // Each call opens a new underlying iterator; closing the returned iterator is expected to
        // release that iterator's resources.
        return new com.g1.dcg.graph.util.ConvertingResourceIterator<>(resourceIterable.iterator(), converter);
    }

}
