package com.g1.dcg.graph.query.timeout;

/**
 * A thread local factory managing the {@link TimeoutGuard} objects used to guard
 * the CloseableIterable and CloseableIterator classes.
 */
class TimeoutGuardFactory {

	/**
	 * One guard per thread, so concurrent queries on separate threads never share a deadline.
	 */
	private static ThreadLocal<TimeoutGuard> threadLocal = new ThreadLocal<TimeoutGuard>() {
		@Override
		protected TimeoutGuard initialValue() {
			// A new guard has no end time and never times out until startTimeout is called.
			return new TimeoutGuardImpl();
		}
	};

	static TimeoutGuard getTimeoutGuard() {
		return threadLocal.get();
	}

	/**
	 * Release the {@link TimeoutGuard} associated with current thread.
	 */
	static void releaseGuard() {
		// Pooled threads should call this when done so a stale deadline does not carry over to the
		// next task.
		threadLocal.remove();
	}

}
