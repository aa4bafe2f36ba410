/*
 * Wraps a stored historic Neo4j node, taking its type from _stp_type and its parent from
 * _stp_parent_id. It records the event that deleted the node, the event on the relationship that
 * succeeded it, and the entity it was merged into. Both constructors call loadDeletedEvent after
 * the superclass constructor has run, and that method sets mergedToStpId as a side effect.
 */
package com.g1.dcg.graph.neo4j.upgrade.v10;

import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.security.GraphSecurity;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;

public class HistoricNeoNode10 extends NeoNode10 {

	private final String succeedEvent;
	private final String deleteEvent;
	/**
	 * Set only by loadDeletedEvent; the null initializer runs before the constructor body, so the
	 * value assigned there is kept.
	 */
	private String mergedToStpId = null;

	@SuppressWarnings("deprecation")
	HistoricNeoNode10(Node node, Relationship incomingHistoricVersionRelationship, GraphMetadataManager graphMetadataManager, GraphSecurity modelSecurity, String graphName) {
		super((String) node.getProperty("_stp_type"), (String) node.getProperty("_stp_parent_id"), node, graphMetadataManager, modelSecurity, graphName);
		// Only a relationship of the historic-version type is accepted; its own _stp_delete_event,
		// read without a default, becomes the succeed event.
		if (!NeoGraph10.HISTORIC_VERSION_TYPE.equals(incomingHistoricVersionRelationship.getType())) {
			throw new IllegalArgumentException("Historic entity must have a _stp_historic_version relationship.");
		}
		this.succeedEvent = (String) incomingHistoricVersionRelationship.getProperty("_stp_delete_event");
		this.deleteEvent = loadDeletedEvent(node);
	}
	HistoricNeoNode10(Node node, GraphMetadataManager graphMetadataManager, GraphSecurity modelSecurity, String graphName) {
		super((String) node.getProperty("_stp_type"), (String) node.getProperty("_stp_parent_id"), node, graphMetadataManager, modelSecurity, graphName);
		this.deleteEvent = loadDeletedEvent(node);
		// With no incoming relationship, the succeed event mirrors the delete event, which
		// loadDeletedEvent has already defaulted, so a node without _stp_delete_event gets
		// "Delete" for both.
		this.succeedEvent = deleteEvent;
	}
	private String loadDeletedEvent(Node node) {
		String deleteEvent = (String) node.getProperty("_stp_delete_event", null);
		boolean foundMerge = false;
		// A Merge relationship is accepted once, and only when the node's own delete event is also
		// Merge; its start node's original stp id then becomes mergedToStpId. A second Merge, or a
		// Merge when the node was not deleted by merge, throws.
		for (Relationship r : node.getRelationships(Direction.INCOMING, new RelationshipType[]{NeoGraph10.HISTORIC_VERSION_TYPE})) {
			String event = (String) r.getProperty("_stp_delete_event");
			if ("Merge".equals(event)) {
				if (!foundMerge && "Merge".equals(deleteEvent)) {
					foundMerge = true;
					Node end = r.getStartNode();
					mergedToStpId = NeoGraph10.getOriginalStpId(end);
				} else {
					throw new IllegalArgumentException("Historic entity " + getStpId() + " has multiple " + "_stp_historic_version" + " relationships.");
				}
			}
		}
		// A missing delete event is reported as "Delete".
		return deleteEvent == null ? "Delete" : deleteEvent;
	}

	public String getSucceedEvent() {
		return this.succeedEvent;
	}

	@Override
	public String toString() {
		// Example: deleted by Merge, succeeded by Merge and merged into X prints "Merge/Merge
		// <node>->X".
		return deleteEvent + "/" + succeedEvent + " " +  super.toString() + (mergedToStpId == null ? "" : "->" + mergedToStpId);
	}
}
