package com.g1.dcg.graph.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A {@link Collection} view of two other collections: the elements of the first followed by the
 * elements of the second. Nothing is copied, so later changes to either collection show through,
 * and an element held by both appears twice. Additions go to the second collection; removals take
 * the element from the first collection that holds it.
 *
 * @param <E> The type of elements in the collection
 */
public class CompositeCollection<E> extends AbstractCollection<E> {
    private final Collection<E> first;
    private final Collection<E> second;

    public CompositeCollection(Collection<E> first, Collection<E> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            private Iterator<E> current = first.iterator();
            private boolean inFirst = true;
            // The iterator that returned the last element, which remove() acts on even after
            // hasNext() has moved on to the second collection.
            private Iterator<E> lastReturnedBy;

            @Override
            public boolean hasNext() {
                if (current.hasNext()) {
                    return true;
                }
                // The switch to the second collection happens only once. After that, an exhausted
                // iterator stays exhausted.
                if (inFirst) {
                    current = second.iterator();
                    inFirst = false;
                    return current.hasNext();
                }
                return false;
            }

            @Override
            public E next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                lastReturnedBy = current;
                return current.next();
            }

            @Override
            public void remove() {
                // remove() before any next() is refused. A repeated remove() is left to the
                // underlying iterator to reject.
                if (lastReturnedBy == null) {
                    throw new IllegalStateException();
                }
                lastReturnedBy.remove();
            }
        };
    }

    @Override
    public int size() {
        // Elements held by both collections are counted twice: {a,b} and {b,c} give 4.
        return first.size() + second.size();
    }

    @Override
    public boolean isEmpty() {
        return first.isEmpty() && second.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return first.contains(o) || second.contains(o);
    }

    @Override
    public boolean add(E e) {
        // The element always goes to second, even when first already holds it.
        return second.add(e);
    }

    @Override
    public boolean remove(Object o) {
        // The || short-circuits, so only one occurrence is removed. Removing b from {a,b} and
        // {b,c} leaves a size of 3 with b still contained.
        return first.remove(o) || second.remove(o);
    }
}
