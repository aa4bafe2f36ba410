/*
 * Persists the graph metadata of a 12.1 model on one node and loads it back. getGraphMetadata
 * reads inside its own transaction and reports bad casts, bad numbers, missing properties and
 * out-of-range lookups as a GraphException. reset finds or creates the node, deletes every MD.,
 * ED. and VD. property, then writes everything anew, optionally keeping counts loaded beforehand.
 * Writing numbers each name in the order it is met and stores the name arrays last; loading reads
 * those arrays first to turn the numbers in keys back into names.
 */
package com.g1.dcg.graph.neo4j.upgrade.v12_1;

import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.GraphVirtualPropertyImpl;
import com.g1.dcg.graph.metadata.impl.MetadataException;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.ToNodesImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.VirtualEdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.VirtualNodeTypeImpl;
import com.g1.dcg.graph.util.ExceptionUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.PropertyContainer;
import org.neo4j.graphdb.Transaction;

/**
 * Reads and rewrites the metadata of a 12.1 model, which is kept as "MD.", "ED." and "VD."
 * properties of the single metadata node (label STP_MD_ID_LABEL, "_stp_MD.id" 0). Node types and
 * edge labels are numbered by their position in the "MD.NodeTypes" and "MD.EdgeLabels" arrays, and
 * the per-type keys use those numbers, e.g. "MD.NodeTypeProperties.2.name" or
 * "MD.EdgeLabelNodes.1.0.3" (label 1 from node type 0 to node type 3).
 */
public class NeoMetadataStore12_1 extends AbstractMetadataStore12_1 {

    /**
     * The single label on the metadata node; lookups pair it with STP_MD_ID equal to the int 0.
     */
    public enum MetadataStoreLabel implements Label {
        STP_MD_ID_LABEL
    }

    /**
     * clearStore removes only keys with these three prefixes, so STP_MD_ID and the two timestamp
     * properties survive a reset; writeInTx then overwrites the timestamps.
     */
    private static final String METADATA_PREFIX = "MD.";
    private static final String EXTRA_DATA_PREFIX = "ED.";
    private static final String VIRTUAL_DATA_PREFIX = "VD.";
    private static final String STP_MD_ID = "_stp_MD.id";
    private static final String TIMESTAMP_START = "_stp_timestamp_start";
    private static final String TIMESTAMP_NANOS_START = "_stp_timestamp_nanos_start";
    private static final String NODE_TYPES = "MD.NodeTypes";
    private static final String EDGE_LABELS = "MD.EdgeLabels";
    private static final String NODE_COUNT = "MD.NodeCount";
    private static final String EDGE_COUNT = "MD.EdgeCount";
    /**
     * The index keys map a name to its number; loadInTx ignores them and decodes numbers through
     * the NODE_TYPES and EDGE_LABELS arrays instead.
     */
    private static final String NODE_TYPE_INDEX_KEY_BASE = "MD.NodeTypeIndex.";
    /**
     * Count keys end in the name itself, not its number, e.g. "MD.NodeTypeCount.Person".
     */
    private static final String NODE_TYPE_COUNT_KEY_BASE = "MD.NodeTypeCount.";
    private static final String NODE_TYPE_PROPERTIES_KEY_BASE = "MD.NodeTypeProperties.";
    private static final String EDGE_LABEL_INDEX_KEY_BASE = "MD.EdgeLabelIndex.";
    private static final String EDGE_LABEL_COUNT_KEY_BASE = "MD.EdgeLabelCount.";
    private static final String EDGE_LABEL_NODES_KEY_BASE = "MD.EdgeLabelNodes.";
    private static final String EDGE_LABEL_PROPERTIES_KEY_BASE = "MD.EdgeLabelProperties.";
    /**
     * Node and edge property keys also end in the property name; these describe properties across
     * the whole graph rather than per node type or edge label.
     */
    private static final String NODE_PROPERTY_TYPE_KEY_BASE = "MD.NodePropertyType.";
    private static final String NODE_PROPERTY_INDEX_KEY_BASE = "MD.NodePropertyIndex.";
    private static final String NODE_PROPERTY_COUNT_KEY_BASE = "MD.NodePropertyCount.";
    private static final String EDGE_PROPERTY_TYPE_KEY_BASE = "MD.EdgePropertyType.";
    private static final String EDGE_PROPERTY_COUNT_KEY_BASE = "MD.EdgePropertyCount.";
    /**
     * The key-set entries are written by writeExtraData but skipped by loadInTx; "ED.NodeKeySet.0"
     * does not start with "ED.Node.", so it falls through every branch.
     */
    private static final String NODE_EXTRA_DATA_KEY_SET_KEY_BASE = "ED.NodeKeySet.";
    private static final String NODE_EXTRA_DATA_KEY_BASE = "ED.Node.";
    private static final String EDGE_EXTRA_DATA_KEY_SET_KEY_BASE = "ED.EdgeKeySet.";
    private static final String EDGE_EXTRA_DATA_KEY_BASE = "ED.Edge.";
    private static final String NODE_VIRTUAL_DATA_KEY_BASE = "VD.Node.";
    private static final String EDGE_VIRTUAL_DATA_KEY_BASE = "VD.Edge.";

