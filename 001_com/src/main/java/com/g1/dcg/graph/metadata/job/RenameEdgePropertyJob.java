/*
 * Renames a relationship property, either on one label or, when the label is null or empty, on all
 * edges between the source and target types. The all-labels case reports per-label outcomes
 * through getMessage; the one-label case uses a single suffix with "Renamed" or "Failed renaming".
 * isTypeMissing decides both the path taken and whether the label appears in the messages.
 */
package com.g1.dcg.graph.metadata.job;

import com.g1.dcg.graph.AlterSchemaResult;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.JobEventListener;

public class RenameEdgePropertyJob extends AbstractAlterSchemaJob {

    private final String oldPropertyName;
    private final String newPropertyName;
    private final String label;
    private final String sourceEntityType;
    private final String targetEntityType;

    public RenameEdgePropertyJob(GraphEngine graphEngine, JobEventListener jobEventListener, String graphName,
            String oldPropertyName, String newPropertyName, String label, String sourceEntityType,
            String targetEntityType) {
        super(graphEngine, jobEventListener, graphName, GraphJobStatus.JobName.RENAME_RELATIONSHIP_PROPERTY);
        this.oldPropertyName = oldPropertyName;
        this.newPropertyName = newPropertyName;
        this.label = label;
        this.sourceEntityType = sourceEntityType;
        this.targetEntityType = targetEntityType;
        setMessage("Description", "Renaming " + getMessageSuffix());
    }

    @Override
    protected void runJob() {
        if (isTypeMissing()){
            // For example, renaming x to y with passes ["L1","L2"] gives "Renamed property x to y
            // for: L1, L2".
            String passedMsg = "Renamed property " + oldPropertyName + " to " + newPropertyName + " for: ";
            String failedMsg = "Failed renaming property " + oldPropertyName + " to " + newPropertyName + " for: ";

            AlterSchemaResult result = graph.renamePropertyForAllEdges(oldPropertyName, newPropertyName, sourceEntityType, targetEntityType);
            setMessage("Description", getMessage(passedMsg, failedMsg, result));
            return;
        }
        // The graph method takes the label first, ahead of the two property names.
        if (graph.renameEdgeProperty(label, oldPropertyName, newPropertyName, sourceEntityType, targetEntityType)) {
            setMessage("Description", "Renamed " + getMessageSuffix());
        } else {
            setMessage("Description", "Failed renaming " + getMessageSuffix());
        }
    }

    /**
     * Null or empty label both mean "all relationship labels", matching DeleteNodePropertyJob's
     * rule rather than DeleteEdgePropertyJob's null-only check.
     */
    private boolean isTypeMissing() {
        return this.label == null || "".equals(this.label);
    }

    private String getMessageSuffix() {
        // For example, old "x", new "y", label "L" give "property from x to y for L relationship
        // type".
        return "property from " + oldPropertyName + " to " + newPropertyName + (isTypeMissing() ? "" : " for " + label + " relationship type");
    }

}
