/*
 * Reads and writes graph metadata in a layout where every count, type name, property type and
 * extra-data item is a separately named property on one labelled Neo4j node, and upgrades by
 * reading that layout and handing the result to the graph's current metadata store. The
 * constructor finds or creates that node and remembers its id. getMetadata walks the node's keys,
 * sorts each by prefix and rebuilds a GraphMetadataImpl. The reset paths wipe every MD./ED. key,
 * then write the metadata back through setNodeType, setEdgeLabel, setNodeProperty and
 * setEdgeProperty. Many keys name a node type or edge label by its position in the MD.NodeTypes or
 * MD.EdgeLabels string array, so those arrays must be read before such keys are decoded, and
 * written before such keys are built.
 */
package com.g1.dcg.graph.neo4j.upgrade.v10;

import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.changes.MetadataChanges;
import com.g1.dcg.graph.metadata.impl.AbstractMetadataStore;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.MetadataException;
import com.g1.dcg.graph.metadata.impl.MetadataStore;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.ToNodesImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.neo4j.upgrade.NeoUpgradeException;
import com.g1.dcg.graph.neo4j.upgrade.NeoUpgrader;
import com.g1.dcg.graph.util.ExceptionUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.PropertyContainer;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.Transaction;

/**
 * Acts both as an AbstractMetadataStore over the older key layout and as a NeoUpgrader that moves
 * that data into the graph's current store.
 */
public class NeoMetadataStore10 extends AbstractMetadataStore implements NeoUpgrader {

    /**
     * Label that marks the metadata node; getMetadataNodeId looks the node up by this label
     * together with STP_MD_ID.
     */
    public enum MetadataStoreLabel implements Label {
        STP_MD_ID_LABEL
    }

    /**
     * Every key this store owns starts with one of these two prefixes; clearStore and getMetadata
     * skip all other keys, so STP_MD_ID and _stp_timestamp_start survive a reset.
     */
    private static final String METADATA_PREFIX = "MD.";
    private static final String EXTRA_DATA_PREFIX = "ED.";
    /**
     * String arrays whose positions are the numeric indexes that appear inside index-keyed
     * property names; new names are only ever appended, so existing positions keep their meaning.
     */
    private static final String NODE_TYPES = "MD.NodeTypes";
    private static final String EDGE_LABELS = "MD.EdgeLabels";
    /**
     * MD.NodeTypeIndex.<type> holds the Integer position of that type in MD.NodeTypes, which gives
     * a lookup from name to index.
     */
    private static final String NODE_TYPE_INDEX_KEY_BASE = "MD.NodeTypeIndex.";
    private static final String NODE_TYPE_PROPERTIES_KEY_BASE = "MD.NodeTypeProperties.";
    /**
     * Each *_LENGTH constant serves two purposes: it truncates a key builder back to its bare
     * prefix, and it is the substring offset used when the name after the prefix is parsed back
     * out.
     */
    private static final int NODE_TYPE_PROPERTIES_KEY_LENGTH = NODE_TYPE_PROPERTIES_KEY_BASE.length();
    private static final String EDGE_LABEL_INDEX_KEY_BASE = "MD.EdgeLabelIndex.";
    /**
     * MD.EdgeLabelNodes.<labelIndex>.<fromTypeIndex>.<toTypeIndex> holds a Long count of edges
     * with that label from one node type to another.
     */
    private static final String EDGE_LABEL_NODES_KEY_BASE = "MD.EdgeLabelNodes.";
    private static final int EDGE_LABEL_NODES_KEY_LENGTH = EDGE_LABEL_NODES_KEY_BASE.length();
    private static final String EDGE_LABEL_PROPERTIES_KEY_BASE = "MD.EdgeLabelProperties.";
    private static final int EDGE_LABEL_PROPERTIES_KEY_LENGTH = EDGE_LABEL_PROPERTIES_KEY_BASE.length();
    /**
     * Node properties are keyed by property name alone: the type is a String, the index kind is a
     * Byte and the count is a Long, each under its own prefix.
     */
    private static final String NODE_PROPERTY_TYPE_KEY_BASE = "MD.NodePropertyType.";
    private static final int NODE_PROPERTY_TYPE_KEY_LENGTH = NODE_PROPERTY_TYPE_KEY_BASE.length();
    private static final String NODE_PROPERTY_INDEX_KEY_BASE = "MD.NodePropertyIndex.";
    private static final int NODE_PROPERTY_INDEX_KEY_LENGTH = NODE_PROPERTY_INDEX_KEY_BASE.length();
    private static final String NODE_PROPERTY_COUNT_KEY_BASE = "MD.NodePropertyCount.";
    private static final String EDGE_PROPERTY_TYPE_KEY_BASE = "MD.EdgePropertyType.";
    private static final int EDGE_PROPERTY_TYPE_KEY_LENGTH = EDGE_PROPERTY_TYPE_KEY_BASE.length();
    /**
     * ED.NodeKeySet.<typeIndex> holds the String[] of extra-data keys last written for that type,
     * and setExtraData uses it to find stale ED.Node.<typeIndex>.<key> entries.
     */
    private static final String NODE_EXTRA_DATA_KEY_SET_KEY_BASE = "ED.NodeKeySet.";
    private static final String EDGE_EXTRA_DATA_KEY_SET_KEY_BASE = "ED.EdgeKeySet.";
    private static final String NODE_COUNT = "MD.NodeCount";
    private static final String EDGE_COUNT = "MD.EdgeCount";
    private static final int NODE_TYPE_INDEX_KEY_LENGTH = NODE_TYPE_INDEX_KEY_BASE.length();
    private static final String NODE_TYPE_COUNT_KEY_BASE = "MD.NodeTypeCount.";
    private static final int NODE_TYPE_COUNT_KEY_LENGTH = NODE_TYPE_COUNT_KEY_BASE.length();
    private static final int EDGE_LABEL_INDEX_KEY_LENGTH = EDGE_LABEL_INDEX_KEY_BASE.length();
    private static final String EDGE_LABEL_COUNT_KEY_BASE = "MD.EdgeLabelCount.";
    private static final int EDGE_LABEL_COUNT_KEY_LENGTH = EDGE_LABEL_COUNT_KEY_BASE.length();
    private static final int NODE_PROPERTY_COUNT_KEY_LENGTH = NODE_PROPERTY_COUNT_KEY_BASE.length();
    private static final String EDGE_PROPERTY_COUNT_KEY_BASE = "MD.EdgePropertyCount.";
    private static final int EDGE_PROPERTY_COUNT_KEY_LENGTH = EDGE_PROPERTY_COUNT_KEY_BASE.length();
    private static final int NODE_EXTRA_DATA_KEY_SET_KEY_LENGTH = NODE_EXTRA_DATA_KEY_SET_KEY_BASE.length();
    private static final String NODE_EXTRA_DATA_KEY_BASE = "ED.Node.";
    private static final int NODE_EXTRA_DATA_KEY_LENGTH = NODE_EXTRA_DATA_KEY_BASE.length();
    private static final int EDGE_EXTRA_DATA_KEY_SET_KEY_LENGTH = EDGE_EXTRA_DATA_KEY_SET_KEY_BASE.length();
    private static final String EDGE_EXTRA_DATA_KEY_BASE = "ED.Edge.";
    private static final int EDGE_EXTRA_DATA_KEY_LENGTH = EDGE_EXTRA_DATA_KEY_BASE.length();
    /**
     * Property that identifies the metadata node; it is created with the Integer value 0 and found
     * by that same value.
     */
    private static final String STP_MD_ID = "_stp_MD.id";