    private final GraphDatabaseService graph;
    private final String graphName;

    public NeoMetadataStore12_1(GraphDatabaseService graph, String graphName) {
        this.graph = graph;
        this.graphName = graphName;
    }

    /**
     * A model without a metadata node has empty metadata. A store that cannot be read is reported
     * as a GraphException.
     */
    @Override
    public GraphMetadataImpl12_1 getGraphMetadata() {
        // Only reads happen here; the transaction still needs success() before the result is
        // returned.
        try (Transaction tx = graph.beginTx()) {
            final Node metadataNode = graph.findNode(MetadataStoreLabel.STP_MD_ID_LABEL, STP_MD_ID, 0);
            // A model with no metadata node yields empty metadata carrying only the graph name.
            final GraphMetadataImpl12_1 graphMetadata = metadataNode == null
                    ? new GraphMetadataImpl12_1(graphName)
                    : loadInTx(metadataNode);
            tx.success();
            return graphMetadata;
        } catch (MetadataException | NotFoundException | ClassCastException | IndexOutOfBoundsException
                | NumberFormatException e) {
            // The caught types match how loading fails: a (Long) or (String[]) cast on a wrongly
            // typed value, a number in a key with no entry in the arrays, a key part that is not a
            // number, or a split key without a dot (a StringIndexOutOfBoundsException).
            throw new GraphException("Metadata store in corrupt state: " + graphName + ": " + ExceptionUtil.getMessage(e), e);
        }
    }

    /**
     * Rewrites the store as empty metadata.
     */
    @Override
    public void reset() {
        // Both counts are included, so nothing is loaded and every count comes from the empty
        // metadata.
        reset(new GraphMetadataImpl12_1(graphName), true, true);
    }

    /**
     * Rewrites the store from the given metadata. The property counts (per type and per property,
     * of nodes and edges) and the relationship counts (the edge total, per label and per pair of
     * node types) are taken from the given metadata when included, and otherwise kept as they are
     * stored.
     */
    @Override
    public void reset(GraphMetadataImpl12_1 stats, boolean includePropertyCounts, boolean includeRelationshipCounts) {
        try (Transaction tx = graph.beginTx()) {
            Node metadataNode = graph.findNode(MetadataStoreLabel.STP_MD_ID_LABEL, STP_MD_ID, 0);
            final GraphMetadataImpl12_1 stored;
            if (metadataNode == null) {
                // A new node is written with int 0 so the lookup above finds it next time; stored
                // is then empty, so any kept count becomes 0.
                metadataNode = graph.createNode(MetadataStoreLabel.STP_MD_ID_LABEL);
                metadataNode.setProperty(STP_MD_ID, 0);
                stored = new GraphMetadataImpl12_1(graphName);
            } else {
                // Stored counts are loaded only when some are kept, and this must happen before
                // clearStore wipes the properties loadInTx reads.
                stored = includePropertyCounts && includeRelationshipCounts ? null : loadInTx(metadataNode);
            }
            // Clearing first drops keys of node types, labels or properties no longer in stats,
            // and lets numbering start over at 0.
            clearStore(metadataNode);
            // A null argument means that count kind comes from stats; e.g. includePropertyCounts
            // false with includeRelationshipCounts true keeps the stored property counts and takes
            // relationship counts from stats.
            writeInTx(metadataNode, stats, includePropertyCounts ? null : stored, includeRelationshipCounts ? null : stored);
            tx.success();
        } catch (MetadataException e) {
            // Only the MetadataException that loadInTx can throw is translated here.
            throw new GraphException("Metadata store in corrupt state: " + graphName + ": " + ExceptionUtil.getMessage(e), e);
        }
    }

