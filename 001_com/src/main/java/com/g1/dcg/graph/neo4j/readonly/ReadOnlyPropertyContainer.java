/*
 * Holds the shared logic for node and relationship wrappers. Property reads delegate to the
 * wrapped container, while removeProperty and setProperty throw ReadOnlyGraphException. It
 * implements no interface itself: subclasses such as ReadOnlyRelationship declare the interface
 * and use these public methods as its implementation. readOnlyNode and readOnlyRelationship let
 * subclasses wrap neighbouring entities with the same graph database.
 */
package com.g1.dcg.graph.neo4j.readonly;

import java.util.Map;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.PropertyContainer;
import org.neo4j.graphdb.Relationship;

class ReadOnlyPropertyContainer {

    /**
     * Despite the name, holds any property container, node or relationship.
     */
    private final PropertyContainer node;
    private final GraphDatabaseService graphDatabase;

    ReadOnlyPropertyContainer(PropertyContainer node, GraphDatabaseService graphDatabase) {
        this.node = node;
        this.graphDatabase = graphDatabase;
    }

    public GraphDatabaseService getGraphDatabase() {
        return graphDatabase;
    }

    public boolean hasProperty(String key) {
        return node.hasProperty(key);
    }

    public Map<String, Object> getProperties(String... keys) {
        return node.getProperties(keys);
    }

    public Object getProperty(String key) {
        return node.getProperty(key);
    }

    public Object getProperty(String key, Object defaultValue) {
        return node.getProperty(key, defaultValue);
    }

    public Iterable<String> getPropertyKeys() {
        return node.getPropertyKeys();
    }

    public Object removeProperty(String key) {
        // The key is passed along but ignored; the call always throws, so nothing is returned.
        return ReadOnlyGraph.throwReadOnlyException(key);
    }

    public void setProperty(String key, Object value) {
        ReadOnlyGraph.throwReadOnlyException(key, value);
    }

    public Map<String, Object> getAllProperties() {
        return node.getAllProperties();
    }

    /**
     * Creates a new wrapper on each call, carrying this container's graph database so that
     * neighbours report the same database.
     */
    Node readOnlyNode(Node node) {
        return new ReadOnlyNode(node, graphDatabase);
    }

    Relationship readOnlyRelationship(Relationship relationship) {
        return new ReadOnlyRelationship(relationship, graphDatabase);
    }
}
