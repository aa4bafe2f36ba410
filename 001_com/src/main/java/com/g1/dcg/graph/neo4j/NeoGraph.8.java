package com.g1.dcg.graph.neo4j;
import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.LockableTransaction;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.ToNodesImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.VirtualNodeTypeImpl;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.Filter;
import com.g1.dcg.graph.util.FilteringIterable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.ResourceIterable;
import org.neo4j.graphdb.Result;
import org.neo4j.helpers.collection.Iterators;
import org.neo4j.kernel.internal.GraphDatabaseAPI;
import org.parboiled.common.StringUtils;

@XmlType(name = "NeoGraph")
public class NeoGraph extends AbstractGraph implements NeoGraphInterface
{
    private final GraphSecurity modelSecurity;
    private GraphDatabaseAPI graph;

    /**
     * Target edge of a merge together with the non-master edges merged into it
     */
    private static class MergedEdge
    {
        DcgEdge targetEdge;
        List<EdgeInterface> edgeInterfaces = new ArrayList<>();

        private MergedEdge(DcgEdge targetEdge)
        {
            this.targetEdge = targetEdge;
        }

        void addNonMaster(EdgeInterface edgeInterface)
        {
            edgeInterfaces.add(edgeInterface);
        }

        Collection<EdgeInterface> getNonMasterEdges()
        {
            return edgeInterfaces;
        }
    }

    /**
     * Rename the specified attribute of all instances of the specified node type
     * @param type Entity type
     * @param oldPropertyName Attribute to be renamed
     * @param newPropertyName New name for the attribute
     * @param batchSize Number of entities selected per round of transactions
     */
    boolean renameNodeProperty(String type, String oldPropertyName, String newPropertyName, int batchSize)
    {

        CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
        graphMetadataManager.checkDelete();
        GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();

        // Find the old and new attribute descriptions.
        TypedGraphPropertyImpl oldTypedGraphProperty = (TypedGraphPropertyImpl)
            metadata.getNodeProperties().get(oldPropertyName);

        TypedGraphPropertyImpl newTypedGraphProperty = (TypedGraphPropertyImpl)
            metadata.getNodeProperties().get(newPropertyName);

        GraphPropertyImpl newNodeTypeGraphProperty = null;
        if (type != null)
        {
            // Throws if type names no node type in the schema, because get returns null for it.
            newNodeTypeGraphProperty = (GraphPropertyImpl)
                metadata.getNodeTypes().get(type).getProperties().get(newPropertyName);
        }

        // The new property is created with the old property's value type and index type when it is
        // unknown globally or not yet on this node type; metadata is written in its own committed
        // transaction before any node is touched.
        if (newTypedGraphProperty == null || newNodeTypeGraphProperty == null)
        {
            try (LockableTransaction lockableTransaction = beginTx())
            {
                graphMetadataManager.createNodeTypeProperty(type, newPropertyName,
                    oldTypedGraphProperty.getType(), oldTypedGraphProperty.getIndexType());
                lockableTransaction.success();
            }
        }
        else
        {
            GraphPropertyImpl newGraphProperty = ((GraphPropertyImpl)
                metadata.getNodeTypes().get(type).getProperties().get(newPropertyName));

            // An existing target property may be reused only when no instance carries it and its
            // value and index types match the old one, so merged values never mix types.
            if (newGraphProperty != null && newGraphProperty.getCount() != 0)
            {
                throw new GraphException("Model " + getName() + " already has " + type + " entity property " +
                    newPropertyName + " with non-zero count. Cannot rename property " + oldPropertyName);
            }

            String valueType = newTypedGraphProperty.getType();
            if (!valueType.equals(oldTypedGraphProperty.getType()))
            {
                throw new GraphException("Model " + getName() + " already has " + type + " entity property " +
                    newPropertyName + " with type " + valueType + ". Cannot rename property " + oldPropertyName +
                    " of type " + oldTypedGraphProperty.getType());
            }

            PropertyIndexType propertyIndexType = newTypedGraphProperty.getIndexType();
            if (!propertyIndexType.equals(oldTypedGraphProperty.getIndexType()))
            {
                throw new GraphException("Model " + getName() + " already has " + type + " entity property " +
                    newPropertyName + " with index type " + propertyIndexType + ". Cannot rename property " +
                    oldPropertyName + " of type " + oldTypedGraphProperty.getIndexType());
            }
        }

        // Rename the node attribute of the entire list of entity objects
        LockableTransaction tx = beginTx();
        try
        {
            Result result = getNodesByTypeAndProperty(oldPropertyName, type, batchSize);

            while (result.hasNext())
            {
                try
                {
                    Iterator<Node> nodes = result.columnAs(result.columns().get(0));

                    for (Node node : Iterators.asIterable(nodes))
                    {
                        // Set old entity attribute to null after construction
                        DcgNode oldDcgNode = toDcgNode(node);
                        String stpId = oldDcgNode.getStpId();
                        Object value = oldDcgNode.get(oldPropertyName);
                        DcgNode dcgContainer = DcgNode.newNode(stpId);
                        // Writing null for the old name together with the value under the new name
                        // makes one update both remove the old attribute and set the new one.
                        dcgContainer.put(oldPropertyName, null);
                        dcgContainer.put(newPropertyName, value);
                        newNeoNodeInTx(dcgContainer, oldDcgNode, true, cachingSecurity);
                    }
                } catch (Throwable e)
                {
                    // On failure the batch done so far is still marked successful and committed
                    // before rethrowing, so a partial rename stays in the graph and the old
                    // property metadata is not deleted.
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    // The loop ends only when a fresh query returns no rows, so each batch must
                    // remove the old property from the nodes it returns; otherwise the same nodes
                    // are returned again and the loop never terminates.
                    result = getNodesByTypeAndProperty(oldPropertyName, type, batchSize);
                    throw e;
                }
                tx.success();

                // Migrate transaction to free up resources when a large number of property attributes are selected
                tx.close();
                tx = beginTx();
                // Re-run the query in the new transaction because the previous Result belonged to
                // the closed one; nodes already renamed no longer match and drop out.
                result = getNodesByTypeAndProperty(oldPropertyName, type, batchSize);
            }
        } finally
        {
            tx.close();
        }
        try (LockableTransaction lockableTransaction = beginTx())
        {
            graphMetadataManager.deleteNodeTypeProperty(type, oldPropertyName);
            lockableTransaction.success();
        }

        return true;
    }

