package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.util.CloseableIterable;

import java.util.Iterator;

import org.neo4j.graphdb.Transaction;

/**
 * An iterable read inside a transaction that it owns: closing the iterable closes the wrapped
 * iterable and then ends the transaction.
 *
 * @param <T> the element type
 */
class TransactionIterable<T> implements CloseableIterable<T> {
    /**
     * Owned by this iterable and ended only by close().
     */
    private final Transaction tx;
    private final CloseableIterable<T> iterable;

    TransactionIterable(Transaction tx, CloseableIterable<T> iterable) {
        this.tx = tx;
        this.iterable = iterable;
    }

    @Override
    public Iterator<T> iterator() {
        return iterable.iterator();
    }

    @Override
    public void close() {
        try {
            // If this throws, success() is skipped but the transaction is still closed, so it ends
            // without being marked successful.
            iterable.close();
            // Marked successful before closing, so a transaction nested in an outer one does not
            // mark the outer one for rollback.
            tx.success();
        } finally {
            tx.close();
        }
    }
}
