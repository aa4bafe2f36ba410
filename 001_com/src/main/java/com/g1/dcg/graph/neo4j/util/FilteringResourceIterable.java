package com.g1.dcg.graph.neo4j.util;

import com.g1.dcg.graph.util.Filter;

import org.neo4j.graphdb.ResourceIterable;
import org.neo4j.graphdb.ResourceIterator;

/**
 * A {@link ResourceIterable} over the elements of another one that the filter accepts. Each
 * iterator opens a new iterator of the filtered iterable and closes it when it is closed.
 *
 * @param <T> the element type
 */
public class FilteringResourceIterable<T> implements ResourceIterable<T> {

    private final ResourceIterable<T> iterable;
    private final Filter<T> filter;

    public FilteringResourceIterable(ResourceIterable<T> iterable, Filter<T> filter) {
        this.iterable = iterable;
        this.filter = filter;
    }

    /**
     * Each call opens a new iterator on the wrapped iterable that only the returned iterator's
     * close releases; the filter is shared by all of them.
     */
    @Override
    public ResourceIterator<T> iterator() {
        return new FilteringResourceIterator<>(iterable.iterator(), filter);
    }
}
