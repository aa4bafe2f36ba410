package com.g1.dcg.graph.neo4j;
import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.AlterSchemaResult;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.LockableTransaction;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.ToNodesImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.FilteringIterable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Result;
import org.neo4j.helpers.collection.Iterators;
import org.neo4j.kernel.internal.GraphDatabaseAPI;
import org.parboiled.common.StringUtils;

@XmlType(name = "NeoGraph")
public class NeoGraph extends AbstractGraph implements NeoGraphInterface {

    private GraphDatabaseAPI graph;

    private final GraphSecurity modelSecurity;

    /**
     * Removes the property from every edge label whose schema declares it. The result lists each
     * label as passed or failed.
     */
    AlterSchemaResult deletePropertyFromAllEdge(String propertyName, String fromType, String toType, int batchSize) {
        AlterSchemaResult alterSchemaResult = new AlterSchemaResult();
        Map<String, EdgeLabelImpl> edgeLabels = getGraphMetadataManager().getGraphSchema().getEdgeLabels();

        for (String edgeLabel : edgeLabels.keySet()) {
            if (edgeLabels.get(edgeLabel).getProperties().get(propertyName) != null) {
                if (deleteEdgeProperty(propertyName, edgeLabel, fromType, toType, batchSize)) {
                    alterSchemaResult.addToPassList(edgeLabel);
                } else {
                    alterSchemaResult.addToFailList(edgeLabel);
                }
            }
        }

        return alterSchemaResult;
    }

    /**
     * Removes the property from every node type whose schema declares it. The result records each
     * type as passed or failed.
     */
    AlterSchemaResult deletePropertyFromAllNode(String propertyName, int batchSize) {
        AlterSchemaResult alterSchemaResult = new AlterSchemaResult();
        Map<String, NodeTypeImpl> nodeTypes = getGraphMetadataManager().getGraphSchema().getNodeTypes();

        for (String nodeType : nodeTypes.keySet()) {
            if (nodeTypes.get(nodeType).getProperties().get(propertyName) != null) {
                if (deleteNodeProperty(propertyName, nodeType, batchSize)) {
                    alterSchemaResult.addToPassList(nodeType);
                } else {
                    alterSchemaResult.addToFailList(nodeType);
                }
            }
        }

        return alterSchemaResult;
    }

    private AlterSchemaResult modifyPropertyIndex(String propertyName, PropertyIndexType newIndexType, int batchSize) {
        AlterSchemaResult alterSchemaResult = new AlterSchemaResult();
        PropertyIndexType oldIndexType = NeoUtils.getNodePropertyIndexType(graphMetadataManager, propertyName);
        // Asking for the index type the property already has is rejected before anything is
        // changed.
        if (oldIndexType.equals(newIndexType)) {
            throw new IllegalArgumentException("Property: " + propertyName + " is already indexed with " + oldIndexType + " Index");
        }
        String valueType;
        LockableTransaction metadataTransaction = this.beginTx();
        try {
            // The index type is set to NONE in the metadata before any node is touched. If the
            // rewrite below fails, the property is left recorded as unindexed rather than with the
            // old index type.
            valueType = ((TypedGraphPropertyImpl)graphMetadataManager.getGraphSchema().getNodeProperties().get(propertyName)).getType();
            graphMetadataManager.modifyNodeTypeProperty(null, propertyName, valueType, PropertyIndexType.NONE);
            metadataTransaction.success();
        } finally {
            metadataTransaction.close();
        }
        String oldIndexedProperty = NeoUtils.getIndexedKey(valueType, oldIndexType, propertyName, null);
        String newIndexedProperty = NeoUtils.getIndexedKey(valueType, newIndexType, propertyName, null);

        // The bigdecimal properties skip the per-node rewrite entirely. Only their metadata index
        // type is changed.
        if (!"bigdecimal".equals(valueType)
                && (oldIndexedProperty != null || newIndexedProperty != null)) {
            int nodeCount = 0;

            LockableTransaction tx = beginTx();
            try {
                // Each batch is re-queried with nodeCount as the offset, because the nodes already
                // handled still carry the property and would otherwise match again. For example,
                // with a batchSize of 500, the third query starts at node 1000.
                for (Result result = getNodesByTypeAndProperty(propertyName, null, batchSize); result.hasNext();
                        result = getNodesByTypeAndProperty(propertyName, null, batchSize, nodeCount)) {
                    try {
                        Iterator<Node> n_column = result.columnAs(result.columns().get(0));
                        Iterable<Node> nodes = Iterators.asIterable(n_column);

                        for (final Node node : nodes) {

                            // The old derived key is removed before the new one is written. This
                            // matters when both keys resolve to the same name: the freshly written
                            // value is kept.
                            if (oldIndexedProperty != null) {
                                node.removeProperty(oldIndexedProperty);
                            }

                            if (newIndexedProperty != null) {
                                Object primitiveValue = node.getProperty(propertyName);
                                Object nodeIndexValue = NeoUtils.getNodeIndexValue(newIndexType, primitiveValue);
                                node.setProperty(newIndexedProperty, nodeIndexValue);
                            }
                            nodeCount++;
                        }
                    } catch (Throwable e) {
                        tx.success();
                        tx.close();
                        tx = beginTx();
                        result = getNodesByTypeAndProperty(propertyName, null, batchSize, nodeCount);
                        throw e;
                    }
                    tx.success();
                    tx.close();
                    tx = beginTx();
                }
            } finally {
                tx.close();
            }
        }
        alterSchemaResult.addToPassList(propertyName);

        // NONE and NULL are left as the metadata set above. Any other index type is written back
        // only after every node has been rewritten.
        if (!newIndexType.equals(PropertyIndexType.NONE) && !newIndexType.equals(PropertyIndexType.NULL)) {
            metadataTransaction = this.beginTx();
            try {
            valueType = ((TypedGraphPropertyImpl)graphMetadataManager.getGraphSchema().getNodeProperties().get(propertyName)).getType();
            graphMetadataManager.modifyNodeTypeProperty(null, propertyName, valueType, newIndexType);
               metadataTransaction.success();
            }
            finally {
               metadataTransaction.close();
            }
        }

        return alterSchemaResult;
    }

