/*
 * Deletes a whole relationship type, selected by label together with the source and target entity
 * types, and sets the job description to the outcome. Only a successful delete is also written to
 * the log.
 */
package com.g1.dcg.graph.metadata.job;

import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.JobEventListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteEdgeTypeJob extends AbstractAlterSchemaJob {

    private static final Log log = LogFactory.getLog(DeleteEdgePropertyJob.class);
    private final String label;
    private final String sourceEntityType;
    private final String targetEntityType;

    public DeleteEdgeTypeJob(GraphEngine graphEngine, JobEventListener jobEventListener, String graphName, String label,
            String sourceEntityType, String targetEntityType) {
        super(graphEngine, jobEventListener, graphName, GraphJobStatus.JobName.DELETE_RELATIONSHIP_TYPE);
        this.label = label;
        this.sourceEntityType = sourceEntityType;
        this.targetEntityType = targetEntityType;
        setMessage("Description", "Deleting relationships " + label);
    }

    @Override
    protected void runJob() {
        // The source and target types are passed through so that only the relationship between
        // those types is removed.
        boolean successful = graph.deleteEdgeType(label, sourceEntityType, targetEntityType);

        if (successful) {
            setMessage("Description", "Deleted relationships " + label);
            // getGraphName is the graph name given to the constructor.
            log.info("Relationships type " + label + " for model " + getGraphName() + " was deleted.");
        } else {
            setMessage("Description", "Failed deleting relationships " + label);
        }
    }
}
