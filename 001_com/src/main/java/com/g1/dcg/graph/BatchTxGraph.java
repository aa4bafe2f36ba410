package com.g1.dcg.graph;

public interface BatchTxGraph extends Graph {
    /*
     * returns false for most implementations. In manual mode, txs for some operations are not committed automatically, the caller must manually call commit method
     * */
    default boolean isManualMode() {
        // Defaults throw, so an implementation must override each batch method it intends to
        // support.
        throw new UnsupportedOperationException();
    }

    /*
     * returns the remaining tx count before commit in batch mode, otherwise 0
     * */
    default int getRemainingTxCount() {
        throw new UnsupportedOperationException();
    }

    default long getCurrentTransactionId() {
        throw new UnsupportedOperationException();
    }

    default void startBatch() {
        throw new UnsupportedOperationException();
    }

    default void newOperation() {
        throw new UnsupportedOperationException();
    }

    default void commit() {
        throw new UnsupportedOperationException();
    }

    default void finish() {
        throw new UnsupportedOperationException();
    }

    default void failTx(Exception e) {
        throw new UnsupportedOperationException();
    }

    default void failTx() {
        throw new UnsupportedOperationException();
    }
}