    private GraphMetadataImpl12_1 loadInTx(PropertyContainer metadataNode) throws MetadataException {
        final GraphMetadataImpl12_1 graphMetadata = new GraphMetadataImpl12_1(graphName);
        // A missing start timestamp keeps the value the fresh metadata already holds; the other
        // scalars default to 0L.
        graphMetadata.startTimestamp = (Long) metadataNode.getProperty(TIMESTAMP_START, graphMetadata.startTimestamp);
        graphMetadata.startTimestampNanos = (Long) metadataNode.getProperty(TIMESTAMP_NANOS_START, 0L);
        graphMetadata.nodeCount = (Long) metadataNode.getProperty(NODE_COUNT, 0L);
        graphMetadata.edgeCount = (Long) metadataNode.getProperty(EDGE_COUNT, 0L);
        // The arrays are read before the loop because numbered keys are decoded through them; a
        // missing array is empty, so any numbered key then fails its lookup and getGraphMetadata
        // reports the store as corrupt.
        final String[] nodeTypes = getStringArray(metadataNode, NODE_TYPES);
        final String[] edgeLabels = getStringArray(metadataNode, EDGE_LABELS);
        // Each branch decodes the key's tail: count and property keys carry names, while per-type
        // keys carry numbers looked up in the arrays. None of the prefixes starts another, so the
        // order of the checks does not matter.
        for (final String propertyName : metadataNode.getPropertyKeys()) {
            final Object value = metadataNode.getProperty(propertyName);
            if (propertyName.startsWith(NODE_TYPE_COUNT_KEY_BASE)) {
                getNodeType(graphMetadata, propertyName.substring(NODE_TYPE_COUNT_KEY_BASE.length()), true).setCount((Long) value);
            } else if (propertyName.startsWith(NODE_TYPE_PROPERTIES_KEY_BASE)) {
                final String[] parts = split(propertyName, NODE_TYPE_PROPERTIES_KEY_BASE);
                // E.g. "MD.NodeTypeProperties.2.name" splits into "2" and "name", and the type
                // name is nodeTypes[2].
                getNodeType(graphMetadata, nodeTypes[Integer.parseInt(parts[0])], true).setProperty(parts[1], (Long) value);
            } else if (propertyName.startsWith(EDGE_LABEL_COUNT_KEY_BASE)) {
                getEdgeLabel(graphMetadata, propertyName.substring(EDGE_LABEL_COUNT_KEY_BASE.length())).setCount((Long) value);
            } else if (propertyName.startsWith(EDGE_LABEL_NODES_KEY_BASE)) {
                // All three parts here are numbers, so the tail is split at every dot rather than
                // with split().
                final String[] indexes = propertyName.substring(EDGE_LABEL_NODES_KEY_BASE.length()).split("\\.");
                setEdgeToNode(graphMetadata, edgeLabels[Integer.parseInt(indexes[0])],
                        nodeTypes[Integer.parseInt(indexes[1])], nodeTypes[Integer.parseInt(indexes[2])], (Long) value);
            } else if (propertyName.startsWith(EDGE_LABEL_PROPERTIES_KEY_BASE)) {
                final String[] parts = split(propertyName, EDGE_LABEL_PROPERTIES_KEY_BASE);
                getEdgeLabel(graphMetadata, edgeLabels[Integer.parseInt(parts[0])]).setProperty(parts[1], (Long) value);
            } else if (propertyName.startsWith(NODE_PROPERTY_TYPE_KEY_BASE)) {
                getNodeProperty(graphMetadata, propertyName.substring(NODE_PROPERTY_TYPE_KEY_BASE.length()), (String) value);
            } else if (propertyName.startsWith(NODE_PROPERTY_INDEX_KEY_BASE)) {
                // The index type is stored as a byte ordinal and read back by position in
                // values(); a byte outside the enum fails the lookup and is reported as corrupt.
                getNodeProperty(graphMetadata, propertyName.substring(NODE_PROPERTY_INDEX_KEY_BASE.length()), null)
                        .setIndexType(PropertyIndexType.values()[(Byte) value]);
            } else if (propertyName.startsWith(NODE_PROPERTY_COUNT_KEY_BASE)) {
                setNodePropertyCount(graphMetadata, propertyName.substring(NODE_PROPERTY_COUNT_KEY_BASE.length()), (Long) value);
            } else if (propertyName.startsWith(EDGE_PROPERTY_TYPE_KEY_BASE)) {
                getEdgeProperty(graphMetadata, propertyName.substring(EDGE_PROPERTY_TYPE_KEY_BASE.length()), (String) value);
            } else if (propertyName.startsWith(EDGE_PROPERTY_COUNT_KEY_BASE)) {
                setEdgePropertyCount(graphMetadata, propertyName.substring(EDGE_PROPERTY_COUNT_KEY_BASE.length()), (Long) value);
            } else if (propertyName.startsWith(NODE_EXTRA_DATA_KEY_BASE)) {
                final String[] parts = split(propertyName, NODE_EXTRA_DATA_KEY_BASE);
                getNodeType(graphMetadata, nodeTypes[Integer.parseInt(parts[0])], true).putExtraDataItem(parts[1], value);
            } else if (propertyName.startsWith(EDGE_EXTRA_DATA_KEY_BASE)) {
                final String[] parts = split(propertyName, EDGE_EXTRA_DATA_KEY_BASE);
                getEdgeLabel(graphMetadata, edgeLabels[Integer.parseInt(parts[0])]).putExtraDataItem(parts[1], value);
            } else if (propertyName.startsWith(NODE_VIRTUAL_DATA_KEY_BASE)) {
                // The lookup with the extra true argument is cast to the virtual type; a
                // non-virtual result throws ClassCastException, which is reported as corrupt.
                final String[] parts = split(propertyName, NODE_VIRTUAL_DATA_KEY_BASE);
                ((VirtualNodeTypeImpl) getNodeType(graphMetadata, nodeTypes[Integer.parseInt(parts[0])], true, true))
                        .setVirtualProperty(parts[1], value);
            } else if (propertyName.startsWith(EDGE_VIRTUAL_DATA_KEY_BASE)) {
                final String[] parts = split(propertyName, EDGE_VIRTUAL_DATA_KEY_BASE);
                ((VirtualEdgeLabelImpl) getEdgeLabel(graphMetadata, edgeLabels[Integer.parseInt(parts[0])], true))
                        .setVirtualProperty(parts[1], value);
            }
            // Everything else is bookkeeping (the arrays, the index and key-set entries) or not
            // metadata at all.
        }
        return graphMetadata;
    }

