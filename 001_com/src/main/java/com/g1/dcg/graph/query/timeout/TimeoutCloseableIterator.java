/*
 * Wraps a CloseableIterator so that fetching each element first asks a TimeoutGuard to check its
 * deadline. hasNext and close pass straight through.
 */
package com.g1.dcg.graph.query.timeout;

import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;

/**
 * An iterator that performs a timeout check before returning each element.
 * @see TimeoutGuard
 */
class TimeoutCloseableIterator<T> implements CloseableIterator<T> {

	private final TimeoutGuard timeoutGuard;
	private final CloseableIterator<T> iterator;

	TimeoutCloseableIterator(TimeoutGuard timeoutGuard, CloseableIterator<T> iterator) {
		this.timeoutGuard = timeoutGuard;
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public T next() {
		// The check runs before delegating, so an expired guard throws instead of returning the
		// element.
		timeoutGuard.check();
		return iterator.next();
	}

	@Override
	public void close() {
		iterator.close();
	}
}
