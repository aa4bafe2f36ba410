/*
 * Records metadata edits made on top of a CachedSchema: node types, edge labels and their from/to
 * type pairs, graph-wide typed properties and virtual settings. The cached schema is only read;
 * each edit goes into one of four maps keyed by name. Queries such as getNodeTypes and
 * hasNodeTypeProperty merge the two sources, with a changes entry taking precedence over the
 * cache. A count change of Long.MIN_VALUE acts as the deletion marker throughout, and 0 means no
 * change. Instance-level count calls and delete calls cannot both happen on one object:
 * countChanged and elementsDeleted each block the other kind. The first schema change stamps the
 * start timestamps.
 */
package com.g1.dcg.graph.metadata.cache.changes;

import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.GraphTypes;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.cache.CachedEdgeLabel;
import com.g1.dcg.graph.metadata.cache.CachedGraphProperty;
import com.g1.dcg.graph.metadata.cache.CachedNodeType;
import com.g1.dcg.graph.metadata.cache.CachedSchema;
import com.g1.dcg.graph.metadata.cache.CachedTypedGraphProperty;
import com.g1.dcg.graph.metadata.cache.CachedVirtualEdgeLabel;
import com.g1.dcg.graph.metadata.cache.CachedVirtualNodeType;
import com.g1.dcg.graph.metadata.changes.EdgeLabelChanges;
import com.g1.dcg.graph.metadata.changes.GraphPropertyChanges;
import com.g1.dcg.graph.metadata.changes.MetadataChanges;
import com.g1.dcg.graph.metadata.changes.NodeTypeChanges;
import com.g1.dcg.graph.metadata.changes.ToNodesChanges;
import com.g1.dcg.graph.metadata.changes.TypedGraphPropertyChanges;
import com.g1.dcg.graph.metadata.impl.MetadataAlreadyDefinedException;
import com.g1.dcg.graph.metadata.impl.MetadataException;
import com.g1.dcg.graph.util.CompositeCollection;
import com.g1.dcg.graph.util.Filter;
import com.g1.dcg.graph.util.FilteringCollection;
import com.g1.dcg.graph.util.LogUtil;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps track of changes to metadata made on top of a cached schema.
 */
public class MetadataChangesImpl implements MetadataChanges {

    /**
     * Prefixes for the error messages built by modifyProperty, so one helper serves both entity
     * and relationship properties.
     */
    private static final String ENTITY = "Entity";
    private static final String RELATIONSHIP = "Relationship";

    /**
     * Shared by all instances; setSchemaChanged logs the first change here and modifyNodeType logs
     * repeated or converting modifications.
     */
    private static final Log log = LogFactory.getLog(MetadataChangesImpl.class);

    /**
     * Millisecond wall-clock time of the first schema change, or the value given to
     * {@link #setNewSchemaTimestamp(long, long)}.
     */
    private long startTimestamp;

    /**
     * Nanosecond time of the first schema change, or the value given to
     * {@link #setNewSchemaTimestamp(long, long)}.
     */
    private long startTimestampNanos;

    /** Node typed property changes identified by name */
    private final Map<String, TypedGraphPropertyChangesImpl> nodePropertyChangesMap;

    /** Edge typed property changes identified by name */
    private final Map<String, TypedGraphPropertyChangesImpl> edgePropertyChangesMap;

    /** Node type changes identified by name */
    private final Map<String, NodeTypeChangesImpl> nodeTypeChangesMap;

    /** Edge label changes identified by name */
    private final Map<String, EdgeLabelChangesImpl> edgeLabelChangesMap;

    /** Cached schema the changes apply to */
    private final CachedSchema cachedSchema;

    /** Graph name, used in error messages */
    private final String graphName;

    /**
     * True once a schema change has been recorded
     */
    private boolean schemaChanged = false;

    /**
     * Set by checkCountsAllowed on every instance-level add or remove call. Once true, all the
     * delete methods throw MetadataException.
     */
    private boolean countChanged = false;

    /**
     * Set by every delete method. Once true, checkCountsAllowed throws IllegalStateException, so
     * count changes and deletions stay in separate objects.
     */
    private boolean elementsDeleted = false;

    /**
     * Constructs {@link MetadataChanges} for a specific graph from the current cache.
     * 
     * @param cachedSchema {@link CachedSchema} the changes are applied to
     */
    public MetadataChangesImpl(CachedSchema cachedSchema) {
        // The schema is kept by reference and read on every lookup; the changes maps below start
        // empty and hold only what differs from it.
        this.cachedSchema = cachedSchema;
        this.graphName = cachedSchema.graphName;
        nodePropertyChangesMap = new HashMap<String, TypedGraphPropertyChangesImpl>();
        edgePropertyChangesMap = new HashMap<String, TypedGraphPropertyChangesImpl>();
        nodeTypeChangesMap = new HashMap<String, NodeTypeChangesImpl>();
        edgeLabelChangesMap = new HashMap<String, EdgeLabelChangesImpl>();
    }

    /**
     * Returns the same cachedSchema field; the getNodeTypes filters use it.
     */
    private CachedSchema getInitialState() {
        return cachedSchema;
    }

    /**
     * @return false unless a call to {@link #setSchemaChanged()} has been made
     */
    @Override
    public boolean isSchemaChanged() {
        // Flips to true on the first call to setSchemaChanged, which every schema-editing method
        // makes, and never returns to false.
        return schemaChanged;
    }

    /**
     * Assumes schemaChanged is true, otherwise the timestamp value is irrelevant.
     * 
     * @return millisecond timestamp set with the first metadata change
     */
    @Override
    public long getStartTimestamp() {
        // timestamp is only set when schema changed
        if (!schemaChanged) {
            // The timestamps stay at their default of zero until setSchemaChanged or
            // setNewSchemaTimestamp runs, so reading them earlier would return a meaningless
            // value.
            throw new IllegalArgumentException("Schema is unchanged so startTimestamp is invalid.");
        }
        return startTimestamp;
    }

    /**
     * Assumes schemaChanged is true, otherwise the timestamp value is irrelevant.
     * 
     * @return nanosecond time set with the first metadata change
     */
    @Override
    public long getStartTimestampNanos() {
        // timestamp is only set when schema changed
        if (!schemaChanged) {
            throw new IllegalArgumentException("Schema is unchanged so startTimestampNanos is invalid.");
        }
        return startTimestampNanos;
    }

    /**
     * Returns the live internal map rather than a copy, so later edits show through. The wildcard
     * type keeps callers from inserting entries of their own.
     */
    @Override
    public Map<String, ? extends TypedGraphPropertyChanges> getNodePropertyChangesMap() {
        return nodePropertyChangesMap;
    }

    @Override
    public Map<String, ? extends TypedGraphPropertyChanges> getEdgePropertyChangesMap() {
        return edgePropertyChangesMap;
    }

    @Override
    public Map<String, ? extends NodeTypeChanges> getNodeTypeChangesMap() {
        return nodeTypeChangesMap;
    }

    @Override
    public Map<String, ? extends EdgeLabelChanges> getEdgeLabelChangesMap() {
        return edgeLabelChangesMap;
    }

