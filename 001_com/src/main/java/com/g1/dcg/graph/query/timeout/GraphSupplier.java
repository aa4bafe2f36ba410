package com.g1.dcg.graph.query.timeout;

/**
 * An interface for lazy evaluation of CloseableIterables and CloseableIterators.
 */
@FunctionalInterface
interface GraphSupplier<T> {
	/**
	 * Called only when the wrapped operation is about to run, after the timeout has been started,
	 * so the timeout covers building the result.
	 */
	T get();
}