    AlterSchemaResult renamePropertyForAllNodes(String currentPropertyName, String newPropertyName, int batchSize) {
        AlterSchemaResult alterSchemaResult = new AlterSchemaResult();
        Map<String, NodeTypeImpl> nodeTypes = getGraphMetadataManager().getGraphSchema().getNodeTypes();

        for (String type : nodeTypes.keySet()) {
            if (nodeTypes.get(type).getProperties().get(currentPropertyName) != null) {
                if (renameNodeProperty(type, currentPropertyName, newPropertyName, batchSize)) {
                    alterSchemaResult.addToPassList(type);
                } else {
                    alterSchemaResult.addToFailList(type);
                }
            }
        }

        return alterSchemaResult;

    }

    /**
     * Only labels that declare the property and have an edge type matching the from/to filter are
     * renamed.
     */
    private AlterSchemaResult renamePropertyForAllEdges(String currentPropertyName, String newPropertyName,
            String fromType, String toType, int batchSize) {
        AlterSchemaResult alterSchemaResult = new AlterSchemaResult();
        Map<String, EdgeLabelImpl> edgeLabels = getGraphMetadataManager().getGraphSchema().getEdgeLabels();

        for (String edgeLabel : edgeLabels.keySet()) {
            if (edgeLabels.get(edgeLabel).getProperties().get(currentPropertyName) != null &&
                    hasEdgeTypes(edgeLabel, fromType, toType)) {

                if (renameEdgeProperty(edgeLabel, currentPropertyName, newPropertyName, fromType, toType,
                        batchSize)) {
                    alterSchemaResult.addToPassList(edgeLabel);
                } else {
                    alterSchemaResult.addToFailList(edgeLabel);
                }
            }
        }

        return alterSchemaResult;
    }