    /**
     * Rename the specified attribute of all instances of the specified relationship-label
     * @param label Relational label
     * @param oldPropertyName Attribute to be renamed
     * @param newPropertyName New name for the attribute
     * @param sourceEntityType Starting entity type
     * @param targetEntityType Terminal node type
     * @param batchSize Number of entities selected per round of transactions
     */
    boolean renameEdgeProperty(String label, String oldPropertyName, String newPropertyName,
        String sourceEntityType, String targetEntityType, int batchSize)
    {
        CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
        graphMetadataManager.checkDelete();
        GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();

        // Find the old and new attribute descriptions.
        TypedGraphPropertyImpl oldTypedGraphProperty = (TypedGraphPropertyImpl)
            metadata.getEdgeProperties().get(oldPropertyName);

        TypedGraphPropertyImpl newTypedGraphProperty =(TypedGraphPropertyImpl)
            metadata.getEdgeProperties().get(newPropertyName);

        GraphPropertyImpl newEdgeLabelGraphProperty = null;
        if (label != null)
        {
            newEdgeLabelGraphProperty = (GraphPropertyImpl)
                metadata.getEdgeLabels().get(label).getProperties().get(newPropertyName);
        }

        // If the new property is missing, it is created with the old property's value type; unlike
        // node properties no index type is passed.
        if (newTypedGraphProperty == null || newEdgeLabelGraphProperty == null)
        {
            try (LockableTransaction lockableTransaction = beginTx())
            {
                graphMetadataManager.createEdgeTypeProperty(label, newPropertyName, oldTypedGraphProperty.getType());
                lockableTransaction.success();
            }
        }
        else
        {
            GraphPropertyImpl newGraphProperty = ((GraphPropertyImpl)
                metadata.getEdgeLabels().get(label).getProperties().get(newPropertyName));

            if (newGraphProperty != null && newGraphProperty.getCount() != 0)
            {
                throw new GraphException("Model " + getName() + " already has " + label + " relationship property " +
                    newPropertyName + " with non-zero count. Cannot rename property " + oldPropertyName);
            }
            String valueType = newTypedGraphProperty.getType();
            if (!valueType.equals(oldTypedGraphProperty.getType()))
            {
                throw new GraphException("Model " + getName() + " already has " + label + " relationship property " +
                    newPropertyName + " with type " + valueType + ". Cannot rename property " + oldPropertyName +
                    " of type " + oldTypedGraphProperty.getType());
            }
        }

        // Checked before any edge is changed: the old property metadata is deleted afterwards only
        // when no edges outside the source and target filter carry this label, since those keep
        // the old property.
        boolean otherTypesFound = hasOtherEdgeTypes(label, sourceEntityType, targetEntityType);

        // Rename relational attributes in batch
        LockableTransaction tx = beginTx();
        try
        {
            Result result = getAllEdgesByProperty(oldPropertyName, label, sourceEntityType, targetEntityType, batchSize);

            while (result.hasNext())
            {
                try
                {
                    Iterator<Relationship> relationships = result.columnAs(result.columns().get(0));

                    for (Relationship relationship : Iterators.asIterable(relationships))
                    {
                        // Set old attribute to null after construction
                        NeoEdge oldDcgEdge = toDcgEdge(relationship);
                        String stpId = oldDcgEdge.getStpId();
                        Object value = oldDcgEdge.get(oldPropertyName);
                        DcgEdge dcgContainer = DcgEdge.newEdge(stpId, oldDcgEdge.getSubject(),
                            oldDcgEdge.getObject());
                        dcgContainer.put(oldPropertyName, null);
                        dcgContainer.put(newPropertyName, value);
                        addEdgeInTx(dcgContainer, oldDcgEdge, true, cachingSecurity);
                    }
                } catch (Throwable e)
                {
                    // The work done before the failure is committed, so the rename can end half
                    // done with both property names present in the graph.
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    result = getAllEdgesByProperty(oldPropertyName, label, sourceEntityType, targetEntityType,
                        batchSize);
                    throw e;
                }
                tx.success();
                tx.close();
                tx = beginTx();
                // Each batch is committed and the query re-run in a fresh transaction; edges
                // already renamed no longer have the old property and are not returned again.
                result = getAllEdgesByProperty(oldPropertyName, label, sourceEntityType, targetEntityType, batchSize);
            }
        } finally
        {
            tx.close();
        }
        if (!otherTypesFound)
        {
            try (LockableTransaction lockableTransaction = beginTx())
            {
                graphMetadataManager.deleteEdgeTypeProperty(label, oldPropertyName);
                lockableTransaction.success();
            }
        }
        return true;
    }

