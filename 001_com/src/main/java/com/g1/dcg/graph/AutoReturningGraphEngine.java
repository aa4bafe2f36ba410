/*
 * Graph engine whose borrowGraph narrows its return type to a closeable AutoReturningGraph.
 */
package com.g1.dcg.graph;

public interface AutoReturningGraphEngine extends GraphEngine {
    @Override
    AutoReturningGraph borrowGraph(String modelName, boolean upgradeIfNecessary, boolean checkRecentlyOpened, GraphEngine.AccessMode accessMode);
}
