package com.g1.dcg.graph.query.timeout;

/**
 * An exception which is thrown by our code as part of the {@link TimeoutGuard} implementation.
 */
public class TimeoutGuardException extends RuntimeException {

	private final long overtime;

	/**
	 * Package-private, so only the guard implementation raises it.
	 */
	TimeoutGuardException(String message, long overtime) {
		super(message);
		this.overtime = overtime;
	}

	/**
	 *
	 * @return time in seconds that the query ran beyond its timeout before being canceled
	 */
	public long getOvertime() {
		// Whole seconds, truncated by the guard.
		return overtime;
	}
}