    /**
     * Rename entity type
     * @param oldType Old type
     * @param newType New type
     * @param batchSize Number of entities selected per round of transactions
     */
    boolean renameEntityType(String oldType, String newType, int batchSize)
    {
        graphMetadataManager.checkDelete();
        GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();
        NodeTypeImpl oldNodeType = (NodeTypeImpl) metadata.getNodeTypes().get(oldType);
        NodeTypeImpl newNodeType = (NodeTypeImpl) metadata.getNodeTypes().get(newType);

        // A target type may only be reused when it is empty and is not virtual, so existing
        // instances are never merged into the renamed ones.
        if (newNodeType != null)
        {
            if (newNodeType.getCount() != 0)
            {
                throw new GraphException("Model " + getName() + " already has " + newType +
                    " entity type with non-zero count. Cannot rename entity type " + oldType);
            }
            if (newNodeType instanceof VirtualNodeTypeImpl)
            {
                throw new GraphException("Model " + getName() + " already has a virtual " + newType +
                    " entity type. Cannot rename entity type " + oldType);
            }
        }

        try (LockableTransaction lockableTransaction = beginTx())
        {
            if (newNodeType == null)
            {
                graphMetadataManager.createNodeType(new NodeIdentifier(newType, oldNodeType.getExtraData()));
            }

            Map<String, TypedGraphPropertyImpl> nodeProperties = metadata.getNodeProperties();
            // Copy every property of the old type onto the new type, skipping names it already
            // has, so merged nodes keep all their attributes.
            for (GraphPropertyImpl property : oldNodeType.getProperties().values())
            {
                String name = property.getName();
                if (newNodeType == null || !newNodeType.getProperties().containsKey(name))
                {
                    TypedGraphPropertyImpl typedProperty = nodeProperties.get(name);
                    graphMetadataManager.createNodeTypeProperty(newType, name,
                        typedProperty.getType(), typedProperty.getIndexType());
                }
            }
            for (EdgeLabelImpl edgeLabel : metadata.getEdgeLabels().values())
            {
                for (Map.Entry<String, ToNodesImpl> entry : edgeLabel.getToNodesMap().entrySet())
                {
                    String fromType = entry.getKey();
                    Map<String, Long> countMap = entry.getValue().getCountMap();
                    // Recreate each edge type that touches the old type with the new type in its
                    // place; an edge from the old type to itself becomes one from the new type to
                    // itself.
                    if (fromType.equals(oldType) || countMap.containsKey(oldType))
                    {
                        for (String toType : countMap.keySet())
                        {
                            if (fromType.equals(oldType) || toType.equals(oldType))
                            {
                                NodeIdentifier source =
                                    new NodeIdentifier(fromType.equals(oldType) ? newType : fromType);
                                NodeIdentifier target =
                                    new NodeIdentifier(toType.equals(oldType) ? newType : toType);
                                EdgeIdentifier edgeIdentifier =
                                    new EdgeIdentifier(edgeLabel.getLabel(), source, target, edgeLabel.getExtraData());
                                graphMetadataManager.createEdgeType(edgeIdentifier);
                            }
                        }
                    }
                }
            }
            lockableTransaction.success();
        }
        LockableTransaction tx = beginTx();
        try
        {
            Result result = getNodesByTypeAndProperty(null, oldType, batchSize);

            while (result.hasNext())
            {
                try
                {
                    Iterator<Node> nodes = result.columnAs(result.columns().get(0));

                    List<NodeInterface> nodesToBeMerged = new ArrayList<>();
                    for (Node oldNode : Iterators.asIterable(nodes))
                    {
                        // Each old node is merged alone into a new node with the same name under
                        // the new type, so nodes of the old type are never combined with one
                        // another.
                        nodesToBeMerged.clear();
                        DcgNode oldDcgNode = toDcgNode(oldNode);
                        nodesToBeMerged.add(oldDcgNode);
                        DcgNode newNode = DcgNode.newNode(newType, oldDcgNode.getName());

                        mergeNodeInTx(newNode, nodesToBeMerged);
                    }
                } catch (Throwable e)
                {
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    result = getNodesByTypeAndProperty(null, oldType, batchSize);
                    throw e;
                }
                tx.success();
                tx.close();
                tx = beginTx();
                // Merged nodes no longer have the old type, so the re-run query yields the next
                // batch and the loop stops once none remain.
                result = getNodesByTypeAndProperty(null, oldType, batchSize);
            }
        } finally
        {
            tx.close();
        }

        // Edge metadata for the old type goes before the type itself, after every node has been
        // moved.
        deleteNodeTypeEdgesMetadata(oldType);
        try (LockableTransaction lockableTransaction = beginTx())
        {
            graphMetadataManager.deleteNodeType(oldType);
            lockableTransaction.success();
        }
        return true;
    }

