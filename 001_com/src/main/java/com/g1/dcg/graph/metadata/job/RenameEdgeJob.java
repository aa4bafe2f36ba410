/*
 * Renames a relationship label between the given source and target entity types and sets the
 * description from one shared suffix, prefixed by "Renaming", "Renamed" or "Failed renaming".
 */
package com.g1.dcg.graph.metadata.job;

import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.JobEventListener;

public class RenameEdgeJob extends AbstractAlterSchemaJob {

    private final String oldLabel;
    private final String newLabel;
    private final String sourceEntityType;
    private final String targetEntityType;

    public RenameEdgeJob(GraphEngine graphEngine, JobEventListener jobEventListener, String graphName, String oldLabel,
            String newLabel, String sourceEntityType, String targetEntityType) {
        super(graphEngine, jobEventListener, graphName, GraphJobStatus.JobName.RENAME_RELATIONSHIP_TYPE);
        this.oldLabel = oldLabel;
        this.newLabel = newLabel;
        this.sourceEntityType = sourceEntityType;
        this.targetEntityType = targetEntityType;
        setMessage("Description", "Renaming " + getMessageSuffix());
    }

    @Override
    protected void runJob() {
        // The rename returns a boolean only, so failure gives no reason in the description.
        if (graph.renameRelationshipLabel(oldLabel, newLabel, sourceEntityType, targetEntityType)) {
            setMessage("Description", "Renamed " + getMessageSuffix());
        } else {
            setMessage("Description", "Failed renaming " + getMessageSuffix());
        }
    }

    /**
     * For example, oldLabel "A" and newLabel "B" give "relationship label from A to B".
     */
    private String getMessageSuffix() {
        return "relationship label from " + oldLabel + " to " + newLabel;
    }
}
