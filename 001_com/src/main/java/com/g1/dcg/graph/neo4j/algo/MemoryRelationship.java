/*
 * Provides a detached, in-memory Neo4j Relationship that joins two MemoryNode endpoints and stores
 * its properties in the inherited properties map. It can be built from a DCG edge or
 * EdgeIdentifier, which also copies the edge properties and keeps the edge id under "_stp_id".
 * asEdgeIdentifier turns it back into an identifier. It supports the read operations centrality
 * code needs, and delete is unsupported.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.operations.DcgEdgeIdentifier;
import com.g1.dcg.graph.operations.EdgeIdentifier;

import java.util.concurrent.atomic.AtomicLong;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;

class MemoryRelationship extends MemoryContainer implements Relationship{

	/**
	 * Shared counter across all instances; starting at -1 makes the first relationship's id 0, and
	 * each new one gets the next value.
	 */
	private static final AtomicLong ATOMIC_LONG = new AtomicLong(-1);
	
	private final MemoryNode source;
	private final MemoryNode target;
	private final RelationshipType type;
	private final long id = ATOMIC_LONG.incrementAndGet();

	private MemoryRelationship(EdgeIdentifier edgeIdentifier){
		// The relationship type is the whole id when it has no ':', or otherwise the substring
		// starting at the first ':'.
		final int delimIndex = edgeIdentifier.id.indexOf(':');
		final RelationshipType relationshipType = NeoGraphInterface.RelationshipFactory.newRelationshipType(
			delimIndex == -1 ? edgeIdentifier.id : edgeIdentifier.id.substring(delimIndex));
		this.source = new MemoryNode(edgeIdentifier.source);
		this.target = new MemoryNode(edgeIdentifier.target);
		this.type = relationshipType;
		if(edgeIdentifier.properties != null)
			properties.putAll(edgeIdentifier.properties);
		// Stored after the copied properties, so it overrides any "_stp_id" that came with the
		// edge; asEdgeIdentifier reads it back.
		properties.put("_stp_id", edgeIdentifier.id);
	}
	
	
	/**
	 * Built this way, no "_stp_id" is set, so asEdgeIdentifier would pass a null id.
	 */
	MemoryRelationship(final MemoryNode source, final MemoryNode target, final RelationshipType type){
		this.source = source;
		this.target = target;
		this.type = type;
	}
	
	
	public MemoryRelationship(final EdgeInterface edge){
		this(new DcgEdgeIdentifier(edge));
	}
	
	
	public EdgeIdentifier asEdgeIdentifier(){
		return new DcgEdgeIdentifier(
			source.asNodeIdentifier(),
			target.asNodeIdentifier(),
			(String)properties.get("_stp_id"),
			properties);
	}

	
	@Override
	public long getId(){
		return id;
	}


	@Override
	public void delete(){
		throw new UnsupportedOperationException("delete() not implemented");
	}


	@Override
	public Node getStartNode(){
		return source;
	}


	@Override
	public Node getEndNode(){
		return target;
	}


	/**
	 * Compares by equals, so a different node object that equals an endpoint still matches; when
	 * source equals target, the target is returned.
	 */
	@Override
	public Node getOtherNode(final Node node){
		if(source.equals(node))
			return target;
		if(target.equals(node))
			return source;
		throw new IllegalArgumentException("Node (" + node + ") is neither source nor target (" + source + "," + target + ")");
	}


	@Override
	public Node[] getNodes(){
		// A new array on each call, so callers can change it without affecting the relationship.
		final Node[] nodes = new Node[2];
		nodes[0] = source;
		nodes[1] = target;
		return nodes;
	}


	@Override
	public RelationshipType getType(){
		return type;
	}


	@Override
	public boolean isType(RelationshipType type){
		return this.type.equals(type);
	}
	
	
	@Override
	public String toString(){
		return "" + source + "->" + type.name() + "->" + target;
	}
}