    boolean renameRelationshipLabel(String oldLabel, String newLabel, String sourceEntityType,
        String targetEntityType, int batchSize)
    {
        graphMetadataManager.checkDelete();
        GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();

        // Check to see if the new tag is in use, provided that if it is in use, it cannot be renamed
        EdgeLabelImpl oldEdgeLabel = (EdgeLabelImpl) metadata.getEdgeLabels().get(oldLabel);
        EdgeLabelImpl newEdgeLabel = (EdgeLabelImpl) metadata.getEdgeLabels().get(newLabel);
        if (newEdgeLabel != null && newEdgeLabel.getCount()!=0)
        {
            throw new GraphException("Model " + getName() + " already has " + newLabel +
                " relationship label with non-zero count. Cannot rename relationship label " + oldLabel);
        }

        List<EdgeIdentifier> oldEdgeTypes = new ArrayList<>();
        try (LockableTransaction lockableTransaction = beginTx())
        {
            for (Map.Entry<String, ToNodesImpl> toNodesEntry : oldEdgeLabel.getToNodesMap().entrySet())
            {
                String fromNode = toNodesEntry.getKey();
                // An empty source or target filter matches every entity type on that side.
                if(StringUtils.isEmpty(sourceEntityType) || fromNode.equals(sourceEntityType))
                {
                    ToNodesImpl oldToNodes = toNodesEntry.getValue();
                    ToNodesImpl newToNodes = newEdgeLabel == null ? null :
                        (newEdgeLabel.getToNodesMap() == null ? null : newEdgeLabel.getToNodesMap().get(fromNode));

                    for (String toNode : oldToNodes.getCountMap().keySet())
                    {
                        if(StringUtils.isEmpty(targetEntityType) || toNode.equals(targetEntityType))
                        {
                            oldEdgeTypes.add(new EdgeIdentifier(oldLabel, new NodeIdentifier(fromNode),
                                new NodeIdentifier(toNode)));
                            // The new label's edge type is created only for source and target
                            // pairs it does not already have.
                            if (newToNodes == null || newToNodes.getCountMap().get(toNode) == null)
                            {
                                graphMetadataManager.createEdgeType(
                                    new EdgeIdentifier(newLabel, new NodeIdentifier(fromNode),
                                        new NodeIdentifier(toNode), oldEdgeLabel.getExtraData()));
                            }
                        }
                    }
                }
            }
            if (oldEdgeTypes.size() > 0)
            {
                Map<String, TypedGraphPropertyImpl> edgeProperties = metadata.getEdgeProperties();
                for (GraphPropertyImpl property : oldEdgeLabel.getProperties().values())
                {
                    String name = property.getName();
                    if (newEdgeLabel == null || !newEdgeLabel.getProperties().containsKey(name))
                    {
                        graphMetadataManager.createEdgeTypeProperty(newLabel, name, edgeProperties.get(name).getType());
                    }
                }

            }
            lockableTransaction.success();
        }

        // Nothing matched the filters, so no relationship is moved and false tells the caller no
        // rename happened.
        if (oldEdgeTypes.size() == 0)
            return false;

        CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
        // Move the relationships to the new label in batches
        LockableTransaction tx = beginTx();
        try
        {
            Result result = getAllEdgesByProperty(null, oldLabel, sourceEntityType, targetEntityType, batchSize);

            while (result.hasNext())
            {
                try
                {
                    Iterator<Relationship> relationships = result.columnAs(result.columns().get(0));
                    for (Relationship oldRelationship : Iterators.asIterable(relationships))
                    {
                        NeoEdge oldDcgEdge = toDcgEdge(oldRelationship);
                        // The new edge keeps the old key, subject and object so it stands in the
                        // place of the old relationship under the new label.
                        DcgEdge newDcgEdge = DcgEdge.newEdge(newLabel, oldDcgEdge.getKey(),
                            oldDcgEdge.getSubject(), oldDcgEdge.getObject());
                        appendAttributes(newDcgEdge, oldDcgEdge);
                        MergedEdge mergedEdge = new MergedEdge(newDcgEdge);

                        // The old relationship is deleted before the merged edge is added, so the
                        // re-run query no longer returns it and the loop moves forward.
                        deleteMergedEdgeInTx(oldDcgEdge, mergedEdge, newDcgEdge, cachingSecurity);
                        addMergedEdge(mergedEdge, cachingSecurity);
                    }
                } catch (Throwable e)
                {
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    result = getAllEdgesByProperty(null, oldLabel, sourceEntityType, targetEntityType, batchSize);
                    throw e;
                }
                tx.success();

                tx.close();
                tx = beginTx();
                result = getAllEdgesByProperty(null, oldLabel, sourceEntityType, targetEntityType, batchSize);
            }
        } finally
        {
            tx.close();
        }
        try (LockableTransaction lockableTransaction = beginTx())
        {
            // Only the old edge types that matched the filters are removed; other pairs under the
            // old label keep their metadata.
            for (EdgeIdentifier edgeType : oldEdgeTypes)
            {
                graphMetadataManager.deleteEdgeType(edgeType);
            }
            lockableTransaction.success();
        }
        return true;
    }