    private final String graphName;

    /**
     * Stays -1 only until the constructor resolves the node; every later access goes through
     * getNodeById with this id.
     */
    private long metadataNodeId = -1L;

    // Reusable key builders, each pre-filled with its key prefix
    private final StringBuilder nodeTypeIndexKeyBuilder = new StringBuilder(NODE_TYPE_INDEX_KEY_BASE);
    /**
     * Each builder serves only one kind of key, and every use first truncates it to its prefix
     * length, so a suffix left by an earlier call never leaks into the next key and nested lookups
     * never clobber a key that is half built.
     */
    private final StringBuilder nodeTypeCountKeyBuilder = new StringBuilder(NODE_TYPE_COUNT_KEY_BASE);
    private final StringBuilder nodeTypePropertyKeyBuilder = new StringBuilder(NODE_TYPE_PROPERTIES_KEY_BASE);
    private final StringBuilder edgeLabelIndexKeyBuilder = new StringBuilder(EDGE_LABEL_INDEX_KEY_BASE);
    private final StringBuilder edgeLabelCountKeyBuilder = new StringBuilder(EDGE_LABEL_COUNT_KEY_BASE);
    private final StringBuilder edgeLabelNodesKeyBuilder = new StringBuilder(EDGE_LABEL_NODES_KEY_BASE);
    private final StringBuilder edgeLabelPropertyKeyBuilder = new StringBuilder(EDGE_LABEL_PROPERTIES_KEY_BASE);
    private final StringBuilder nodePropertyTypeKeyBuilder = new StringBuilder(NODE_PROPERTY_TYPE_KEY_BASE);
    private final StringBuilder nodePropertyIndexKeyBuilder = new StringBuilder(NODE_PROPERTY_INDEX_KEY_BASE);
    private final StringBuilder nodePropertyCountKeyBuilder = new StringBuilder(NODE_PROPERTY_COUNT_KEY_BASE);
    private final StringBuilder edgePropertyTypeKeyBuilder = new StringBuilder(EDGE_PROPERTY_TYPE_KEY_BASE);
    private final StringBuilder edgePropertyCountKeyBuilder = new StringBuilder(EDGE_PROPERTY_COUNT_KEY_BASE);
    private final StringBuilder nodeExtraDataKeySetKeyBuilder = new StringBuilder(NODE_EXTRA_DATA_KEY_SET_KEY_BASE);
    private final StringBuilder nodeExtraDataKeyBuilder = new StringBuilder(NODE_EXTRA_DATA_KEY_BASE);
    private final StringBuilder edgeExtraDataKeySetKeyBuilder = new StringBuilder(EDGE_EXTRA_DATA_KEY_SET_KEY_BASE);
    private final StringBuilder edgeExtraDataKeyBuilder = new StringBuilder(EDGE_EXTRA_DATA_KEY_BASE);

    private final NeoGraphInterface graph;

    private final GraphDatabaseService graphDatabaseService;

