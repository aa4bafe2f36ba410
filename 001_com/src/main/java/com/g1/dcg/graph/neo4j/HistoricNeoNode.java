/*
 * Represents a Neo4j node kept as a historic version. It records how the node stopped being
 * current (deleteEvent, which defaults to "Delete") and, when built from a historic-version
 * relationship, the event stored on that relationship (succeedEvent). Successors are found by
 * following incoming NeoGraph.HISTORIC_VERSION_TYPE relationships back to their start nodes; this
 * gives the stp id a merged node went to and the ids a split node went to. Constructors and
 * getSplitToStpIds rethrow Neo4j NotFoundException as ElementNotFoundException, and equality and
 * hashing use getId alone.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.security.GraphSecurity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;

/**
 * Historic nodes have a few properties which can be queried
 * _stp_delete_event indicates if the node is deleted, merged or split
 */
public class HistoricNeoNode extends NeoNode {

    /**
     * Taken from the relationship passed to the first constructor; the second constructor copies
     * deleteEvent into it.
     */
    private final String succeedEvent;

    private final String deleteEvent;

    /**
     * Assigned only by loadDeletedEvent during construction; it stays null unless a merge
     * successor is found.
     */
    private String mergedToStpId = null;

    /*package*/ HistoricNeoNode(final Node node, final Relationship edgeHistoricVersion, final GraphMetadataManager graphMetadataManager, final GraphSecurity modelSecurity, final String graphName) {
        super((String) NeoGraph.getProperty(node, "_stp_parent_id"), node, graphMetadataManager, modelSecurity, graphName);
        try {
            // Rejects a relationship of any other type before any of its properties are read.
            if (!NeoGraph.HISTORIC_VERSION_TYPE.equals(edgeHistoricVersion.getType())) {
                throw new IllegalArgumentException("Historic entity must have a _stp_historic_version relationship.");
            }
            this.succeedEvent = (String) edgeHistoricVersion.getProperty("_stp_delete_event", null);
            // Also fills mergedToStpId as a side effect.
            this.deleteEvent = loadDeletedEvent(node);
        } catch (NotFoundException nfe) {
            throw new ElementNotFoundException(nfe);
        }
    }

    /*package*/ HistoricNeoNode(final Node node, final GraphMetadataManager graphMetadataManager, final GraphSecurity modelSecurity, final String graphName) {
        super((String) NeoGraph.getProperty(node, "_stp_parent_id"), node, graphMetadataManager, modelSecurity, graphName);
        try {
            this.deleteEvent = loadDeletedEvent(node);
            this.succeedEvent = this.deleteEvent;
        } catch (NotFoundException nfe) {
            throw new ElementNotFoundException(nfe);
        }
    }

    /**
     * Reads this node's own _stp_delete_event and scans its incoming historic-version
     * relationships. A "Merge" relationship is accepted once, and only when this node's own event
     * is also "Merge"; its start node's original stp id becomes mergedToStpId. A second merge
     * relationship, or one on a node not marked "Merge", throws IllegalArgumentException. A
     * missing event becomes "Delete": for example, no property plus one "Split" relationship
     * yields "Delete".
     */
    private String loadDeletedEvent(final Node node) {
        String thisMergeEvent = (String) node.getProperty("_stp_delete_event", null);
        boolean processed = false;
        for (Relationship historicVersion : node.getRelationships(Direction.INCOMING, new RelationshipType[]{NeoGraph.HISTORIC_VERSION_TYPE})) {
            String thatMergeEvent = (String) historicVersion.getProperty("_stp_delete_event", null);
            if ("Merge".equals(thatMergeEvent)) {
                if (processed || !"Merge".equals(thisMergeEvent)) {
                    throw new IllegalArgumentException("Historic entity " + this.getStpId() + " has multiple " + "_stp_historic_version" + " relationships.");
                }
                processed = true;
                this.mergedToStpId = NeoGraph.getOriginalStpId(historicVersion.getStartNode());
            } else if ("Split".equals(thatMergeEvent)) {
                if ("Split".equals(thisMergeEvent)) {
                    // nothing to record for split successors
                }
            }
        }
        return thisMergeEvent == null ? "Delete" : thisMergeEvent;
    }

    public String getSucceedEvent() {
        return this.succeedEvent;
    }

    public String getDeleteEvent() {
        return this.deleteEvent;
    }

    /*
     * If this node was merged into another Dcg Node this will be the stp ID of that Dcg Node.
     */
    public String getMergedToStpId() {
        return this.mergedToStpId;
    }

    /*
     * If this node was split this will be the stp IDs of the split to Dcg Nodes whose start timestamps match the filters.
     */
    public Iterable<String> getSplitToStpIds(long startTimestampFilter, long startTimestampNanoFilter) {
        // Keeps incoming "Split" relationships whose start node has _stp_timestamp_start equal to
        // the first filter and nanos start (0 when absent) equal to the second. Objects.equals
        // compares the boxed filters, so a successor with no start timestamp never matches; for
        // example, filters (1000, 0) match a successor with start 1000 and no nanos property.
        try {
            final List<String> rval = new ArrayList<String>();
            for (Relationship historicVersion : this.getNode().getRelationships(Direction.INCOMING, new RelationshipType[]{NeoGraph.HISTORIC_VERSION_TYPE})) {
                final Node successor = historicVersion.getStartNode();
                if ("Split".equals(historicVersion.getProperty("_stp_delete_event", null)) && Objects.equals(startTimestampFilter, successor.getProperty("_stp_timestamp_start", null)) && Objects.equals(startTimestampNanoFilter, successor.getProperty("_stp_timestamp_nanos_start", 0L))) {
                    rval.add(NeoGraph.getOriginalStpId(successor));
                }
            }
            return rval;
        } catch (NotFoundException nfe) {
            throw new ElementNotFoundException(nfe);
        }
    }

    @Override
    public boolean isHistoric() {
        return true;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: instances with equal getId values hash alike.
        return this.getId().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof check also rejects null, so an object that is not a HistoricNeoNode is
        // never equal to one.
        if (obj == null || !(obj instanceof HistoricNeoNode)) {
            return false;
        }
        final HistoricNeoNode that = (HistoricNeoNode) obj;
        final Object thatId = that.getId();
        final Object thisId = this.getId();
        return thisId.equals(thatId);
    }

    @Override
    public String toString() {
        // Gives deleteEvent/succeedEvent, then the base string, then "->" and the merge target
        // when one was found, e.g. "Merge/Merge ...->X".
        return this.deleteEvent + "/" + this.succeedEvent + " " + super.toString() + (this.mergedToStpId == null ? "" : "->" + this.mergedToStpId);
    }
}
