/*
 * Implements a Neo Node held only in memory, built from a node identifier whose id and properties
 * it copies, so graph algorithms can run over nodes and edges outside a database. Relationships
 * are kept in a list on each end node and filtered on each query by direction and type name;
 * degrees and single-relationship lookups use those filtered lists. Equality and hashing rest on
 * the identifier id, while getId returns a separate number from a class-wide counter.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.operations.DcgNodeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;

/**
 * A node that lives in memory only, made from a node identifier, with the relationships created
 * from it or to it. Two memory nodes are equal when they stand for the same identifier id.
 */
class MemoryNode extends MemoryContainer implements Node{

	/**
	 * Starts at -1 so the first node created gets id 0; it is shared by all instances.
	 */
	private static final AtomicLong ATOMIC_LONG = new AtomicLong(-1);

	private final long id = ATOMIC_LONG.incrementAndGet();
	/**
	 * The identifier id, used for equality, hashing, toString and asNodeIdentifier; it may be
	 * null.
	 */
	private final String stpId;
	/**
	 * Relationships in which this node is start or end; a self-loop is stored once.
	 */
	private final List<Relationship> relationships = new ArrayList<>();
	private final Set<String> labels = new LinkedHashSet<>();


	MemoryNode(final NodeIdentifier nodeIdentifier){
		this.stpId = nodeIdentifier.id;
		// A null property map leaves the node with no properties.
		if(nodeIdentifier.properties != null)
			properties.putAll(nodeIdentifier.properties);
	}


	public NodeIdentifier asNodeIdentifier(){
		return new DcgNodeIdentifier(stpId, properties);
	}


	@Override
	public long getId(){
		return id;
	}


	@Override
	public void delete(){
		throw new UnsupportedOperationException("delete() not implemented");
	}


	/**
	 * The relationship is added to both nodes; the other node must be a memory node too.
	 */
	@Override
	public Relationship createRelationshipTo(final Node otherNode, final RelationshipType type){
		// The cast throws ClassCastException for any node that is not a MemoryNode.
		final MemoryNode target = (MemoryNode)otherNode;
		final MemoryRelationship relationship = new MemoryRelationship(this, target, type);
		relationships.add(relationship);
		// Skipped for a self-loop, so the same relationship is not listed twice on one node.
		if(target != this)
			target.relationships.add(relationship);
		return relationship;
	}


	private boolean matches(final Relationship relationship, final Direction direction, final RelationshipType... types){
		// OUTGOING keeps relationships this node starts, INCOMING those it ends, and BOTH keeps
		// all; a self-loop passes both checks.
		if(direction == Direction.OUTGOING && !equals(relationship.getStartNode()))
			return false;
		if(direction == Direction.INCOMING && !equals(relationship.getEndNode()))
			return false;
		// No types means any type; types match by name, so distinct objects with the same name
		// count as equal.
		if(types == null || types.length == 0)
			return true;
		for(final RelationshipType type : types){
			if(relationship.getType().name().equals(type.name()))
				return true;
		}
		return false;
	}


	@Override
	public Iterable<Relationship> getRelationships(final Direction direction, final RelationshipType... types){
		// Builds a new list on each call; the degree and single-relationship methods rely on the
		// result being a List.
		return relationships.stream()
			.filter(relationship -> matches(relationship, direction, types))
			.collect(Collectors.toList());
	}


	@Override
	public Iterable<Relationship> getRelationships(){
		return getRelationships(Direction.BOTH);
	}


	@Override
	public Iterable<Relationship> getRelationships(final RelationshipType... types){
		return getRelationships(Direction.BOTH, types);
	}


	@Override
	public Iterable<Relationship> getRelationships(final Direction direction){
		return getRelationships(direction, new RelationshipType[0]);
	}


	@Override
	public Iterable<Relationship> getRelationships(final RelationshipType type, final Direction direction){
		return getRelationships(direction, type);
	}


	@Override
	public boolean hasRelationship(final Direction direction, final RelationshipType... types){
		return getRelationships(direction, types).iterator().hasNext();
	}


	@Override
	public boolean hasRelationship(){
		return hasRelationship(Direction.BOTH);
	}


	@Override
	public boolean hasRelationship(final RelationshipType... types){
		return hasRelationship(Direction.BOTH, types);
	}


	@Override
	public boolean hasRelationship(final Direction direction){
		return hasRelationship(direction, new RelationshipType[0]);
	}


	@Override
	public boolean hasRelationship(final RelationshipType type, final Direction direction){
		return hasRelationship(direction, type);
	}


	/**
	 * Returns null when there is no such relationship, and throws when there is more than one.
	 */
	@Override
	public Relationship getSingleRelationship(final RelationshipType type, final Direction direction){
		// With two outgoing KNOWS relationships, getSingleRelationship(KNOWS, OUTGOING) throws;
		// with none it returns null.
		final List<Relationship> found = (List<Relationship>)getRelationships(direction, type);
		if(found.isEmpty())
			return null;
		if(found.size() > 1)
			throw new NotFoundException("More than one relationship[" + type.name() + ", " + direction + "] found for " + this);
		return found.get(0);
	}


	@Override
	public Iterable<RelationshipType> getRelationshipTypes(){
		final List<RelationshipType> types = new ArrayList<>();
		final Set<String> names = new LinkedHashSet<>();
		for(final Relationship relationship : relationships){
			// Types are deduplicated by name, keeping the first object seen for each name.
			if(names.add(relationship.getType().name()))
				types.add(relationship.getType());
		}
		return types;
	}


	@Override
	public int getDegree(){
		return getDegree(Direction.BOTH);
	}


	@Override
	public int getDegree(final RelationshipType type){
		return getDegree(type, Direction.BOTH);
	}


	@Override
	public int getDegree(final Direction direction){
		// The degree is the size of the filtered list, so a self-loop counts once.
		return ((List<Relationship>)getRelationships(direction)).size();
	}


	@Override
	public int getDegree(final RelationshipType type, final Direction direction){
		return ((List<Relationship>)getRelationships(type, direction)).size();
	}


	@Override
	public void addLabel(final Label label){
		// Labels are kept by name in insertion order; getLabels rebuilds Label objects from those
		// names.
		labels.add(label.name());
	}


	@Override
	public void removeLabel(final Label label){
		labels.remove(label.name());
	}


	@Override
	public boolean hasLabel(final Label label){
		return labels.contains(label.name());
	}


	@Override
	public Iterable<Label> getLabels(){
		return labels.stream().map(Label::label).collect(Collectors.toList());
	}


	@Override
	public boolean equals(final Object o){
		if(this == o)
			return true;
		if(!(o instanceof MemoryNode))
			return false;
		final MemoryNode other = (MemoryNode)o;
		// A node with a null identifier id equals only itself, through the identity check above.
		return stpId != null && stpId.equals(other.stpId);
	}


	@Override
	public int hashCode(){
		// Falls back to the counter id when the identifier id is null, which agrees with equals,
		// since such nodes equal only themselves.
		return stpId == null ? Long.hashCode(id) : stpId.hashCode();
	}


	@Override
	public String toString(){
		return String.valueOf(stpId);
	}
}