    boolean deleteNodeProperty(String propertyName, String type, int batchSize) {
        CachingSecurity cachingSecurity = new CachingSecurity(this.modelSecurity);
        graphMetadataManager.checkDelete();
        LockableTransaction tx = beginTx();
        try {
            // Each batch is re-run from the start with no offset. The loop only moves forward if
            // the nodes already handled stop matching once the property is cleared. If they still
            // matched, the same batch would be returned every time.
            for (Result result = getNodesByTypeAndProperty(propertyName, type, batchSize); result.hasNext();
                    result = getNodesByTypeAndProperty(propertyName, type, batchSize)) {
                try {
                    Iterator<Node> n_column = result.columnAs(result.columns().get(0));
                    Iterable<Node> nodes = Iterators.asIterable(n_column);

                    for (final Node node : nodes) {

                        DcgNode oldDcgNode = toDcgNode(node);

                        String stpId = oldDcgNode.getStpId();
                        DcgNode dcgContainer = DcgNode.newNode(stpId);
                        // A null value in the update container marks the property for removal when
                        // it is merged into the existing node.
                        dcgContainer.put(propertyName, null);

                        newNeoNodeInTx(dcgContainer, oldDcgNode, true, cachingSecurity);
                    }
                } catch (Throwable e) {
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    result = getNodesByTypeAndProperty(propertyName, type, batchSize);
                    throw e;
                }
                tx.success();
                tx.close();
                tx = beginTx();
            }
        } finally {
            tx.close();
        }
        try (LockableTransaction tx2 = beginTx()) {
            graphMetadataManager.deleteNodeTypeProperty(type, propertyName);
            tx2.success();
        }
        return true;
    }

    boolean hasOtherEdgeTypes(String edgeLabel, String fromType, String toType) {
        boolean otherEdgeTypes = false;
        // Returns true if the label is also used between node types outside the given
        // fromType/toType filter. An empty filter on both sides always gives false. The property's
        // schema entry must then be kept, because it is still used elsewhere.
        if (!StringUtils.isEmpty(fromType) || !StringUtils.isEmpty(toType)) {
            GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();
            EdgeLabelImpl oldEdgeLabel = metadata.getEdgeLabels().get(edgeLabel);
            for (Entry<String, ToNodesImpl> toNodesEntry : oldEdgeLabel.getToNodesMap().entrySet()) {
                String oldFromType = toNodesEntry.getKey();
                if (!StringUtils.isEmpty(fromType) && !oldFromType.equals(fromType)) {
                    otherEdgeTypes = true;
                    break;
                }
                ToNodesImpl oldToNodes = toNodesEntry.getValue();
                for (String toNode : oldToNodes.getCountMap().keySet()) {
                    if (!StringUtils.isEmpty(toType) && !toNode.equals(toType)) {
                        otherEdgeTypes = true;
                        break;
                    }
                }
            }
        }
        return otherEdgeTypes;
    }

    boolean hasEdgeTypes(String edgeLabel, String fromType, String toType) {
        boolean hasEdge = false;
        // With both filters empty, every edge of the label matches, so the result is true without
        // reading the schema.
        if (!StringUtils.isEmpty(fromType) || !StringUtils.isEmpty(toType)) {
            GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();
            EdgeLabelImpl oldEdgeLabel = metadata.getEdgeLabels().get(edgeLabel);
            for (Entry<String, ToNodesImpl> toNodesEntry : oldEdgeLabel.getToNodesMap().entrySet()) {
                String oldFromType = toNodesEntry.getKey();
                // A match on either the from type or the to type is enough. The two filters are
                // combined with OR, not AND.
                if (!StringUtils.isEmpty(fromType) && oldFromType.equals(fromType)) {
                    hasEdge = true;
                    break;
                }
                ToNodesImpl oldToNodes = toNodesEntry.getValue();
                for (String toNode : oldToNodes.getCountMap().keySet()) {
                    if (!StringUtils.isEmpty(toType) && toNode.equals(toType)) {
                        hasEdge = true;
                        break;
                    }
                }
            }
        } else {
            hasEdge = true;
        }
        return hasEdge;
    }

