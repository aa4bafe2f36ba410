package com.g1.dcg.graph.util;

/**
 * A predicate used to filter elements of collections including {@link java.util.Map} and
 * {@link java.lang.Iterable} types.
 *
 * @param <V> The value type for this Filter
 */
public interface Filter<V> {
    /**
     * @param o classification target object.
     * @return True if the object should be included in a {@link java.util.Collection}.
     */
    boolean accept(V o);
}
