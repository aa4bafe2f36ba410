package com.g1.dcg.graph.util;

import java.util.function.Function;

import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.index.IndexHits;

/**
 * Wraps an {@link IndexHits} with application of a converter to all returned results.
 *
 * @param <I> type of the underlying Iterator
 * @param <O> type of the converter Iterator
 */
public class IndexHitsConverter<I, O> extends ConvertingResourceIterator<I, O> implements IndexHits<O>
{
    private final IndexHits<I> indexHits;
    private final Function<I, O> converter;

    public IndexHitsConverter(IndexHits<I> indexHits, Function<I, O> converter)
    {
        super(indexHits, converter);
        this.indexHits = indexHits;
        this.converter = converter;
    }

    @Override
    public int size()
    {
        return indexHits.size();
    }

    @Override
    public void close()
    {
        indexHits.close();
    }

    @Override
    public O getSingle()
    {
        // The converter receives whatever getSingle returns, so it must handle a null when there
        // are no hits.
        return converter.apply(indexHits.getSingle());
    }

    @Override
    public float currentScore()
    {
        return indexHits.currentScore();
    }

    @Override
    public ResourceIterator<O> iterator()
    {
        // Returns itself, so the hits can be iterated only once.
        return this;
    }
}
