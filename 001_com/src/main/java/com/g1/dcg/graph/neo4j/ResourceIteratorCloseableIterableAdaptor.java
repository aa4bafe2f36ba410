/*
 * Wraps a Neo node iterator so it can be read once as a CloseableIterable: iterator() hands out
 * the wrapped iterator itself, and close() releases it.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.util.CloseableIterable;

import java.util.Iterator;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.ResourceIterator;

/**
 * Adaptor presenting a Neo ResourceIterator of nodes as a CloseableIterable; closing the iterable
 * closes the iterator.
 */
class ResourceIteratorCloseableIterableAdaptor implements CloseableIterable<Node> {
    private final ResourceIterator<Node> nodeIterator;
    private boolean iteratorCalled = false;

    ResourceIteratorCloseableIterableAdaptor(ResourceIterator<Node> nodeIterator) {
        this.nodeIterator = nodeIterator;
    }

    @Override
    public void close() {
        this.nodeIterator.close();
    }

    @Override
    public Iterator<Node> iterator() {
        // The wrapped iterator can be read only once, so a second call throws rather than return
        // an iterator that is partly or fully consumed.
        if (iteratorCalled) {
            throw new IllegalStateException("iterator() already called.");
        }

        iteratorCalled = true;
        return nodeIterator;
    }
}
