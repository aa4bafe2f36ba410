package com.g1.dcg.graph.query.timeout;

/**
 * An object to control the timeout of long running queries.
 * The object can be configured to time out after a specified amount of time.
 * You may add the timeout behavior to an operation by wrapping its output with a
 * {@link TimeoutIterable} or {@link TimeoutCloseableIterator}.
 * The timeout is only checked when output is consumed, so its accuracy
 * depends on how often output is produced.
 */
interface TimeoutGuard {

	/**
	 * Configure maximum duration for this TimeoutGuard before it will time out.
	 * @param validForInMilliSeconds maximum duration when this TimeoutGuard will time out
	 */
	void startTimeout(long validForInMilliSeconds);

	/**
	 * Raise an exception if timeout has occurred.
	 * Otherwise, return silently.
	 */
	void check();

	/**
	 * Revalidate current timeout, effectively restarting the timeout calculation.
	 */
	void restart();

}
