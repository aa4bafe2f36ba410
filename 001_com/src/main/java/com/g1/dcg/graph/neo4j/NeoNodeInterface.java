/*
 * Gives access to the Neo4j node behind a graph node.
 */
package com.g1.dcg.graph.neo4j;

import org.neo4j.graphdb.Node;

public interface NeoNodeInterface {
    Node getNode();
}
