package com.g1.dcg.graph.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * This class makes it so multiple iterators can be used at the same time.
 * It has a limit on how many iterators can be used concurrently and it
 * alternates through all the open iterators in round-robin order.
 * 
 *
 * @param <V> The type of the iterator
 */
public class CompositeIterableRoundRobin<V> implements CloseableIterable<V> {
    /**
     * The source collection is drained as iterators are opened, because each iterable is removed
     * from it once its iterator is taken.
     */
    private final Collection<? extends Iterable<V>> iterables;
    /**
     * Maps each open iterator to the iterable that produced it, so the iterable can be closed when
     * its iterator runs dry or when this composite is closed.
     */
    private final Map<Iterator<V>, Iterable<V>> closeableIterables = new HashMap<>();
    private final int maxConcurrentIterators;

    /**
     * Constructor
     *
     * @param iterables collection of iterators that this class will wrap
     * @param maxConcurrentIterators the max number of iterators to have open
     *                               at any given time.
     */
    private CompositeIterableRoundRobin(Collection<? extends Iterable<V>> iterables,
                                        int maxConcurrentIterators) {
        this.iterables = iterables;
        this.maxConcurrentIterators = maxConcurrentIterators;
    }

    /**
     * Constructor
     * 
     * @param iterable1 iterable to wrap
     * @param iterable2 iterable to wrap
     * @param maxConcurrentIterators the max number of iterators to have open
     *                               at any given time.
     */
    private CompositeIterableRoundRobin(Iterable<V> iterable1,
                                        Iterable<V> iterable2,
            int maxConcurrentIterators) {
        // The pair list has to support removal, because iteration removes each iterable from it
        // once opened.
        this.iterables = CollectionUtils.pairListRemovable(iterable1, iterable2);
        this.maxConcurrentIterators = maxConcurrentIterators;
    }

    /**
     * Wrap the two iterables without going over maxConcurrentIterators
     *
     * @param i1 iterator to wrap
     * @param i2 iterator to wrap
     * @param maxConcurrentIterators the max number of iterators to have open
     *                               at any given time.
     * @param <E> type of elements being iterated over
     * @return a composite iterator with at most maxConcurrentIterators iterators open
     */
    public static <E> CloseableIterable<E> newCompositeIterable(Iterable<E> i1,
                                                                Iterable<E> i2,
                                                                int maxConcurrentIterators) {
        final CloseableIterable<E> iterable1 = CollectionUtils.asCloseableIterable(i1);
        final CloseableIterable<E> iterable2 = CollectionUtils.asCloseableIterable(i2);

        // An empty side is closed and the other side is returned directly, so no round-robin
        // wrapper is built for a single source.
        if (iterable1.isEmpty()) {
            iterable1.close();
            return iterable2;
        }

        if (iterable2.isEmpty()) {
            iterable2.close();
            return iterable1;
        }

        // The raw i1 and i2 are wrapped here rather than their closeable views.
        return new CompositeIterableRoundRobin<>(i1, i2, maxConcurrentIterators);
    }

    /**
     * Wrap the iterables without going over maxConcurrentIterators
     *
     * @param iterables iterators to wrap
     * @param maxConcurrentIterators the max number of iterators to have open
     *                               at any given time.
     * @param <E> type of elements being iterated over
     * @return a composite iterator with at most maxConcurrentIterators iterators open
     */
    public static <E> CloseableIterable<E> newCompositeIterable(final Collection<? extends Iterable<E>> iterables,
                                                                final int maxConcurrentIterators) {
        if (iterables.isEmpty()) {
            return CloseableIterable.emptyIterable();
        }

        // A single iterable is returned as is, without an emptiness check or a round-robin
        // wrapper.
        if (iterables.size() == 1) {
            Iterable<E> iterable = iterables.iterator().next();
            return CollectionUtils.asCloseableIterable(iterable);
        } else {
            List<CloseableIterable<E>> list = new ArrayList<>(iterables.size());
            for (Iterable<E> iterable : iterables) {
                CloseableIterable<E> closeableIterable = CollectionUtils.asCloseableIterable(iterable);

                // Empty iterables are closed immediately so they never take one of the concurrent
                // slots.
                if (closeableIterable.isEmpty()) {
                    closeableIterable.close();
                    continue;
                }

                list.add(closeableIterable);
            }


            if (list.isEmpty()) {
                return CloseableIterable.emptyIterable();
            }

            // If filtering leaves one iterable, no round-robin wrapper is needed.
            if (list.size() == 1) {
                CloseableIterable<E> iterable = list.get(0);
                return CollectionUtils.asCloseableIterable(iterable);
            } else {
                return new CompositeIterableRoundRobin<>(list, maxConcurrentIterators);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public Iterator<V> iterator() {
        // A single iterator() call consumes the source collection, because opened iterables are
        // removed from it, so a second call sees only the iterables left unopened.
        final Iterator<? extends Iterable<V>> iterableIterator = iterables.iterator();

        return new Iterator<V>() {
            private Queue<Iterator<V>> iteratorQueue = new LinkedList<>();
            // This runs while currentIterator is still null, so the first call only opens or
            // dequeues an iterator and puts nothing back on the queue.
            private Iterator<V> currentIterator = getNextIterator();

            /**
             * Gets the next iterator.
             * First tries to get another iterator from the iterables list.
             * If the concurrent iterator limit has been reached, then it gets an iterator from the queue.
             *
             * @return an iterator from one of the iterables. If the iterator has no elements,
             *         then it closes the iterable and gets the next iterator.
             */
            private Iterator<V> getNextIterator() {
                // The iterator just read from goes to the back of the queue if it has more;
                // otherwise its iterable is closed and forgotten.
                if (currentIterator != null) {
                    if (currentIterator.hasNext()) {
                        iteratorQueue.add(currentIterator);
                    } else {
                        CollectionUtils.closeUnchecked(closeableIterables.remove(currentIterator));
                    }
                }

                // Open a new iterator while below the limit
                while ((iteratorQueue.size() == 0 ||
                        (iteratorQueue.size() < maxConcurrentIterators && iterableIterator.hasNext()))
                        && iterableIterator.hasNext()) {
                    Iterable<V> iterable = iterableIterator.next();
                    // Removing the iterable from the source makes sure each iterable is opened
                    // only once.
                    iterableIterator.remove();

                    Iterator<V> iterator = iterable.iterator();

                    if (iterator.hasNext()) {
                        closeableIterables.put(iterator, iterable);
                        return iterator;
                    }

                    // An iterable whose iterator starts out empty is closed right away and never
                    // tracked.
                    CollectionUtils.closeUnchecked(iterable);
                }

                // Iterate through existing iterators
                return !iteratorQueue.isEmpty() ? iteratorQueue.remove()
                                                : Collections.<V>emptyIterator();
            }

            /** {@inheritDoc} */
            @Override
            public boolean hasNext() {
                return currentIterator.hasNext();
            }

            /** {@inheritDoc} */
            @Override
            public V next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }

                final V next = currentIterator.next();
                // The next source is chosen after each element, which gives the round-robin order.
                currentIterator = getNextIterator();
                return next;
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        // Closes the iterables that were never opened, then those whose iterators are still in
        // progress.
        iterables.forEach(CollectionUtils::closeUnchecked);
        closeableIterables.values().forEach(CollectionUtils::closeUnchecked);
    }
}