    @Override
    public void addNode(NodeInterface node) {
        // checkCountsAllowed must run first: it fails after any deletion and marks counts as
        // changed. The node's type must already exist in the changes or the cache, otherwise
        // IllegalArgumentException.
        checkCountsAllowed();
        getOrCreateNodeTypeChanges(node.getType(), true);
        getOrCreateNodeTypeChanges(node.getType(), true);
    }

    @Override
    public void addEdge(EdgeInterface edge) {
        checkCountsAllowed();
        // The label must exist in the changes or the cache and must not be deleted. The subject
        // and object node types are then recorded on the label's changes.
        EdgeLabelChangesImpl edgeLabel = getOrCreateEdgeLabelChanges(edge.getLabel(), true, null);
        edgeLabel.addNodesType(edge.getSubject().getType(), edge.getObject().getType());
    }

    @Override
    public void removeNode(NodeInterface node) {
        // Same checks as addNode: counts must be allowed and the node's type must already be
        // known.
        checkCountsAllowed();
        getOrCreateNodeTypeChanges(node.getType(), true);
        getOrCreateNodeTypeChanges(node.getType(), true);
    }

    @Override
    public void removeEdge(EdgeInterface edge) {
        checkCountsAllowed();
        String label = edge.getLabel();
        // The label must exist and not be deleted; the subject/object type pair is then handed to
        // the label's changes for removal.
        EdgeLabelChangesImpl edgeLabel = getOrCreateEdgeLabelChanges(label, true, null);
        edgeLabel.removeNodesType(edge.getSubject().getType(), edge.getObject().getType());
    }

    @Override
    public void addNodeProperty(NodeInterface node, String property, Object value) {
        checkCountsAllowed();
        // The value's type is worked out by GraphTypes.getObjectType and must match the graph-wide
        // type already known for the property. A property unknown to both the changes and the
        // cache throws IllegalArgumentException.
        getOrCreateTypedNodeProperty(property, value);
        getOrCreateNodeTypeChanges(node.getType(), true).addProperty(property);
    }

    @Override
    public void addEdgeProperty(EdgeInterface edge, String property, Object value) {
        checkCountsAllowed();
        // Same typed-property check as for nodes, against the edge property maps; the property is
        // then recorded on the edge label's changes.
        getOrCreateTypedEdgeProperty(property, value);
        getOrCreateEdgeLabelChanges(edge.getLabel(), true, null).addProperty(property);
    }

    @Override
    public void removeNodeProperty(NodeInterface node, String property) {
        checkCountsAllowed();
        // A null type skips the type comparison. The call still requires the property to be known,
        // and on first use it copies the cached entry into the changes map.
        getOrCreateTypedNodePropertyByType(property, null);
        getOrCreateNodeTypeChanges(node.getType(), true).removeProperty(property);
    }

    @Override
    public void removeEdgeProperty(EdgeInterface edge, String property) {
        checkCountsAllowed();
        // As with nodes, a null type only checks that the edge property exists before the label's
        // changes record the removal.
        getOrCreateTypedEdgePropertyByType(property, null);
        getOrCreateEdgeLabelChanges(edge.getLabel(), true, null).removeProperty(property);
    }

    @Override
    public void createNodeType(String type,
            Map<String, Object> extraData,
            Map<String, Object> virtualSettings)
            throws MetadataException {
        // Creating is allowed when the type is absent from both sources, or when the changes hold
        // a deletion marker for it. For example, a type cached with no changes entry throws; a
        // cached type whose changes entry counts Long.MIN_VALUE may be recreated.
        CachedNodeType cachedNodeType = cachedSchema.nodeTypes.get(type);
        NodeTypeChangesImpl oldNodeTypeChanges = nodeTypeChangesMap.get(type);
        if ((cachedNodeType != null || oldNodeTypeChanges != null)
                && (oldNodeTypeChanges == null || oldNodeTypeChanges.getCountChange() != Long.MIN_VALUE)) {
            // note virtualSettings ignored if node type exists
            throw new MetadataAlreadyDefinedException("Entity type already exists in model metadata: " + type);
        }
        NodeTypeChangesImpl newNodeTypeChanges;
        // allOrNothing is true here, so if any entity virtual key has a non-null value, all three
        // must be non-null or MetadataException is thrown.
        if (isVirtualEntity(virtualSettings, false, true)) {
            // The property changes of a previous, deleted entry carry into the new object; with no
            // previous entry getPropertyChanges supplies null.
            newNodeTypeChanges = new VirtualNodeTypeChangesImpl(type,
                    getPropertyChanges(oldNodeTypeChanges),
                    extraData,
                    newVirtualPropertyChanges(virtualSettings));
        } else {
            newNodeTypeChanges = new NodeTypeChangesImpl(type,
                    getPropertyChanges(oldNodeTypeChanges),
                    extraData);
        }
        // Replaces any deletion marker for the name with the freshly created entry.
        nodeTypeChangesMap.put(type, newNodeTypeChanges);
        setSchemaChanged();
    }

    /**
     * Null-safe accessor so callers can pass a missing changes entry directly.
     */
    private static Map<String, GraphPropertyChangesImpl> getPropertyChanges(PropertiesElementChangesImpl changes) {
        return changes == null ? null : changes.getProperties();
    }

    @Override
    public void createEdgeType(String label, String fromNode, String toNode,
            Map<String, Object> extraData,
            Map<String, Object> virtualSettings)
            throws MetadataException {
        // The pair's raw count in the changes is null when never recorded and Long.MIN_VALUE when
        // deleted.
        boolean existsInCache = cachedSchema.containsEdge(label, fromNode, toNode);
        Long countChange = getEdgeCountChange(label, fromNode, toNode);
        // Traced cases: cached with no changes entry throws; cached and marked deleted is allowed;
        // absent from the cache with no entry is allowed; absent from the cache but recorded in
        // the changes throws, whether or not that record is a deletion marker.
        if ((existsInCache || countChange != null) && (!existsInCache || countChange == null || countChange != Long.MIN_VALUE)) {
            // note virtualSettings ignored if edge type exists
            throw new MetadataAlreadyDefinedException("Relationship between entity types already exists in model metadata: "
                    + fromNode + "->" + label + "->" + toNode);
        }
        EdgeLabelChangesImpl oldEdgeLabelChanges = edgeLabelChangesMap.get(label);
        // When no extra data is given, the previous label-level extra data is reused, so creating
        // another pair under the same label keeps it.
        if (extraData == null) {
            extraData = oldEdgeLabelChanges == null ? null : oldEdgeLabelChanges.getExtraData();
        }
        final EdgeLabelChangesImpl newEdgeLabelChanges;
        // For relationships all six virtual keys must be non-null once any of them has a value.
        if (isVirtualRelationship(virtualSettings, false, true)) {
            // The previous label changes object, or null, is handed to the new one, and the new
            // object replaces it in the map.
            newEdgeLabelChanges = new VirtualEdgeLabelChangesImpl(label,
                    oldEdgeLabelChanges,
                    extraData,
                    newVirtualPropertyChanges(virtualSettings));
        } else {
            newEdgeLabelChanges = new EdgeLabelChangesImpl(label,
                    oldEdgeLabelChanges,
                    extraData);
        }
        edgeLabelChangesMap.put(label, newEdgeLabelChanges);
        // The from/to pair is recorded under the new label entry, with a ToNodesChangesImpl
        // created when the from-type has none yet.
        ToNodesChanges toNodes = newEdgeLabelChanges.getToNodesMap().get(fromNode);
        if (toNodes == null) {
            toNodes = new ToNodesChangesImpl();
            newEdgeLabelChanges.getToNodesMap().put(fromNode, toNodes);
        }
        // A count of 0 marks the pair as existing with no instance change ("NoChange" in
        // countAsString), and it overwrites any deletion marker for the pair.
        toNodes.getCountChangesMap().put(toNode, 0L);
        setSchemaChanged();
    }

