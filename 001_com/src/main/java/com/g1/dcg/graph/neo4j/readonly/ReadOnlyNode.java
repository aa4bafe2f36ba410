/*
 * Wraps one Neo4j node so that every read goes to it and every change fails through ReadOnlyGraph.
 * Checks and counts (hasRelationship, getDegree, labels, relationship types) return the wrapped
 * node's answers unchanged. Each getRelationships variant and getSingleRelationship instead hand
 * back relationships passed through the inherited readOnlyRelationship, so a caller walking the
 * graph from here never gets a writable relationship from these methods.
 */
package com.g1.dcg.graph.neo4j.readonly;

import com.g1.dcg.graph.util.ConvertingIterator;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;

/**
 * Node view whose mutators throw and whose relationships are also wrapped read-only.
 */
class ReadOnlyNode extends ReadOnlyPropertyContainer implements Node {

    /**
     * The same node is also handed to the superclass along with the database; this field serves
     * the Node methods declared in this class.
     */
    private final Node node;

    ReadOnlyNode(Node node, GraphDatabaseService graphDatabase) {
        super(node, graphDatabase);
        this.node = node;
    }

    @Override
    public long getId() {
        return node.getId();
    }

    @Override
    public void delete() {
        // Nothing is deleted; the call fails before the wrapped node is touched.
        ReadOnlyGraph.throwReadOnlyException();
    }

    @Override
    public Iterable<Relationship> getRelationships() {
        // The iterable is returned without walking it, so no relationship is read or wrapped until
        // the caller iterates.
        return readOnlyRelationships(node.getRelationships());
    }

    @Override
    public boolean hasRelationship() {
        // Answered by the wrapped node directly: a yes or no answer exposes no relationship, so
        // nothing needs wrapping.
        return node.hasRelationship();
    }

    @Override
    public Iterable<Relationship> getRelationships(RelationshipType... types) {
        return readOnlyRelationships(node.getRelationships(types));
    }

    @Override
    public Iterable<Relationship> getRelationships(Direction direction, RelationshipType... types) {
        return readOnlyRelationships(node.getRelationships(direction, types));
    }

    @Override
    public boolean hasRelationship(RelationshipType... types) {
        return node.hasRelationship(types);
    }

    @Override
    public boolean hasRelationship(Direction direction, RelationshipType... types) {
        return node.hasRelationship(direction, types);
    }

    @Override
    public Iterable<Relationship> getRelationships(Direction direction) {
        return readOnlyRelationships(node.getRelationships(direction));
    }

    @Override
    public boolean hasRelationship(Direction direction) {
        return node.hasRelationship(direction);
    }

    @Override
    public Iterable<Relationship> getRelationships(RelationshipType type, Direction direction) {
        return readOnlyRelationships(node.getRelationships(type, direction));
    }

    @Override
    public boolean hasRelationship(RelationshipType type, Direction direction) {
        return node.hasRelationship(type, direction);
    }

    @Override
    public Relationship getSingleRelationship(RelationshipType type, Direction direction) {
        // A missing relationship stays null instead of being wrapped.
        Relationship relationship = node.getSingleRelationship(type, direction);
        return relationship == null ? null : readOnlyRelationship(relationship);
    }

    @Override
    public Relationship createRelationshipTo(Node otherNode, RelationshipType type) {
        // The throwing helper's result stands as the return value, so no relationship is created.
        return ReadOnlyGraph.throwReadOnlyException(otherNode, type);
    }

    @Override
    public Iterable<RelationshipType> getRelationshipTypes() {
        return node.getRelationshipTypes();
    }

    @Override
    public int getDegree() {
        return node.getDegree();
    }

    @Override
    public int getDegree(RelationshipType type) {
        return node.getDegree(type);
    }

    @Override
    public int getDegree(Direction direction) {
        return node.getDegree(direction);
    }

    @Override
    public int getDegree(RelationshipType type, Direction direction) {
        return node.getDegree(type, direction);
    }

    @Override
    public void addLabel(Label label) {
        // Label changes fail like the other mutators, while hasLabel and getLabels below still
        // read the wrapped node.
        ReadOnlyGraph.throwReadOnlyException(label);
    }

    @Override
    public void removeLabel(Label label) {
        ReadOnlyGraph.throwReadOnlyException(label);
    }

    @Override
    public boolean hasLabel(Label label) {
        return node.hasLabel(label);
    }

    @Override
    public Iterable<Label> getLabels() {
        return node.getLabels();
    }

    /**
     * Relationships are wrapped lazily, one at a time, as the iterable is walked.
     */
    private Iterable<Relationship> readOnlyRelationships(Iterable<Relationship> relationships) {
        // Each call to iterator() takes a fresh iterator from the wrapped iterable, so the result
        // can be walked again whenever the wrapped iterable allows it.
        return () -> new ConvertingIterator<>(relationships.iterator(), this::readOnlyRelationship);
    }

    /**
     * Equal to any node with the same id, wrapped or not, the same way Neo nodes compare.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Node && getId() == ((Node) o).getId();
    }

    @Override
    public int hashCode() {
        // Hashing is delegated to the wrapped node, so a wrapper and its raw node give the same
        // hash, which the id-based equals needs when both end up as keys in one hash map.
        return node.hashCode();
    }

    @Override
    public String toString() {
        return node.toString();
    }
}
