package com.g1.dcg.graph;

/**
 * Interface that can be used with a {@link GraphEngine} to register callbacks for graph lifecycle events.
 */
public interface GraphLifeCycleListener {
    /**
     * Called when the named model's graph has started, with that graph.
     */
    void graphStarted(String modelName, Graph graph);
    void graphStopped(String modelName);
    void graphDeleted(String modelName);
}