    boolean deleteEdgeProperty(final String propertyName, final String label, final String fromType, final String toType,
            int batchSize) {
        graphMetadataManager.checkDelete();
        CachingSecurity cachingSecurity = new CachingSecurity(this.modelSecurity);
        // This is computed before any edge is changed, so the decision to drop the schema property
        // reflects the schema as it was on entry.
        boolean otherEdgeTypes = hasOtherEdgeTypes(label, fromType, toType);
        LockableTransaction tx = beginTx();
        try {
            // Like the node loop, each batch is re-queried from the start. It relies on edges
            // whose property was cleared no longer being returned.
            for (Result result = getAllEdgesByProperty(propertyName, label, fromType, toType, batchSize);
                    result.hasNext(); result = getAllEdgesByProperty(propertyName, label, fromType, toType, batchSize)) {
                try {
                    Iterator<Relationship> n_column = result.columnAs(result.columns().get(0));
                    Iterable<Relationship> edges = Iterators.asIterable(n_column);

                    for (final Relationship relationship : edges) {

                        DcgEdge oldEdge = toDcgEdge(relationship);

                        String stpId = oldEdge.getStpId();
                        DcgEdge dcgEdge = DcgEdge.newEdge(stpId, oldEdge.getSubject(), oldEdge.getObject());
                        // As with nodes, a null value marks the property for removal from the
                        // existing edge.
                        dcgEdge.put(propertyName, null);

                        addEdgeInTx(dcgEdge, oldEdge, true, cachingSecurity);
                    }
                } catch (Throwable e) {
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    result = getAllEdgesByProperty(propertyName, label, fromType, toType, batchSize);
                    throw e;
                }
                tx.success();
                tx.close();
                tx = beginTx();
            }
        } finally {
            tx.close();
        }
        // The schema property is removed only when no edge types outside the filter use this
        // label.
        if (!otherEdgeTypes) {
            try (LockableTransaction tx2 = beginTx()) {
                graphMetadataManager.deleteEdgeTypeProperty(label, propertyName);
                tx2.success();
            }
        }
        return true;
    }

    protected boolean deleteEdgeType(String edgeLabel, String fromType, String toType, int batchSize) {
        CachingSecurity cachingSecurity = new CachingSecurity(this.modelSecurity);
        graphMetadataManager.checkDelete();
        GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();
        EdgeLabelImpl oldEdgeLabel = metadata.getEdgeLabels().get(edgeLabel);
        List<EdgeIdentifier> oldEdgeTypes = new ArrayList<>();

        // Empty fromType or toType act as wildcards. Each matching from/to pair becomes one
        // EdgeIdentifier to remove from the schema afterwards.
        for (Entry<String, ToNodesImpl> toNodesEntry : oldEdgeLabel.getToNodesMap().entrySet()) {
            String oldFromType = toNodesEntry.getKey();
            if (!StringUtils.isEmpty(fromType) && !oldFromType.equals(fromType)) {
                continue;
            }
            ToNodesImpl oldToNodes = toNodesEntry.getValue();
            for (String toNode : oldToNodes.getCountMap().keySet()) {
                if (!StringUtils.isEmpty(toType) && !toNode.equals(toType)) {
                    continue;
                }
                oldEdgeTypes.add(new EdgeIdentifier(edgeLabel, new NodeIdentifier(oldFromType), new NodeIdentifier(toNode)));
            }
        }
        // If no schema pair matches the filter, nothing is deleted and false is returned.
        if (oldEdgeTypes.size() == 0) {
            return false;
        }

        LockableTransaction tx = beginTx();
        try {
            // The query is re-run without an offset because deleted edges can no longer be
            // returned. The loop ends when a query comes back empty.
            for (Result result = getAllEdgesByProperty(null, edgeLabel, fromType, toType, batchSize);
                    result.hasNext(); result = getAllEdgesByProperty(null, edgeLabel, fromType, toType, batchSize)) {
                try {
                    Iterator<Relationship> n_column = result.columnAs(result.columns().get(0));
                    Iterable<Relationship> edges = Iterators.asIterable(n_column);
                    for (final Relationship relationship : edges) {
                        DcgEdge oldEdge = toDcgEdge(relationship);
                        deleteEdgeInTx(oldEdge, cachingSecurity);
                    }
                } catch (Throwable e) {
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    result = getAllEdgesByProperty(null, edgeLabel, fromType, toType, batchSize);
                    throw e;
                }
                tx.success();
                tx.close();
                tx = beginTx();
            }
        } finally {
            tx.close();
        }
        try (LockableTransaction tx2 = beginTx()) {
            for (EdgeIdentifier edgeIdentifier : oldEdgeTypes) {
                graphMetadataManager.deleteEdgeType(edgeIdentifier);
            }
            tx2.success();
        }
        return true;
    }

