/*
 * Runs a schema-alteration job that renames a node property, either on one entity type or, when no
 * type is given, across all nodes. The constructor sets an in-progress "Description" message, and
 * runJob replaces it with success or failure text.
 */
package com.g1.dcg.graph.metadata.job;

import com.g1.dcg.graph.AlterSchemaResult;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.JobEventListener;

/**
 * A job for renaming node property in the graph.
 */
public class RenameNodePropertyJob extends AbstractAlterSchemaJob {

    private final String oldPropertyName;
    private final String newPropertyName;
    private final String type;

    public RenameNodePropertyJob(GraphEngine graphEngine, JobEventListener jobEventListener, String graphName,
            String oldPropertyName, String newPropertyName, String type) {
        super(graphEngine, jobEventListener, graphName, GraphJobStatus.JobName.RENAME_ENTITY_PROPERTY);

        this.oldPropertyName = oldPropertyName;
        this.newPropertyName = newPropertyName;
        this.type = type;
        setMessage("Description", "Renaming " + getMessageSuffix());
    }

    @Override
    protected void runJob() {
        // A null or empty type selects the all-nodes rename. Its AlterSchemaResult is turned into
        // text by getMessage, using the passed and failed prefixes built here.
        if (isTypeMissing()) {
            final String passedMsg = "Renamed property " + oldPropertyName + " to " + newPropertyName + " for: ";
            final String failedMsg = "Failed renaming property " + oldPropertyName + " to " + newPropertyName + " for: ";
            AlterSchemaResult result = graph.renamePropertyForAllNodes(oldPropertyName, newPropertyName);
            setMessage("Description", getMessage(passedMsg, failedMsg, result));
        } else {
            final boolean success = graph.renameNodeProperty(type, oldPropertyName, newPropertyName);
            setMessage("Description", (success ? "Renamed " : "Failed renaming ") + getMessageSuffix());
        }
    }

    private boolean isTypeMissing() {
        return type == null || "".equals(type);
    }

    private String getMessageSuffix() {
        // Example: renaming "city" to "town" for type "Customer" yields "property from city to
        // town for Customer entity type". With no type, the "for" part is left off.
        return "property from " + oldPropertyName + " to " + newPropertyName + (isTypeMissing() ? "" : (" for " + type + " entity type"));
    }
}
