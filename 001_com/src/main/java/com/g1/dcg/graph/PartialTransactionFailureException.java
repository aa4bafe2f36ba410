package com.g1.dcg.graph;

/**
 * A transaction has partially succeeded.
 * 
 */
public class PartialTransactionFailureException extends GraphException {

	/**
	 * Count of cases that succeeded before the failure; fixed at construction so every constructor
	 * must be given it.
	 */
	private final int partialSuccessCount;

	public PartialTransactionFailureException(int partialSuccessCount) {
		super();
		this.partialSuccessCount = partialSuccessCount;
	}

	public PartialTransactionFailureException(String message, int partialSuccessCount) {
		super(message);
		this.partialSuccessCount = partialSuccessCount;
	}

	public PartialTransactionFailureException(String message, Throwable cause, int partialSuccessCount) {
		super(message, cause);
		this.partialSuccessCount = partialSuccessCount;
	}

	public PartialTransactionFailureException(Throwable cause, int partialSuccessCount) {
		super(cause);
		this.partialSuccessCount = partialSuccessCount;
	}

	/**
	 * @return The number of cases in the transaction that succeeded before a failure occurred.
	 */
	public int getPartialSuccessCount() {
		return this.partialSuccessCount;
	}

}
