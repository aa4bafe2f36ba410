/*
 * Renames a node type and sets the job description from one shared suffix, prefixed by "Renaming",
 * "Renamed" or "Failed renaming".
 */
package com.g1.dcg.graph.metadata.job;

import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.JobEventListener;

public class RenameNodeJob extends AbstractAlterSchemaJob {

    private final String oldType;
    private final String newType;

    public RenameNodeJob(GraphEngine graphEngine, JobEventListener jobEventListener, String graphName, String oldType,
            String newType) {
        super(graphEngine, jobEventListener, graphName, GraphJobStatus.JobName.RENAME_ENTITY_TYPE);
        this.oldType = oldType;
        this.newType = newType;
        setMessage("Description", "Renaming " + getMessageSuffix());
    }

    @Override
    protected void runJob() {
        // Only a boolean comes back, so the message cannot say why a rename failed.
        if (graph.renameEntityType(oldType, newType)) {
            setMessage("Description", "Renamed " + getMessageSuffix());
        } else {
            setMessage("Description", "Failed renaming " + getMessageSuffix());
        }
    }

    private String getMessageSuffix() {
        // For example, "A" to "B" gives "entity type from A to B".
        return "entity type from " + oldType + " to " + newType;
    }
}