    @Override
    public void modifyNodeType(String type,
            Map<String, Object> extraData,
            Map<String, Object> virtualSettings)
            throws MetadataException {
        // The type must exist in one source and must not be marked deleted, otherwise
        // MetadataException.
        CachedNodeType cachedNodeType = cachedSchema.nodeTypes.get(type);
        NodeTypeChangesImpl nodeTypeChanges = nodeTypeChangesMap.get(type);
        if ((cachedNodeType == null && nodeTypeChanges == null)
                || (nodeTypeChanges != null && nodeTypeChanges.getCountChange() == Long.MIN_VALUE)) {
            throw new MetadataException("Entity type does not exist in model metadata: " + type);
        }
        // The current virtual state comes from the changes entry when there is one, otherwise from
        // the kind of the cached type.
        boolean wasVirtual = nodeTypeChanges != null
                ? nodeTypeChanges instanceof VirtualNodeTypeChangesImpl
                : cachedNodeType instanceof CachedVirtualNodeType;
        // allOrNothing is false, so partial settings are accepted. A null map, or a map without
        // any entity virtual key, keeps the current state.
        boolean isVirtual = isVirtualEntity(virtualSettings, wasVirtual, false);
        // Four cases follow: first modification; physical staying physical or becoming virtual;
        // virtual staying virtual; virtual becoming physical. Each case that builds a new object
        // puts it back in the map.
        if (nodeTypeChanges == null) {
            if (isVirtual) {
                nodeTypeChanges = new VirtualNodeTypeChangesImpl(type,
                        null,
                        extraData,
                        newVirtualPropertyChanges(virtualSettings));
            } else {
                nodeTypeChanges = new NodeTypeChangesImpl(type, null, extraData);
            }
            nodeTypeChangesMap.put(type, nodeTypeChanges);
        } else if (!wasVirtual) {
            // if already modified
            if (isVirtual) {
                log.warn("modifyNodeType called twice for entity " + type
                        + ". Converting from physical to virtual.");
                nodeTypeChanges = new VirtualNodeTypeChangesImpl(type,
                        getPropertyChanges(nodeTypeChanges),
                        extraData,
                        newVirtualPropertyChanges(virtualSettings));
                nodeTypeChangesMap.put(type, nodeTypeChanges);
            }
        } else if (isVirtual) {
            // Virtual staying virtual: the new settings are merged into the existing ones, so a
            // key given again replaces its old value and other keys survive.
            log.warn("modifyNodeType called twice for entity " + type);
            ((VirtualNodeTypeChangesImpl) nodeTypeChanges).getVirtualSettings()
                    .putAll(newVirtualPropertyChanges(virtualSettings));
        } else {
            log.warn("modifyNodeType called twice for entity " + type
                    + ". Converting from virtual to physical.");
            // Virtual to physical: the count change and property changes carry over, and the
            // virtual settings are dropped with the old object.
            nodeTypeChanges = new NodeTypeChangesImpl(type,
                    nodeTypeChanges.getCountChange(),
                    nodeTypeChanges.getProperties(),
                    extraData);
            nodeTypeChangesMap.put(type, nodeTypeChanges);
        }
        // Runs after any replacement, so the extra data lands on the object now stored in the map.
        nodeTypeChanges.setExtraData(extraData);
        setSchemaChanged();
    }

    /**
     * Decides whether settings make an entity virtual. Examples: null map or no recognised key
     * returns wasVirtual; {_stp_virtual_table: null} returns false and so turns virtual off;
     * {_stp_virtual_table: "t"} returns true, but with allOrNothing it throws because the primary
     * key is null. Values are cast to String, so other value types raise ClassCastException.
     */
    private static boolean isVirtualEntity(Map<String, Object> virtualSettings, boolean wasVirtual, boolean allOrNothing)
            throws MetadataException {
        if (virtualSettings == null) {
            return wasVirtual;
        }
        if (!virtualSettings.containsKey("_stp_virtual_primarykey")
                && !virtualSettings.containsKey("_stp_virtual_datasource")
                && !virtualSettings.containsKey("_stp_virtual_table")) {
            return wasVirtual;
        }
        String primaryKey = (String) virtualSettings.get("_stp_virtual_primarykey");
        String dataSource = (String) virtualSettings.get("_stp_virtual_datasource");
        String table = (String) virtualSettings.get("_stp_virtual_table");
        if (primaryKey == null && dataSource == null && table == null) {
            // all settings null: not virtual
            return false;
        }
        if (allOrNothing) {
            checkNonNullVirtualProperty(virtualSettings, "_stp_virtual_primarykey");
            checkNonNullVirtualProperty(virtualSettings, "_stp_virtual_datasource");
            checkNonNullVirtualProperty(virtualSettings, "_stp_virtual_table");
        }
        return true;
    }

    /**
     * Same decision as isVirtualEntity over the six relationship keys; for example
     * {_stp_virtual_datasource: null} alone returns false.
     */
    private static boolean isVirtualRelationship(
            Map<String, Object> virtualSettings,
            boolean wasVirtual,
            boolean allOrNothing)
            throws MetadataException {
        if (virtualSettings == null) {
            return wasVirtual;
        }
        if (!virtualSettings.containsKey("_stp_virtual_datasource")
                && !virtualSettings.containsKey("_stp_virtual_table")
                && !virtualSettings.containsKey("_stp_virtual_entity_source_id")
                && !virtualSettings.containsKey("_stp_virtual_entity_target_id")
                && !virtualSettings.containsKey("_stp_virtual_edge_source_id")
                && !virtualSettings.containsKey("_stp_virtual_edge_target_id")) {
            return wasVirtual;
        }
        // relationships have no primary key setting
        String dataSource = (String) virtualSettings.get("_stp_virtual_datasource");
        String table = (String) virtualSettings.get("_stp_virtual_table");
        String entitySource = (String) virtualSettings.get("_stp_virtual_entity_source_id");
        String entityTarget = (String) virtualSettings.get("_stp_virtual_entity_target_id");
        String edgeSource = (String) virtualSettings.get("_stp_virtual_edge_source_id");
        String edgeTarget = (String) virtualSettings.get("_stp_virtual_edge_target_id");
        if (dataSource == null && table == null
                && entitySource == null && entityTarget == null
                && edgeSource == null && edgeTarget == null) {
            // all settings null: not virtual
            return false;
        }
        if (allOrNothing) {
            checkNonNullVirtualProperty(virtualSettings, "_stp_virtual_datasource");
            checkNonNullVirtualProperty(virtualSettings, "_stp_virtual_table");
            checkNonNullVirtualProperty(virtualSettings, "_stp_virtual_entity_source_id");
            checkNonNullVirtualProperty(virtualSettings, "_stp_virtual_entity_target_id");
            checkNonNullVirtualProperty(virtualSettings, "_stp_virtual_edge_source_id");
            checkNonNullVirtualProperty(virtualSettings, "_stp_virtual_edge_target_id");
        }
        return true;
    }

