/*
 * Deletes one property from relationship schema entries. With a null label it asks the graph to
 * remove the property from every matching edge between the given source and target types and
 * reports per-label results through getMessage. Otherwise it targets only the named label and
 * reports success or failure.
 */
package com.g1.dcg.graph.metadata.job;

import com.g1.dcg.graph.AlterSchemaResult;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.JobEventListener;

public class DeleteEdgePropertyJob extends AbstractAlterSchemaJob {

    private final String propertyName;
    private final String label;
    private final String sourceEntityType;
    private final String targetEntityType;

    public DeleteEdgePropertyJob(GraphEngine graphEngine, JobEventListener jobEventListener, String graphName, String propertyName,
            String label, String sourceEntityType, String targetEntityType) {
        super(graphEngine, jobEventListener, graphName, GraphJobStatus.JobName.DELETE_RELATIONSHIP_PROPERTY);
        this.propertyName = propertyName;
        this.label = label;
        this.sourceEntityType = sourceEntityType;
        this.targetEntityType = targetEntityType;
        // The initial description omits " from ..." when no label was given.
        setMessage("Description", "Deleting property " + propertyName + (label == null ? "" : " from " + label));
    }

    @Override
    protected void runJob() {
        // Only null counts as missing here; an empty label goes to the single-label delete.
        if (label == null){
            String passedMsg = "Deleted property " + propertyName + " from: ";
            String failedMsg = "Failed deleting property " + propertyName + " from: ";

            // The source and target entity types narrow which edges are affected in the all-labels
            // case.
            AlterSchemaResult result = graph.deletePropertyFromAllEdge(propertyName, sourceEntityType,
                    targetEntityType);
            setMessage("Description", getMessage(passedMsg, failedMsg, result));
            return;
        }
        // deleteEdgeProperty reports a boolean only, so the message cannot say why it failed.
        if (graph.deleteEdgeProperty(propertyName, label, sourceEntityType, targetEntityType)) {
            setMessage("Description", "Deleted property " + propertyName + " from " + label);
        } else {
            setMessage("Description", "Failed deleting property " + propertyName + " from " + label);
        }
    }
}
