/*
 * Deletes a single node type from the graph and sets the job description to the result. Only a
 * successful delete is logged.
 */
package com.g1.dcg.graph.metadata.job;

import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.JobEventListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteNodeTypeJob extends AbstractAlterSchemaJob {

    private static final Log log = LogFactory.getLog(DeleteNodeTypeJob.class);
    private final String type;

    public DeleteNodeTypeJob(GraphEngine graphEngine, JobEventListener jobEventListener, String graphName, String type) {
        super(graphEngine, jobEventListener, graphName, GraphJobStatus.JobName.DELETE_ENTITY_TYPE);
        this.type = type;
        setMessage("Description", "Deleting node types " + type);
    }

    @Override
    protected void runJob() {
        // The outcome is a boolean only, so a failed delete gives no reason in the message.
        boolean successful = graph.deleteNodeType(type);

        if (successful) {
            setMessage("Description", "Deleted node types " + type);
            log.info("Node types " + type + " for model " + getGraphName() + " was deleted.");
        } else {
            setMessage("Description", "Failed deleting node types " + type);
        }
    }
}