    /**
     * Fails with MetadataException naming the key when the setting is missing or null.
     */
    private static void checkNonNullVirtualProperty(Map<String, Object> virtualSettings,
            String key)
            throws MetadataException {
        String value = (String) virtualSettings.get(key);
        if (value == null) {
            throw new MetadataException(key + " cannot be null.");
        }
    }

    @Override
    public void modifyEdgeType(String label,
            Map<String, Object> extraData,
            Map<String, Object> virtualSettings)
            throws MetadataException {
        // The label must exist and not be deleted, otherwise IllegalArgumentException. The virtual
        // settings only take effect when this call creates the label's changes entry; an existing
        // entry is reused as it is.
        EdgeLabelChangesImpl edgeLabelChanges = getOrCreateEdgeLabelChanges(label, true, virtualSettings);
        edgeLabelChanges.setExtraData(extraData);
        setSchemaChanged();
    }

    @Override
    public void deleteNodeType(String type) throws MetadataException {
        // Deleting a schema element while instance counts have changed is refused, keeping the two
        // kinds of change apart.
        if (countChanged) {
            // cannot delete from the schema in a transaction that modified instances
            throw new MetadataException("Cannot delete entity type from schema in same transaction that modified instances: " + type);
        }
        CachedNodeType cachedNodeType = cachedSchema.nodeTypes.get(type);
        NodeTypeChangesImpl nodeTypeChanges = nodeTypeChangesMap.get(type);
        if ((cachedNodeType == null && nodeTypeChanges == null)
                || (nodeTypeChanges != null && nodeTypeChanges.getCountChange() == Long.MIN_VALUE)) {
            throw new MetadataException("Entity type does not exist in model metadata: " + type);
        }
        // With no changes entry, a marker object with count Long.MIN_VALUE is stored; an existing
        // entry is marked in place by setDeleted.
        if (nodeTypeChanges == null) {
            nodeTypeChangesMap.put(type, new NodeTypeChangesImpl(type, Long.MIN_VALUE));
        } else {
            nodeTypeChanges.setDeleted();
        }
        elementsDeleted = true;
        setSchemaChanged();
    }

    @Override
    public void deleteEdgeType(String label, String fromNode, String toNode) throws MetadataException {
        if (countChanged) {
            // cannot delete from the schema in a transaction that modified instances
            throw new MetadataException("Cannot delete Relationship type from schema in same transaction that modified instances: " + label);
        }
        // The pair may come from either source; containsEdge treats a deletion marker as absent,
        // so deleting the same pair twice throws.
        boolean existsInCache = cachedSchema.containsEdge(label, fromNode, toNode);
        boolean existsInChanges = containsEdge(label, fromNode, toNode);
        if (!existsInCache && !existsInChanges) {
            throw new MetadataException("Relationship between entity types does not exist in model metadata: "
                    + fromNode + "->" + label + "->" + toNode);
        }
        // The label itself must exist and not be deleted. The pair's count is then set to the
        // deletion marker.
        EdgeLabelChangesImpl edgeLabel = getOrCreateEdgeLabelChanges(label, true, null);
        edgeLabel.setToNode(fromNode, toNode, Long.MIN_VALUE);
        elementsDeleted = true;
        setSchemaChanged();
    }

    @Override
    public void deleteEdgeType(String label) throws MetadataException {
        if (countChanged) {
            // cannot delete from the schema in a transaction that modified instances
            throw new MetadataException("Cannot delete Relationship type from schema in same transaction that modified instances: " + label);
        }
        // Unlike the other deletes, an unknown or already deleted label surfaces as
        // IllegalArgumentException from getOrCreateEdgeLabelChanges rather than MetadataException.
        EdgeLabelChangesImpl edgeLabelChanges = getOrCreateEdgeLabelChanges(label, true, null);
        edgeLabelChanges.setDeleted();
        elementsDeleted = true;
        setSchemaChanged();
    }

    @Override
    public void createNodeTypeProperty(String type, String propertyName, String valueType,
            PropertyIndexType propertyIndexType)
            throws MetadataException {
        // The type passes this check when it is cached, or when it is recorded in the changes
        // without a deletion marker.
        CachedNodeType cachedNodeType = cachedSchema.nodeTypes.get(type);
        NodeTypeChangesImpl nodeTypeChanges = nodeTypeChangesMap.get(type);
        if ((cachedNodeType == null)
                && (nodeTypeChanges == null || nodeTypeChanges.getCountChange() == Long.MIN_VALUE)) {
            throw new MetadataException("Entity type (" + type + ") not defined in metadata for model (" + graphName
                    + "). Cannot create property: " + propertyName);
        }
        CachedGraphProperty cachedGraphProperty = cachedNodeType == null
                ? null
                : cachedNodeType.getProperty(propertyName);
        GraphPropertyChangesImpl graphPropertyChanges = nodeTypeChanges == null
                ? null
                : nodeTypeChanges.getProperties().get(propertyName);
        // Defining the property again on the same type is accepted and only logged at debug level.
        if (cachedGraphProperty != null
                || (graphPropertyChanges != null && graphPropertyChanges.getCountChange() != Long.MIN_VALUE)) {
            // ok, idempotent, but log debug
            log.debug("Entity property (" + propertyName + ") for type (" + type + ") already defined in metadata for model (" + graphName + ").");
        }
        // Type and index type are graph-wide: one name shares them across all entity types, looked
        // up in the changes first and then in the cache.
        String existingType = getPropertyType(nodePropertyChangesMap, cachedSchema.nodeProperties,
                propertyName);
        PropertyIndexType existingIndexType = getPropertyIndexType(nodePropertyChangesMap, cachedSchema.nodeProperties,
                propertyName);
        if (existingType == null && existingIndexType == null) {
            // The NONE default applies only when the property is new everywhere.
            if (propertyIndexType == null) {
                // defaults to NONE
                propertyIndexType = PropertyIndexType.NONE;
            }
            nodePropertyChangesMap.put(propertyName,
                    new TypedGraphPropertyChangesImpl(propertyName, valueType, propertyIndexType));
        } else {
            // Example: an existing "string" property asked for as "long" throws. A null valueType
            // also throws when a type is already known, because equals(null) is false.
            if (existingType != null && !existingType.equals(valueType)) {
                throw new IllegalArgumentException("Entity property (" + propertyName + ") already defined ("
                        + existingType + "). Cannot add to entity (" + type + ") containing same property with different type ("
                        + valueType + ").");
            }
            // A null requested index type keeps the existing one; only two known, differing index
            // types conflict.
            if (propertyIndexType != null && existingIndexType != null
                    && !existingIndexType.equals(propertyIndexType)) {
                throw new IllegalArgumentException("Entity property (" + propertyName + ") already has index type ("
                        + existingIndexType + "). Cannot add to entity (" + type + ") with different index type ("
                        + propertyIndexType + ").");
            }
        }
        // The existence check above means this lookup can only fail when the type is absent from
        // both sources.
        nodeTypeChanges = getOrCreateNodeTypeChanges(type, true);
        nodeTypeChanges.createProperty(propertyName);
        setSchemaChanged();
    }

