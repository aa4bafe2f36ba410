/*
 * Callback for transaction phases, told apart by the EventType argument; the default throws
 * UnsupportedOperationException.
 */
package com.g1.dcg.graph.event;

public interface TransactionListener {
  enum EventType {
    START, SUCCESS, FAILURE, BEFORE_COMMIT, FINISH
  }

  default void transactionOccurred(final EventType eventType) {
    throw new UnsupportedOperationException();
  }
}
