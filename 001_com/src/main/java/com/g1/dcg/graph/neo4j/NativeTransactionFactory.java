/*
 * Opens a new native database transaction for each beginTx call and wraps it as a
 * LockableTransaction. The wrapper is chosen by whether the caller already holds the exclusive
 * lock.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.BaseLockableTransactionImpl;
import com.g1.dcg.graph.LockableTransaction;
import com.g1.dcg.graph.LockableTransactionImpl;
import com.g1.dcg.graph.util.lock.AutoDestroyingLockFactory;

import org.neo4j.graphdb.GraphDatabaseService;

class NativeTransactionFactory implements TransactionFactory {

    /**
     * Shared by every transaction this factory opens without the exclusive lock.
     */
    private final AutoDestroyingLockFactory lockFactory;
    private final GraphDatabaseService graphDatabaseService;

    NativeTransactionFactory(AutoDestroyingLockFactory lockFactory, GraphDatabaseService graphDatabaseService) {
        this.lockFactory = lockFactory;
        this.graphDatabaseService = graphDatabaseService;
    }

    @Override
    public LockableTransaction beginTx(boolean hasExclusiveLock) {
        final NeoTransaction nativeTransaction = new NeoTransaction(graphDatabaseService.beginTx());
        // With an exclusive lock already held, a simple transaction decorator is enough.
        if (hasExclusiveLock) {
            return new BaseLockableTransactionImpl(nativeTransaction);
        } else {
            // Otherwise the native transaction is handed, together with the shared lock factory,
            // to LockableTransactionImpl.
            return new LockableTransactionImpl(lockFactory, nativeTransaction);
        }
    }
}
