package com.g1.dcg.graph.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * {@link Iterable} implementation with the filtering of items before consumption by the user.
 *
 *
 * @param <V> The type in the iterator
 */
public class FilteringIterable<V> implements CloseableIterable<V> {
    private final Iterable<V> iterable;
    private final Filter<V> filter;
    private final RemoveHandler removeHandler;

    /**
     * Constructor
     *
     * @param iterable filter target
     * @param filter used to filter the contents of the underlying iterable.
     */
    private FilteringIterable(Iterable<V> iterable, Filter<V> filter) {
        this.iterable = iterable;
        this.filter = filter;
        this.removeHandler = null;
    }

    /**
     * Constructor
     *
     * @param iterable filter target
     * @param filter used to filter the contents of the underlying iterable.
     * @param removeHandler Remove handler to be called when a remove operation is executed through the iterator.
     */
    private FilteringIterable(Iterable<V> iterable, Filter<V> filter, RemoveHandler removeHandler) {
        this.iterable = iterable;
        this.filter = filter;
        this.removeHandler = removeHandler;
    }

    /**
     * Create a new iterable given an iterable and a filter
     *
     * @param iterable Iterator target
     * @param filter Filter to apply to iterator
     * @param <E> Type of elements being iterated
     * @return an iterable that will iterate over the elements in iterable and filter out
     * anything that does not pass the filter
     */
    public static <E> CloseableIterable<E> newFilteringIterable(Iterable<E> iterable, Filter<E> filter) {
        CloseableIterable<E> closeableIterable = CollectionUtils.asCloseableIterable(iterable);
        // An empty source or a null filter is returned unwrapped, so the remove handler is never
        // used in those cases.
        return (closeableIterable.isEmpty()
                ? closeableIterable
                : (filter == null
                    ? closeableIterable
                    : new FilteringIterable<>(closeableIterable, filter)));
    }

    /**
     * Create a new iterable given an iterable, a filter, and a remove handler.
     *
     * @param iterable Iterator target
     * @param filter Filter to apply to iterator
     * @param removeHandler Remove handler to be called when a remove operation is executed through the iterator.
     * @param <E> Type of elements being iterated
     * @return an iterable that will iterate over the elements in iterable and filter out
     * anything that does not pass the filter. If an element is removed from the iteration
     * then the removeHandler will be called.
     */
    static <E> CloseableIterable<E> newFilteringIterable(Iterable<E> iterable, Filter<E> filter, RemoveHandler removeHandler) {
        CloseableIterable<E> closeableIterable = CollectionUtils.asCloseableIterable(iterable);
        return (closeableIterable.isEmpty()
                ? closeableIterable
                : (filter == null ? closeableIterable : new FilteringIterable<>(closeableIterable, filter, removeHandler)));
    }

    /** {@inheritDoc} */
    @Override
    public Iterator<V> iterator() {
        final Iterator<V> iterator = this.iterable.iterator();

        return new Iterator<V>() {
            // ahead is true when nextValue has been fetched but not yet returned. It starts true
            // because the first value is fetched during construction.
            private boolean ahead = true;
            private boolean hasNext = true;
            private V nextValue = getNextValue();

            /**
             * Gets the next value in the iteration
             *
             * @return next value of type V
             */
            private V getNextValue() {
                // Once the source runs out, hasNext stays false, so later calls return null
                // without touching the iterator again.
                while (hasNext) {
                    hasNext = iterator.hasNext();
                    if (hasNext) {
                        V temp = iterator.next();
                        if (FilteringIterable.this.filter.accept(temp)) {
                            return temp;
                        }
                    }
                }
                // A null return means the source is exhausted only when hasNext is false, because
                // an accepted element may itself be null.
                return null;
            }

            /** {@inheritDoc} */
            @Override
            public boolean hasNext() {
                if (!ahead) {
                    nextValue = getNextValue();
                    ahead = true;
                }

                return hasNext;
            }

            /** {@inheritDoc} */
            @Override
            public V next() {
                if (!ahead) {
                    // next() called twice in a row without hasNext() in between must move forward
                    // on its own.
                    nextValue = getNextValue();
                } else {
                    ahead = false;
                }

                if (!hasNext) {
                    throw new NoSuchElementException();
                }

                return nextValue;
            }

            /** {@inheritDoc} */
            @Override
            public void remove() {
                // Once hasNext() has moved ahead, the underlying iterator points past the element
                // last returned, so removing there would delete the wrong one.
                if (ahead) {
                    throw new IllegalStateException("remove() cannot be invoked after hasNext()");
                }

                iterator.remove();
                if(FilteringIterable.this.removeHandler != null) {
                    FilteringIterable.this.removeHandler.elementRemoved();
                }
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        CollectionUtils.closeUnchecked(this.iterable);
    }
}
