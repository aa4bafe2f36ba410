/*
 * Keeps one graph's schema (node and edge property types, node types, edge labels and their
 * instance counts) in an entity cache, and merges transactional change sets into it. The cache is
 * a shared named cache in HA mode and a local one otherwise. A transaction calls startTransaction
 * to get a MetadataChanges built from an unlocked read. applyChanges then locks the cached schema
 * and folds typed properties, node types and edge labels into it in that order, queuing security
 * create/delete operations as it goes. finishTransaction either writes the schema back and
 * unlocks, or only unlocks. Throughout, a count change of Long.MIN_VALUE means delete, and
 * deletions are refused while counts are non-zero.
 */
package com.g1.dcg.graph.metadata.cache;

import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.cache.changes.GraphVirtualPropertyChangesImpl;
import com.g1.dcg.graph.metadata.cache.changes.MetadataChangesImpl;
import com.g1.dcg.graph.metadata.cache.changes.VirtualEdgeLabelChangesImpl;
import com.g1.dcg.graph.metadata.cache.changes.VirtualNodeTypeChangesImpl;
import com.g1.dcg.graph.metadata.changes.EdgeLabelChanges;
import com.g1.dcg.graph.metadata.changes.GraphPropertyChanges;
import com.g1.dcg.graph.metadata.changes.MetadataChanges;
import com.g1.dcg.graph.metadata.changes.NodeTypeChanges;
import com.g1.dcg.graph.metadata.changes.ToNodesChanges;
import com.g1.dcg.graph.metadata.changes.TypedGraphPropertyChanges;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.security.IdGenerator;
import com.g1.dcg.graph.security.operations.SecurityOperations;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MetadataCache {

    // --------------------------------------------------------
    // Private Fields
    // --------------------------------------------------------

    private final EntityCache<String, CachedSchema> schemaEntityCache;
    /**
     * Key into schemaEntityCache, and also the parent id under which new node types and edge
     * labels are registered with the security operations.
     */
    private final String graphName;

    // --------------------------------------------------------
    // Constructor
    // --------------------------------------------------------

    public MetadataCache(String name, EntityCacheFactory entityCacheFactory) {
        graphName = name;
        // In HA mode the schema lives in the shared "MDM.MetadataSchemas" cache so that other
        // instances see the same counts and locks; otherwise a local StandaloneEntityCache is
        // used.
        if (GraphEngineFactory.HA_MODE) {
            // HA Mode
            schemaEntityCache = entityCacheFactory.getCache("MDM.MetadataSchemas", CachedSchema.class);
        } else {
            schemaEntityCache = new StandaloneEntityCache<>();
        }
    }


    // --------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------

    public GraphMetadataImpl getGraphMetadata() {
        // Plain unlocked read, so it may see a schema that a concurrent transaction is about to
        // replace.
        return getCachedSchema().asGraphMetadataImpl();
    }

    // Used to initialize the schema in the cache
    public void setGraphMetadata(GraphMetadataImpl graphMetadata) {
        // Writes without taking the lock, so it replaces whatever is cached for this graph.
        putCachedSchema(new CachedSchema(graphMetadata));
    }

    /**
     * Accepts new counts only if the schema structure is unchanged: both sides are compared with
     * counts cleared. clearCounts runs on a new instance built from the argument, and it is the
     * original argument, counts included, that gets stored. Any structural difference throws
     * IllegalArgumentException and leaves the cache untouched.
     */
    public void setCounts(GraphMetadataImpl graphMetadata) {
        GraphMetadataImpl gmi1 = new GraphMetadataImpl(graphMetadata).clearCounts();
        GraphMetadataImpl gmi2 = getCachedSchema().asGraphMetadataImpl().clearCounts();
        if (gmi1.equals(gmi2)) {
            putCachedSchema(new CachedSchema(graphMetadata));
        } else {
            throw new IllegalArgumentException("setCounts method called with mismatching schema.");
        }
    }

    /**
     * The change set starts from an unlocked snapshot; the lock is taken only later, in
     * applyChanges.
     */
    public MetadataChanges startTransaction() {
        return new MetadataChangesImpl(getCachedSchema());
    }

    /**
     * Takes the cache lock for graphName and mutates the locked schema in place. The lock stays
     * held after this returns, so every call must be followed by finishTransaction. If this throws
     * partway, the schema object is partly changed but never put back, and the caller must still
     * release the lock with finishTransaction(cs, false, true).
     */
    public CachedSchema applyChanges(MetadataChanges metadataChanges, SecurityOperations securityOperations) {
        CachedSchema cs = lockAndGetCachedSchema();
        applyChanges(cs, metadataChanges, securityOperations);
        return cs;
    }

    /**
     * On success the merged schema is stored and the lock released in one step. On failure the
     * cached value is left as it was, and the lock is released only when lockedData says
     * applyChanges actually took it; with successful false and lockedData false this does nothing.
     */
    public void finishTransaction(CachedSchema cachedSchema, boolean successful, boolean lockedData) {
        if (successful) {
            putAndUnlockCachedSchema(cachedSchema);
        } else if (lockedData) {
            // We have a lock on Schema but rolling back
            schemaEntityCache.unlock(graphName);
        }
    }

    /**
     * Counts come from an unlocked read, so they reflect the last committed transaction.
     */
    public GraphCounts getGraphCounts() {
        CachedSchema mdp = getCachedSchema();
        return new GraphCounts(graphName, mdp.nodeCount, mdp.edgeCount);
    }

    // --------------------------------------------------------
    // Private Methods
    // --------------------------------------------------------

    private void applyChanges(CachedSchema cachedSchema, MetadataChanges metadataChanges, SecurityOperations securityOperations) {
        // Node and edge ids come from separate generators so that the security entities of entity
        // types and relationship types stay apart, even where a node type and an edge label share
        // a name.
        IdGenerator nodeIdGen = IdGenerator.newEntityIdGenerator(graphName);
        IdGenerator edgeIdGen = IdGenerator.newRelationshipIdGenerator(graphName);

        String nodePropertiesId = nodeIdGen.getPropertiesId();
        String edgePropertiesId = edgeIdGen.getPropertiesId();

        // Start Date
        if (metadataChanges.isSchemaChanged()){
            cachedSchema.startTimestamp = metadataChanges.getStartTimestamp();
            cachedSchema.startTimestampNanos = metadataChanges.getStartTimestampNanos();
        }

        // Node Properties
        for (TypedGraphPropertyChanges typedGraphPropertyChanges: metadataChanges.getNodePropertyChangesMap().values()) {
            String propertyName = typedGraphPropertyChanges.getName();
            String propertyId = nodeIdGen.getPropertyId(propertyName);
            applyTypedPropertyChanges(cachedSchema.nodeProperties, typedGraphPropertyChanges, securityOperations, propertyName, propertyId, nodePropertiesId);
        }

        // Edge Properties
        for (TypedGraphPropertyChanges typedGraphPropertyChanges: metadataChanges.getEdgePropertyChangesMap().values()) {
            String propertyName = typedGraphPropertyChanges.getName();
            String propertyId = edgeIdGen.getPropertyId(propertyName);
            applyTypedPropertyChanges(cachedSchema.edgeProperties, typedGraphPropertyChanges, securityOperations, propertyName, propertyId, edgePropertiesId);
        }

        // Node Types
        for (NodeTypeChanges nodeTypeChanges:  metadataChanges.getNodeTypeChangesMap().values()) {
            applyNodeTypeChanges(cachedSchema, nodeTypeChanges, metadataChanges.getEdgeLabelChangesMap(), securityOperations, nodeIdGen);
        }

        // Edge Labels
        for (EdgeLabelChanges edgeLabelChanges: metadataChanges.getEdgeLabelChangesMap().values()) {
            applyEdgeLabelChanges(cachedSchema, edgeLabelChanges, securityOperations, edgeIdGen);
        }
    }

    /**
     * Merges one graph-wide typed property. Missing plus Long.MIN_VALUE is a no-op. Missing plus
     * any other value creates it with that count. Present plus Long.MIN_VALUE removes it. Any
     * other value adds the delta after the type and index checks. Names starting with "_stp_"
     * never generate security operations.
     */
    private void applyTypedPropertyChanges(Map<String, CachedTypedGraphProperty> cachedTypedGraphProperties,
            TypedGraphPropertyChanges typedGraphPropertyChanges, SecurityOperations securityOperations,
            String propertyName, String propertyId, String propertiesId) {
        long countChange = typedGraphPropertyChanges.getCountChange();
        String typS = typedGraphPropertyChanges.getType();
        PropertyIndexType indexT = typedGraphPropertyChanges.getIndexType();
        CachedTypedGraphProperty ctgp = cachedTypedGraphProperties.get(propertyName);
        if (ctgp == null) {
            if (countChange != Long.MIN_VALUE) {
                cachedTypedGraphProperties.put(propertyName, new CachedTypedGraphProperty(propertyName, countChange, typS, indexT));
                // Create an entity
                if (!propertyName.startsWith("_stp_")) { securityOperations.addCreateChildOperation(propertyId, propertiesId); }
            }
        } else {
            if (countChange == Long.MIN_VALUE) {
                cachedTypedGraphProperties.remove(propertyName);
                // Delete the entity
                if (!propertyName.startsWith("_stp_")) { securityOperations.addDeleteOperation(propertyId); }
            } else {
                // A type change is checked against the count before this transaction's delta is
                // added. With cached count 0, type "string" to "long" is accepted and the delta
                // then added. With cached count 5 it throws, even if the delta is -5.
                if (!ctgp.type.equals(typS)) {
                    if (ctgp.count != 0L) {
                        throw new IllegalArgumentException("Cannot change property type with non-zero instance count: " + propertyName);
                    } else {
                        ctgp.type = typS;
                    }
                }
                // The index type is replaced only when both the cached and the requested values
                // are non-null and differ; a null on either side leaves the cached index type as
                // it is.
                if (ctgp.indexType != null && indexT != null && !ctgp.indexType.equals(indexT)) { ctgp.indexType = indexT; }
                ctgp.count += countChange;
            }
        }
    }

    /**
     * Merges one node type. New types are created as plain or virtual depending on the change
     * class. Existing types are deleted, converted between plain and virtual, or updated. On a
     * conversion the replacement object goes into nodeTypes before the count, properties and extra
     * data are applied, so those updates land on the stored instance.
     */
    private void applyNodeTypeChanges(CachedSchema cachedSchema, NodeTypeChanges nodeTypeChanges,
            Map<String, ? extends EdgeLabelChanges> edgeLabelChangesMap, SecurityOperations securityOperations,
            IdGenerator nodeIdGen) {

        String type = nodeTypeChanges.getType();
        long countChange = nodeTypeChanges.getCountChange();
        CachedNodeType cachedNodeType = cachedSchema.nodeTypes.get(type);
        Map<String, Object> changedExtraData = nodeTypeChanges.getExtraData();

        if (cachedNodeType == null) {

            // IS a new node type

            if (countChange != Long.MIN_VALUE) { // Cannot delete an already deleted node type

                // For a new virtual type, the virtual settings are filled from the change set;
                // settings with a null or empty value are skipped.
                if (nodeTypeChanges instanceof VirtualNodeTypeChangesImpl) {
                    cachedNodeType = new CachedVirtualNodeType(type, countChange, changedExtraData);

                    CachedVirtualNodeType cachedVirtualNodeType = ((CachedVirtualNodeType) cachedNodeType);

                    VirtualNodeTypeChangesImpl virtualNodeTypeChanges = (VirtualNodeTypeChangesImpl) nodeTypeChanges;
                    Map<String, ? extends GraphPropertyChanges> virtualProperties = virtualNodeTypeChanges.getVirtualSettings();
                    cachedVirtualNodeType.virtualSettings = applyVirtualPropertyChanges(cachedVirtualNodeType.virtualSettings, virtualProperties);
                } else {
                    cachedNodeType = new CachedNodeType(type, countChange, changedExtraData);
                }
                // The type is stored before its properties are applied, so the scan in
                // deleteProperty over nodeTypes includes it.
                cachedSchema.nodeTypes.put(type, cachedNodeType);

                String typeId = nodeIdGen.getTypeId(type);
                // Two security entities per node type: the type itself under the graph, and a
                // holder for its per-type properties under the type.
                securityOperations.addCreateChildOperation(typeId, graphName);
                securityOperations.addCreateChildOperation(nodeIdGen.getTypePropertiesId(type), typeId);

                // Properties
                Map<String, ? extends GraphPropertyChanges> propertyChanges = nodeTypeChanges.getProperties();
                applyPropertyChanges(cachedNodeType.properties, propertyChanges, cachedSchema.nodeTypes,
                        cachedSchema.nodeProperties, securityOperations, nodeIdGen, type);
            }
        } else {

            // IS an existing node type that is changing

            if (countChange == Long.MIN_VALUE) {
                deleteNodeType(cachedSchema, cachedNodeType, edgeLabelChangesMap, securityOperations, nodeIdGen);
            } else {
                if (cachedNodeType instanceof CachedVirtualNodeType) {
                    CachedVirtualNodeType cachedVirtualNodeType = (CachedVirtualNodeType) cachedNodeType;
                    // An existing virtual type can only have values of its existing virtual
                    // properties updated. A name not already present throws rather than being
                    // added.
                    if (nodeTypeChanges instanceof VirtualNodeTypeChangesImpl) {
                        VirtualNodeTypeChangesImpl virtualNodeTypeChanges = (VirtualNodeTypeChangesImpl) nodeTypeChanges;
                        Map<String, GraphVirtualPropertyChangesImpl> virtualProperties = virtualNodeTypeChanges.getVirtualSettings();
                        for (GraphVirtualPropertyChangesImpl graphPropertyChanges: virtualProperties.values()) {
                            String propertyName = graphPropertyChanges.getName();
                            CachedGraphVirtualProperty cachedGraphProperty = cachedVirtualNodeType.getVirtualProperty(propertyName);
                            if (cachedGraphProperty == null) {
                                throw new RuntimeException("Virtual Property (" + propertyName + ") not found in entity  (" + cachedNodeType.type + ")");
                            } else{
                                cachedGraphProperty.value = graphPropertyChanges.getValue();
                            }
                        }
                    }else{
                        // A non-virtual change set on a virtual type turns it into a plain
                        // CachedNodeType built from the old one, replacing the map entry.
                        cachedNodeType = new CachedNodeType(cachedNodeType);
                        cachedSchema.nodeTypes.put(type, cachedNodeType);
                    }
                }else{
                    if( nodeTypeChanges instanceof VirtualNodeTypeChangesImpl) {
                        // A virtual change set on a plain type upgrades it to a
                        // CachedVirtualNodeType built from the old one, and its settings are then
                        // filled from the change set.
                        cachedNodeType =  new CachedVirtualNodeType(cachedNodeType) ;
                        VirtualNodeTypeChangesImpl virtualNodeTypeChanges = (VirtualNodeTypeChangesImpl) nodeTypeChanges;
                        Map<String, ? extends GraphPropertyChanges> virtualProperties = virtualNodeTypeChanges.getVirtualSettings();
                        ((CachedVirtualNodeType) cachedNodeType).virtualSettings = applyVirtualPropertyChanges( ((CachedVirtualNodeType) cachedNodeType).virtualSettings, virtualProperties);
                        cachedSchema.nodeTypes.put(type, cachedNodeType);
                    }
                }

                // The delta is added after any conversion, so the instance now held in nodeTypes
                // receives it.
                cachedNodeType.count += countChange;

                Map<String, ? extends GraphPropertyChanges> propertyChanges = nodeTypeChanges.getProperties();
                applyPropertyChanges(cachedNodeType.properties, propertyChanges, cachedSchema.nodeTypes,
                        cachedSchema.nodeProperties, securityOperations, nodeIdGen, type);

                // Extra data is replaced as a whole, and only when the change set supplies some;
                // null means keep the current map.
                if (changedExtraData != null) {
                    cachedNodeType.extraData = changedExtraData;
                }
            }
        }
    }

    /**
     * Deletion is refused unless the type count, every virtual property count and every property
     * count is zero. Properties are removed through deleteProperty, so graph-wide typed properties
     * that no other node type uses go too. Edge labels touching the type are then checked against
     * the pending edge changes. The type and its properties holder are removed from the security
     * model only after all checks pass.
     */
    private void deleteNodeType(CachedSchema cachedSchema, CachedNodeType cachedNodeType,
            Map<String, ? extends EdgeLabelChanges> edgeLabelChangesMap, SecurityOperations securityOperations,
            IdGenerator nodeIdGen) {
        String type = cachedNodeType.type;
        if (cachedNodeType.count != 0L) {
            throw new IllegalArgumentException("Cannot delete entity type with non-zero counts: " + type);
        } else {
            if (cachedNodeType instanceof CachedVirtualNodeType ) {
                CachedVirtualNodeType cachedVirtualNodeType = (CachedVirtualNodeType) cachedNodeType;
                // The values are copied into a list because virtualSettings is modified inside the
                // loop.
                List<CachedGraphVirtualProperty> cachedGraphProperties = new ArrayList<>(cachedVirtualNodeType.getVirtualProperties().values());
                for (CachedGraphVirtualProperty cachedGraphProperty: cachedGraphProperties) {
                    String propertyName = cachedGraphProperty.name;
                    if (cachedGraphProperty.count != 0L) {
                        throw new IllegalArgumentException("Cannot delete property with non-zero counts: " + cachedGraphProperty.count);
                    }
                    cachedVirtualNodeType.virtualSettings.remove(propertyName);
                }
            }

            // Copied for the same reason: deleteProperty removes entries from
            // cachedNodeType.properties while iterating.
            List<CachedGraphProperty> cachedGraphProperties = new ArrayList<>(cachedNodeType.getProperties().values());
            for (CachedGraphProperty cachedGraphProperty: cachedGraphProperties) {
                deleteProperty(cachedNodeType.properties, cachedGraphProperty.name, cachedSchema.nodeTypes, cachedSchema.nodeProperties, cachedGraphProperty, securityOperations, nodeIdGen, cachedNodeType.type);
            }

            // Looking to see if any edge defined for this node-type, and if so, must be part of the changes
            List<CachedEdgeLabel> cachedEdgeLabels = new ArrayList<>(cachedSchema.edgeLabels.values());
            // Every cached (from, to) pair of every label is visited; any pair that has this type
            // at either end must be removed by this transaction, otherwise the delete fails.
            for (CachedEdgeLabel cachedEdgeLabel: cachedEdgeLabels) {
                EdgeLabelChanges edgeLabelChanges = edgeLabelChangesMap.get(cachedEdgeLabel.label);
                for (Entry<String, CachedToNodes> cachedToNodesSetEntry : new ArrayList<>(cachedEdgeLabel.toNodesMap.entrySet())) {
                    String fromNodeType = cachedToNodesSetEntry.getKey();
                    for (String toNodeType: new ArrayList<>(cachedToNodesSetEntry.getValue().countMap.keySet())) {
                        if (fromNodeType.equals(type) || toNodeType.equals(type)) {
                            checkEdgeLabelDeleted(cachedEdgeLabel, edgeLabelChanges, type, fromNodeType, toNodeType);
                        }
                    }
                }
            }
            cachedSchema.nodeTypes.remove(type);
            securityOperations.addDeleteOperation(nodeIdGen.getTypeId(type));
            securityOperations.addDeleteOperation(nodeIdGen.getTypePropertiesId(type));
        }
    }

    /**
     * Passes only when the pending changes for the label remove the pair. It throws if the change
     * set still has the pair among its to-nodes, or if the cached label has the pair and the
     * change set is absent or does not mark it deleted. Example: deleting "Person" with a cached
     * pair Person->knows->Person passes only if the "knows" changes mark (Person, Person) deleted.
     */
    private void checkEdgeLabelDeleted(CachedEdgeLabel cachedEdgeLabel, EdgeLabelChanges edgeLabelChanges, String type, String fromNodeType, String toNodeType) {
        if (edgeLabelChanges != null && edgeLabelChanges.hasToNodes(fromNodeType, toNodeType)) {
            throw new RuntimeException("Cannot delete entity type " + type + " because it has relationship " + fromNodeType + "->" + cachedEdgeLabel.label + "->" + toNodeType);
        } else if (cachedEdgeLabel.hasToNode(fromNodeType, toNodeType) && (edgeLabelChanges == null || !edgeLabelChanges.isDeleted(fromNodeType, toNodeType))) {
            throw new RuntimeException("Cannot delete entity type " + type + " because it has relationship " + fromNodeType + "->" + cachedEdgeLabel.label + "->" + toNodeType);
        }
    }

    /**
     * Mirrors applyNodeTypeChanges for edge labels, with one addition: a label exists only while
     * it has at least one (from, to) node pair. A new label is stored only if its pair changes
     * leave a pair. An existing label left with no pairs is deleted when its count is zero and
     * rejected when it is not.
     */
    private void applyEdgeLabelChanges(CachedSchema cachedSchema, EdgeLabelChanges edgeLabelChanges, SecurityOperations securityOperations, IdGenerator edgeIdGen) {
        String label = edgeLabelChanges.getLabel();
        long countChange = edgeLabelChanges.getCountChange();
        CachedEdgeLabel cachedEdgeLabel = cachedSchema.edgeLabels.get(label);
        Map<String, Object> changedExtraData = edgeLabelChanges.getExtraData();

        if (cachedEdgeLabel == null) {
            // IS a new edge label
            if (countChange != Long.MIN_VALUE) { // Cannot delete an already deleted edge label

                if (edgeLabelChanges instanceof VirtualEdgeLabelChangesImpl) {
                    cachedEdgeLabel = new CachedVirtualEdgeLabel(label, countChange, changedExtraData);
                    CachedVirtualEdgeLabel cachedVirtualEdgeLabel = (CachedVirtualEdgeLabel) cachedEdgeLabel;
                    VirtualEdgeLabelChangesImpl virtualEdgeLabelChanges = (VirtualEdgeLabelChangesImpl) edgeLabelChanges;
                    Map<String, ? extends GraphPropertyChanges> virtualProperties = virtualEdgeLabelChanges.getVirtualSettings();
                    cachedVirtualEdgeLabel.virtualSettings = applyVirtualPropertyChanges(cachedVirtualEdgeLabel.virtualSettings, virtualProperties);
                } else {
                    cachedEdgeLabel = new CachedEdgeLabel(label, countChange, changedExtraData);
                }

                // The pairs must be applied first because the emptiness of toNodesMap decides
                // below whether properties are merged and the label stored at all.
                applyToNodeChanges(cachedEdgeLabel, edgeLabelChanges); // Do this before properties processing...

                // Create relationship type
                String typeId = edgeIdGen.getTypeId(label);
                securityOperations.addCreateChildOperation(typeId, graphName);
                securityOperations.addCreateChildOperation(edgeIdGen.getTypePropertiesId(label), typeId);

                // Properties
                if (!cachedEdgeLabel.toNodesMap.isEmpty()) {
                    Map<String, ? extends GraphPropertyChanges> propertyChanges = edgeLabelChanges.getProperties();
                    applyPropertyChanges(cachedEdgeLabel.properties, propertyChanges, cachedSchema.edgeLabels, cachedSchema.edgeProperties, securityOperations, edgeIdGen, label);
                    cachedSchema.edgeLabels.put(label, cachedEdgeLabel);
                }
            }
        } else {
            // IS an existing label that is changing

            if (countChange == Long.MIN_VALUE) {
                deleteEdgeLabel(cachedSchema, cachedEdgeLabel, securityOperations, edgeIdGen);
            } else {
                if (cachedEdgeLabel instanceof CachedVirtualEdgeLabel) {
                    CachedVirtualEdgeLabel cachedVirtualEdgeLabel = (CachedVirtualEdgeLabel) cachedEdgeLabel;
                    if (edgeLabelChanges instanceof VirtualEdgeLabelChangesImpl) {
                        VirtualEdgeLabelChangesImpl virtualEdgeLabelChanges = (VirtualEdgeLabelChangesImpl) edgeLabelChanges;
                        Map<String, GraphVirtualPropertyChangesImpl> virtualProperties = virtualEdgeLabelChanges.getVirtualSettings();
                        for (GraphVirtualPropertyChangesImpl graphPropertyChanges : virtualProperties.values()) {
                            String propertyName = graphPropertyChanges.getName();
                            CachedGraphVirtualProperty cachedGraphProperty = cachedVirtualEdgeLabel.getVirtualProperty(propertyName);
                            if (cachedGraphProperty == null) {
                                throw new RuntimeException("Virtual Property (" + propertyName + ") not found in relationship label (" + cachedEdgeLabel.label + ")");
                            } else {
                                cachedGraphProperty.value = graphPropertyChanges.getValue();
                            }
                        }
                    } else {
                        // A non-virtual change set on a virtual label replaces it with a plain
                        // CachedEdgeLabel copy, which drops the virtual settings.
                        cachedEdgeLabel = new CachedEdgeLabel(cachedEdgeLabel);
                        cachedSchema.edgeLabels.put(label, cachedEdgeLabel);
                    }
                } else {
                    if (edgeLabelChanges instanceof VirtualEdgeLabelChangesImpl) {
                        cachedEdgeLabel = new CachedVirtualEdgeLabel(cachedEdgeLabel);
                        VirtualEdgeLabelChangesImpl virtualEdgeLabelChanges = (VirtualEdgeLabelChangesImpl) edgeLabelChanges;
                        Map<String, ? extends GraphPropertyChanges> virtualProperties = virtualEdgeLabelChanges.getVirtualSettings();
                        ((CachedVirtualEdgeLabel) cachedEdgeLabel).virtualSettings = applyVirtualPropertyChanges(((CachedVirtualEdgeLabel) cachedEdgeLabel).virtualSettings, virtualProperties);
                        cachedSchema.edgeLabels.put(label, cachedEdgeLabel);
                    }
                }

                // The delta is added before the pair check below, so a transaction that removes
                // the last instances and the last pair together can delete the label. Example:
                // count 3, delta -3, all pairs deleted gives count 0 and the label is removed.
                cachedEdgeLabel.count += countChange;

                applyToNodeChanges(cachedEdgeLabel, edgeLabelChanges); // Do this before properties processing...

                // Call applyPropertyChanges only if the to-node set is still not empty; otherwise the label is deleted
                if (cachedEdgeLabel.toNodesMap != null && !cachedEdgeLabel.toNodesMap.isEmpty()) {
                    Map<String, ? extends GraphPropertyChanges> propertyChanges = edgeLabelChanges.getProperties();
                    applyPropertyChanges(cachedEdgeLabel.properties, propertyChanges, cachedSchema.edgeLabels, cachedSchema.edgeProperties, securityOperations, edgeIdGen, label);

                    if (changedExtraData != null) {
                        cachedEdgeLabel.extraData = changedExtraData;
                    }
                } else if (cachedEdgeLabel.count != 0L) {
                    // No pairs but a non-zero count would leave instances of a relationship with
                    // no allowed endpoints, so the transaction is rejected.
                    throw new IllegalStateException("Relationship type has no node pairs defined but has non-zero count of: " + cachedEdgeLabel.count);
                } else {
                    deleteEdgeLabel(cachedSchema, cachedEdgeLabel, securityOperations, edgeIdGen);
                }
            }
        }
    }

    /**
     * Same rules as deleteNodeType: zero label count, zero counts on virtual and regular
     * properties, then removal of the label and both of its security entities. No endpoint check
     * is needed because a label does not constrain other elements.
     */
    private void deleteEdgeLabel(CachedSchema cachedSchema, CachedEdgeLabel cachedEdgeLabel, SecurityOperations securityOperations, IdGenerator edgeIdGen) {
        String label = cachedEdgeLabel.label;
        if (cachedEdgeLabel.count != 0L) {
            throw new IllegalArgumentException("Cannot delete relationship type with non-zero counts: " + label);
        } else {

            if (cachedEdgeLabel instanceof CachedVirtualEdgeLabel ) {
                CachedVirtualEdgeLabel cachedVirtualEdgeLabel = (CachedVirtualEdgeLabel) cachedEdgeLabel;
                List<CachedGraphVirtualProperty> cachedGraphProperties = new ArrayList<>(cachedVirtualEdgeLabel.getVirtualProperties().values());
                for (CachedGraphVirtualProperty cachedGraphProperty: cachedGraphProperties) {
                    String propertyName = cachedGraphProperty.name;
                    if (cachedGraphProperty.count != 0L) {
                        throw new IllegalArgumentException("Cannot delete property with non-zero counts: " + cachedGraphProperty.count);
                    }
                    // The list copy above makes removal inside this loop possible.
                    cachedVirtualEdgeLabel.virtualSettings.remove(propertyName);
                }
            }

            List<CachedGraphProperty> cachedGraphProperties = new ArrayList<>(cachedEdgeLabel.getProperties().values());
            for (CachedGraphProperty cachedGraphProperty: cachedGraphProperties) {
                deleteProperty(cachedEdgeLabel.properties, cachedGraphProperty.name, cachedSchema.edgeLabels, cachedSchema.edgeProperties, cachedGraphProperty, securityOperations, edgeIdGen, label);
            }
            cachedSchema.edgeLabels.remove(label);
            securityOperations.addDeleteOperation(edgeIdGen.getTypeId(label));
            securityOperations.addDeleteOperation(edgeIdGen.getTypePropertiesId(label));
        }
    }

    /**
     * Merges per-element property changes for one node type or edge label.
     * cachedPropertiesElements and cachedTypedGraphProperties must be the same kind as the element
     * (node types with node properties, or edge labels with edge properties) so deleteProperty
     * scans the right set.
     */
    private void applyPropertyChanges(Map<String, CachedGraphProperty> cachedProperties, Map<String, ? extends GraphPropertyChanges> propertyChanges, Map<String, ? extends CachedPropertiesElement> cachedPropertiesElements, Map<String, ? extends CachedTypedGraphProperty> cachedTypedGraphProperties, SecurityOperations securityOperations, IdGenerator idGen, String type) {
        for (GraphPropertyChanges graphPropertyChanges: propertyChanges.values()) {
            String propertyName = graphPropertyChanges.getName();
            long countChange_ = graphPropertyChanges.getCountChange();
            CachedGraphProperty cachedGraphProperty = cachedProperties.get(propertyName);
            if (cachedGraphProperty == null) {
                if (countChange_ != Long.MIN_VALUE) {
                    // A new per-element property gets two create operations. The first is for the
                    // graph-wide property under the properties holder and is queued even if
                    // another element already declared it. The second is for the type-specific
                    // property under this type's properties holder.
                    cachedProperties.put(propertyName, new CachedGraphProperty(propertyName, countChange_));
                    // Create an entity
                    securityOperations.addCreateChildOperation(idGen.getPropertyId(propertyName), idGen.getPropertiesId());
                    securityOperations.addCreateChildOperation(idGen.getTypePropertyId(type, propertyName), idGen.getTypePropertiesId(type));
                } else {
                    // Deleting a property this element does not have passes null, so only the
                    // graph-wide cleanup in deleteProperty runs.
                    deleteProperty(cachedProperties, propertyName, cachedPropertiesElements, cachedTypedGraphProperties, null, securityOperations, idGen, type);
                }
            } else {
                if (countChange_ == Long.MIN_VALUE) {
                    deleteProperty(cachedProperties, propertyName, cachedPropertiesElements, cachedTypedGraphProperties, cachedGraphProperty, securityOperations, idGen, type);
                } else {
                    cachedGraphProperty.count += countChange_;
                }
            }
        }
    }

    /**
     * Returns the given map, created on the first change if it was null, with an entry added or
     * overwritten for each change whose value is non-empty. A null or empty value neither adds nor
     * removes an entry. With no changes a null map is returned unchanged. Every change must be a
     * GraphVirtualPropertyChangesImpl, or the cast throws ClassCastException.
     */
    private Map<String, CachedGraphVirtualProperty> applyVirtualPropertyChanges(Map<String, CachedGraphVirtualProperty> cachedProperties, Map<String, ? extends GraphPropertyChanges> propertyChanges) {
        for (GraphPropertyChanges graphPropertyChanges: propertyChanges.values()) {
            cachedProperties = (cachedProperties == null)? new HashMap<>():cachedProperties;
            String propertyName = graphPropertyChanges.getName();
            String value = ((GraphVirtualPropertyChangesImpl)graphPropertyChanges).getValue();
            if (!(value == null || value.isEmpty())) {
                cachedProperties.put(propertyName, new CachedGraphVirtualProperty(propertyName, value));
            }
        }
        return cachedProperties;
    }

    // Removes the property from the element and drops the typed property once no element uses it anymore
    private static void deleteProperty(Map<String, CachedGraphProperty> cachedProperties, String propertyName, Map<String, ? extends CachedPropertiesElement> cachedPropertiesElements, Map<String, ? extends CachedTypedGraphProperty> cachedTypedGraphProperties, CachedGraphProperty cachedGraphProperty, SecurityOperations securityOperations, IdGenerator idGen, String type) {
        // A non-null cachedGraphProperty means this element holds the property: its count must be
        // zero, and its type-specific entity is deleted.
        if (cachedGraphProperty != null) {
            if (cachedGraphProperty.count != 0L) {
                throw new IllegalArgumentException("Cannot delete property with non-zero counts: " + cachedGraphProperty.count);
            }
            cachedProperties.remove(propertyName);
            securityOperations.addDeleteOperation(idGen.getTypePropertyId(type, propertyName));
        }
        boolean isExist = false;
        // Stops at the first element of the same kind that still declares the name; only when none
        // does is the graph-wide typed property dropped along with its security entity.
        for (CachedPropertiesElement cachedPropertiesElement: cachedPropertiesElements.values()) {
            if (cachedPropertiesElement.containsProperty(propertyName)) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            cachedTypedGraphProperties.remove(propertyName);
            securityOperations.addDeleteOperation(idGen.getPropertyId(propertyName));
        }
    }

    /**
     * Applies per-pair changes for one label: Long.MIN_VALUE removes the (from, to) pair, and any
     * other value is handed to applyToNodeChange as a count delta. A null delta in the map fails
     * on unboxing.
     */
    private static void applyToNodeChanges(CachedEdgeLabel cachedEdgeLabel, EdgeLabelChanges edgeLabelChanges) {
        for (Entry<String, ? extends ToNodesChanges> fromNodeChangesEntry: edgeLabelChanges.getToNodesMap().entrySet()) {
            final String fromNode = fromNodeChangesEntry.getKey();
            ToNodesChanges sliceChanges = fromNodeChangesEntry.getValue();
            for (Entry<String, Long> toNodeChangesSetEntry: sliceChanges.getCountChangesMap().entrySet()) {
                final String toNode = toNodeChangesSetEntry.getKey();
                Long countChange = toNodeChangesSetEntry.getValue();
                if (countChange == Long.MIN_VALUE) {
                    cachedEdgeLabel.deleteNodePair(fromNode, toNode);
                } else {
                    cachedEdgeLabel.applyToNodeChange(fromNode, toNode, countChange);
                }
            }
        }
    }

    // --------------------------------------------------------
    // Private Methods Cache
    // --------------------------------------------------------

    private CachedSchema getCachedSchema() {
        // Unlocked read shared by startTransaction, the count and metadata getters and the
        // property lookups.
        return schemaEntityCache.get(graphName);
    }

    private CachedSchema lockAndGetCachedSchema() {
        // Takes the cache lock for this graph; the matching release is putAndUnlockCachedSchema or
        // schemaEntityCache.unlock in finishTransaction.
        return schemaEntityCache.lockAndGet(graphName);
    }

    private void putCachedSchema(CachedSchema cachedSchema) {
        // Stores without touching the lock; used only by the initializing setters.
        schemaEntityCache.put(cachedSchema);
    }

    private void putAndUnlockCachedSchema(CachedSchema cachedSchema) {
        // Store and unlock together, so no other transaction can lock the schema between the write
        // and the release.
        schemaEntityCache.putAndUnlock(cachedSchema);
    }

    // --------------------------------------------------------------------------------
    // Node property lookups
    // --------------------------------------------------------------------------------

    public String getNodePropertyType(String propertyName) {
        // Returns null when no schema is cached or the property is unknown, not an error.
        CachedTypedGraphProperty typedGraphProperty = getTypedNodeProperty(propertyName);
        return (typedGraphProperty == null)? null:typedGraphProperty.type;
    }

    public PropertyIndexType getNodePropertyIndexType(String propertyName) {
        CachedTypedGraphProperty typedGraphProperty = getTypedNodeProperty(propertyName);
        return (typedGraphProperty == null)? null:typedGraphProperty.indexType;
    }

    /**
     * Unlocked lookup that tolerates a missing schema and a missing node property map, returning
     * null in both cases.
     */
    private CachedTypedGraphProperty getTypedNodeProperty(String propertyName) {
        CachedSchema cs = getCachedSchema();
        if (cs != null) {
            Map<String, CachedTypedGraphProperty> nodePropertyMap = cs.nodeProperties;
            if (nodePropertyMap != null) {
                return nodePropertyMap.get(propertyName);
            }
        }
        return null;
    }
}
