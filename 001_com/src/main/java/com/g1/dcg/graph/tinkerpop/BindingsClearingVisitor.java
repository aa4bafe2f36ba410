/*
 * When a graph is handed back to the engine, clears its bindings if it supports removing them;
 * other graphs are left alone.
 */
package com.g1.dcg.graph.tinkerpop;

import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphEngineVisitor;

public class BindingsClearingVisitor implements GraphEngineVisitor {
    @Override
    public void visitReturnGraph(Graph g) {
        if(g instanceof RemoveBindings) {
            ((RemoveBindings) g).removeBindings();
        }
    }
}