    /**
     * Resolving the metadata node here opens and commits a transaction, so building the store can
     * create that node in the database.
     */
    public NeoMetadataStore10(NeoGraphInterface graph) {
        this.graph = graph;
        graphDatabaseService = graph.getNativeGraph();
        graphName = graph.getName();
        // Must come after graphDatabaseService is assigned, because the lookup runs against it.
        getMetadataNodeId();
    }
    
    @Override
    public void upgrade() throws NeoUpgradeException {
        try {
            upgradeStore();
        } catch (MetadataException e) {
            throw new NeoUpgradeException(e);
        }
    }
    
    /**
     * Reads the whole metadata in this store's layout and resets the graph's current store from
     * it, with schemaChanged false and clearHistory true.
     */
    private void upgradeStore() throws MetadataException {
        MetadataStore metadataStore = graph.getMetadataStore();
        GraphMetadataImpl graphMetadata = getSchema();
        // Overrides the wall-clock start time that getMetadata stamped, setting both the
        // millisecond and the nanosecond start to Long.MIN_VALUE.
        graphMetadata.setStartTimeStamp(Long.MIN_VALUE);
        graphMetadata.setStartTimeStampNanos(Long.MIN_VALUE);
        metadataStore.reset(graphMetadata, false, true);
    }

    /**
     * findNode returns null when no node has this label and value, and in that case a fresh node
     * carrying both is created; the id is kept either way and the transaction is committed.
     */
    private void getMetadataNodeId() {
        try (Transaction tx = graphDatabaseService.beginTx()) {
            Node metadataNode = graphDatabaseService.findNode(MetadataStoreLabel.STP_MD_ID_LABEL, STP_MD_ID, 0);
            if (metadataNode == null) {
                metadataNode = graphDatabaseService.createNode(MetadataStoreLabel.STP_MD_ID_LABEL);
                metadataNode.setProperty(STP_MD_ID, 0);
            }
            metadataNodeId = metadataNode.getId();
            tx.success();
        }
    }

    /**
     * Needs an open transaction; an unknown id makes getNodeById throw NotFoundException, which
     * getMetadata turns into a MetadataException.
     */
    private Node getMetadataNodeInTx() {
        return graphDatabaseService.getNodeById(metadataNodeId);
    }

    /**
     * Rewrites every MD./ED. key on the node from graphMetadata and leaves all other keys alone;
     * the caller owns the transaction.
     */
    private void resetInTx(GraphMetadataImpl graphMetadata, boolean clearHistory, Node metadataNode) {
        Long startTimestamp;
        if (clearHistory) {
            clearHistoryInTx(metadataNode);
            startTimestamp = graphMetadata.getStartTimeStamp();
        } else {
            // Keeps the start timestamp already stored; the cast expects a Long, and getProperty
            // throws if the key is absent.
            startTimestamp = (Long) metadataNode.getProperty("_stp_timestamp_start");
        }

        // Because the counters are gone after this, each increasePropertyBy call below writes its
        // value directly, with no addition.
        clearStore(metadataNode);

        metadataNode.setProperty("_stp_timestamp_start", startTimestamp);

        increaseNodeCountBy(metadataNode, graphMetadata.getNodeCount());
        increaseEdgeCountBy(metadataNode, graphMetadata.getEdgeCount());

        // The empty arrays must exist before any type or label is added, since addStringToArray
        // throws when its array property is missing.
        metadataNode.setProperty(NODE_TYPES, new String[0]);
        metadataNode.setProperty(EDGE_LABELS, new String[0]);

        // Node types go first, so their indexes follow this map's iteration order; edge labels may
        // then append more node types for endpoints that are not yet known.
        for (NodeTypeImpl nodeType : graphMetadata.getNodeTypes().values()) {
            setNodeType(metadataNode, nodeType);
        }

        for (EdgeLabelImpl edgeLabel : graphMetadata.getEdgeLabels().values()) {
            setEdgeLabel(metadataNode, edgeLabel);
        }

        for (TypedGraphPropertyImpl property : graphMetadata.getNodeProperties().values()) {
            setNodeProperty(metadataNode, property);
        }

        for (TypedGraphPropertyImpl property : graphMetadata.getEdgeProperties().values()) {
            setEdgeProperty(metadataNode, property);
        }
    }

    /**
     * Deletes each relationship of the metadata node together with the node on its other end; a
     * relationship must be deleted before its end node can be.
     */
    private void clearHistoryInTx(Node metadataNode) {
        for (Relationship relationship : metadataNode.getRelationships()) {
            Node otherNode = relationship.getOtherNode(metadataNode);
            relationship.delete();
            otherNode.delete();
        }
    }

    /**
     * Removes only keys that carry the MD. or ED. prefix.
     */
    private void clearStore(PropertyContainer graphProperties) {
        for (String propertyName : graphProperties.getPropertyKeys()) {
            if (!propertyName.startsWith(METADATA_PREFIX) && !propertyName.startsWith(EXTRA_DATA_PREFIX)) {
                continue;
            }
            graphProperties.removeProperty(propertyName);
        }
    }

