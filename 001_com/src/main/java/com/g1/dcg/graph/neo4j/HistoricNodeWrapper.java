package com.g1.dcg.graph.neo4j;

import java.util.Map;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;

/**
 * View of a current node in a model that keeps history. Relationships and degrees asked for
 * without naming a type leave out the historic edges and the links to historic versions, so
 * walking the node sees only its live edges. Relationships asked for by type, properties and
 * labels come straight from the wrapped node. A wrapper equals the wrapped node.
 */
class HistoricNodeWrapper implements Node {

    final Node node;

    /**
     * Wraps a current node; every call not listed in the class comment goes straight through to
     * it.
     */
    HistoricNodeWrapper(Node node) {
        this.node = node;
    }

    @Override
    public long getId() {
        return node.getId();
    }

    @Override
    public void delete() {
        // Neo4j refuses to commit the deletion of a node that still has relationships, and the
        // historic ones count even though this view hides them.
        node.delete();
    }

    @Override
    public Iterable<Relationship> getRelationships() {
        // Filters out the historic edge and version link types, so this agrees with getDegree().
        return NeoGraph.newRelationshipFilteredIterator(node.getRelationships());
    }

    @Override
    public boolean hasRelationship() {
        // Uses the filtered degree, so a node with only historic edges has no relationship here.
        return getDegree() > 0;
    }

    @Override
    public Iterable<Relationship> getRelationships(RelationshipType... types) {
        // No type given means every type, so the historic ones are left out.
        return types.length == 0 ? getRelationships() : node.getRelationships(types);
    }

    @Override
    public Iterable<Relationship> getRelationships(Direction direction, RelationshipType... types) {
        // Same rule with a direction: no type named means the filtered view.
        return types.length == 0 ? getRelationships(direction) : node.getRelationships(direction, types);
    }

    @Override
    public boolean hasRelationship(RelationshipType... types) {
        return types.length == 0 ? hasRelationship() : node.hasRelationship(types);
    }

    @Override
    public boolean hasRelationship(Direction direction, RelationshipType... types) {
        return types.length == 0 ? hasRelationship(direction) : node.hasRelationship(direction, types);
    }

    @Override
    public Iterable<Relationship> getRelationships(Direction direction) {
        return NeoGraph.newRelationshipFilteredIterator(node.getRelationships(direction));
    }

    @Override
    public boolean hasRelationship(Direction direction) {
        return getDegree(direction) > 0;
    }

    @Override
    public Iterable<Relationship> getRelationships(RelationshipType type, Direction direction) {
        // A type is named, so nothing is filtered; naming a historic type still finds those edges.
        return node.getRelationships(type, direction);
    }

    @Override
    public boolean hasRelationship(RelationshipType type, Direction direction) {
        return node.hasRelationship(type, direction);
    }

    @Override
    public Relationship getSingleRelationship(RelationshipType type, Direction direction) {
        return node.getSingleRelationship(type, direction);
    }

    @Override
    public Relationship createRelationshipTo(Node otherNode, RelationshipType type) {
        return node.createRelationshipTo(otherNode, type);
    }

    @Override
    public Iterable<RelationshipType> getRelationshipTypes() {
        // Leaves out the historic types, so they never show as types the node has.
        return NeoGraph.newRelationshipTypeFilteredIterator(node.getRelationshipTypes());
    }

    @Override
    public int getDegree() {
        // BOTH counts each loop once per end as Neo4j does, minus the historic ones.
        return getDegree(Direction.BOTH);
    }

    @Override
    public int getDegree(RelationshipType type) {
        // By type, unfiltered, like getRelationships with a type.
        return node.getDegree(type);
    }

    @Override
    public int getDegree(Direction direction) {
        // Historic edges and version links are subtracted, e.g. 7 minus 2 historic edges minus 1
        // version link gives 4.
        return node.getDegree(direction)
                - node.getDegree(NeoGraph.HISTORIC_EDGE_TYPE, direction)
                - node.getDegree(NeoGraph.HISTORIC_VERSION_TYPE, direction);
    }

    @Override
    public int getDegree(RelationshipType type, Direction direction) {
        return node.getDegree(type, direction);
    }

    @Override
    public void addLabel(Label label) {
        node.addLabel(label);
    }

    @Override
    public void removeLabel(Label label) {
        node.removeLabel(label);
    }

    @Override
    public boolean hasLabel(Label label) {
        return node.hasLabel(label);
    }

    @Override
    public Iterable<Label> getLabels() {
        return node.getLabels();
    }

    @Override
    public GraphDatabaseService getGraphDatabase() {
        return node.getGraphDatabase();
    }

    @Override
    public boolean hasProperty(String key) {
        return node.hasProperty(key);
    }

    @Override
    public Object getProperty(String key) {
        return node.getProperty(key);
    }

    @Override
    public Object getProperty(String key, Object defaultValue) {
        return node.getProperty(key, defaultValue);
    }

    @Override
    public void setProperty(String key, Object value) {
        node.setProperty(key, value);
    }

    @Override
    public Object removeProperty(String key) {
        return node.removeProperty(key);
    }

    @Override
    public Iterable<String> getPropertyKeys() {
        return node.getPropertyKeys();
    }

    @Override
    public Map<String, Object> getProperties(String... keys) {
        return node.getProperties(keys);
    }

    @Override
    public Map<String, Object> getAllProperties() {
        return node.getAllProperties();
    }

    /**
     * Equal to any node with the same id, wrapped or not, the same way Neo nodes compare, so a
     * wrapper and the raw node reached over a relationship are one key in a map.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Node && getId() == ((Node) o).getId();
    }

    @Override
    public int hashCode() {
        // Uses the wrapped node's hash, so a wrapper and the raw node it equals fall in the same
        // bucket.
        return node.hashCode();
    }

    @Override
    public String toString() {
        return node.toString();
    }
}
