package com.g1.dcg.graph.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Function;

/**
 * Adapts an {@link Iterable} to a {@link CloseableIterable} with a different element type.
 * Closing the adapter closes the wrapped iterable when that is closeable.
 *
 * @param <I> the element type of the wrapped iterable
 * @param <O> the element type produced by the converter
 */
public class CloseableIterableAdapter<I, O> implements CloseableIterable<O> {

    private final Iterable<? extends I> iterable;

    private final Function<? super I, ? extends O> converter;

    /**
     * The converter is applied lazily, once for each element, as an iterator is consumed.
     */
    public CloseableIterableAdapter(Iterable<? extends I> iterable, Function<? super I, ? extends O> converter) {
        this.iterable = iterable;
        this.converter = converter;
    }

    @Override
    public Iterator<O> iterator() {
        // Each call opens a new iterator on the wrapped iterable, so several iterations can run at
        // once, each one converting its own elements.
        final Iterator<? extends I> iterator = iterable.iterator();
        return new Iterator<O>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public O next() {
                // The converter runs on every next(), so a repeated iteration converts the same
                // elements again.
                return converter.apply(iterator.next());
            }

            @Override
            public void remove() {
                // Removal acts on the wrapped iterable itself.
                iterator.remove();
            }
        };
    }

    @Override
    public void close() {
        CollectionUtils.closeUnchecked(iterable);
    }

    /**
     * Empty only when the wrapped iterable can tell that it is empty.
     */
    @Override
    public boolean isEmpty() {
        if (iterable instanceof Collection) {
            return ((Collection<?>) iterable).isEmpty();
        }
        // For any other iterable, emptiness cannot be known without iterating, so false is
        // returned even when it holds nothing.
        return iterable instanceof CloseableIterable && ((CloseableIterable<?>) iterable).isEmpty();
    }
}