    @Override
    public String getNodePropertyType(String propertyName) {
        // A type recorded in the changes takes precedence over the cached one.
        return getPropertyType(nodePropertyChangesMap, cachedSchema.nodeProperties, propertyName);
    }

    @Override
    public void setNodeIndexTypes() {
        // Registers the three built-in node properties as exact-indexed strings. A different index
        // type already set on any of them throws IllegalArgumentException, and each call marks the
        // schema changed.
        setNodePropertyIndexType("_stp_id", "string", PropertyIndexType.EXACT);
        setNodePropertyIndexType("_stp_type", "string", PropertyIndexType.EXACT);
        setNodePropertyIndexType("_stp_label", "string", PropertyIndexType.EXACT);
    }

    @Override
    public PropertyIndexType getNodePropertyIndexType(String propertyName) {
        return getPropertyIndexType(nodePropertyChangesMap, cachedSchema.nodeProperties, propertyName);
    }

    @Override
    public void setNewSchemaTimestamp(long timestamp, long timestampNanos) {
        // setSchemaChanged runs first so its own stamping, which happens only on the first change,
        // cannot overwrite the values assigned just after.
        setSchemaChanged();
        startTimestamp = timestamp;
        startTimestampNanos = timestampNanos;
    }

    @Override
    public void modifyNodeProperty(String type, String propertyName, String valueType,
            PropertyIndexType propertyIndexType) throws MetadataException {
        // Works on the graph-wide typed entry for the property name, which all entity types share.
        modifyProperty(ENTITY, cachedSchema.nodeProperties, nodePropertyChangesMap, propertyName, valueType,
                propertyIndexType);
    }

    @Override
    public void deleteNodeTypeProperty(String type, String propertyName) throws MetadataException {
        // Same rule as the other deletes: no schema deletion after instance counts have changed.
        if (countChanged) {
            throw new MetadataException("Cannot delete property (" + propertyName + ") for entity type (" + type
                    + ") from schema in same transaction that modified instances.");
        }
        CachedNodeType cachedNodeType = cachedSchema.nodeTypes.get(type);
        NodeTypeChangesImpl nodeTypeChanges = nodeTypeChangesMap.get(type);
        if ((cachedNodeType == null)
                && (nodeTypeChanges == null || nodeTypeChanges.getCountChange() == Long.MIN_VALUE)) {
            throw new MetadataException("Entity type (" + type + ") not defined in metadata for model (" + graphName
                    + "). Cannot delete property: " + propertyName);
        }
        CachedGraphProperty cachedGraphProperty = cachedNodeType == null
                ? null
                : cachedNodeType.getProperty(propertyName);
        GraphPropertyChangesImpl graphPropertyChanges = nodeTypeChanges == null
                ? null
                : nodeTypeChanges.getProperties().get(propertyName);
        // The property must be cached on this type or recorded in its changes without a deletion
        // marker.
        if (cachedGraphProperty == null
                && (graphPropertyChanges == null || graphPropertyChanges.getCountChange() == Long.MIN_VALUE)) {
            throw new MetadataException("Entity property (" + propertyName + ") for type (" + type
                    + ") not defined in metadata for model (" + graphName + "). Cannot delete.");
        }
        nodeTypeChanges = getOrCreateNodeTypeChanges(type, true);
        // A deletion marker replaces any recorded change for the property on this type; the
        // graph-wide typed entry in nodePropertyChangesMap is left as it is.
        nodeTypeChanges.getProperties().put(propertyName, new GraphPropertyChangesImpl(propertyName, Long.MIN_VALUE));
        elementsDeleted = true;
        setSchemaChanged();
    }

    @Override
    public void createEdgeTypeProperty(String label, String propertyName, String valueType)
            throws MetadataException {
        // Label existence here ignores deletion markers; a deleted label passes this check but
        // then fails with IllegalArgumentException at getOrCreateEdgeLabelChanges below.
        CachedEdgeLabel cachedEdgeLabel = cachedSchema.edgeLabels.get(label);
        EdgeLabelChangesImpl edgeLabelChanges = edgeLabelChangesMap.get(label);
        if ((cachedEdgeLabel == null) && (edgeLabelChanges == null)) {
            throw new MetadataException("Relationship type (" + label + ") not defined in metadata for model (" + graphName
                    + "). Cannot create property: " + propertyName);
        }
        CachedGraphProperty cachedGraphProperty = cachedEdgeLabel == null
                ? null
                : cachedEdgeLabel.getProperty(propertyName);
        GraphPropertyChangesImpl graphPropertyChanges = edgeLabelChanges == null
                ? null
                : edgeLabelChanges.getProperties().get(propertyName);
        // Redefining is only logged. Here any recorded property change counts as defined,
        // including a deletion marker.
        if (cachedGraphProperty != null || graphPropertyChanges != null) {
            log.debug("Relationship property (" + propertyName + ") for type (" + label + ") already defined in metadata for model ("
                    + graphName + ").");
        }
        String existingType = getPropertyType(edgePropertyChangesMap, cachedSchema.edgeProperties, propertyName);
        // Relationship properties carry no index type, so new entries store null; only the value
        // type is checked for conflicts.
        if (existingType == null) {
            edgePropertyChangesMap.put(propertyName, new TypedGraphPropertyChangesImpl(propertyName, valueType, null));
        } else if (!existingType.equals(valueType)) {
            throw new IllegalArgumentException("Relationship property (" + propertyName + ") already defined ("
                    + existingType + "). Cannot add to relationship (" + label
                    + ") containing same property with different type (" + valueType + ").");
        }
        // mustExist is false because the check above already required the label in one source.
        edgeLabelChanges = getOrCreateEdgeLabelChanges(label, false, null);
        edgeLabelChanges.createProperty(propertyName);
        setSchemaChanged();
    }

    @Override
    public void modifyEdgeProperty(String label, String propertyName, String valueType) throws MetadataException {
        // Relationship properties are modified with PropertyIndexType.NULL as their index type.
        modifyProperty(RELATIONSHIP, cachedSchema.edgeProperties, edgePropertyChangesMap, propertyName, valueType,
                PropertyIndexType.NULL);
    }

    @Override
    public void deleteEdgeTypeProperty(String label, String propertyName) throws MetadataException {
        // Deleting after instance counts changed is refused.
        if (countChanged) {
            throw new MetadataException("Cannot delete property (" + propertyName + ") for relationship type (" + label
                    + ") from schema in same transaction that modified instances.");
        }
        CachedEdgeLabel cachedEdgeLabel = cachedSchema.edgeLabels.get(label);
        // Fails with IllegalArgumentException if the label is unknown or deleted, and otherwise
        // gives an entry to record the marker in.
        EdgeLabelChangesImpl edgeLabelChanges = getOrCreateEdgeLabelChanges(label, true, null);
        CachedGraphProperty cachedGraphProperty = cachedEdgeLabel == null
                ? null
                : cachedEdgeLabel.getProperty(propertyName);
        GraphPropertyChangesImpl graphPropertyChanges = edgeLabelChanges.getProperties().get(propertyName);
        // The property must be cached on the label or recorded without a deletion marker.
        if (cachedGraphProperty == null && (graphPropertyChanges == null || graphPropertyChanges.getCountChange() == Long.MIN_VALUE)) {
            throw new MetadataException("Relationship property (" + propertyName + ") for type (" + label
                    + ") not defined in metadata for model (" + graphName + "). Cannot delete.");
        }
        // Stores a deletion marker for the property under this label.
        edgeLabelChanges.getProperties().put(propertyName, new GraphPropertyChangesImpl(propertyName, Long.MIN_VALUE));
        elementsDeleted = true;
        setSchemaChanged();
    }

