/*
 * Builds each schema-change job with the factory's graphEngine and graphJobMonitor, which becomes
 * the job's event listener, then passes it through createJob and returns what createJob returns.
 * Each method only forwards its arguments; the choice between one type or label and all of them is
 * made inside the job. A null label in the edge-property methods, or a null or empty node type,
 * widens the change to every matching type or label.
 */
package com.g1.dcg.graph.metadata.job;

import com.g1.dcg.graph.job.AbstractGraphJob;
import com.g1.dcg.graph.job.AbstractGraphJobFactory;
import com.g1.dcg.graph.metadata.PropertyIndexType;

public class GraphSchemaChangeJobFactory extends AbstractGraphJobFactory {

    /**
     * type may be null or empty to delete the property from every node type.
     */
    public AbstractGraphJob createDeleteNodePropertyJob(String graph, String propertyName, String type) {
        return createJob(new DeleteNodePropertyJob(graphEngine, graphJobMonitor, graph, propertyName, type));
    }

    /**
     * label may be null to remove the property from all edges between the source and target types.
     */
    public AbstractGraphJob createDeleteEdgePropertyJob(String graph, String propertyName, String label,
            String sourceEntityType, String targetEntityType) {
        return createJob(
                new DeleteEdgePropertyJob(graphEngine, graphJobMonitor, graph, propertyName, label, sourceEntityType,
                        targetEntityType));
    }

    public AbstractGraphJob createDeleteNodeTypeJob(String graphName, String type) {
        return createJob(new DeleteNodeTypeJob(graphEngine, graphJobMonitor, graphName, type));
    }

    public AbstractGraphJob createDeleteEdgeTypeJob(String graphName, String label, String sourceEntityType,
            String targetEntityType) {
        return createJob(new DeleteEdgeTypeJob(graphEngine, graphJobMonitor, graphName, label, sourceEntityType,
                targetEntityType));
    }

    /**
     * No node type is taken, so the change is applied by property name alone.
     */
    public AbstractGraphJob createModifyNodePropertyIndexJob(String graphName, String propertyName,
            PropertyIndexType propertyIndexType) {
        return createJob(
                new ModifyNodePropertyIndexJob(graphEngine, graphJobMonitor, graphName, propertyName, propertyIndexType));
    }

    /**
     * The type is stored by the job, which passes it to the graph only when renaming.
     */
    public AbstractGraphJob createRenameNodePropertyJob(String graphName, String oldPropertyName, String newPropertyName,
            String type) {
        return createJob(new RenameNodePropertyJob(graphEngine, graphJobMonitor, graphName, oldPropertyName, newPropertyName,
                type));
    }

    /**
     * label null or empty renames the property on all edges between the given types. The job
     * reorders the arguments as label, old name, new name when calling the graph.
     */
    public AbstractGraphJob createRenameEdgePropertyJob(String graphName, String oldPropertyName, String newPropertyName,
            String label, String sourceEntityType, String targetEntityType) {
        return createJob(
                new RenameEdgePropertyJob(graphEngine, graphJobMonitor, graphName, oldPropertyName, newPropertyName, label,
                        sourceEntityType, targetEntityType));
    }

    public AbstractGraphJob createRenameNodeJob(String graphName, String oldType, String newType) {
        return createJob(new RenameNodeJob(graphEngine, graphJobMonitor, graphName, oldType, newType));
    }

    /**
     * Source and target types are forwarded so the rename is limited to that relationship.
     */
    public AbstractGraphJob createRenameEdgeJob(String graphName, String oldLabel, String newLabel,
            String sourceEntityType, String targetEntityType) {
        return createJob(new RenameEdgeJob(graphEngine, graphJobMonitor, graphName, oldLabel, newLabel, sourceEntityType,
                targetEntityType));
    }
}