    /**
     * Splits "<base><index>.<name>" into index and name; the name may itself hold dots.
     */
    private static String[] split(String propertyName, String base) {
        // Only the first dot after the base ends the number, so "ED.Edge.0.a.b" gives "0" and
        // "a.b"; a key with no dot there makes delimPos -1 and the substring throws.
        final int delimPos = propertyName.indexOf('.', base.length());
        return new String[]{propertyName.substring(base.length(), delimPos), propertyName.substring(delimPos + 1)};
    }

    private static String[] getStringArray(PropertyContainer metadataNode, String key) {
        // A present value must be a String[], or the cast fails.
        return metadataNode.hasProperty(key) ? (String[]) metadataNode.getProperty(key) : new String[0];
    }

    private static void clearStore(PropertyContainer metadataNode) {
        for (final String propertyName : metadataNode.getPropertyKeys()) {
            if (propertyName.startsWith(METADATA_PREFIX) || propertyName.startsWith(EXTRA_DATA_PREFIX)
                    || propertyName.startsWith(VIRTUAL_DATA_PREFIX)) {
                // Keys without these prefixes, such as STP_MD_ID, stay on the node.
                metadataNode.removeProperty(propertyName);
            }
        }
    }

    /**
     * Writes the metadata; a non-null storedProperties or storedRelationships supplies that kind
     * of count instead of the metadata.
     */
    private void writeInTx(PropertyContainer metadataNode, GraphMetadataImpl12_1 stats,
                           GraphMetadataImpl12_1 storedProperties, GraphMetadataImpl12_1 storedRelationships) {
        // Timestamps and the node total always come from stats; the node total is not among the
        // counts that can be kept.
        metadataNode.setProperty(TIMESTAMP_START, stats.startTimestamp);
        metadataNode.setProperty(TIMESTAMP_NANOS_START, stats.startTimestampNanos);
        metadataNode.setProperty(NODE_COUNT, stats.nodeCount);
        // The edge total is a relationship count, so it is kept from the store when relationship
        // counts are not included.
        metadataNode.setProperty(EDGE_COUNT, storedRelationships == null ? stats.edgeCount : storedRelationships.edgeCount);

        // Insertion order keeps each name at the position of its number, which the arrays written
        // at the end rely on.
        final Map<String, Integer> nodeTypeIndexes = new LinkedHashMap<>();
        final Map<String, Integer> edgeLabelIndexes = new LinkedHashMap<>();

        for (final NodeTypeImpl nodeType : stats.nodeTypes.values()) {
            final int index = indexOf(metadataNode, nodeTypeIndexes, NODE_TYPE_INDEX_KEY_BASE, nodeType.getType());
            metadataNode.setProperty(NODE_TYPE_COUNT_KEY_BASE + nodeType.getType(), nodeType.getCount());
            // When property counts are kept, a property missing from the stored type counts as 0
            // through count().
            final NodeTypeImpl storedType = storedProperties == null ? null : storedProperties.nodeTypes.get(nodeType.getType());
            for (final GraphPropertyImpl property : nodeType.getProperties().values()) {
                final long count = storedProperties == null ? property.getCount() : count(storedType == null ? null : storedType.getProperties().get(property.getName()));
                metadataNode.setProperty(NODE_TYPE_PROPERTIES_KEY_BASE + index + "." + property.getName(), count);
            }
            // Extra data is keyed by the type's number, matching how loadInTx decodes it.
            writeExtraData(metadataNode, index, nodeType.getExtraData(), NODE_EXTRA_DATA_KEY_SET_KEY_BASE, NODE_EXTRA_DATA_KEY_BASE);
            if (nodeType instanceof VirtualNodeTypeImpl) {
                writeVirtualData(metadataNode, index, ((VirtualNodeTypeImpl) nodeType).getVirtualSettings(), NODE_VIRTUAL_DATA_KEY_BASE);
            }
        }

        for (final EdgeLabelImpl edgeLabel : stats.edgeLabels.values()) {
            final int index = indexOf(metadataNode, edgeLabelIndexes, EDGE_LABEL_INDEX_KEY_BASE, edgeLabel.getLabel());
            final EdgeLabelImpl storedLabel = storedRelationships == null ? null : storedRelationships.edgeLabels.get(edgeLabel.getLabel());
            // When relationship counts are kept, a label missing from the store gets 0.
            metadataNode.setProperty(EDGE_LABEL_COUNT_KEY_BASE + edgeLabel.getLabel(),
                    storedRelationships == null ? edgeLabel.getCount() : storedLabel == null ? 0L : storedLabel.getCount());
            for (final Map.Entry<String, ToNodesImpl> toNodes : edgeLabel.getToNodesMap().entrySet()) {
                // Node types met only as edge ends are numbered here too, so they still appear in
                // the NODE_TYPES array.
                final int fromIndex = indexOf(metadataNode, nodeTypeIndexes, NODE_TYPE_INDEX_KEY_BASE, toNodes.getKey());
                for (final Map.Entry<String, Long> toNode : toNodes.getValue().getCountMap().entrySet()) {
                    final int toIndex = indexOf(metadataNode, nodeTypeIndexes, NODE_TYPE_INDEX_KEY_BASE, toNode.getKey());
                    long count = toNode.getValue() == null ? 0L : toNode.getValue();
                    // A kept count replaces the one from stats; a pair absent from the store is
                    // still written, as 0.
                    if (storedRelationships != null) {
                        final ToNodesImpl storedToNodes = storedLabel == null ? null : storedLabel.getToNodesMap().get(toNodes.getKey());
                        final Long storedCount = storedToNodes == null ? null : storedToNodes.getCountMap().get(toNode.getKey());
                        count = storedCount == null ? 0L : storedCount;
                    }
                    metadataNode.setProperty(EDGE_LABEL_NODES_KEY_BASE + index + "." + fromIndex + "." + toIndex, count);
                }
            }
            // Edge label property counts follow storedProperties, not storedRelationships, since
            // they are property counts.
            final EdgeLabelImpl storedPropertiesLabel = storedProperties == null ? null : storedProperties.edgeLabels.get(edgeLabel.getLabel());
            for (final GraphPropertyImpl property : edgeLabel.getProperties().values()) {
                final long count = storedProperties == null ? property.getCount() : count(storedPropertiesLabel == null ? null : storedPropertiesLabel.getProperties().get(property.getName()));
                metadataNode.setProperty(EDGE_LABEL_PROPERTIES_KEY_BASE + index + "." + property.getName(), count);
            }
            writeExtraData(metadataNode, index, edgeLabel.getExtraData(), EDGE_EXTRA_DATA_KEY_SET_KEY_BASE, EDGE_EXTRA_DATA_KEY_BASE);
            if (edgeLabel instanceof VirtualEdgeLabelImpl) {
                writeVirtualData(metadataNode, index, ((VirtualEdgeLabelImpl) edgeLabel).virtualSettings, EDGE_VIRTUAL_DATA_KEY_BASE);
            }
        }

        for (final TypedGraphPropertyImpl property : stats.nodeProperties.values()) {
            // Type and index keys are written only when set; the count is always written, so every
            // property in stats leaves at least one key.
            if (property.getType() != null) {
                metadataNode.setProperty(NODE_PROPERTY_TYPE_KEY_BASE + property.getName(), property.getType());
            }
            if (property.getIndexType() != null) {
                // Stored as a byte ordinal, which loadInTx turns back into the enum by position.
                metadataNode.setProperty(NODE_PROPERTY_INDEX_KEY_BASE + property.getName(), property.getIndexType().ordinalAsByte());
            }
            metadataNode.setProperty(NODE_PROPERTY_COUNT_KEY_BASE + property.getName(), storedProperties == null
                    ? property.getCount() : count(storedProperties.nodeProperties.get(property.getName())));
        }
        // Edge properties carry no index type key.
        for (final TypedGraphPropertyImpl property : stats.edgeProperties.values()) {
            if (property.getType() != null) {
                metadataNode.setProperty(EDGE_PROPERTY_TYPE_KEY_BASE + property.getName(), property.getType());
            }
            metadataNode.setProperty(EDGE_PROPERTY_COUNT_KEY_BASE + property.getName(), storedProperties == null
                    ? property.getCount() : count(storedProperties.edgeProperties.get(property.getName())));
        }

        // The arrays are written last, once every indexOf call has numbered each name, including
        // node types met only as edge ends.
        metadataNode.setProperty(NODE_TYPES, nodeTypeIndexes.keySet().toArray(new String[0]));
        metadataNode.setProperty(EDGE_LABELS, edgeLabelIndexes.keySet().toArray(new String[0]));
    }