    @Override
    public Collection<String> getNodeTypes() {
        // The cached names and the changed names are both filtered. A deleted name is hidden from
        // both, and a name present in both sources is listed once, from the cached names.
        Filter<String> filter = type -> {
            NodeTypeChangesImpl nodeTypeChanges = nodeTypeChangesMap.get(type);
            // A name passes unless its changes entry carries the deletion marker.
            return nodeTypeChanges == null || nodeTypeChanges.getCountChange() != Long.MIN_VALUE;
        };
        // filter on the changes
        Collection<String> changes = new FilteringCollection<String>(nodeTypeChangesMap.keySet(),
                type -> !getInitialState().nodeTypes.containsKey(type)
                        && nodeTypeChangesMap.get(type).getCountChange() != Long.MIN_VALUE);
        // filter on the original set also
        Collection<String> initialSet = new FilteringCollection<String>(getInitialState().nodeTypes.keySet(), filter);
        // Cached names come first, followed by names that exist only in the changes.
        return new CompositeCollection<String>(initialSet, changes);
    }

    @Override
    public Collection<String> getNodeTypeProperties(String type) throws MetadataException {
        CachedNodeType cachedNodeType = cachedSchema.nodeTypes.get(type);
        NodeTypeChangesImpl nodeTypeChanges = nodeTypeChangesMap.get(type);
        // A deleted type throws before anything else, even if it is still cached.
        if (nodeTypeChanges != null && nodeTypeChanges.getCountChange() == Long.MIN_VALUE) {
            throw new MetadataException("Entity type deleted from model metadata: " + type);
        }
        if (nodeTypeChanges == null) {
            if (cachedNodeType == null) {
                throw new MetadataException("Entity type does not exist in model metadata: " + type);
            } else {
                // With no changes for the type, the cached property names are returned directly.
                return cachedNodeType.getProperties().keySet();
            }
        }
        Map<String, ? extends GraphPropertyChanges> propertyChanges = nodeTypeChanges.getProperties();
        Filter<String> filter = propertyName -> {
            GraphPropertyChanges graphPropertyChanges = propertyChanges.get(propertyName);
            return (graphPropertyChanges == null || graphPropertyChanges.getCountChange() != Long.MIN_VALUE);
        };
        // A name also in the cached properties is listed once, from the cached names.
        FilteringCollection<String> changedPropertyNames = new FilteringCollection<>(propertyChanges.keySet(),
                propertyName -> filter.accept(propertyName)
                        && (cachedNodeType == null || cachedNodeType.getProperty(propertyName) == null));
        // A type that exists only in the changes lists only its non-deleted changed property
        // names.
        if (cachedNodeType == null) {
            return changedPropertyNames;
        }
        FilteringCollection<String> cachedPropertyNames = new FilteringCollection<>(cachedNodeType.getProperties().keySet(), filter);
        return new CompositeCollection<String>(cachedPropertyNames, changedPropertyNames);
    }

    @Override
    public boolean hasNodeTypeProperty(String type, String propertyName) throws MetadataException {
        CachedNodeType cachedNodeType = cachedSchema.nodeTypes.get(type);
        NodeTypeChangesImpl nodeTypeChanges = nodeTypeChangesMap.get(type);
        if (nodeTypeChanges != null && nodeTypeChanges.getCountChange() == Long.MIN_VALUE) {
            throw new MetadataException("Entity type deleted from model metadata: " + type);
        }
        // Without a changes entry the cache alone answers, and an unknown type throws.
        if (nodeTypeChanges == null) {
            if (cachedNodeType == null) {
                throw new MetadataException("Entity type does not exist in model metadata: " + type);
            } else {
                return cachedNodeType.getProperty(propertyName) != null;
            }
        }
        GraphPropertyChangesImpl graphPropertyChanges = nodeTypeChanges.getProperty(propertyName);
        if (cachedNodeType == null) {
            // A type only in the changes has the property if a non-deleted change records it.
            return graphPropertyChanges != null && graphPropertyChanges.getCountChange() != Long.MIN_VALUE;
        }
        // Example: cached "name" with no recorded change gives true; cached "name" recorded with
        // Long.MIN_VALUE gives false; an uncached property created in the changes gives true.
        CachedGraphProperty cachedNodeTypeProperty = cachedNodeType.getProperty(propertyName);
        // A deleted marker recorded in the changes hides a cached property.
        return graphPropertyChanges != null
                ? graphPropertyChanges.getCountChange() != Long.MIN_VALUE
                : cachedNodeTypeProperty != null;
    }

    @Override
    public boolean hasEdgeTypeProperty(String label, String propertyName) throws MetadataException {
        // Same precedence as hasNodeTypeProperty, applied to edge labels: a deleted label throws,
        // and a recorded property change decides over the cache.
        CachedEdgeLabel cachedEdgeLabel = cachedSchema.edgeLabels.get(label);
        EdgeLabelChangesImpl edgeLabelChanges = edgeLabelChangesMap.get(label);
        if (edgeLabelChanges != null && edgeLabelChanges.getCountChange() == Long.MIN_VALUE) {
            throw new MetadataException("Entity type deleted from model metadata: " + label);
        }
        if (edgeLabelChanges == null) {
            if (cachedEdgeLabel == null) {
                throw new MetadataException("Entity type does not exist in model metadata: " + label);
            } else {
                return cachedEdgeLabel.getProperty(propertyName) != null;
            }
        }
        GraphPropertyChangesImpl graphPropertyChanges = edgeLabelChanges.getProperty(propertyName);
        if (cachedEdgeLabel == null) {
            return graphPropertyChanges != null && graphPropertyChanges.getCountChange() != Long.MIN_VALUE;
        }
        // A recorded change decides; otherwise the cached label's property answers.
        CachedGraphProperty cachedNodeTypeProperty = cachedEdgeLabel.getProperty(propertyName);
        return graphPropertyChanges != null
                ? graphPropertyChanges.getCountChange() != Long.MIN_VALUE
                : cachedNodeTypeProperty != null;
    }

    @Override
    public boolean hasEdgeType(String label, String fromNode, String toNode) {
        // A cached pair is visible unless the label's changes mark that pair deleted; otherwise
        // only the changes can supply the pair.
        CachedEdgeLabel cachedEdgeLabel = cachedSchema.edgeLabels.get(label);
        EdgeLabelChanges edgeLabelChanges = edgeLabelChangesMap.get(label);
        if (cachedEdgeLabel != null && cachedEdgeLabel.hasToNode(fromNode, toNode)) {
            return edgeLabelChanges == null || !edgeLabelChanges.isDeleted(fromNode, toNode);
        }
        return edgeLabelChanges != null && edgeLabelChanges.hasToNodes(fromNode, toNode);
    }