    @Override
    public GraphMetadataImpl getMetadata() throws MetadataException {
        GraphMetadataImpl graphMetadata = new GraphMetadataImpl(graphName);
        try (Transaction tx = graphDatabaseService.beginTx()) {
            PropertyContainer graphProperties = getMetadataNodeInTx();

            // The start time is the current wall-clock time, not a stored value.
            graphMetadata.setStartTimeStamp(new Date().getTime());
            // Both counters must exist as Long values; a missing one raises NotFoundException,
            // which is reported as a corrupt store.
            graphMetadata.setNodeCount((Long) graphProperties.getProperty(NODE_COUNT));
            graphMetadata.setEdgeCount((Long) graphProperties.getProperty(EDGE_COUNT));

            String[] nodeTypes = getStringArray(graphProperties, NODE_TYPES);
            String[] edgeLabels = getStringArray(graphProperties, EDGE_LABELS);

            // Branch order matters only where one prefix could begin another, and none of these
            // do, because each ends in a distinct word followed by a dot; for example
            // ED.NodeKeySet.0 does not start with ED.Node.
            for (String propertyName : graphProperties.getPropertyKeys()) {
                if (!propertyName.startsWith(METADATA_PREFIX) && !propertyName.startsWith(EXTRA_DATA_PREFIX)) {
                    continue;
                }
                Object propertyValue = graphProperties.getProperty(propertyName);
                if (propertyName.startsWith(NODE_TYPE_COUNT_KEY_BASE)) {
                    String nodeType = propertyName.substring(NODE_TYPE_COUNT_KEY_LENGTH);
                    getNodeType(graphMetadata, nodeType, true).setCount((Long) propertyValue);

                } else if (propertyName.startsWith(NODE_TYPE_PROPERTIES_KEY_BASE)) {
                    // Example: for MD.NodeTypeProperties.3.name the dot after the 3 is found,
                    // index 3 selects nodeTypes[3], and the rest, name, is the property; a
                    // property name may itself contain dots, since everything after the first
                    // delimiter is kept.
                    int delimPos = propertyName.indexOf('.', NODE_TYPE_PROPERTIES_KEY_LENGTH);
                    int index = Integer.valueOf(propertyName.substring(NODE_TYPE_PROPERTIES_KEY_LENGTH, delimPos));
                    String nodeType = nodeTypes[index];
                    String property = propertyName.substring(delimPos + 1);
                    long count = ((Long) propertyValue).longValue();
                    getNodeType(graphMetadata, nodeType, true).setProperty(property, count);

                } else if (propertyName.startsWith(EDGE_LABEL_COUNT_KEY_BASE)) {
                    String edgeLabel = propertyName.substring(EDGE_LABEL_COUNT_KEY_LENGTH);
                    getEdgeLabel(graphMetadata, edgeLabel).setCount((Long) propertyValue);

                } else if (propertyName.startsWith(EDGE_LABEL_NODES_KEY_BASE)) {
                    // Example: for MD.EdgeLabelNodes.1.0.2 the parts are label index 1, from-type
                    // index 0 and to-type index 2, each resolved through the arrays read above
                    // before the count is recorded.
                    int delim2Pos = propertyName.indexOf('.', EDGE_LABEL_NODES_KEY_LENGTH);
                    int delim3Pos = propertyName.indexOf('.', delim2Pos + 1);
                    int labelIndex = Integer.valueOf(propertyName.substring(EDGE_LABEL_NODES_KEY_LENGTH, delim2Pos));
                    String edgeLabel = edgeLabels[labelIndex];
                    int fromNodeIndex = Integer.valueOf(propertyName.substring(delim2Pos + 1, delim3Pos));
                    int toNodeIndex = Integer.valueOf(propertyName.substring(delim3Pos + 1));
                    long count = ((Long) propertyValue).longValue();
                    setEdgeToNode(graphMetadata, edgeLabel, nodeTypes[fromNodeIndex], nodeTypes[toNodeIndex], count);

                } else if (propertyName.startsWith(EDGE_LABEL_PROPERTIES_KEY_BASE)) {
                    int delimPos = propertyName.indexOf('.', EDGE_LABEL_PROPERTIES_KEY_LENGTH);
                    int index = Integer.valueOf(propertyName.substring(EDGE_LABEL_PROPERTIES_KEY_LENGTH, delimPos));
                    String edgeLabel = edgeLabels[index];
                    String property = propertyName.substring(delimPos + 1);
                    long count = ((Long) propertyValue).longValue();
                    getEdgeLabel(graphMetadata, edgeLabel).setProperty(property, count);

                } else if (propertyName.startsWith(NODE_PROPERTY_TYPE_KEY_BASE)) {
                    String property = propertyName.substring(NODE_PROPERTY_TYPE_KEY_LENGTH);
                    getNodeProperty(graphMetadata, property, (String) propertyValue);

                } else if (propertyName.startsWith(NODE_PROPERTY_INDEX_KEY_BASE)) {
                    String property = propertyName.substring(NODE_PROPERTY_INDEX_KEY_LENGTH);
                    // A stored byte of 0 reads back as no index type; any other byte selects the
                    // PropertyIndexType constant at that ordinal.
                    Byte indexTypeByte = (Byte) propertyValue;
                    getNodeProperty(graphMetadata, property, null).setIndexType(indexTypeByte.byteValue() == 0 ? null
                            : PropertyIndexType.values()[indexTypeByte.byteValue()]);

                } else if (propertyName.startsWith(NODE_PROPERTY_COUNT_KEY_BASE)) {
                    String property = propertyName.substring(NODE_PROPERTY_COUNT_KEY_LENGTH);
                    setNodePropertyCount(graphMetadata, property, (Long) propertyValue);

                } else if (propertyName.startsWith(EDGE_PROPERTY_TYPE_KEY_BASE)) {
                    String property = propertyName.substring(EDGE_PROPERTY_TYPE_KEY_LENGTH);
                    getEdgeProperty(graphMetadata, property, (String) propertyValue);

                } else if (propertyName.startsWith(EDGE_PROPERTY_COUNT_KEY_BASE)) {
                    String property = propertyName.substring(EDGE_PROPERTY_COUNT_KEY_LENGTH);
                    setEdgePropertyCount(graphMetadata, property, (Long) propertyValue);

                } else if (propertyName.startsWith(NODE_EXTRA_DATA_KEY_BASE)) {
                    int delimPos = propertyName.indexOf('.', NODE_EXTRA_DATA_KEY_LENGTH);
                    int index = Integer.valueOf(propertyName.substring(NODE_EXTRA_DATA_KEY_LENGTH, delimPos));
                    String nodeType = nodeTypes[index];
                    String key = propertyName.substring(delimPos + 1);
                    getNodeType(graphMetadata, nodeType, true).putExtraDataItem(key, propertyValue);

                } else if (propertyName.startsWith(EDGE_EXTRA_DATA_KEY_BASE)) {
                    int delimPos = propertyName.indexOf('.', EDGE_EXTRA_DATA_KEY_LENGTH);
                    int index = Integer.valueOf(propertyName.substring(EDGE_EXTRA_DATA_KEY_LENGTH, delimPos));
                    String edgeLabel = edgeLabels[index];
                    String key = propertyName.substring(delimPos + 1);
                    getEdgeLabel(graphMetadata, edgeLabel).putExtraDataItem(key, propertyValue);

                } else {
                    // Keys that reach here are the known plain keys or the index, count and
                    // key-set families handled elsewhere, and they are skipped; any other MD./ED.
                    // key aborts the read with IllegalArgumentException.
                    switch (propertyName) {
                        case NODE_COUNT: // Already accounted for above
                        case EDGE_COUNT: // Already accounted for above
                        case NODE_TYPES: // Accounted for above
                        case EDGE_LABELS: // Accounted for above
                        case NODE_EXTRA_DATA_KEY_SET_KEY_BASE: // Processed along with the key base
                        case EDGE_EXTRA_DATA_KEY_SET_KEY_BASE: // Processed along with the key base
                            break;
                        default:
                            if (!propertyName.startsWith(NODE_TYPE_INDEX_KEY_BASE)
                                    && !propertyName.startsWith(EDGE_LABEL_INDEX_KEY_BASE)
                                    && !propertyName.startsWith(NODE_TYPE_COUNT_KEY_BASE)
                                    && !propertyName.startsWith(EDGE_LABEL_COUNT_KEY_BASE)
                                    && !propertyName.startsWith(NODE_EXTRA_DATA_KEY_SET_KEY_BASE)
                                    && !propertyName.startsWith(EDGE_EXTRA_DATA_KEY_SET_KEY_BASE)) {
                                throw new IllegalArgumentException("Unrecognized metadata property: " + propertyName);
                            }
                            break;
                    }
                }
            }
            tx.success();
        } catch (NotFoundException e) {
            throw new MetadataException(
                    "Metadata store in corrupt state: " + graphName + ": " + ExceptionUtil.getMessage(e), e);
        }

        return graphMetadata;
    }

