package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.security.GraphSecurity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.Relationship;

/**
 * Historic edges have properties which can be queried
 * _stp_delete_event indicates if the edge is deleted, merged or split
 * _stp_master_index Only maintained when the edge is Merged. It is the master edge's id
 * _stp_master_source Only maintained when the edge is Merged. It is the master edge's subject
 * _stp_master_target Only maintained when the edge is Merged. It is the master edge's object
 * _stp_split_sources Only maintained when the edge is Split. It is the sources of the edges the split created
 * _stp_split_targets Only maintained when the edge is Split. It is the targets of the edges the split created
 * _stp_split_indexes Only maintained when the edge is Split. It is the indexes of the edges the split created
 */
public class HistoricNeoEdge extends NeoEdge {

    private final String deleteEvent;
    private final String masterEdgeIndex;
    private final String masterEdgeSource;
    private final String masterEdgeTarget;

    HistoricNeoEdge(long id, final NodeInterface subject, final NodeInterface object, final String key, final Relationship edgeNative, final GraphMetadataManager graphMetadataManager, final GraphSecurity modelSecurity, final String graphName) {
        // The label is built from the stored parent id, so the native edge must carry
        // _stp_parent_id.
        super(id, subject, object, calculateLabel((String) NeoGraph.getProperty(edgeNative, "_stp_parent_id"), key), key, edgeNative, graphMetadataManager, modelSecurity, graphName);
        try {
            // Missing properties read as null; a NotFoundException means the relationship itself
            // is gone.
            this.deleteEvent = (String) edgeNative.getProperty("_stp_delete_event", null);
            this.masterEdgeIndex = (String) edgeNative.getProperty("_stp_master_index", null);
            this.masterEdgeSource = (String) edgeNative.getProperty("_stp_master_source", null);
            this.masterEdgeTarget = (String) edgeNative.getProperty("_stp_master_target", null);
        } catch (NotFoundException nfe) {
            throw new ElementNotFoundException(nfe);
        }
    }

    public String getDeleteEvent() {
        return this.deleteEvent;
    }

    @Override
    public String getMasterEdgeIndex() {
        return this.masterEdgeIndex;
    }

    @Override
    public String getMasterEdgeSource() {
        return this.masterEdgeSource;
    }

    @Override
    public String getMasterEdgeTarget() {
        return this.masterEdgeTarget;
    }

    /*
     * The master edge this edge was merged into, built from the stored master index, source and target, or null if not merged.
     */
    public EdgeInterface getMergedToEdge() {
        // Returns null unless the delete event is Merge and a master index was stored.
        return wasMerged() && this.masterEdgeIndex != null ? DcgEdge.newEdge(this.masterEdgeIndex, DcgNode.newNode(this.masterEdgeSource), DcgNode.newNode(this.masterEdgeTarget)) : null;
    }

    /*
     * The ids of this edge's end entities that are not part of the master (merge) or split-created edges.
     *
     * @see #getDeleteMasterEntity()
     */
    public String[] getDeleteNonMasterEntities() {
        try {
            final String subjectStpId = this.subject.getStpId();
            final String objectStpId = this.object.getStpId();
            // For a merge only one end differs from the master edge; the subject is checked before
            // the object.
            if ("Merge".equals(this.deleteEvent)) {

                final String mSource = this.getMasterEdgeSource();
                final String mTarget = this.getMasterEdgeTarget();

                if (mSource != null && mTarget != null) {
                    if (!subjectStpId.equals(mSource)) {
                        return new String[]{subjectStpId};
                    } else if (!objectStpId.equals(mTarget)) {
                        return new String[]{objectStpId};
                    }
                }
            } else if ("Split".equals(this.deleteEvent)) {
                String[] splitSources = (String[]) this.getNativeEdge().getProperty("_stp_split_sources", null);
                String[] splitTargets = (String[]) this.getNativeEdge().getProperty("_stp_split_targets", null);
                // Split arrays are used only when both exist and have equal length, since index i
                // pairs a source with a target.
                if (splitSources != null && splitTargets != null && splitSources.length == splitTargets.length) {
                    final List<String> entities = new ArrayList<String>(splitSources.length);
                    for (int i = 0; i < splitSources.length; i++) {
                        // Each split edge contributes at most one id, the source if it differs
                        // from the subject, otherwise the target if it differs.
                        if (!subjectStpId.equals(splitSources[i])) {
                            entities.add(splitSources[i]);
                        } else if (!objectStpId.equals(splitTargets[i])) {
                            entities.add(splitTargets[i]);
                        }
                    }
                    return entities.toArray(new String[entities.size()]);
                }
            }
            // Also returned when the event is Delete or the merge ends match the master exactly.
            return EMPTY_ENTITIES;
        } catch (NotFoundException nfe) {
            throw new ElementNotFoundException(nfe);
        }
    }

