package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CloseableIterableAdapter;

import org.neo4j.graphdb.Relationship;

/**
 * Presents Neo relationships as graph edges, converting each one through the graph as it is read.
 * Closing this iterable closes the relationships.
 */
class RelationshipToEdgeIterable extends CloseableIterableAdapter<Relationship, EdgeInterface> {

    RelationshipToEdgeIterable(NeoGraph graph, CloseableIterable<Relationship> relationships) {
        // Each relationship is converted by this graph's toDcgEdge only when the adapter reads it.
        super(relationships, graph::toDcgEdge);
    }
}
