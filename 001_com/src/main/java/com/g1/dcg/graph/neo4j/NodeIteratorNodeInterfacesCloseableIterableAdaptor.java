/*
 * Wraps a Neo4j node ResourceIterator as a CloseableIterable of NodeInterface, converting each
 * node through the graph's toDcgNode only as it is read. It can be iterated once, and close
 * releases the underlying iterator.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.util.CloseableIterable;

import java.util.Iterator;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.ResourceIterator;

/**
 * Adaptor for converting Neo Nodes to NodeInterface
 */
class NodeIteratorNodeInterfacesCloseableIterableAdaptor implements CloseableIterable<NodeInterface> {
	private final NeoGraph graph;
    private final ResourceIterator<Node> nodeIterator;
    private boolean iteratorCalled = false;

    NodeIteratorNodeInterfacesCloseableIterableAdaptor(NeoGraph graph, ResourceIterator<Node> nodeIterator) {
    	this.graph = graph;
        this.nodeIterator = nodeIterator;
    }

	@Override
	public void close() {
		this.nodeIterator.close();
	}

	@Override
	public Iterator<NodeInterface> iterator() {
		// The wrapped iterator can be consumed only once, so a second iterator would see an
		// already-drained source.
		if (iteratorCalled) {
			throw new IllegalStateException("iterator() already called.");
		}

		iteratorCalled = true;
		return new Iterator<NodeInterface>() {
			@Override
			public boolean hasNext() {
				return nodeIterator.hasNext();
			}

			@Override
			public NodeInterface next() {
				return graph.toDcgNode(nodeIterator.next());

			}
		};
	}
}
