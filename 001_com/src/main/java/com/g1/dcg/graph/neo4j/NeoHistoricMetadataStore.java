/*
 * Serves graph metadata read-only from an existing Neo4j metadata node whose ID and start
 * timestamps are given at construction, for historic queries. Both read methods build a fresh
 * GraphMetadataImpl on every call by scanning the node's MD.-prefixed property keys inside one
 * transaction, and getMetadata also runs updateCounters on the result. Keys refer to node types
 * and edge labels by position in the MD.NodeTypes and MD.EdgeLabels arrays, so those arrays are
 * read first. The reset and replace operations throw UnsupportedOperationException.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.changes.MetadataChanges;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.MetadataException;
import com.g1.dcg.graph.metadata.impl.MetadataStore;
import com.g1.dcg.graph.util.ExceptionUtil;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.PropertyContainer;
import org.neo4j.graphdb.Transaction;

/**
 * A version of {@link NeoMetadataStore} for historic queries. Basically, it's a read-only {@link NeoMetadataStore} that
 * is initialized directly from an existing (passed-in) Neo4j Metadata Node ID.
 */
class NeoHistoricMetadataStore extends NeoMetadataStore {
    NeoHistoricMetadataStore(GraphDatabaseService graph, String graphName, Long metadataNodeId,
                                    long startTimestamp, long startTimestampNanos,
                                    GraphCounterManager graphCounterManager) {
        // The superclass constructor takes only the name and the counter manager, so the inherited
        // graph, node ID and start timestamp fields are assigned here after it returns.
        super(graphName, graphCounterManager);
        this.graph = graph;
        this.metadataNodeId = metadataNodeId;
        this.startTimestamp = startTimestamp;
        this.startTimestampNanos = startTimestampNanos;
    }

    @Override
    public GraphMetadataImpl getMetadata() throws MetadataException {
        GraphMetadataImpl graphMetadata = loadSchema();
        // Unlike getSchema, this fills in counts through updateCounters after the schema has been
        // loaded with zero values.
        updateCounters(graphName, graphMetadata);
        return graphMetadata;
    }

    @Override
    public GraphMetadataImpl getSchema() throws MetadataException {
        return loadSchema();
    }

    /**
     * Every write path is refused, because this store only reads an existing node.
     */
    @Override
    public void initializeNewStore() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset(GraphMetadataImpl graphMetadata, boolean schemaChanged, boolean clearHistory) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MetadataStore.ReplaceStoreResult replaceStore(GraphMetadataImpl graphMetadata,
                                                         MetadataChanges metadataChanges) {
        throw new UnsupportedOperationException();
    }