    private boolean deleteNodeTypeEdges(final String nodeType, final int localBatchSize,
            final CachingSecurity cachingSecurity) {
        graphMetadataManager.checkDelete();
        LockableTransaction tx = beginTx();
        try {
            int count = 0;
            try (ResourceIterator<Relationship> allRelationships = graph.getAllRelationships().iterator()) {
                CloseableIterable<Relationship> filteringIterable = FilteringIterable.newFilteringIterable(
                        CollectionUtils.asCloseableIterable(allRelationships),
                        relationship -> {
                            try {
                                // Historic relationships are skipped. An edge matches if either
                                // end has this node type.
                                return (!isHistoricRelationship(relationship))
                                        && (nodeType.equals(getNodeType(relationship.getStartNode())) || nodeType
                                                .equals(getNodeType(relationship.getEndNode())));
                            } catch (NotFoundException e) {
                                // A missing node during filtering is rethrown as
                                // ElementNotFoundException, so the failure surfaces through the
                                // graph's own exception type.
                                throw new ElementNotFoundException(e);
                            }
                        });
                for (Relationship relationship : filteringIterable) {
                    deleteEdgeInTx(toDcgEdge(relationship), cachingSecurity);
                    // Every localBatchSize deletions, the work is committed and a new transaction
                    // is started. This keeps each transaction bounded while the relationship scan
                    // continues.
                    if (++count >= localBatchSize) {
                        tx.success();
                        tx.close();
                        tx = beginTx();
                        count = 0;
                    }
                }
                tx.success();
            }
        } finally {
            tx.close();
        }
        deleteNodeTypeEdgesMetadata(nodeType);
        return true;
    }

    private void deleteNodeTypeEdgesMetadata(String nodeType) {
        try (LockableTransaction tx2 = beginTx()) {
            // A set is used because the same label, from and to combination could otherwise be
            // collected twice, for example when from and to are both nodeType.
            Set<EdgeIdentifier> edgeIdentifiers = new HashSet<>();
            GraphMetadataImpl graphMetadata = graphMetadataManager.getGraphSchema();
            for (EdgeLabelImpl edgeLabel : graphMetadata.getEdgeLabels().values()) {
                String edgeLabelName = edgeLabel.getLabel();
                for (Entry<String, ToNodesImpl> toNodesEntry : edgeLabel.getToNodesMap().entrySet()) {
                    String fromTypeName = toNodesEntry.getKey();
                    NodeIdentifier fromNode = new NodeIdentifier(fromTypeName);
                    for (String toTypeName : toNodesEntry.getValue().getCountMap().keySet()) {
                        // Every schema edge type whose source or target is this node type is
                        // removed, whatever the label.
                        if (nodeType.equals(fromTypeName) || nodeType.equals(toTypeName)) {
                            EdgeIdentifier edgeIdentifier = new EdgeIdentifier(edgeLabelName, fromNode, new NodeIdentifier(toTypeName));
                            edgeIdentifiers.add(edgeIdentifier);
                        }
                    }
                }
            }
            for (EdgeIdentifier edgeIdentifier : edgeIdentifiers) {
                graphMetadataManager.deleteEdgeType(edgeIdentifier);
            }
            tx2.success();
        }
    }

    protected boolean deleteNodeType(final String type, final int localBatchSize) {
        graphMetadataManager.checkDelete();
        CachingSecurity cachingSecurity = new CachingSecurity(this.modelSecurity);
        // Remove all edges touching this node type before its nodes
        deleteNodeTypeEdges(type, localBatchSize, cachingSecurity);
        LockableTransaction tx = beginTx();
        try {
            // Each batch is re-queried from the start, because deleted nodes no longer match. The
            // loop stops on the first empty result.
            for (Result result = getNodesByTypeAndProperty(null, type, localBatchSize); result.hasNext();
                    result = getNodesByTypeAndProperty(null, type, localBatchSize)) {
                try {
                    Iterator<Node> n_column = result.columnAs(result.columns().get(0));
                    Iterable<Node> nodes = Iterators.asIterable(n_column);

                    for (final Node node : nodes) {

                        deleteNodeInTx(node.getId(), true, cachingSecurity);
                    }
                    // The batch is marked successful before the shared commit below. The catch
                    // path also commits what was deleted before a failure.
                    tx.success();
                } catch (Throwable e) {
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    result = getNodesByTypeAndProperty(null, type, localBatchSize);
                    throw e;
                }
                tx.success();
                tx.close();
                tx = beginTx();
            }
        } finally {
            tx.close();
        }
        // The node type is removed from the schema only after all of its nodes are gone.
        try (LockableTransaction tx2 = beginTx()) {
            graphMetadataManager.deleteNodeType(type);
            tx2.success();
        }
        return true;
    }

}
