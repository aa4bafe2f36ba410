/*
 * Wraps a borrowed batch graph and, on close, hands the wrapped graph back to the Returnable it
 * came from, so try-with-resources returns it.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.neo4j.NeoGraphBatchTx;
import com.g1.dcg.graph.neo4j.config.NeoConfiguration;
import com.g1.dcg.graph.query.timeout.TimeoutGraph;
import com.g1.dcg.graph.tinkerpop.RemoveBindings;

public class AutoReturningGraphImpl extends AbstractBatchTxGraphDecorator implements AutoReturningGraph, RemoveBindings {
    private final Returnable graphEngine;

    AutoReturningGraphImpl(Returnable graphEngine, BatchTxGraph graph) {
        super(graph);
        this.graphEngine = graphEngine;
    }

    // unwraps the timeout and composite decorators down to the Neo4j graph
    @Override
    public NeoConfiguration getConfiguration() {
        // Each cast throws ClassCastException unless the chain is exactly timeout, then composite,
        // then Neo4j batch graph.
        return ((NeoGraphBatchTx)((CompositeGraph)((TimeoutGraph)this.getBaseGraph()).getBaseGraph()).getBaseGraph()).getNeoGraph().getConfiguration();
    }

    @Override
    public void close() {
        // Passes the inner graph, not this wrapper, to returnGraph.
        graphEngine.returnGraph(graph);
    }

    @Override
    public void removeBindings() {
        if (graph instanceof RemoveBindings) {
            ((RemoveBindings) graph).removeBindings();
        }
    }
}