    @Override
    public GraphMetadataImpl getSchema() throws MetadataException {
        return getMetadata();
    }

    @Override
    public void initializeNewStore() {
        reset(new GraphMetadataImpl(graphName), true, false);

    }

    @Override
    public void resetCounts(GraphMetadataImpl graphMetadata) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset(GraphMetadataImpl graphMetadata, final boolean schemaChanged, boolean clearHistory) {
        try (Transaction tx = graphDatabaseService.beginTx()) {
            Node metadataNode = getMetadataNodeInTx();
            resetInTx(graphMetadata, true, metadataNode);
            tx.success();
        }
    }

    @Override
    public MetadataStore.ReplaceStoreResult replaceStore(GraphMetadataImpl graphMetadata,
            MetadataChanges metadataChanges) {
        resetInTx(graphMetadata, false, getMetadataNodeInTx());
        return () -> true;
    }

    @Override
    public void replaceStoreComplete(MetadataStore.ReplaceStoreResult replaceStoreResult,
            MetadataChanges metadataChanges) {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes ED.<kind>.<index>.<key> for every entry, deletes entries whose keys were in the
     * previously recorded key set but are gone now, then records the new key set. Example: old set
     * {a,b} and new map {b,c} write b and c, remove a, and store [b,c].
     */
    private void setExtraData(PropertyContainer graphProperties, int nodeTypeIndex, Map<String, Object> extraData,
            StringBuilder extraDataKeySetKeyBuilder, int extraDataKeySetKeyLength, StringBuilder extraDataKeyBuilder,
            int extraDataKeyLength) {
        if (extraData == null) {
            return;
        }

        // Truncating before the append is what lets one builder serve every type index.
        extraDataKeySetKeyBuilder.setLength(extraDataKeySetKeyLength);
        String extraDataKeySetKey = extraDataKeySetKeyBuilder.append(nodeTypeIndex).toString();

        // Starts from the keys recorded last time; each key written below is taken out, and
        // whatever remains is stale.
        Set<String> extraDataKeySet = new HashSet<>(Arrays.asList(getStringArray(graphProperties, extraDataKeySetKey)));

        extraDataKeyBuilder.setLength(extraDataKeyLength);

        // The length of the prefix plus the index and a dot, so each entry key is built by
        // truncating back to this point and appending only the key.
        int nodeExtraDataKeyBaseLength = extraDataKeyBuilder.append(nodeTypeIndex).append('.').length();
        for (Entry<String, Object> extraDataEntry : extraData.entrySet()) {
            String extraDataKey = extraDataEntry.getKey();
            Object extraDataValue = extraDataEntry.getValue();
            extraDataKeyBuilder.setLength(nodeExtraDataKeyBaseLength);
            graphProperties.setProperty(extraDataKeyBuilder.append(extraDataKey).toString(), extraDataValue);
            extraDataKeySet.remove(extraDataKey);
        }

        // Clean up extra keys for stuff that has gone away
        for (String extraDataKey : extraDataKeySet) {
            extraDataKeyBuilder.setLength(nodeExtraDataKeyBaseLength);
            graphProperties.removeProperty(extraDataKeyBuilder.append(extraDataKey).toString());
        }

        // The array holds exactly the keys of this call's map, including keys that were new to it.
        graphProperties.setProperty(extraDataKeySetKey, extraData.keySet().toArray(new String[extraData.size()]));
    }

    /**
     * Adds the type's count to its counter, makes sure the type has an index, then writes the
     * per-property counts and any extra data under that index.
     */
    private void setNodeType(PropertyContainer graphProperties, NodeTypeImpl nodeType) {
        String type = nodeType.getType();

        nodeTypeCountKeyBuilder.setLength(NODE_TYPE_COUNT_KEY_LENGTH);
        // The counter key uses the type name, not its index.
        increasePropertyBy(graphProperties, nodeTypeCountKeyBuilder.append(type), nodeType.getCount());

        // With createIfMissing true and failIfExists false, this returns the existing index or
        // appends the type, so the result is never null.
        Integer nodeTypeIndex = getNodeTypeIndex(graphProperties, type, true, false);

        setProperties(graphProperties, nodeTypeIndex, nodeType.getProperties(), nodeTypePropertyKeyBuilder,
                NODE_TYPE_PROPERTIES_KEY_LENGTH);

        // Extra data is written only when non-empty, so an empty map leaves the stored extra-data
        // keys untouched.
        if (nodeType.getExtraData() != null && !nodeType.getExtraData().isEmpty()) {
            setExtraData(graphProperties, nodeTypeIndex, nodeType.getExtraData(), nodeExtraDataKeySetKeyBuilder,
                    NODE_EXTRA_DATA_KEY_SET_KEY_LENGTH, nodeExtraDataKeyBuilder, NODE_EXTRA_DATA_KEY_LENGTH);
        }
    }

    /**
     * Mirrors setNodeType for an edge label, and also adds the from-type to to-type counts that
     * are kept per label.
     */
    private void setEdgeLabel(PropertyContainer graphProperties, EdgeLabelImpl edgeLabel) {
        String label = edgeLabel.getLabel();

        edgeLabelCountKeyBuilder.setLength(EDGE_LABEL_COUNT_KEY_LENGTH);
        increasePropertyBy(graphProperties, edgeLabelCountKeyBuilder.append(label), edgeLabel.getCount());

        // Without to-nodes no MD.EdgeLabelNodes keys are touched, though the label still gets its
        // index and counter.
        boolean hasToNodes = !edgeLabel.getToNodesMap().isEmpty();

        int edgeLabelIndex = getEdgeLabelIndex(graphProperties, label, true, false);
        if (hasToNodes) {
            edgeLabelNodesKeyBuilder.setLength(EDGE_LABEL_NODES_KEY_LENGTH);
            // Example: label index 1 makes the builder hold MD.EdgeLabelNodes.1., and the length
            // saved here lets each from-type reuse that prefix.
            int edgeLabelNodeKey1Length = edgeLabelNodesKeyBuilder.append(edgeLabelIndex).append('.').length();

            for (Entry<String, ToNodesImpl> toNodesEntry : edgeLabel.getToNodesMap().entrySet()) {
                String fromNodeType = toNodesEntry.getKey();
                // Endpoint types the store does not yet know are appended to MD.NodeTypes here, so
                // they get indexes even when no setNodeType call named them.
                int fromNodeTypeIndex = getNodeTypeIndex(graphProperties, fromNodeType, true, false);

                edgeLabelNodesKeyBuilder.setLength(edgeLabelNodeKey1Length);
                int edgeLabelNodeKey2Length = edgeLabelNodesKeyBuilder.append(fromNodeTypeIndex).append('.').length();

                ToNodesImpl toNodesChanges = toNodesEntry.getValue();
                ToNodesImpl newToNodes = new ToNodesImpl();
                for (Entry<String, Long> countMapChangesEntry : toNodesChanges.getCountMap().entrySet()) {
                    String toNodeType = countMapChangesEntry.getKey();
                    int toNodeTypeIndex = getNodeTypeIndex(graphProperties, toNodeType, true, false);
                    Long toNodesCountChange = countMapChangesEntry.getValue();
                    edgeLabelNodesKeyBuilder.setLength(edgeLabelNodeKey2Length);

                    // The count in the map is added to whatever is already stored under
                    // MD.EdgeLabelNodes.<label>.<from>.<to>.
                    long newToNodesCount = increasePropertyBy(graphProperties,
                            edgeLabelNodesKeyBuilder.append(toNodeTypeIndex), toNodesCountChange);
                    newToNodes.getCountMap().put(toNodeType, newToNodesCount);
                }
            }
        }

        setProperties(graphProperties, edgeLabelIndex, edgeLabel.getProperties(), edgeLabelPropertyKeyBuilder,
                EDGE_LABEL_PROPERTIES_KEY_LENGTH);

        if (edgeLabel.getExtraData() != null && !edgeLabel.getExtraData().isEmpty()) {
            setExtraData(graphProperties, edgeLabelIndex, edgeLabel.getExtraData(), edgeExtraDataKeySetKeyBuilder,
                    EDGE_EXTRA_DATA_KEY_SET_KEY_LENGTH, edgeExtraDataKeyBuilder, EDGE_EXTRA_DATA_KEY_LENGTH);
        }
    }

    /**
     * Adds each property's count under <prefix><typeIndex>.<propertyName>; an empty map writes
     * nothing.
     */
    private void setProperties(PropertyContainer graphProperties, int typeIndex,
            Map<String, GraphPropertyImpl> properties, StringBuilder typePropertyKeyBuilder,
            int typePropertiesKeyLength) {

        if (!properties.isEmpty()) {
            typePropertyKeyBuilder.setLength(typePropertiesKeyLength);
            // Builds the shared <prefix><typeIndex>. part once, then truncates back to it for each
            // property.
            int typePropertyKeyBaseLength = typePropertyKeyBuilder.append(typeIndex).append('.').length();
            for (GraphPropertyImpl property : properties.values()) {
                typePropertyKeyBuilder.setLength(typePropertyKeyBaseLength);
                increasePropertyBy(graphProperties, typePropertyKeyBuilder.append(property.getName()),
                        property.getCount());
            }
        }
    }

    /**
     * Node properties also store an index type, so the index-key builder and its length are passed
     * on.
     */
    private void setNodeProperty(PropertyContainer graphProperties, TypedGraphPropertyImpl propertyChange) {
        setProperty(graphProperties, "Entity", propertyChange, nodePropertyTypeKeyBuilder, NODE_PROPERTY_TYPE_KEY_LENGTH,
                nodePropertyIndexKeyBuilder, NODE_PROPERTY_INDEX_KEY_LENGTH, nodePropertyCountKeyBuilder,
                NODE_PROPERTY_COUNT_KEY_LENGTH);
    }

    /**
     * Edge properties pass a null index builder, which makes setProperty skip the index-type step.
     */
    private void setEdgeProperty(PropertyContainer graphProperties, TypedGraphPropertyImpl propertyChange) {
        setProperty(graphProperties, "Relationship", propertyChange, edgePropertyTypeKeyBuilder,
                EDGE_PROPERTY_TYPE_KEY_LENGTH, null, 0,
                edgePropertyCountKeyBuilder, EDGE_PROPERTY_COUNT_KEY_LENGTH);
    }

    /**
     * Writes a property's type, its index type for node properties, and its count. A null type is
     * allowed only when a type is already stored for that name.
     */
    private void setProperty(PropertyContainer graphProperties, String elementType,
            TypedGraphPropertyImpl propertyChange, StringBuilder propertyTypeKeyBuilder, int propertyTypeKeyLength,
            StringBuilder propertyIndexKeyBuilder, int propertyIndexKeyLength, StringBuilder propertyCountKeyBuilder,
            int propertyCountKeyLength) {
        String name = propertyChange.getName();
        propertyTypeKeyBuilder.setLength(propertyTypeKeyLength);

        String propertyTypeKey = propertyTypeKeyBuilder.append(name).toString();

        String type = propertyChange.getType();
        // A null type means keep the stored one, and that is an error for a property the store has
        // never seen.
        if (type == null) {
            if (!graphProperties.hasProperty(propertyTypeKey)) {
                throw new IllegalArgumentException(
                        "Cannot create new " + elementType + " Property (" + propertyTypeKey + ") with null type");
            }
        } else {
            checkPropertySet(graphProperties, propertyTypeKey, type);
        }

        // A null index type leaves any stored index type as it was; a non-null one is stored as
        // its ordinal byte, the form getMetadata decodes.
        if (propertyIndexKeyBuilder != null) {
            if (propertyChange.getIndexType() == null) {
                if (!graphProperties.hasProperty(propertyTypeKey)) {
                    throw new IllegalArgumentException("Cannot create new " + elementType + " Property ("
                            + propertyTypeKey + ") with null PropertyIndexType");
                }
            } else {
                propertyIndexKeyBuilder.setLength(propertyIndexKeyLength);
                graphProperties.setProperty(propertyIndexKeyBuilder.append(name).toString(),
                        propertyChange.getIndexType().ordinalAsByte());
            }
        }

        propertyCountKeyBuilder.setLength(propertyCountKeyLength);
        // The count is added to the existing counter, or written directly when none exists yet.
        increasePropertyBy(graphProperties, propertyCountKeyBuilder.append(name), propertyChange.getCount());
    }

    /**
     * Looks up MD.NodeTypeIndex.<type>. If it exists it is returned, or IllegalStateException is
     * thrown when failIfExists is set. If it is missing it is appended to MD.NodeTypes when
     * createIfMissing is set; otherwise the result is null.
     */
    private Integer getNodeTypeIndex(PropertyContainer graphProperties, String type, boolean createIfMissing,
            boolean failIfExists) {
        nodeTypeIndexKeyBuilder.setLength(NODE_TYPE_INDEX_KEY_LENGTH);
        String nodeTypeIndexKey = nodeTypeIndexKeyBuilder.append(type).toString();

        Integer index = null;

        if (graphProperties.hasProperty(nodeTypeIndexKey)) {
            if (failIfExists) {
                throw new IllegalStateException("Node type already defined in metadata store: " + type);
            }
            index = (Integer) graphProperties.getProperty(nodeTypeIndexKey);
        } else if (createIfMissing) {
            // The new index is the array's old length, so the name-to-index key and the array
            // position always agree.
            index = addStringToArray(graphProperties, NODE_TYPES, type);
            graphProperties.setProperty(nodeTypeIndexKey, index);
        }

        return index;
    }

    /**
     * Same lookup and create rules as getNodeTypeIndex, applied to edge labels and MD.EdgeLabels.
     */
    private Integer getEdgeLabelIndex(PropertyContainer graphProperties, String label, boolean createIfMissing,
            boolean failIfExists) {
        edgeLabelIndexKeyBuilder.setLength(EDGE_LABEL_INDEX_KEY_LENGTH);
        String edgeLabelIndexKey = edgeLabelIndexKeyBuilder.append(label).toString();

        Integer index = null;

        if (graphProperties.hasProperty(edgeLabelIndexKey)) {
            if (failIfExists) {
                throw new IllegalStateException("Edge label already defined in metadata store: " + label);
            }
            index = (Integer) graphProperties.getProperty(edgeLabelIndexKey);
        } else if (createIfMissing) {
            index = addStringToArray(graphProperties, EDGE_LABELS, label);
            graphProperties.setProperty(edgeLabelIndexKey, index);
        }

        return index;
    }

    /**
     * Writes the value only when it is non-null, so a null never replaces a stored value.
     */
    private void checkPropertySet(PropertyContainer graphProperties, String propertyName, String value) {
        if (value != null) {
            graphProperties.setProperty(propertyName, value);
        }
    }

    private long increaseNodeCountBy(PropertyContainer graphProperties, long nodeCount) {
        return increasePropertyBy(graphProperties, NODE_COUNT, nodeCount);
    }

    private long increaseEdgeCountBy(PropertyContainer graphProperties, long edgeCount) {
        return increasePropertyBy(graphProperties, EDGE_COUNT, edgeCount);
    }

    /**
     * Turns the builder's current contents into the key; the builder must already hold the full
     * name.
     */
    private long increasePropertyBy(PropertyContainer graphProperties, StringBuilder propertyName, long count) {
        return increasePropertyBy(graphProperties, propertyName.toString(), count);
    }

    /**
     * Adds count to a Long counter and returns the new total. A missing key, which reads as the
     * default -1, gets count written as is. Example: stored 5 with count 3 writes and returns 8,
     * and stored 5 with count 0 writes nothing and returns 5.
     */
    private long increasePropertyBy(PropertyContainer graphProperties, String propertyName, long count) {
        Object currentValue = graphProperties.getProperty(propertyName, -1L);
        // The stored value must be a Long, or this cast throws ClassCastException.
        if (((Long) currentValue).longValue() == -1L) {
            graphProperties.setProperty(propertyName, count);
            return count;
        }

        long currentCount = (Long) currentValue;
        if (count != 0) {
            // The compound assignment updates currentCount too, so the return below gives the new
            // total.
            graphProperties.setProperty(propertyName, currentCount += count);
        }

        return currentCount;
    }

    /**
     * A missing key yields an empty array rather than null, so callers can index into it or
     * iterate it directly.
     */
    private static String[] getStringArray(PropertyContainer graphProperties, String key) {
        return graphProperties.hasProperty(key) ? (String[]) graphProperties.getProperty(key) : new String[0];
    }

    /**
     * Copies the array with one more slot, puts value at the end and returns its position; the
     * array property must already exist.
     */
    private int addStringToArray(PropertyContainer graphProperties, String propertyName, String value) {
        if (graphProperties.hasProperty(propertyName)) {
            String[] values = (String[]) graphProperties.getProperty(propertyName);
            int index = values.length;
            String[] temp = new String[index + 1];
            System.arraycopy(values, 0, temp, 0, index);
            temp[index] = value;
            graphProperties.setProperty(propertyName, temp);
            return index;
        } else {
            // Reached when the node-type or edge-label array was never written, for example before
            // resetInTx has set up the empty arrays.
            throw new IllegalStateException("Model metadata missing required property: " + graphName + ":" + propertyName);
        }
    }
}
