/*
 * Changes the index kind of a node property by name and always reports through the aggregated pass
 * and fail lists. For example, a result passing ["A","B"] for kind X gives "Changed index to X for
 * property A, B".
 */
package com.g1.dcg.graph.metadata.job;

import com.g1.dcg.graph.AlterSchemaResult;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.JobEventListener;
import com.g1.dcg.graph.metadata.PropertyIndexType;

public class ModifyNodePropertyIndexJob extends AbstractAlterSchemaJob {

    private final String propertyName;
    private final PropertyIndexType propertyIndexType;

    public ModifyNodePropertyIndexJob(GraphEngine graphEngine, JobEventListener jobEventListener, String graphName,
            String propertyName, PropertyIndexType propertyIndexType) {
        super(graphEngine, jobEventListener, graphName, GraphJobStatus.JobName.MODIFY_ENTITY_PROPERTY_INDEX);
        this.propertyName = propertyName;
        this.propertyIndexType = propertyIndexType;
        // PropertyIndexType is concatenated through its toString form, in both this line and the
        // runJob messages.
        setMessage("Description", "Changing index for property " + propertyName + " to " + propertyIndexType);
    }

    @Override
    protected void runJob() {
        String passedMsg = "Changed index to " + propertyIndexType + " for property ";
        String failedMsg = "Failed Changing index to " + propertyIndexType + " for property ";

        // No node type is passed, so whatever entries the result lists are what the description
        // names.
        AlterSchemaResult result = graph.modifyPropertyIndex(propertyName, propertyIndexType);
        setMessage("Description", getMessage(passedMsg, failedMsg, result));
    }
}