    @Override
    public boolean isCountChanged() {
        // True after any instance-level add or remove call, which the delete methods refuse to
        // follow.
        return countChanged;
    }

    /**
     * Converts every setting into a virtual property change. The map must not be null, every value
     * must be a non-null String, and a null value throws IllegalArgumentException because a single
     * setting cannot be removed this way.
     */
    private static Map<String, GraphVirtualPropertyChangesImpl> newVirtualPropertyChanges(Map<String, Object> virtualSettings) {
        Map<String, GraphVirtualPropertyChangesImpl> virtualPropertyChanges = new HashMap<>();
        for (Map.Entry<String, Object> entry : virtualSettings.entrySet()) {
            String virtualProperty = entry.getKey();
            Object virtualPropertyVal = entry.getValue();
            if (virtualPropertyVal == null) {
                throw new IllegalArgumentException("Cannot remove virtual setting: " + virtualProperty);
            } else {
                GraphVirtualPropertyChangesImpl graphVirtualPropertyChangesImpl = new GraphVirtualPropertyChangesImpl(
                        virtualProperty, (String) virtualPropertyVal);
                virtualPropertyChanges.put(virtualProperty, graphVirtualPropertyChangesImpl);
            }
        }
        return virtualPropertyChanges;
    }

    /** Marks the schema as changed, recording the start time on the first change */
    private void setSchemaChanged() {
        // Only the first change stamps the wall-clock millisecond time and the System.nanoTime
        // value together; later changes keep them.
        if (!schemaChanged) {
            startTimestamp = new Date().getTime();
            startTimestampNanos = System.nanoTime();
            schemaChanged = true;
            LogUtil.logExceptionAsDebug(log, "Schema changed");
        }
    }

    /**
     * Looks only at the changes, and treats a pair whose count is the deletion marker as absent.
     */
    private boolean containsEdge(String label, String fromNode, String toNode) {
        EdgeLabelChangesImpl edgeLabelChanges = edgeLabelChangesMap.get(label);
        if (edgeLabelChanges != null) {
            ToNodesChanges toNodesChanges = edgeLabelChanges.getToNodesMap().get(fromNode);
            if (toNodesChanges != null) {
                Long countChanges = toNodesChanges.getCountChangesMap().get(toNode);
                return countChanges != null && countChanges != Long.MIN_VALUE;
            }
        }
        return false;
    }

    /**
     * Returns the raw recorded count: null when the pair is not recorded, Long.MIN_VALUE when it
     * is deleted.
     */
    private Long getEdgeCountChange(String label, String fromNode, String toNode) {
        EdgeLabelChangesImpl edgeLabelChanges = edgeLabelChangesMap.get(label);
        if (edgeLabelChanges != null) {
            ToNodesChanges toNodesChanges = edgeLabelChanges.getToNodesMap().get(fromNode);
            if (toNodesChanges != null) {
                return toNodesChanges.getCountChangesMap().get(toNode);
            }
        }
        return null;
    }

    private void setNodePropertyIndexType(String propertyName, String propertyType,
            PropertyIndexType propertyIndexType) {
        // Targets the node-property maps; setNodeIndexTypes is the only caller shown.
        setPropertyIndexType(
                nodePropertyChangesMap,
                cachedSchema.nodeProperties,
                propertyName,
                propertyType,
                propertyIndexType);
    }

    private void setPropertyIndexType(Map<String, TypedGraphPropertyChangesImpl> nodePropertyChangesMap,
            Map<String, CachedTypedGraphProperty> nodeProperties, String propertyName, String propertyType,
            PropertyIndexType propertyIndexType) {
        // A missing index type creates a new typed entry, replacing any changes entry without one.
        // A matching type leaves things alone, and a different one throws. Example: "_stp_id"
        // already EXACT and set to EXACT again does nothing but mark the schema changed.
        PropertyIndexType existingIndexType = getPropertyIndexType(nodePropertyChangesMap, nodeProperties, propertyName);
        if (existingIndexType == null) {
            nodePropertyChangesMap.put(propertyName,
                    new TypedGraphPropertyChangesImpl(propertyName, propertyType, propertyIndexType));
        } else if (!existingIndexType.equals(propertyIndexType)) {
            throw new IllegalArgumentException("Entity property (" + propertyName + ") already has index type ("
                    + existingIndexType + "). Cannot set to different index type (" + propertyIndexType + ").");
        }
        setSchemaChanged();
    }

    private static String getPropertyType(Map<String, TypedGraphPropertyChangesImpl> propertyChangesMap,
            Map<String, CachedTypedGraphProperty> cachedTypedPropertyMap, String propertyName) {
        // A changes entry answers even when its type is null; the cache is consulted only when no
        // entry is recorded.
        TypedGraphPropertyChangesImpl graphProperty = propertyChangesMap.get(propertyName);
        if (graphProperty != null) {
            return graphProperty.getType();
        } else {
            CachedTypedGraphProperty cachedTypedGraphProperty = cachedTypedPropertyMap.get(propertyName);
            if (cachedTypedGraphProperty != null) {
                return cachedTypedGraphProperty.type;
            }
            return null;
        }
    }

    private static PropertyIndexType getPropertyIndexType(Map<String, TypedGraphPropertyChangesImpl> propertyChangesMap,
            Map<String, CachedTypedGraphProperty> cachedTypedPropertyMap, String propertyName) {
        TypedGraphPropertyChangesImpl graphProperty = propertyChangesMap.get(propertyName);
        // Unlike getPropertyType, a changes entry with a null index type falls back to the cached
        // index type.
        if (graphProperty != null && graphProperty.getIndexType() != null) {
            return graphProperty.getIndexType();
        } else {
            CachedTypedGraphProperty cachedTypedGraphProperty = cachedTypedPropertyMap.get(propertyName);
            if (cachedTypedGraphProperty != null) {
                return cachedTypedGraphProperty.indexType;
            }
            return null;
        }
    }

    private void modifyProperty(
            String elementType,
            Map<String, CachedTypedGraphProperty> cachedTypedGraphPropertyMap,
            Map<String, TypedGraphPropertyChangesImpl> typedGraphPropertyChangesMap,
            String propertyName,
            String valueType,
            PropertyIndexType propertyIndexType)
            throws MetadataException {
        // The property must be cached or recorded without a deletion marker. The new type and
        // index type then replace whatever was recorded, including with null values.
        CachedTypedGraphProperty cachedTypedGraphProperty = cachedTypedGraphPropertyMap.get(propertyName);
        TypedGraphPropertyChangesImpl typedGraphPropertyChanges = typedGraphPropertyChangesMap.get(propertyName);
        if (cachedTypedGraphProperty == null
                && (typedGraphPropertyChanges == null || typedGraphPropertyChanges.getCountChange() == Long.MIN_VALUE)) {
            throw new MetadataException(elementType + " property (" + propertyName
                    + ") not defined in metadata for model (" + graphName + "). Cannot modify.");
        }
        if (typedGraphPropertyChanges == null) {
            typedGraphPropertyChangesMap.put(propertyName, new TypedGraphPropertyChangesImpl(propertyName, valueType,
                    propertyIndexType));
        } else {
            typedGraphPropertyChanges.setType(valueType);
            typedGraphPropertyChanges.setIndexType(propertyIndexType);
        }
        setSchemaChanged();
    }

