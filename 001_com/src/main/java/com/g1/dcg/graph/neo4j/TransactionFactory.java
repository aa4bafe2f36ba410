package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.LockableTransaction;

/**
 * Begins the real transactions that the TransactionManager nests and closes.
 */
interface TransactionFactory {

    /**
     * Begins a new transaction.
     *
     * @param hasExclusiveLock true if the caller already holds the graph's exclusive write lock
     * @return the transaction, to be closed exactly once
     */
    LockableTransaction beginTx(boolean hasExclusiveLock);
}
