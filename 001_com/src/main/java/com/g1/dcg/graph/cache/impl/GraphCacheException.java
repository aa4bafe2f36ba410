package com.g1.dcg.graph.cache.impl;

/**
 * Thrown when a cache of a graph cannot be made.
 */
public class GraphCacheException extends Exception {

    /**
     * Keeps the cause, so the failure that stopped the cache shows in the trace.
     */
    public GraphCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
