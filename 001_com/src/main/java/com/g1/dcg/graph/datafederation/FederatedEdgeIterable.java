/*
 * Defers fetching edges from a TraversalBehavior until iteration starts, and lets the caller close
 * the fetched iterable afterwards; each instance supports a single iterator() call.
 */
package com.g1.dcg.graph.datafederation;

import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.util.CloseableIterable;

import java.util.Iterator;

class FederatedEdgeIterable implements CloseableIterable<EdgeInterface> {

    FederatedEdgeIterable(TraversalBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public Iterator<EdgeInterface> iterator() {
        // A second call throws, because the first fetched iterable is kept for close and isEmpty.
        if( iterable != null )
            throw new IllegalStateException("iterator() already closed.");
        iterable = behavior.getEdges();
        return iterable.iterator();
    }

    @Override
    public void close() {
        // Calling close before iterator() does nothing, since nothing has been fetched.
        if( iterable != null )
            iterable.close();
    }

    @Override
    public boolean isEmpty() {
        // Before iterator() has been called this reports false.
        return iterable != null && iterable.isEmpty();
    }

    private final TraversalBehavior behavior;
    private CloseableIterable<EdgeInterface> iterable = null;
}
