/*
 * Wraps a CloseableIterable so that each iterator it hands out is a TimeoutIterator bound to the
 * same guard. close delegates to the wrapped iterable.
 */
package com.g1.dcg.graph.query.timeout;

import com.g1.dcg.graph.util.CloseableIterable;

import java.util.Iterator;

/**
 * An iterable whose iterators perform timeout checks.
 * @see TimeoutGuard
 */
class TimeoutIterable<T> implements CloseableIterable<T> {

	private final TimeoutGuard timeoutGuard;
	private final CloseableIterable<T> iterable;

	TimeoutIterable(TimeoutGuard timeoutGuard, CloseableIterable<T> iterable) {
		this.timeoutGuard = timeoutGuard;
		this.iterable = iterable;
	}

	@Override
	public void close() {
		iterable.close();
	}

	@Override
	public Iterator<T> iterator() {
		// Each call builds a new wrapper around a new underlying iterator, all sharing one guard.
		return new TimeoutIterator<>(timeoutGuard, iterable.iterator());
	}

}
