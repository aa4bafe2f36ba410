package com.g1.dcg.graph;

/**
 * Callback interface invoked when a graph is returned.
 */
public interface GraphEngineVisitor {
    /**
     * Called with the graph being returned.
     */
    void visitReturnGraph(Graph graph);
}
