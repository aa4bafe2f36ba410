/*
 * Turns Neo4j index hits into a closeable, single-pass sequence of graph nodes.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.util.CloseableIterable;

import java.util.Iterator;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.IndexHits;

class NeoNodeSequence implements CloseableIterable<NodeInterface> {
    private final NeoGraph graph;
    private final IndexHits<Node> nodeHits;
    NeoNodeSequence(NeoGraph graph, IndexHits<Node> nodeHits) {
        this.graph = graph;
        this.nodeHits = nodeHits;
    }
    /**
     * Releases the index hits; the caller must close the sequence when done.
     */
    public void close() {
        nodeHits.close();
    }
    /**
     * Each returned iterator shares the same hits, so the nodes can only be walked once. Each hit
     * is converted to a graph node lazily, when next is called.
     */
    public Iterator<NodeInterface> iterator() {
        return new Iterator<NodeInterface>() {
            public boolean hasNext() {
                return nodeHits.hasNext();
            }
            public NodeInterface next() {
                return graph.toDcgNode(nodeHits.next());
            }
        };
    }
}