    private GraphMetadataImpl loadSchema() throws MetadataException {
        // The inherited update() runs on every load, before the transaction is opened.
        update();

        GraphMetadataImpl graphMetadata = new GraphMetadataImpl(graphName);
        try (Transaction tx = graph.beginTx()) {
            PropertyContainer graphProperties = getMetadataNodeInTx();

            // getProperty without a default throws NotFoundException when the start timestamp is
            // absent, and the catch below turns that into a MetadataException. The nanos value
            // instead defaults to 0.
            graphMetadata.setStartTimeStamp((Long) graphProperties.getProperty("_stp_timestamp_start"));
            graphMetadata.setStartTimeStampNanos((Long) graphProperties.getProperty("_stp_timestamp_nanos_start", 0L));

            // Indexes embedded in later keys point into these two arrays, so both are read before
            // the loop.
            String[] nodeTypes = getStringArray(graphProperties, "MD.NodeTypes");
            String[] edgeLabels = getStringArray(graphProperties, "MD.EdgeLabels");

            for (String propertyName : graphProperties.getPropertyKeys()) {
                if (!propertyName.startsWith("MD.")) continue;

                Object propertyValue = graphProperties.getProperty(propertyName);

                if (propertyName.startsWith("MD.NodeTypeProperties.")) {
                    // Parses the number between the offset constant and the next dot, and the rest
                    // of the key, dots included, is the property name. If the offset sits just
                    // past the prefix, MD.NodeTypeProperties.2.name yields nodeTypes[2] and the
                    // property name. An index outside the array throws
                    // ArrayIndexOutOfBoundsException, which is not caught here.
                    int delimPos = propertyName.indexOf('.', NODE_TYPE_PROPERTIES_KEY_LENGTH);
                    int index = Integer.valueOf(propertyName.substring(NODE_TYPE_PROPERTIES_KEY_LENGTH, delimPos));
                    String nodeType = nodeTypes[index];
                    String property = propertyName.substring(delimPos + 1);

                    // Counts start at 0 here, and any counts come later from updateCounters in
                    // getMetadata.
                    getNodeType(graphMetadata, nodeType, true).setProperty(property, 0L);
                } else if (propertyName.startsWith("MD.EdgeLabelNodes.")) {
                    // Three dot-separated indexes follow the prefix: the label, the source node
                    // type and the target node type. For example, a suffix of 1.0.3 gives
                    // edgeLabels[1] going from nodeTypes[0] to nodeTypes[3].
                    int delim2Pos = propertyName.indexOf('.', EDGE_LABEL_NODES_KEY_LENGTH);
                    int delim3Pos = propertyName.indexOf('.', delim2Pos + 1);
                    int labelIndex = Integer.valueOf(propertyName.substring(EDGE_LABEL_NODES_KEY_LENGTH, delim2Pos));
                    String edgeLabel = edgeLabels[labelIndex];
                    int fromNodeIndex = Integer.valueOf(propertyName.substring(delim2Pos + 1, delim3Pos));
                    int toNodeIndex = Integer.valueOf(propertyName.substring(delim3Pos + 1));

                    setEdgeToNode(graphMetadata, edgeLabel, nodeTypes[fromNodeIndex], nodeTypes[toNodeIndex], 0L);
                } else if (propertyName.startsWith("MD.EdgeLabelProperties.")) {
                    int delimPos = propertyName.indexOf('.', EDGE_LABEL_PROPERTIES_KEY_LENGTH);
                    int index = Integer.valueOf(propertyName.substring(EDGE_LABEL_PROPERTIES_KEY_LENGTH, delimPos));
                    String edgeLabel = edgeLabels[index];
                    String property = propertyName.substring(delimPos + 1);

                    getEdgeLabel(graphMetadata, edgeLabel).setProperty(property, 0L);
                } else if (propertyName.startsWith("MD.NodePropertyType.")) {
                    String property = propertyName.substring(NODE_PROPERTY_TYPE_KEY_LENGTH);
                    getNodeProperty(graphMetadata, property, (String) propertyValue);
                } else if (propertyName.startsWith("MD.NodePropertyIndex.")) {
                    String property = propertyName.substring(NODE_PROPERTY_INDEX_KEY_LENGTH);
                    // Byte 0 means no index, and any other value picks that ordinal, so 2 selects
                    // PropertyIndexType.values()[2].
                    Byte index = (Byte)propertyValue;
                    getNodeProperty(graphMetadata, property, null).setIndexType(index == 0 ? null : PropertyIndexType.values()[index]);
                } else if (propertyName.startsWith("MD.EdgePropertyType.")) {
                    String property = propertyName.substring(EDGE_PROPERTY_TYPE_KEY_LENGTH);
                    getEdgeProperty(graphMetadata, property, (String) propertyValue);
                } else if (propertyName.equals("MD.NodeTypes") || propertyName.equals("MD.EdgeLabels") ||
                           propertyName.equals("ED.NodeKeySet.") || propertyName.equals("ED.EdgeKeySet.")) {
                    // Ignore
                } else if (!propertyName.startsWith("MD.NodeTypeIndex.") &&
                           !propertyName.startsWith("MD.EdgeLabelIndex.") &&
                           !propertyName.startsWith("ED.NodeKeySet.") &&
                           !propertyName.startsWith("ED.EdgeKeySet.")) {
                    // Any other MD. key fails the whole load. This IllegalArgumentException is not
                    // caught by the NotFoundException handler, so it reaches the caller unwrapped.
                    throw new IllegalArgumentException("Unrecognized metadata property: " + propertyName);
                }
            }

            // Marks the transaction successful before try-with-resources closes it.
            tx.success();
        } catch (NotFoundException e) {
            throw new MetadataException("Metadata store in corrupt state: " + graphName + ": " + ExceptionUtil.getMessage(e), e);
        }

        return graphMetadata;
    }
}
