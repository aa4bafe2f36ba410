/*
 * Unchecked exception that records the name of the lock that could not be taken, alongside the
 * usual message and cause. Each constructor matches a RuntimeException constructor and adds that
 * name.
 */
package com.g1.dcg.graph;

public class CannotLockException extends RuntimeException {

	private final String namedLock;

	/**
	 * Message and cause stay null here.
	 */
	public CannotLockException(String namedLock) {
		this.namedLock = namedLock;
	}

	public CannotLockException(String message, String namedLock) {
		super(message);
		this.namedLock = namedLock;
	}

	public CannotLockException(String message, Throwable cause, String namedLock) {
		super(message, cause);
		this.namedLock = namedLock;
	}

	public CannotLockException(Throwable cause, String namedLock) {
		super(cause);
		this.namedLock = namedLock;
	}

	public CannotLockException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace, String namedLock) {
		super(message, cause, enableSuppression, writableStackTrace);
		this.namedLock = namedLock;
	}

	public String getNamedLock() {
		return namedLock;
	}
	
}
