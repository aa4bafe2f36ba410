/*
 * Presents a relationship whose reads pass through while delete throws ReadOnlyGraphException. Its
 * node accessors return nodes wrapped by readOnlyNode, so a caller that moves from a relationship
 * to its nodes keeps a read-only view. Property access comes from ReadOnlyPropertyContainer.
 */
package com.g1.dcg.graph.neo4j.readonly;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;

class ReadOnlyRelationship extends ReadOnlyPropertyContainer implements Relationship {

    /**
     * Kept with the Relationship type for relationship-specific calls, since the superclass holds
     * only a PropertyContainer.
     */
    private final Relationship relationship;

    ReadOnlyRelationship(Relationship relationship, GraphDatabaseService graphDatabase) {
        super(relationship, graphDatabase);
        this.relationship = relationship;
    }

    @Override
    public long getId() {
        return relationship.getId();
    }

    @Override
    public void delete() {
        ReadOnlyGraph.throwReadOnlyException();
    }

    @Override
    public Node getStartNode() {
        return readOnlyNode(relationship.getStartNode());
    }

    @Override
    public Node getEndNode() {
        return readOnlyNode(relationship.getEndNode());
    }

    @Override
    public Node getOtherNode(Node node) {
        // The other node is resolved by the wrapped relationship and then wrapped.
        return readOnlyNode(relationship.getOtherNode(node));
    }

    @Override
    public Node[] getNodes() {
        // Each element goes through readOnlyNode twice, once inside getStartNode or getEndNode and
        // again here. The array order is start node, then end node.
        return new Node[]{readOnlyNode(getStartNode()), readOnlyNode(getEndNode())};
    }

    @Override
    public RelationshipType getType() {
        return relationship.getType();
    }

    @Override
    public boolean isType(RelationshipType type) {
        return relationship.isType(type);
    }

    @Override
    public long getStartNodeId() {
        // Ids are primitives, so they are returned without wrapping.
        return relationship.getStartNodeId();
    }

    @Override
    public long getEndNodeId() {
        return relationship.getEndNodeId();
    }

    @Override
    public long getOtherNodeId(long id) {
        // The underlying relationship decides what happens for an id that is neither of its ends.
        return relationship.getOtherNodeId(id);
    }

}
