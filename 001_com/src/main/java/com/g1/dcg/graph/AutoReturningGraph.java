/*
 * Batch transaction graph whose close throws no checked exception, so try-with-resources needs no
 * catch.
 */
package com.g1.dcg.graph;

public interface AutoReturningGraph extends BatchTxGraph, AutoCloseable {
    @Override
    void close();
}
