package com.g1.dcg.graph.util;

import java.util.Set;

/**
 * A {@link Set} view of two other sets, with the behaviour of {@link CompositeCollection}: an
 * element held by both sets appears twice.
 *
 * @param <E> The type of elements in the set
 */
public class CompositeSet<E> extends CompositeCollection<E> implements Set<E> {

    public CompositeSet(Set<E> first, Set<E> second) {
        // An element in both sets is counted twice: {a} and {a} give a size of 2.
        super(first, second);
    }
}