    /**
     * For a "Merge", returns the master edge's source or target that does not match this edge's
     * subject or object respectively.
     * See {@link #getDeleteNonMasterEntities()}
     *
     * @return Return the candidate master entity id for this edge, or null if it can't be determined.
     */
    public String getDeleteMasterEntity() {
        final String subjectStpId = this.subject.getStpId();
        final String objectStpId = this.object.getStpId();
        if ("Merge".equals(this.deleteEvent)) {

            final String mSource = this.getMasterEdgeSource();
            final String mTarget = this.getMasterEdgeTarget();

            if (mSource != null && mTarget != null) {
                // Returns the master's end, while the split branch below returns this edge's own
                // end.
                if (!subjectStpId.equals(mSource)) {
                    return mSource;
                } else if (!objectStpId.equals(mTarget)) {
                    return mTarget;
                }
            }
        } else if ("Split".equals(this.deleteEvent)) {
            String[] splitSources = (String[]) NeoGraph.getProperty(this.getNativeEdge(), "_stp_split_sources", null);
            String[] splitTargets = (String[]) NeoGraph.getProperty(this.getNativeEdge(), "_stp_split_targets", null);
            if (splitSources != null && splitTargets != null && splitSources.length == splitTargets.length) {
                // Only the first split pair that differs from this edge decides the result.
                for (int i = 0; i < splitSources.length; i++) {
                    if (!subjectStpId.equals(splitSources[i])) {
                        return subjectStpId;
                    } else if (!objectStpId.equals(splitTargets[i])) {
                        return objectStpId;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean isHistoric() {
        return true;
    }

    private boolean wasMerged() {
        return "Merge".equals(this.deleteEvent);
    }

    /**
     * The edges that a split historic edge split off into.
     *
     * @return edges that this edge split into
     */
    public Iterable<EdgeInterface> getSplitToEdges() {
        // Sources and targets are assumed to be at least as long as the indexes; a shorter array
        // throws.
        String[] splitIndexes = (String[]) NeoGraph.getProperty(this.getNativeEdge(), "_stp_split_indexes", null);
        if (splitIndexes != null) {
            String[] splitSources = (String[]) NeoGraph.getProperty(this.getNativeEdge(), "_stp_split_sources", null);
            String[] splitTargets = (String[]) NeoGraph.getProperty(this.getNativeEdge(), "_stp_split_targets", null);
            List<EdgeInterface> rval = new ArrayList<EdgeInterface>(splitIndexes.length);
            for (int i = 0; i < splitIndexes.length; i++) {
                rval.add(DcgEdge.newEdge(splitIndexes[i], DcgNode.newNode(splitSources[i]), DcgNode.newNode(splitTargets[i])));
            }
            return rval;
        }
        return Collections.emptySet();
    }

    @Override
    public int hashCode() {
        // Identity is the id alone, so two historic edges with the same id are equal whatever
        // their events.
        return this.getId().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof HistoricNeoEdge)) {
            return false;
        }
        final HistoricNeoEdge that = (HistoricNeoEdge) obj;
        final Object thatId = that.getId();
        final Object thisId = this.getId();
        return thisId.equals(thatId);
    }

    @Override
    public String toString() {
        return this.getCreateEvent() + (deleteEvent == null ? "" : "/" + this.deleteEvent) + " Edge: " + super.toString() + (wasMerged() ? " ==> " + this.masterEdgeSource + "->" + this.masterEdgeIndex + "->" + this.masterEdgeTarget : "");
    }

}
