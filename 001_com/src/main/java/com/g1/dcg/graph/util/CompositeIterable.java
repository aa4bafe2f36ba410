/*
 * Presents several iterables as one sequence read in order, closing the parts as it goes. The
 * two-argument and Collection factories drop sources reported empty and return a simpler object
 * when zero or one remain. The iterator closes each exhausted source and removes it from the
 * backing iterable before moving on, and close() then closes the sources still left.
 */
package com.g1.dcg.graph.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class CompositeIterable<V> implements CloseableIterable<V> {
	/**
	 * Must hand out iterators that support remove(), because iteration deletes each exhausted
	 * source; the Iterable-of-iterables factory passes its argument through as given.
	 */
	private final Iterable<? extends Iterable<V>> iterables;

	private CompositeIterable(Iterable<? extends Iterable<V>> iterables) {
		this.iterables = iterables;
	}

	private CompositeIterable(Iterable<V> i1, Iterable<V> i2) {
		iterables = CollectionUtils.pairListRemovable(i1, i2);
	}

	public static <E> CloseableIterable<E> newCompositeIterable(Iterable<E> i1, Iterable<E> i2) {
		CloseableIterable<E> iterable1 = CollectionUtils.asCloseableIterable(i1);
		CloseableIterable<E> iterable2 = CollectionUtils.asCloseableIterable(i2);

		// Emptiness is only known for empty Collections, so an empty non-Collection source is
		// still joined.
		if (iterable1.isEmpty()) {
			iterable1.close();
			return iterable2;
		}

		if (iterable2.isEmpty()) {
			iterable2.close();
			return iterable1;
		}

		// Builds from the original i1 and i2, not their wrappers, in a removable pair list.
		return new CompositeIterable<>(i1, i2);
	}

	public static <E> CloseableIterable<E> newCompositeIterable(Collection<? extends Iterable<E>> iterables) {
		if (iterables.isEmpty())
			return CloseableIterable.emptyIterable();
		if (iterables.size() == 1) {
			Iterable<E> iterable = iterables.iterator().next();
			return CollectionUtils.asCloseableIterable(iterable);
		}

		List<CloseableIterable<E>> list = new ArrayList<>(iterables.size());
		for (Iterable<E> iterable : iterables) {
			CloseableIterable<E> closeableIterable = CollectionUtils.asCloseableIterable(iterable);
			if (closeableIterable.isEmpty()) {
				closeableIterable.close();
				continue;
			}
			list.add(closeableIterable);
		}

		if (list.isEmpty())
			return CloseableIterable.emptyIterable();
		if (list.size() == 1) {
			CloseableIterable<E> iterable = list.get(0);
			return CollectionUtils.asCloseableIterable(iterable);
		}

		return new CompositeIterable<>(list);
	}

	public static <E> CloseableIterable<E> newCompositeIterable(Iterable<? extends Iterable<E>> iterables) {
		return new CompositeIterable<>(iterables);
	}

	@Override
	public Iterator<V> iterator() {
		final Iterator<? extends Iterable<V>> iterableIterator = iterables.iterator();
		return new Iterator<V>() {
			// The first source is taken when the iterator is created; with no sources the empty
			// iterator makes hasNext false at once.
			private Iterable<V> currentIterable = iterableIterator.hasNext() ? iterableIterator.next() : null;
			private Iterator<V> currentIterator = currentIterable != null ? currentIterable.iterator() : Collections.emptyIterator();

			@Override
			public boolean hasNext() {
				if (currentIterator.hasNext())
					return true;
				// The recursion skips consecutive empty sources, each one closed and removed
				// before the next is tried.
				if (iterableIterator.hasNext()) {
					// close and drop the exhausted iterable before moving on to the next one
					CollectionUtils.closeUnchecked(currentIterable);
					iterableIterator.remove();
					currentIterable = iterableIterator.next();
					currentIterator = currentIterable.iterator();
					return hasNext();
				}
				return false;
			}

			@Override
			public V next() {
				if (!hasNext())
					throw new NoSuchElementException();
				return currentIterator.next();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public void close() {
		// Closes only the sources still in the backing iterable: those exhausted by iteration were
		// already closed and removed, while the last one read stays and is closed here.
		iterables.forEach(CollectionUtils::closeUnchecked);
	}

} // End of public class CompositeIterable
