package com.g1.dcg.graph.query.timeout;

import java.util.Iterator;

/**
 * An iterator that performs a timeout check before returning each element.
 * @see TimeoutGuard
 */
class TimeoutIterator<T> implements Iterator<T> {

	private final TimeoutGuard timeoutGuard;
	private final Iterator<T> iterator;

	TimeoutIterator(TimeoutGuard timeoutGuard, Iterator<T> iterator) {
		this.timeoutGuard = timeoutGuard;
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		// Only next() runs the check, so a caller that just asks hasNext() never sees the timeout.
		// remove() is not checked either.
		return iterator.hasNext();
	}

	@Override
	public T next() {
		// The check runs before fetching, so an expired guard throws before the underlying
		// iterator does more work.
		timeoutGuard.check();
		return iterator.next();
	}

	@Override
	public void remove() {
		iterator.remove();
	}
}