    private NodeTypeChangesImpl getNodeType(String type) {
        return nodeTypeChangesMap.get(type);
    }

    /**
     * Returns the existing entry as it is, even a deletion marker. The cache check applies only
     * when a new entry would be created, and the new entry's virtual kind follows the cached type.
     */
    private NodeTypeChangesImpl getOrCreateNodeTypeChanges(String type, boolean checkCachedSchema) {
        NodeTypeChangesImpl nodeType = getNodeType(type);
        if (nodeType == null) {
            // may require type to exist in cache
            CachedNodeType cachedNodeType = cachedSchema.nodeTypes.get(type);
            if (checkCachedSchema && (cachedNodeType == null)) {
                throw new IllegalArgumentException("Cannot get entity; not defined in model schema: " + type);
            }
            // virtual if the cached type is virtual
            nodeType = cachedNodeType instanceof CachedVirtualNodeType
                    ? new VirtualNodeTypeChangesImpl(type)
                    : new NodeTypeChangesImpl(type);
            nodeTypeChangesMap.put(type, nodeType);
        }
        return nodeType;
    }

    private EdgeLabelChangesImpl getOrCreateEdgeLabelChanges(String label, boolean mustExist,
            Map<String, Object> virtualSettings) {
        EdgeLabelChangesImpl edgeLabelChanges = edgeLabelChangesMap.get(label);
        // Throws when a required label is unknown in both sources, or when its changes entry is
        // marked deleted; mustExist false still refuses deleted labels.
        if ((mustExist && !cachedSchema.edgeLabels.containsKey(label) && edgeLabelChanges == null)
                || (edgeLabelChanges != null && edgeLabelChanges.getCountChange() == Long.MIN_VALUE)) {
            throw new IllegalArgumentException("Relationship type does not exist in model metadata: " + label);
        }
        if (edgeLabelChanges == null) {
            CachedEdgeLabel cachedEdgeLabel = cachedSchema.edgeLabels.get(label);
            // The new entry is virtual if settings are given and non-empty, or if the cached label
            // is virtual. A cached virtual label given an empty map gets a virtual entry built
            // from that empty map.
            boolean isVirtual = (virtualSettings != null && !virtualSettings.isEmpty())
                    || cachedEdgeLabel instanceof CachedVirtualEdgeLabel;
            // if virtual
            if (isVirtual) {
                edgeLabelChanges = virtualSettings == null
                        ? new VirtualEdgeLabelChangesImpl(label)
                        : new VirtualEdgeLabelChangesImpl(
                                label,
                                0L,
                                newVirtualPropertyChanges(virtualSettings));
            } else {
                edgeLabelChanges = new EdgeLabelChangesImpl(label);
            }
            edgeLabelChangesMap.put(label, edgeLabelChanges);
        }
        return edgeLabelChanges;
    }

    private TypedGraphPropertyChangesImpl getOrCreateTypedNodeProperty(String property,
            Object value) {
        // The value's graph type is derived here and then checked against the known property type.
        String objectType = GraphTypes.getObjectType(value);
        return getOrCreateTypedNodePropertyByType(property, objectType);
    }

    private TypedGraphPropertyChangesImpl getOrCreateTypedNodePropertyByType(String property,
            String objectType) {
        // On first use the cached type is copied into the changes with a null index type, so later
        // lookups find the changes entry. An entry recorded without a type adopts the given one,
        // which may be null.
        TypedGraphPropertyChangesImpl graphProperty = nodePropertyChangesMap.get(property);
        if (graphProperty == null) {
            CachedTypedGraphProperty cachedTypedGraphProperty = cachedSchema.nodeProperties.get(property);
            if (cachedTypedGraphProperty == null) {
                throw new IllegalArgumentException("Cannot get entity property; not defined in model schema: " + property);
            }
            if ((objectType != null) && !objectType.equals(cachedTypedGraphProperty.type)) {
                throw new IllegalArgumentException("Type (" + objectType + ") for property (" + property + ") does not match type for existing entities ("
                        + cachedTypedGraphProperty.type + ")");
            }
            nodePropertyChangesMap.put(property,
                    graphProperty = new TypedGraphPropertyChangesImpl(property, cachedTypedGraphProperty.type, null));
        } else if (graphProperty.getType() == null) {
            graphProperty.setType(objectType);
        } else {
            if ((objectType != null) && !objectType.equals(graphProperty.getType())) {
                throw new IllegalArgumentException("Type (" + objectType + ") for property (" + property + ") does not match type for existing entities ("
                        + graphProperty.getType() + ")");
            }
        }
        return graphProperty;
    }

    private TypedGraphPropertyChangesImpl getOrCreateTypedEdgePropertyByType(String property,
            String objectType) {
        // Mirrors the node version against the edge property maps and messages.
        TypedGraphPropertyChangesImpl graphProperty = edgePropertyChangesMap.get(property);
        if (graphProperty == null) {
            CachedTypedGraphProperty cachedTypedGraphProperty = cachedSchema.edgeProperties.get(property);
            if (cachedTypedGraphProperty == null) {
                throw new IllegalArgumentException("Cannot get relationship property; not defined in model schema: " + property);
            }
            if ((objectType != null) && !objectType.equals(cachedTypedGraphProperty.type)) {
                throw new IllegalArgumentException("Type (" + objectType + ") for property (" + property + ") does not match type for existing relationship ("
                        + cachedTypedGraphProperty.type + ")");
            }
            edgePropertyChangesMap.put(property,
                    graphProperty = new TypedGraphPropertyChangesImpl(property, cachedTypedGraphProperty.type, null));
        } else if (graphProperty.getType() == null) {
            graphProperty.setType(objectType);
        } else {
            if ((objectType != null) && !objectType.equals(graphProperty.getType())) {
                throw new IllegalArgumentException("Type (" + objectType + ") for property (" + property + ") does not match type for existing relationship ("
                        + graphProperty.getType() + ")");
            }
        }
        return graphProperty;
    }

    /**
     * Must run before any count change: it fails once an element has been deleted and otherwise
     * marks counts as changed.
     */
    private void checkCountsAllowed() {
        if (elementsDeleted) {
            throw new IllegalStateException("Cannot alter metadata countChanges in same transaction that metadata elements have been deleted.");
        }
        countChanged = true;
    }

    private TypedGraphPropertyChangesImpl getOrCreateTypedEdgeProperty(String property,
            Object value) {
        // Derives the value's graph type, then applies the same checks as for node properties
        // using the edge maps.
        String objectType = GraphTypes.getObjectType(value);
        return getOrCreateTypedEdgePropertyByType(property, objectType);
    }

    /**
     * Formats a count change for display. Examples: 0 gives "NoChange", Long.MIN_VALUE gives
     * "Deleted", 5 gives "+5", -3 gives "-3".
     */
    static String countAsString(long countChange) {
        if (countChange == 0L) {
            return "NoChange";
        } else if (countChange == Long.MIN_VALUE) {
            return "Deleted";
        } else if (countChange > 0L) {
            return "+" + countChange;
        } else {
            return String.valueOf(countChange);
        }
    }

}
