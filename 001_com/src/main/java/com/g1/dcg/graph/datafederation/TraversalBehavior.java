package com.g1.dcg.graph.datafederation;

import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.util.CloseableIterable;

/**
 * Strategy for turning a traversal request into edges. The caller owns the returned iterable and
 * must close it.
 */
interface TraversalBehavior {

    /**
     * Traverses an edge, based on the traversal parameters.
     * @return An iterable of edges that match the condition
     */
    CloseableIterable<EdgeInterface> getEdges();
}
