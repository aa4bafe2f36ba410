/*
 * Deletes a node property either from one node type or, when the type is null or empty, from every
 * node type through deletePropertyFromAllNode. The all-types case builds its description from the
 * result's pass and fail lists; the single-type case reports success or failure.
 */
package com.g1.dcg.graph.metadata.job;

import com.g1.dcg.graph.AlterSchemaResult;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.JobEventListener;

public class DeleteNodePropertyJob extends AbstractAlterSchemaJob {

    private final String propertyName;
    private final String type;

    public DeleteNodePropertyJob(GraphEngine graphEngine, JobEventListener jobEventListener, String graphName,
            String propertyName, String type) {
        super(graphEngine, jobEventListener, graphName, GraphJobStatus.JobName.DELETE_ENTITY_PROPERTY);
        this.propertyName = propertyName;
        this.type = type;
        // The initial description leaves out " from ..." under the same missing-type rule that
        // runJob uses.
        setMessage("Description", "Deleting property " + propertyName + (isTypeMissing() ? "" : " from " + type));
    }

    @Override
    protected void runJob() {
        if (isTypeMissing()){
            String passedMsg = "Deleted property " + propertyName + " from: ";
            String failedMsg = "Failed deleting property " + propertyName + " from: ";

            // For example, passes ["Person"] and no failures give "Deleted property p from:
            // Person".
            AlterSchemaResult result = graph.deletePropertyFromAllNode(propertyName);
            setMessage("Description", getMessage(passedMsg, failedMsg, result));
            return;
        }
        if (graph.deleteNodeProperty(propertyName, type)) {
            setMessage("Description", "Deleted property " + propertyName + " from " + type);
        } else {
            setMessage("Description", "Failed deleting property " + propertyName + " from " + type);
        }
    }

    /**
     * Unlike DeleteEdgePropertyJob's null-only check, an empty string also counts as no type.
     */
    private boolean isTypeMissing() {
        return this.type == null || "".equals(this.type);
    }
}
