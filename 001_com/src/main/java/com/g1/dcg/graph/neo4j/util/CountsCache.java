package com.g1.dcg.graph.neo4j.util;

import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;

import java.io.Serializable;

/**
 * The counted metadata of one model, kept with the Neo4j id usage counters read when it was
 * counted, so that a change in the store can be told by comparing those counters. A new entry
 * starts with all counters at zero and no recount running.
 */
public class CountsCache implements Serializable {

    private final String graphName;
    /**
     * Not final: replaced after each recount while the entry and its graph name stay the same.
     */
    private GraphMetadataImpl metadata;
    /**
     * Set while a recount is in progress; the class only holds the flag and does no locking of its
     * own.
     */
    private boolean updateRunning = false;
    /**
     * Ids in use at counting time. Zero means not yet read, so with a non-empty store the first
     * comparison always shows a change.
     */
    private long numberOfNodeIdsInUse;
    private long numberOfRelationshipIdsInUse;
    private long numberOfPropertyIdsInUse;
    private long numberOfRelationshipTypeIdsInUse;

    public CountsCache(String graphName, GraphMetadataImpl metadata) {
        this.graphName = graphName;
        this.metadata = metadata;
    }

    public String getGraphName() {
        return graphName;
    }

    public GraphMetadataImpl getMetadata() {
        return metadata;
    }

    public void setMetadata(GraphMetadataImpl metadata) {
        this.metadata = metadata;
    }

    public boolean isUpdateRunning() {
        return updateRunning;
    }

    public void setUpdateRunning(boolean updateRunning) {
        this.updateRunning = updateRunning;
    }

    public long getNumberOfNodeIdsInUse() {
        return numberOfNodeIdsInUse;
    }

    public void setNumberOfNodeIdsInUse(long numberOfNodeIdsInUse) {
        this.numberOfNodeIdsInUse = numberOfNodeIdsInUse;
    }

    public long getNumberOfRelationshipIdsInUse() {
        return numberOfRelationshipIdsInUse;
    }

    public void setNumberOfRelationshipIdsInUse(long numberOfRelationshipIdsInUse) {
        this.numberOfRelationshipIdsInUse = numberOfRelationshipIdsInUse;
    }

    public long getNumberOfPropertyIdsInUse() {
        return numberOfPropertyIdsInUse;
    }

    public void setNumberOfPropertyIdsInUse(long numberOfPropertyIdsInUse) {
        this.numberOfPropertyIdsInUse = numberOfPropertyIdsInUse;
    }

    public long getNumberOfRelationshipTypeIdsInUse() {
        return numberOfRelationshipTypeIdsInUse;
    }

    public void setNumberOfRelationshipTypeIdsInUse(long numberOfRelationshipTypeIdsInUse) {
        this.numberOfRelationshipTypeIdsInUse = numberOfRelationshipTypeIdsInUse;
    }
}
