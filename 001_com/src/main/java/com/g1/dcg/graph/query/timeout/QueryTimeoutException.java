package com.g1.dcg.graph.query.timeout;

/**
 * An exception thrown when a query times out.
 * The exception can be caught by users to distinguish between query timeout
 * and other exceptions.
 */
public class QueryTimeoutException extends RuntimeException {

	private final long overtime;

	/**
	 * Overtime is carried as given; this class does not fix its unit.
	 */
	public QueryTimeoutException(long overtime) {
		this("Query timed out.", overtime);
	}

	public QueryTimeoutException(String message, long overtime) {
		super(message);
		this.overtime = overtime;
	}

	private QueryTimeoutException(String message, long overtime, Throwable cause) {
		super(message, cause);
		this.overtime = overtime;
	}

	/**
	 * Argument order differs from the two-string constructor so the two-argument overloads stay
	 * distinct.
	 */
	public QueryTimeoutException(Throwable cause, long overtime) {
		this("Query timed out.", overtime, cause);
	}

	/**
	 *
	 * @return time that the query ran beyond its timeout before being canceled
	 */
	public long getOvertime() {
		return overtime;
	}
}