    /**
     * Scans every relationship in the database and keeps those that pass the property, label and
     * permission check; the check runs lazily as the caller iterates.
     */
    private CloseableIterable<Relationship> getAllEdgesByProperty(String propertyName, String label)
    {
        CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
        ResourceIterable<Relationship> allRelationships = graph.getAllRelationships();
        Filter<Relationship> filter = relationship -> relationshipMatchesIsCurrentIsPermitted(
            relationship, propertyName, label, cachingSecurity
        );
        return FilteringIterable.newFilteringIterable(
            CollectionUtils.asCloseableIterable(allRelationships.iterator()), filter);
    }

    private Result getAllEdgesByProperty(String propertyName, String label, String sourceEntityType,
        String targetEntityType, long batchSize)
    {
        // Identifiers are quoted with backticks, embedded backticks are doubled
        String labelMatch = label == null ? "r" : "r:`" + label.replace("`", "``") + "`";
        // With a null property name every relationship with the label matches, which the label
        // rename uses.
        String propertyMatch = propertyName == null ? ""
            : "WHERE r.`" + propertyName.replace("`", "``") + "` IS NOT NULL";
        String sourceEntityTypeMatch = StringUtils.isEmpty(sourceEntityType) ? ""
            : ":`" + sourceEntityType.replace("`", "``") + "`";
        String targetEntityTypeMatch = StringUtils.isEmpty(targetEntityType) ? ""
            : ":`" + targetEntityType.replace("`", "``") + "`";
        // An empty source or target type leaves that node pattern unlabelled, so any entity type
        // matches on that side.
        String cypher = "Match(" + sourceEntityTypeMatch + ")-[" + labelMatch + "]->(" + targetEntityTypeMatch + ") "
            + propertyMatch + " RETURN r LIMIT $batchSize";

        Map<String, Object> params = new HashMap<>();
        // The batch size is passed as a parameter, so LIMIT caps each round; 500 returns at most
        // 500 relationships per transaction.
        params.put("batchSize", batchSize);

        return graph.execute(cypher, params);
    }

}
