/*
 * Wraps a stored historic Neo4j relationship as an edge whose label is computed from its parent
 * id. It also keeps the delete event and, for merged edges, the master edge's source, index and
 * target, all read once in the constructor. toString joins these values into a readable trace.
 */
package com.g1.dcg.graph.neo4j.upgrade.v10;

import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.security.GraphSecurity;

import org.neo4j.graphdb.Relationship;

public class HistoricNeoEdge10 extends NeoEdge10 {

	private final String deleteEvent;
	private final String masterEdgeIndex;
	private final String masterEdgeSource;
	private final String masterEdgeTarget;

	HistoricNeoEdge10(long id, NodeInterface subject, NodeInterface object, String key, Relationship nativeEdge, GraphMetadataManager graphMetadataManager, GraphSecurity modelSecurity, String graphName) {
		// The one-argument getProperty throws if _stp_parent_id is absent, so only relationships
		// that carry a parent id can be wrapped; the other four properties default to null.
		super(id, subject, object, calculateLabel((String) nativeEdge.getProperty("_stp_parent_id"), key), key, nativeEdge, graphMetadataManager, modelSecurity, graphName);
		this.deleteEvent = (String) nativeEdge.getProperty("_stp_delete_event", null);
		this.masterEdgeIndex = (String) nativeEdge.getProperty("_stp_master_index", null);
		this.masterEdgeSource = (String) nativeEdge.getProperty("_stp_master_source", null);
		this.masterEdgeTarget = (String) nativeEdge.getProperty("_stp_master_target", null);
	}
	public String getDeleteEvent() {
		return deleteEvent;
	}
	@Override
	public String toString() {
		return getCreateEvent() + (deleteEvent == null ? "" : "/" + deleteEvent) + " Edge: " + super.toString() + (wasMerged() ? " ==> " + masterEdgeSource + "->" + masterEdgeIndex + "->" + masterEdgeTarget : "");
	}
	private boolean wasMerged() {
		return "Merge".equals(deleteEvent);
	}


	
}