    private static long count(GraphPropertyImpl property) {
        // An absent property counts as 0.
        return property == null ? 0L : property.getCount();
    }

    /**
     * The number of the name, given on first sight in the order met and stored under its index key.
     */
    private static int indexOf(PropertyContainer metadataNode, Map<String, Integer> indexes, String indexKeyBase, String name) {
        // The first name gets 0 because the map is empty, the next new name gets 1, and a repeated
        // name reuses its number without writing the index key again.
        Integer index = indexes.get(name);
        if (index == null) {
            index = indexes.size();
            indexes.put(name, index);
            metadataNode.setProperty(indexKeyBase + name, index);
        }
        return index;
    }

    private static void writeExtraData(PropertyContainer metadataNode, int index, Map<String, Object> extraData,
                                       String keySetKeyBase, String keyBase) {
        // Null or empty extra data writes nothing, not even a key set.
        if (extraData != null && !extraData.isEmpty()) {
            for (final Map.Entry<String, Object> entry : extraData.entrySet()) {
                metadataNode.setProperty(keyBase + index + "." + entry.getKey(), entry.getValue());
            }
            // The key set lists the names written just above under this number.
            metadataNode.setProperty(keySetKeyBase + index, extraData.keySet().toArray(new String[0]));
        }
    }

    private static void writeVirtualData(PropertyContainer metadataNode, int index,
                                         Map<String, GraphVirtualPropertyImpl> virtualSettings, String keyBase) {
        // Null settings write nothing; otherwise each entry's value is stored under the owner's
        // number and the setting's name, which loadInTx reads back with setVirtualProperty.
        if (virtualSettings != null) {
            for (final Map.Entry<String, GraphVirtualPropertyImpl> entry : virtualSettings.entrySet()) {
                metadataNode.setProperty(keyBase + index + "." + entry.getKey(), entry.getValue().value);
            }
        }
    }
}
