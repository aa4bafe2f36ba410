package com.g1.dcg.graph;

/**
 * Wraps the concept of a transaction meaning either an attempt to commit everything,
 * or roll everything back.
 */
public interface NativeTransaction
{
    /**
     * Requests a rollback of all attempted changes.
     */
    void failure();

    /**
     * Requests a commit of all attempted changes.
     */
    void success();

    /**
     * Finishes the transaction.
     */
    void finish();
}
