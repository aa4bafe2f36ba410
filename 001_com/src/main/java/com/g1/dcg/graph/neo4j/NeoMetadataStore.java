/*
 * Stores graph metadata as flat properties on one Neo4j metadata node and rebuilds a
 * GraphMetadataImpl from it by parsing those property keys. The metadata covers node types, edge
 * labels, typed properties, their counts, extra data and virtual settings. Type and label names
 * sit in two string arrays, and a name's position in its array is the compact index written inside
 * other keys. Every write goes through resetInTx, which clears the node and rewrites it; a schema
 * change can first copy the node into a linked historic snapshot, and historyMap lets
 * getMetadataStore return the version in force at a given start time. After a schema change,
 * reconcileGraphSchema brings Neo4j constraints and indexes in line with the metadata and waits
 * for the indexes to come online. Counter calls are forwarded to a wrapped GraphCounterManager.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.audit.GraphAuditEventManager;
import com.g1.dcg.graph.history.HistoryMapKey;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.changes.MetadataChanges;
import com.g1.dcg.graph.metadata.impl.AbstractMetadataStore;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.GraphVirtualPropertyImpl;
import com.g1.dcg.graph.metadata.impl.MetadataException;
import com.g1.dcg.graph.metadata.impl.MetadataOutOfDateException;
import com.g1.dcg.graph.metadata.impl.MetadataStore;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.SerializedStore;
import com.g1.dcg.graph.metadata.impl.ToNodesImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.VirtualEdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.VirtualNodeTypeImpl;
import com.g1.dcg.graph.neo4j.util.GraphCounterManagerImpl;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.ExceptionUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.PropertyContainer;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.index.IndexPopulationProgress;
import org.neo4j.graphdb.schema.ConstraintDefinition;
import org.neo4j.graphdb.schema.ConstraintType;
import org.neo4j.graphdb.schema.IndexDefinition;
import org.neo4j.graphdb.schema.Schema;
import org.neo4j.kernel.ha.HighlyAvailableGraphDatabase;
import org.neo4j.kernel.ha.UpdatePuller;

/**
 * Package-private store built either without a database or with one whose metadata node is found
 * or created at construction. It also serves as a GraphCounterManager by delegating to the manager
 * it wraps.
 */
class NeoMetadataStore extends AbstractMetadataStore implements GraphCounterManager {

    /**
     * Seconds per awaitIndexesOnline round in waitForIndexesOnline; a round that times out only
     * logs progress and waits again.
     */
    private static final int WAIT_INDEX_ONLINE = 240;

    /**
     * Every store entry on the metadata node starts with MD., ED. or VD.; clearStore and
     * loadSchema use these prefixes to tell store entries from the _stp_ identity and timestamp
     * properties, which survive a reset.
     */
    protected static final String METADATA_PREFIX = "MD.";
    private static final String EXTRA_DATA_PREFIX = "ED.";
    private static final String VIRTUAL_DATA_PREFIX = "VD.";
    /**
     * String array of node type names; a type's position in it is the number written into per-type
     * keys, and addStringToArray only ever appends to it until a reset replaces it with an empty
     * array.
     */
    protected static final String NODE_TYPES = METADATA_PREFIX + "NodeTypes";
    protected static final String EDGE_LABELS = METADATA_PREFIX + "EdgeLabels";
    /**
     * Maps a type name to its position in NODE_TYPES, e.g. MD.NodeTypeIndex.Person holding 0, so a
     * name becomes an index without scanning the array.
     */
    protected static final String NODE_TYPE_INDEX_KEY_BASE = METADATA_PREFIX + "NodeTypeIndex.";
    /**
     * Per-type property counts keyed as MD.NodeTypeProperties.<typeIndex>.<property>; loadSchema
     * splits at the first dot after this base to recover the index and the property name.
     */
    protected static final String NODE_TYPE_PROPERTIES_KEY_BASE = METADATA_PREFIX + "NodeTypeProperties.";
    protected static final int NODE_TYPE_PROPERTIES_KEY_LENGTH = NODE_TYPE_PROPERTIES_KEY_BASE.length();
    protected static final String EDGE_LABEL_INDEX_KEY_BASE = METADATA_PREFIX + "EdgeLabelIndex.";
    /**
     * Edge endpoint counts keyed as MD.EdgeLabelNodes.<labelIndex>.<fromTypeIndex>.<toTypeIndex>,
     * e.g. MD.EdgeLabelNodes.2.0.5 counts edges of label 2 running from type 0 to type 5.
     */
    protected static final String EDGE_LABEL_NODES_KEY_BASE = METADATA_PREFIX + "EdgeLabelNodes.";
    protected static final int EDGE_LABEL_NODES_KEY_LENGTH = EDGE_LABEL_NODES_KEY_BASE.length();
    protected static final String EDGE_LABEL_PROPERTIES_KEY_BASE = METADATA_PREFIX + "EdgeLabelProperties.";
    protected static final int EDGE_LABEL_PROPERTIES_KEY_LENGTH = EDGE_LABEL_PROPERTIES_KEY_BASE.length();
    /**
     * Type name of each node property, keyed by property name; setProperty refuses to create a
     * property when this entry is missing and no type is supplied.
     */
    protected static final String NODE_PROPERTY_TYPE_KEY_BASE = METADATA_PREFIX + "NodePropertyType.";
    protected static final int NODE_PROPERTY_TYPE_KEY_LENGTH = NODE_PROPERTY_TYPE_KEY_BASE.length();
    /**
     * Index type of each node property, stored as the byte from ordinalAsByte; loadSchema reads 0
     * back as no index type and any other value as PropertyIndexType.values()[b].
     */
    protected static final String NODE_PROPERTY_INDEX_KEY_BASE = METADATA_PREFIX + "NodePropertyIndex.";
    protected static final int NODE_PROPERTY_INDEX_KEY_LENGTH = NODE_PROPERTY_INDEX_KEY_BASE.length();
    private static final String NODE_PROPERTY_COUNT_KEY_BASE = METADATA_PREFIX + "NodePropertyCount.";
    protected static final String EDGE_PROPERTY_TYPE_KEY_BASE = METADATA_PREFIX + "EdgePropertyType.";
    protected static final int EDGE_PROPERTY_TYPE_KEY_LENGTH = EDGE_PROPERTY_TYPE_KEY_BASE.length();
    /**
     * Extra data keeps two kinds of entry per index: ED.NodeKeySet.<index> holds the array of keys
     * last written, and each value lives under ED.Node.<index>.<key>. setExtraData compares them
     * to remove keys that have disappeared.
     */
    protected static final String NODE_EXTRA_DATA_KEY_SET_KEY_BASE = EXTRA_DATA_PREFIX + "NodeKeySet.";
    protected static final String EDGE_EXTRA_DATA_KEY_SET_KEY_BASE = EXTRA_DATA_PREFIX + "EdgeKeySet.";
    /**
     * Virtual settings are written under VD.Node.<index>.<key> and VD.Edge.<index>.<key>;
     * setVirtualProperties writes no VD key-set entry.
     */
    private static final String NODE_VIRTUAL_DATA_KEY_SET_KEY_BASE = VIRTUAL_DATA_PREFIX + "NodeKeySet.";
    private static final String EDGE_VIRTUAL_DATA_KEY_SET_KEY_BASE = VIRTUAL_DATA_PREFIX + "EdgeKeySet.";
    /**
     * Totals of nodes and edges; isMetadataPresent requires these two together with NODE_TYPES and
     * EDGE_LABELS.
     */
    private static final String NODE_COUNT = METADATA_PREFIX + "NodeCount";
    private static final String EDGE_COUNT = METADATA_PREFIX + "EdgeCount";

    /**
     * These lengths are passed to setLength to cut the reused StringBuilders back to their bare
     * prefix before a new key is appended.
     */
    private static final int NODE_TYPE_INDEX_KEY_LENGTH = NODE_TYPE_INDEX_KEY_BASE.length();
    private static final String NODE_TYPE_COUNT_KEY_BASE = METADATA_PREFIX + "NodeTypeCount.";
    private static final int NODE_TYPE_COUNT_KEY_LENGTH = NODE_TYPE_COUNT_KEY_BASE.length();
    private static final int EDGE_LABEL_INDEX_KEY_LENGTH = EDGE_LABEL_INDEX_KEY_BASE.length();
    private static final String EDGE_LABEL_COUNT_KEY_BASE = METADATA_PREFIX + "EdgeLabelCount.";
    private static final int EDGE_LABEL_COUNT_KEY_LENGTH = EDGE_LABEL_COUNT_KEY_BASE.length();
    private static final int NODE_PROPERTY_COUNT_KEY_LENGTH = NODE_PROPERTY_COUNT_KEY_BASE.length();
    private static final String EDGE_PROPERTY_COUNT_KEY_BASE = METADATA_PREFIX + "EdgePropertyCount.";
    private static final int EDGE_PROPERTY_COUNT_KEY_LENGTH = EDGE_PROPERTY_COUNT_KEY_BASE.length();
    private static final int NODE_EXTRA_DATA_KEY_SET_KEY_LENGTH = NODE_EXTRA_DATA_KEY_SET_KEY_BASE.length();
    private static final String NODE_EXTRA_DATA_KEY_BASE = EXTRA_DATA_PREFIX + "Node.";
    private static final int NODE_EXTRA_DATA_KEY_LENGTH = NODE_EXTRA_DATA_KEY_BASE.length();
    private static final int EDGE_EXTRA_DATA_KEY_SET_KEY_LENGTH = EDGE_EXTRA_DATA_KEY_SET_KEY_BASE.length();
    private static final String EDGE_EXTRA_DATA_KEY_BASE = EXTRA_DATA_PREFIX + "Edge.";
    private static final int EDGE_EXTRA_DATA_KEY_LENGTH = EDGE_EXTRA_DATA_KEY_BASE.length();
    /**
     * A node labelled STP_MD_ID_LABEL whose property of this name holds 0 is the live metadata
     * node that getMetadataNodeId looks for.
     */
    private static final String STP_MD_ID = "_stp_MD.id";
    private static final int NODE_VIRTUAL_DATA_KEY_SET_KEY_LENGTH = NODE_VIRTUAL_DATA_KEY_SET_KEY_BASE.length();
    private static final String NODE_VIRTUAL_DATA_KEY_BASE = VIRTUAL_DATA_PREFIX + "Node.";
    private static final int NODE_VIRTUAL_DATA_KEY_LENGTH = NODE_VIRTUAL_DATA_KEY_BASE.length();
    private static final int EDGE_VIRTUAL_DATA_KEY_SET_KEY_LENGTH = EDGE_VIRTUAL_DATA_KEY_SET_KEY_BASE.length();
    private static final String EDGE_VIRTUAL_DATA_KEY_BASE = VIRTUAL_DATA_PREFIX + "Edge.";
    private static final int EDGE_VIRTUAL_DATA_KEY_LENGTH = EDGE_VIRTUAL_DATA_KEY_BASE.length();

    /**
     * Null only in the store built without a database; every method that opens a transaction or
     * reads the metadata node dereferences it.
     */
    protected GraphDatabaseService graph = null;
    /**
     * May be null; each counter method checks for null and then does nothing, except getCounters,
     * which returns an empty GraphCounts.
     */
    private GraphCounterManager graphCounterManager;
    /**
     * Set only in HA mode when the unwrapped database is highly available; update pulls from it,
     * and reconcileGraphSchema skips its schema work unless this database is the master.
     */
    private HighlyAvailableGraphDatabase highlyAvailableGraphDatabase;
    protected final String graphName;
    /**
     * Id of the live metadata node, -1 until getMetadataNodeId resolves it; getMetadataStore
     * compares historyMap values with it to decide whether to return this store.
     */
    protected long metadataNodeId = -1;
    /**
     * Start time of the live version as read or created by getMetadataNodeId; startTimestamp stays
     * null when the node has no _stp_timestamp_start, and it is then registered in historyMap as
     * Long.MIN_VALUE.
     */
    protected Long startTimestamp;
    protected Long startTimestampNanos;
    /**
     * Per-instance key builders pre-filled with their base prefix; each use truncates one with
     * setLength and appends to it, so a builder's string must be taken before the same builder is
     * reset again.
     */
    private final StringBuilder nodeTypeIndexKeyBuilder = new StringBuilder(NODE_TYPE_INDEX_KEY_BASE);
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
    private final StringBuilder nodeVirtualDataKeySetKeyBuilder = new StringBuilder(NODE_VIRTUAL_DATA_KEY_SET_KEY_BASE);
    private final StringBuilder nodeVirtualDataKeyBuilder = new StringBuilder(NODE_VIRTUAL_DATA_KEY_BASE);
    private final StringBuilder edgeVirtualDataKeySetKeyBuilder = new StringBuilder(EDGE_VIRTUAL_DATA_KEY_SET_KEY_BASE);
    private final StringBuilder edgeVirtualDataKeyBuilder = new StringBuilder(EDGE_VIRTUAL_DATA_KEY_BASE);

    /*
     * historyMap:
     * Key = start timestamp and start timestamp nanos
     * Value = Node id of metadata node
     *
     */
    private final TreeMap<HistoryMapKey, Long> historyMap = new TreeMap<>();
    /**
     * Used for warnings about missing timestamps, index progress and slow schema changes.
     */
    private static final Log log = LogFactory.getLog(NeoMetadataStore.class);

    // Creates a store without a graph database.
    NeoMetadataStore(final String graphName,
                     final GraphCounterManager graphCounterManager
    ) {
        // graph stays null and metadataNodeId stays -1, so the database-backed methods cannot run
        // on this instance; the counter delegation methods do not touch graph.
        this.graph = null;
        this.graphName = graphName;
        this.metadataNodeId = -1;
        this.graphCounterManager = graphCounterManager;
    }

    /**
     * Ends by calling getMetadataNodeId, which opens a transaction to find or create the metadata
     * node, so the database must be usable when the store is built.
     */
    NeoMetadataStore(final GraphDatabaseService graph,
                     final String graphName,
                     final GraphCounterManager graphCounterManager
    ) {
        this.graph = graph;
        // A decorator is unwrapped only for the HA check, so the check sees the real database
        // class; graph itself keeps the decorated instance for every other call.
        final GraphDatabaseService baseGraphDatabase
            = (graph instanceof GraphDatabaseApiDecorator) ? ((GraphDatabaseApiDecorator) graph).getBaseGraphDatabase() : graph;
        if (GraphEngineFactory.HA_MODE && (baseGraphDatabase instanceof HighlyAvailableGraphDatabase)) {
            this.highlyAvailableGraphDatabase = (HighlyAvailableGraphDatabase) baseGraphDatabase;
        }

        this.graphName = graphName;
        // The following cast requires a non-null manager of class GraphCounterManagerImpl; the
        // manager is then given this graph under graphName.
        this.graphCounterManager = graphCounterManager;
        ((GraphCounterManagerImpl) this.graphCounterManager).setGraph(graphName, graph);
        getMetadataNodeId();
    }

    /**
     * Finds the live metadata node, or creates it when absent, then rebuilds historyMap from it
     * and from the snapshot nodes it links to. A newly created node gets no timestamp properties
     * here; initializeNewStore's reset clears history and never reads them. The method is
     * synchronized so two rebuilds of historyMap cannot interleave.
     */
    synchronized void getMetadataNodeId() {
        try (final Transaction tx = graph.beginTx()) {
            // Lookup by label plus STP_MD_ID equal to 0, the same pair the node is created with
            // below.
            Node metadataNode = graph.findNode(MetadataStoreLabel.STP_MD_ID_LABEL, STP_MD_ID, 0);
            if (metadataNode != null) {
                this.metadataNodeId = metadataNode.getId();
                // A missing start reads as null, while a missing nanos value reads as 0.
                this.startTimestamp = (Long) metadataNode.getProperty("_stp_timestamp_start", null);
                this.startTimestampNanos = (Long) metadataNode.getProperty("_stp_timestamp_nanos_start", 0L);
            } else {
                // These values go only into the fields and into historyMap; the node receives its
                // start properties later from resetInTx.
                this.startTimestamp = new Date().getTime();
                this.startTimestampNanos = System.nanoTime();
                metadataNode = graph.createNode(MetadataStoreLabel.STP_MD_ID_LABEL);
                metadataNode.setProperty(STP_MD_ID, 0);
                this.metadataNodeId = metadataNode.getId();
            }

            // The map is cleared first, so a rebuild triggered by getMetadataStore keeps no
            // entries for snapshots that no longer exist.
            historyMap.clear();
            // Each outgoing historic-version relationship leads to a snapshot written by
            // saveHistoryInTx; a snapshot without a start time is keyed at Long.MIN_VALUE.
            for (Relationship r : metadataNode.getRelationships(Direction.OUTGOING, NeoGraph.HISTORIC_VERSION_TYPE)) {
                final Node node = r.getEndNode();
                final Long startTimestamp = (Long) node.getProperty("_stp_timestamp_start", Long.MIN_VALUE);
                final Long startTimestampNanos = (Long) node.getProperty("_stp_timestamp_nanos_start", 0L);
                final long id = node.getId();
                final Long oldId = historyMap.put(new HistoryMapKey(startTimestamp, startTimestampNanos), id); // map: timestamp to metadata node Id.
                // Two snapshots with the same key would overwrite one another in the map and a
                // version would be lost, so loading stops instead.
                if (oldId != null) {
                    throw new IllegalStateException("Two metadata nodes have same start timestamp of " + startTimestamp + ": " + oldId + ", " + id + " (" + graphName + ")");
                }
            }
            // The live node is registered under its own start.
            historyMap.put(new HistoryMapKey((this.startTimestamp != null) ? this.startTimestamp : Long.MIN_VALUE, this.startTimestampNanos), this.metadataNodeId);
            // Commits the created node, if any. The live node was put into the map after the loop,
            // so it replaces any snapshot registered under the same key. A NotFoundException
            // raised inside rolls the transaction back and surfaces as ElementNotFoundException.
            tx.success();
        } catch (final NotFoundException ex) {
            throw new ElementNotFoundException(ex);
        }
    }

    /**
     * Reads the live node by id inside the caller's transaction; an id that no longer exists
     * raises NotFoundException, which the callers convert.
     */
    Node getMetadataNodeInTx() {
        return graph.getNodeById(metadataNodeId);
    }

    /**
     * Returns the store for the metadata version in force at the given start time: this store for
     * the live version, or a NeoHistoricMetadataStore over a snapshot node. Any timestamp at or
     * below 0 selects the earliest registered version.
     */
    public NeoMetadataStore getMetadataStore(final long startTimestamp, final long startTimestampNanos) {
        return getMetadataStore(startTimestamp, startTimestampNanos, true);
    }

    private NeoMetadataStore getMetadataStore(final long startTimestamp, final long startTimestampNanos, boolean firstAttempt) {
        final HistoryMapKey key = new HistoryMapKey(startTimestamp, startTimestampNanos);
        // floorEntry picks the greatest registered key not above the requested one. With a
        // snapshot at key K1 and the live node at K2 > K1, a request between them yields the
        // snapshot, and a request at or after K2 yields the live node.
        final Map.Entry<HistoryMapKey, Long> nodeIdEntry = (startTimestamp <= 0L) ? historyMap.firstEntry() : historyMap.floorEntry(key);
        // Null means the request lies before every registered version or the map is empty.
        if (nodeIdEntry == null) {
            // One retry only: the map is rebuilt from the database, which may hold versions added
            // since it was last read, and a second miss throws IllegalArgumentException.
            if (firstAttempt) {
                log.warn("No metadata available for timestamp " + startTimestamp + " (" + graphName + "). " + historyMap.size() + " available timestamps" + (historyMap.isEmpty() ? "." : " ending with: " + historyMap.lastKey()) + " Refreshing...");
                getMetadataNodeId();
                return getMetadataStore(startTimestamp, startTimestampNanos, false);
            } else {
                throw new IllegalArgumentException("No metadata available for timestamp " + startTimestamp + " (" + graphName + ")");
            }
        }
        // The Long value is unboxed against the long field, so this compares node ids numerically.
        if (nodeIdEntry.getValue() == metadataNodeId) {
            return this;
        }

        // Each call builds a new historic store that carries the snapshot's key as its start time.
        return new NeoHistoricMetadataStore(graph, graphName, nodeIdEntry.getValue(), nodeIdEntry.getKey().timestamp, nodeIdEntry.getKey().timestampNanos, graphCounterManager);
    }

    /**
     * In HA mode, pulls pending transactions from the master so the reads that follow see the
     * latest committed metadata; otherwise it does nothing. loadSchema and the reset and replace
     * methods call it first.
     */
    void update() {
        if (highlyAvailableGraphDatabase != null) {
            try {
                highlyAvailableGraphDatabase.getDependencyResolver().resolveDependency(UpdatePuller.class).pullUpdates();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * True only when all four core keys exist; it opens no transaction, so it runs in the
     * caller's.
     */
    boolean isMetadataPresent() {
        try {
            final PropertyContainer graphProperties = getMetadataNodeInTx();
            return graphProperties.hasProperty(NODE_COUNT)
                    && graphProperties.hasProperty(EDGE_COUNT)
                    && graphProperties.hasProperty(NODE_TYPES)
                    && graphProperties.hasProperty(EDGE_LABELS);
        } catch (final NotFoundException ex) {
            throw new ElementNotFoundException(ex);
        }
    }

    /**
     * Rewrites the whole store on metadataNode from graphMetadata in the caller's transaction. It
     * chooses the start time, optionally snapshots or drops history, clears every MD., ED. and VD.
     * key, then writes counts, types, labels and properties afresh. Because clearStore runs first,
     * each increasePropertyBy call here finds its key absent and stores the incoming value as it
     * is.
     */
    private void resetInTx(final GraphMetadataImpl graphMetadata, final boolean schemaChanged, final boolean clearHistory, final Node metadataNode) {
        try {
            // NOTE: this block must come before clearStore!
            final Long startTimestamp;
            final Long startTimestampNanos;
            // Dropping history deletes every snapshot and moves the start to Long.MIN_VALUE,
            // leaving the live node as the only map entry, so every lookup resolves to it.
            if (clearHistory) {
                clearHistoryInTx(metadataNode);
                // Set to beginning of time.
                startTimestamp = Long.MIN_VALUE;
                startTimestampNanos = 0L;
                historyMap.clear();
                historyMap.put(new HistoryMapKey(startTimestamp, startTimestampNanos), metadataNode.getId());
            } else if (schemaChanged) {
                // When history is kept, the incoming metadata's start becomes the new start and
                // the current state is copied to a snapshot. saveHistoryInTx reads the MD. keys,
                // which clearStore would already have removed.
                if (GraphAuditEventManager.maintainingHistory()) {
                    startTimestamp = graphMetadata.getStartTimeStamp();
                    startTimestampNanos = graphMetadata.getStartTimeStampNanos();
                    saveHistoryInTx(metadataNode, startTimestamp, startTimestampNanos);
                } else {
                    // Without history the old start is kept; the read has no default, so a node
                    // that has never been reset raises NotFoundException, reported as
                    // ElementNotFoundException.
                    startTimestamp = (Long) metadataNode.getProperty("_stp_timestamp_start");
                    startTimestampNanos = (Long) metadataNode.getProperty("_stp_timestamp_nanos_start", 0L);
                }
            } else { // !schemaChanged.
                // Count-only rewrites keep the existing start time, and this read likewise fails
                // on a node without one.
                startTimestamp = (Long) metadataNode.getProperty("_stp_timestamp_start");
                startTimestampNanos = (Long) metadataNode.getProperty("_stp_timestamp_nanos_start", 0L);
            }

            // Only prefixed store keys are removed; the _stp_ properties and all relationships
            // stay.
            clearStore(metadataNode);
            metadataNode.setProperty("_stp_timestamp_start", startTimestamp);
            metadataNode.setProperty("_stp_timestamp_nanos_start", startTimestampNanos);

            // After clearStore the totals are absent, so these calls store the given values rather
            // than adding to old ones.
            increaseNodeCountBy(metadataNode, graphMetadata.getNodeCount());
            increaseEdgeCountBy(metadataNode, graphMetadata.getEdgeCount());

            // The position in the NODE_TYPES and EDGE_LABELS arrays is the index used in the per-type property keys.
            metadataNode.setProperty(NODE_TYPES, new String[0]); // resets array
            metadataNode.setProperty(EDGE_LABELS, new String[0]); // resets array

            // Node types are written first, so their indices follow this iteration order; edge
            // labels can still append types that appear only as edge endpoints.
            for (final NodeTypeImpl nodeType : graphMetadata.getNodeTypes().values()) {
                setNodeType(metadataNode, nodeType);
            }
            for (final EdgeLabelImpl edgeLabel : graphMetadata.getEdgeLabels().values()) {
                setEdgeLabel(metadataNode, edgeLabel);
            }
            // Graph-wide node and edge properties come last; their keys use property names, not
            // indices.
            for (final TypedGraphPropertyImpl property : graphMetadata.getNodeProperties().values()) {
                setNodeProperty(metadataNode, property);
            }
            for (final TypedGraphPropertyImpl property : graphMetadata.getEdgeProperties().values()) {
                setEdgeProperty(metadataNode, property);
            }
        } catch (final NotFoundException ex) {
            throw new ElementNotFoundException(ex);
        }
    }

    /**
     * Copies the live node's current MD. entries, except those whose name contains Count, onto a
     * new snapshot node. It stamps the snapshot with the old start and with the new start as its
     * end, moves the live start forward, and links the live node to the snapshot. ED. and VD.
     * entries are not copied.
     */
    private void saveHistoryInTx(final Node metadataNode, final long newTimestamp, final long newTimestampNanos) {
        // The snapshot node is created before the timestamp check; when called from reset and the
        // check throws, that transaction never reaches success, and the node is rolled back with
        // everything else.
        final Node historicNode = graph.createNode();

        final Long oldTimestamp = (Long) metadataNode.getProperty("_stp_timestamp_start");
        final Long oldTimestampNanos = (Long) metadataNode.getProperty("_stp_timestamp_nanos_start", 0L);

        // The new start must be strictly later: with the old start at (100, 5), a new (100, 5) or
        // (99, 9) is rejected and (100, 6) is accepted.
        if (newTimestamp < oldTimestamp || (Objects.equals(newTimestamp, oldTimestamp) && newTimestampNanos <= oldTimestampNanos)) {
            throw new MetadataOutOfDateException("New metadata schema has older timestamp than current metadata");
        }

        setHistoricTimestampStartKey(historicNode, oldTimestamp, oldTimestampNanos);
        setHistoricTimestampEndKey(historicNode, newTimestamp, newTimestampNanos);
        setHistoricTimestampStartKey(metadataNode, newTimestamp, newTimestampNanos);

        for (final String propertyName : metadataNode.getPropertyKeys()) {
            // Keys such as MD.NodeCount and MD.NodeTypeCount.<type> are skipped;
            // MD.NodeTypeProperties entries hold counts but lack Count in their name, so they are
            // copied.
            if (propertyName.startsWith(NeoMetadataStore.METADATA_PREFIX) && !propertyName.contains("Count")) { // TODO: do we need extra data too.
                historicNode.setProperty(propertyName, metadataNode.getProperty(propertyName));
            }
        }
        metadataNode.createRelationshipTo(historicNode, NeoGraph.HISTORIC_VERSION_TYPE);

        // The old start key, which pointed at the live node, now points at the snapshot, and the
        // live node is registered under the new start, so lookups find the snapshot without a
        // rebuild.
        historyMap.put(new HistoryMapKey(oldTimestamp, oldTimestampNanos), historicNode.getId());
        historyMap.put(new HistoryMapKey(newTimestamp, newTimestampNanos), metadataNode.getId());
    }

    private void setHistoricTimestampStartKey(final PropertyContainer propertyContainer, final long timestamp, final long timestampNanos) {
        propertyContainer.setProperty("_stp_timestamp_start", timestamp);
        propertyContainer.setProperty("_stp_timestamp_nanos_start", timestampNanos);
    }

    private void setHistoricTimestampEndKey(final PropertyContainer propertyContainer, final long timestamp, final long timestampNanos) {
        propertyContainer.setProperty("_stp_timestamp_end", timestamp);
        propertyContainer.setProperty("_stp_timestamp_nanos_end", timestampNanos);
    }

    /**
     * Deletes every relationship of the metadata node in either direction, together with the node
     * at its other end; each relationship goes first, because Neo4j will not delete a node that
     * still has relationships.
     */
    private void clearHistoryInTx(final Node metadataNode) {
        for (Relationship relationship : metadataNode.getRelationships()) {
            final Node otherNode = relationship.getOtherNode(metadataNode);
            relationship.delete();
            otherNode.delete();
        }
    }

    /**
     * Removes each key carrying a store prefix; the _stp_ identity and timestamp properties
     * remain.
     */
    private void clearStore(final PropertyContainer graphProperties) {
        for (final String propertyName : graphProperties.getPropertyKeys()) {
            if (propertyName.startsWith(METADATA_PREFIX) || propertyName.startsWith(EXTRA_DATA_PREFIX) || propertyName.startsWith(VIRTUAL_DATA_PREFIX)) {
                graphProperties.removeProperty(propertyName);
            }
        }
    }

    /**
     * Loads the metadata and then pushes its counts to the counter manager; getSchema only loads.
     */
    @Override
    public GraphMetadataImpl getMetadata() throws MetadataException {
        final GraphMetadataImpl graphMetadata = loadSchema();
        this.updateCounters(graphName, graphMetadata);
        return graphMetadata;
    }

    @Override
    public GraphMetadataImpl getSchema() throws MetadataException {
        return loadSchema();
    }

    /**
     * Writes an empty GraphMetadataImpl with history cleared, which also sets the start to
     * Long.MIN_VALUE; because it never reads a stored start time, this path works on a freshly
     * created metadata node.
     */
    @Override
    public void initializeNewStore() {
        reset(new GraphMetadataImpl(graphName), false, true);
    }

    /**
     * Rewrites the store in its own transaction without touching history or the start time, and
     * without reconciling the Neo4j schema.
     */
    @Override
    public void resetCounts(final GraphMetadataImpl graphMetadata) {
        update();

        try (final Transaction tx = graph.beginTx()) {
            final Node metadataNode = getMetadataNodeInTx();
            resetInTx(graphMetadata, false, false, metadataNode);
            tx.success();
        }
    }

    /**
     * The rewrite commits first, and reconciliation then runs in its own transactions, because
     * Neo4j does not allow schema changes in a transaction that has already changed data.
     */
    @Override
    public void reset(final GraphMetadataImpl graphMetadata, final boolean schemaChanged, final boolean clearHistory) {
        update();

        try (final Transaction tx = graph.beginTx()) {
            final Node metadataNode = getMetadataNodeInTx();
            resetInTx(graphMetadata, schemaChanged, clearHistory, metadataNode);
            tx.success();
        }

        if (schemaChanged) {
            reconcileGraphSchema();
        }
    }

    /**
     * Opens no transaction of its own, so the rewrite runs in the caller's. The returned result
     * records whether the schema changed, so that replaceStoreComplete can reconcile after that
     * transaction ends.
     */
    @Override
    public MetadataStore.ReplaceStoreResult replaceStore(final GraphMetadataImpl graphMetadata, final MetadataChanges metadataChanges) {
        update();

        resetInTx(graphMetadata, metadataChanges.isSchemaChanged(), false, getMetadataNodeInTx());
        return new NeoReplaceStoreResult(true, metadataChanges.isSchemaChanged());
    }

    /**
     * Expects a result from this class's replaceStore, since it casts it to NeoReplaceStoreResult;
     * a null result skips reconciliation.
     */
    @Override
    public void replaceStoreComplete(final MetadataStore.ReplaceStoreResult replaceStoreResult, final MetadataChanges metadataChanges) {
        if ((replaceStoreResult != null) && ((NeoReplaceStoreResult) replaceStoreResult).isSchemaChanged()) {
            reconcileGraphSchema();
        }
    }

    /**
     * Rebuilds GraphMetadataImpl in three steps. It reads the start time and totals, loads the two
     * name arrays, then dispatches every store-prefixed key on its prefix. Each index found in a
     * key is mapped back to a name through those arrays.
     */
    private GraphMetadataImpl loadSchema() throws MetadataException {
        update();

        final GraphMetadataImpl graphMetadata = new GraphMetadataImpl(graphName);

        try (final Transaction tx = graph.beginTx()) {
            final PropertyContainer graphProperties = getMetadataNodeInTx();
            // Start time, node count and edge count are read without defaults, so a store missing
            // any of them raises NotFoundException, reported below as a corrupt store.
            graphMetadata.setStartTimeStamp((Long) graphProperties.getProperty("_stp_timestamp_start"));
            graphMetadata.setStartTimeStampNanos((Long) graphProperties.getProperty("_stp_timestamp_nanos_start", 0L));
            graphMetadata.setNodeCount((Long) graphProperties.getProperty(NODE_COUNT));
            graphMetadata.setEdgeCount((Long) graphProperties.getProperty(EDGE_COUNT));
            final String[] nodeTypes = getStringArray(graphProperties, NODE_TYPES);
            final String[] edgeLabels = getStringArray(graphProperties, EDGE_LABELS);
            for (final String propertyName : graphProperties.getPropertyKeys()) {
                // Keys without a store prefix, such as the _stp_ identity and timestamps, are
                // skipped.
                if (!propertyName.startsWith(METADATA_PREFIX) && !propertyName.startsWith(EXTRA_DATA_PREFIX) && !propertyName.startsWith(VIRTUAL_DATA_PREFIX)) {
                    continue;
                }
                final Object propertyValue = graphProperties.getProperty(propertyName);
                // Type counts are keyed by type name, so the whole remainder of the key is the
                // name.
                if (propertyName.startsWith(NODE_TYPE_COUNT_KEY_BASE)) {
                    final String nodeType = propertyName.substring(NODE_TYPE_COUNT_KEY_LENGTH);
                    getNodeType(graphMetadata, nodeType, true).setCount((Long) propertyValue);
                } else if (propertyName.startsWith(NODE_TYPE_PROPERTIES_KEY_BASE)) {
                    // For MD.NodeTypeProperties.3.first.name, the first dot after the base ends
                    // the index, giving 3 and the property first.name; property names may contain
                    // dots, type indices cannot.
                    final int delimPos = propertyName.indexOf('.', NODE_TYPE_PROPERTIES_KEY_LENGTH);
                    final int index = Integer.valueOf(propertyName.substring(NODE_TYPE_PROPERTIES_KEY_LENGTH, delimPos));
                    final String nodeType = nodeTypes[index];
                    final String property = propertyName.substring(delimPos + 1);
                    final long count = (Long) propertyValue;
                    getNodeType(graphMetadata, nodeType, true).setProperty(property, count);
                } else if (propertyName.startsWith(EDGE_LABEL_COUNT_KEY_BASE)) {
                    final String edgeLabel = propertyName.substring(EDGE_LABEL_COUNT_KEY_LENGTH);
                    getEdgeLabel(graphMetadata, edgeLabel).setCount((Long) propertyValue);
                } else if (propertyName.startsWith(EDGE_LABEL_NODES_KEY_BASE)) {
                    // For MD.EdgeLabelNodes.2.0.5, delim2Pos is the dot after 2 and delim3Pos the
                    // dot after 0, giving label index 2, source type index 0 and target type index
                    // 5, each looked up in the arrays read above.
                    final int delim2Pos = propertyName.indexOf('.', EDGE_LABEL_NODES_KEY_LENGTH);
                    final int delim3Pos = propertyName.indexOf('.', delim2Pos + 1);
                    final int labelIndex = Integer.valueOf(propertyName.substring(EDGE_LABEL_NODES_KEY_LENGTH, delim2Pos));
                    final String edgeLabel = edgeLabels[labelIndex];
                    final int fromNodeIndex = Integer.valueOf(propertyName.substring(delim2Pos + 1, delim3Pos));
                    final int toNodeIndex = Integer.valueOf(propertyName.substring(delim3Pos + 1));
                    final long count = (Long) propertyValue;
                    setEdgeToNode(graphMetadata, edgeLabel, nodeTypes[fromNodeIndex], nodeTypes[toNodeIndex], count);
                } else if (propertyName.startsWith(EDGE_LABEL_PROPERTIES_KEY_BASE)) {
                    final int delimPos = propertyName.indexOf('.', EDGE_LABEL_PROPERTIES_KEY_LENGTH);
                    final int index = Integer.valueOf(propertyName.substring(EDGE_LABEL_PROPERTIES_KEY_LENGTH, delimPos));
                    final String edgeLabel = edgeLabels[index];
                    final String property = propertyName.substring(delimPos + 1);
                    final long count = (Long) propertyValue;
                    getEdgeLabel(graphMetadata, edgeLabel).setProperty(property, count);
                } else if (propertyName.startsWith(NODE_PROPERTY_TYPE_KEY_BASE)) {
                    final String property = propertyName.substring(NODE_PROPERTY_TYPE_KEY_LENGTH);
                    getNodeProperty(graphMetadata, property, (String) propertyValue);
                } else if (propertyName.startsWith(NODE_PROPERTY_INDEX_KEY_BASE)) {
                    final String property = propertyName.substring(NODE_PROPERTY_INDEX_KEY_LENGTH);
                    // A stored 0 decodes to a null index type, and e.g. a stored 2 decodes to
                    // PropertyIndexType.values()[2], mirroring ordinalAsByte in setProperty.
                    final Byte b = (Byte) propertyValue;
                    getNodeProperty(graphMetadata, property, null).setIndexType((b == 0) ? null : PropertyIndexType.values()[b]);
                } else if (propertyName.startsWith(NODE_PROPERTY_COUNT_KEY_BASE)) {
                    final String property = propertyName.substring(NODE_PROPERTY_COUNT_KEY_LENGTH);
                    setNodePropertyCount(graphMetadata, property, (Long) propertyValue);
                } else if (propertyName.startsWith(EDGE_PROPERTY_TYPE_KEY_BASE)) {
                    final String property = propertyName.substring(EDGE_PROPERTY_TYPE_KEY_LENGTH);
                    getEdgeProperty(graphMetadata, property, (String) propertyValue);
                } else if (propertyName.startsWith(EDGE_PROPERTY_COUNT_KEY_BASE)) {
                    final String property = propertyName.substring(EDGE_PROPERTY_COUNT_KEY_LENGTH);
                    setEdgePropertyCount(graphMetadata, property, (Long) propertyValue);
                } else if (propertyName.startsWith(NODE_EXTRA_DATA_KEY_BASE)) { // TODO: push dependency down into NodeType and EdgeLabel
                    // For ED.Node.1.size, index 1 names the type in NODE_TYPES and size is the
                    // extra-data key; the stored value is passed through unchanged.
                    final int delimPos = propertyName.indexOf('.', NODE_EXTRA_DATA_KEY_LENGTH);
                    final int index = Integer.valueOf(propertyName.substring(NODE_EXTRA_DATA_KEY_LENGTH, delimPos));
                    final String nodeType = nodeTypes[index];
                    final String key = propertyName.substring(delimPos + 1);
                    getNodeType(graphMetadata, nodeType, true).putExtraDataItem(key, propertyValue);
                } else if (propertyName.startsWith(EDGE_EXTRA_DATA_KEY_BASE)) {
                    final int delimPos = propertyName.indexOf('.', EDGE_EXTRA_DATA_KEY_LENGTH);
                    final int index = Integer.valueOf(propertyName.substring(EDGE_EXTRA_DATA_KEY_LENGTH, delimPos));
                    final String edgeLabel = edgeLabels[index];
                    final String key = propertyName.substring(delimPos + 1);
                    getEdgeLabel(graphMetadata, edgeLabel).putExtraDataItem(key, propertyValue);
                } else if (propertyName.startsWith(NODE_VIRTUAL_DATA_KEY_BASE)) {
                    final int delimPos = propertyName.indexOf('.', NODE_VIRTUAL_DATA_KEY_LENGTH);
                    final int index = Integer.valueOf(propertyName.substring(NODE_VIRTUAL_DATA_KEY_LENGTH, delimPos));
                    final String nodeType = nodeTypes[index];
                    final String key = propertyName.substring(delimPos + 1);
                    // Virtual settings use the four-argument getNodeType, and its result must be a
                    // VirtualNodeTypeImpl or loading stops.
                    final NodeTypeImpl nodeType2 = getNodeType(graphMetadata, nodeType, true, true);
                    if (!(nodeType2 instanceof VirtualNodeTypeImpl)) {
                        throw new IllegalStateException("getNodeType did not return virtual node for type: " + nodeType);
                    }
                    ((VirtualNodeTypeImpl) nodeType2).setVirtualProperty(key, propertyValue);
                } else if (propertyName.startsWith(EDGE_VIRTUAL_DATA_KEY_BASE)) {
                    final int delimPos = propertyName.indexOf('.', EDGE_VIRTUAL_DATA_KEY_LENGTH);
                    final int index = Integer.valueOf(propertyName.substring(EDGE_VIRTUAL_DATA_KEY_LENGTH, delimPos));
                    final String edgeLabel = edgeLabels[index];
                    final String key = propertyName.substring(delimPos + 1);
                    // Virtual edge settings likewise require the looked-up label to be a
                    // VirtualEdgeLabelImpl.
                    final EdgeLabelImpl edgeLabel2 = getEdgeLabel(graphMetadata, edgeLabel, true);
                    if (!(edgeLabel2 instanceof VirtualEdgeLabelImpl)) {
                        throw new IllegalStateException("getEdgeLabel did not return virtual edge for label: " + edgeLabel);
                    }
                    ((VirtualEdgeLabelImpl) edgeLabel2).setVirtualProperty(key, propertyValue);
                } else {
                    // Remaining store keys are bookkeeping: the exact names listed and the
                    // prefixes tested below are skipped, and any other key aborts the load.
                    switch (propertyName) {
                        case NODE_TYPES: // This is an internal detail of metadata.
                        case EDGE_LABELS: // This is an internal detail of metadata.
                        case NODE_COUNT: // Set above
                        case EDGE_COUNT: // Set above
                        case NODE_EXTRA_DATA_KEY_SET_KEY_BASE: // extra data keys
                        case EDGE_EXTRA_DATA_KEY_SET_KEY_BASE: // extra data keys
                        case NODE_VIRTUAL_DATA_KEY_SET_KEY_BASE: // virtual config keys
                        case EDGE_VIRTUAL_DATA_KEY_SET_KEY_BASE: // virtual config keys
                            continue;
                        default:
                            // Index and key set entries are bookkeeping only.
                            if (!(propertyName.startsWith(NODE_TYPE_INDEX_KEY_BASE)
                                            || propertyName.startsWith(EDGE_LABEL_INDEX_KEY_BASE)
                                            || propertyName.startsWith(NODE_TYPE_COUNT_KEY_BASE)
                                            || propertyName.startsWith(EDGE_LABEL_COUNT_KEY_BASE)
                                            || propertyName.startsWith(NODE_EXTRA_DATA_KEY_SET_KEY_BASE)
                                            || propertyName.startsWith(EDGE_EXTRA_DATA_KEY_SET_KEY_BASE)
                            )) {
                                // An unknown key fails the whole load instead of being dropped, so
                                // a new kind of key written to the node must also be recognised by
                                // this parser.
                                throw new IllegalArgumentException("Unrecognized metadata property: " + propertyName + " (" + graphName + ")");
                            }
                            break;
                    }
                }
            }
            tx.success();
        } catch (final NotFoundException ex) {
            // A missing required property or a missing metadata node surfaces as a
            // MetadataException naming the graph.
            throw new MetadataException("Metadata store in corrupt state: " + graphName + ": " + ExceptionUtil.getMessage(ex), ex);
        }
        return graphMetadata;
    }

    /**
     * Brings Neo4j uniqueness constraints and indexes in line with the stored metadata in three
     * passes. It drops constraints for node types that no longer exist, drops plain indexes whose
     * property now has index type NONE, then creates any missing constraint and index. It finishes
     * by waiting until the indexes are online.
     */
    private void reconcileGraphSchema() {
        // On an HA replica it returns at once, so only a master or a non-HA database alters the
        // schema.
        if ((highlyAvailableGraphDatabase != null) && !highlyAvailableGraphDatabase.isMaster()) {
            return;
        }

        try (final Transaction tx = graph.beginTx()) {
            final GraphMetadataImpl graphMetadata = getSchema();
            for (final ConstraintDefinition constraint : graph.schema().getConstraints()) {
                // Labels starting with _stp are left alone; any other constraint must be
                // uniqueness on _stp_label alone, or getTypeForLabelConstraint throws.
                if (!constraint.getLabel().name().startsWith("_stp")) {
                    final String type = getTypeForLabelConstraint(constraint).name();
                    if (!graphMetadata.getNodeTypes().containsKey(type)) {
                        constraint.drop();
                    }
                }
            }
            for (final IndexDefinition index : graph.schema().getIndexes()) {
                // Indexes that back constraints are skipped here; they go with their constraint.
                if (!index.isConstraintIndex()) {
                    final String type = index.getLabel().name();
                    // Each index must cover exactly one property key; the _stp_index_ prefix is
                    // stripped so the lookup uses the visible property name, e.g. _stp_index_name
                    // is checked as name.
                    final String indexedPropertyName = (String) CollectionUtils.getSingle(index.getPropertyKeys());
                    final String propertyName = indexedPropertyName.startsWith("_stp_index_")
                            ? indexedPropertyName.substring("_stp_index_".length())
                            : indexedPropertyName;
                    final PropertyIndexType indexType = graphMetadata.getIndexTypeForNodeProperty(type, propertyName);
                    if (indexType == PropertyIndexType.NONE) {
                        index.drop();
                    }
                }
            }
            for (final NodeTypeImpl nodeType : graphMetadata.getNodeTypes().values()) {
                // A node type gets a uniqueness constraint on _stp_label for its label only when
                // no constraint exists on that label; the constraint list is read again for each
                // type.
                boolean present = StreamSupport.stream(graph.schema().getConstraints().spliterator(), false)
                        .filter(constraintDefinition -> constraintDefinition.getLabel().name().equals(nodeType.getType()))
                        .findAny()
                        .isPresent();
                if (!present) {
                    graph.schema().constraintFor(Label.label(nodeType.getType())).assertPropertyIsUnique("_stp_label").create();
                }
                for (final GraphPropertyImpl property : nodeType.getProperties().values()) {
                    // The per-type property entry carries only a count, so type and index type
                    // come from the graph-wide node property of the same name.
                    final TypedGraphPropertyImpl typedGraphProperty = (TypedGraphPropertyImpl) graphMetadata.getNodeProperties().get(property.getName());
                    final PropertyIndexType indexType = typedGraphProperty.getIndexType();
                    // Any index type other than NONE needs an index on this type's label, on
                    // either the plain or the _stp_index_ property.
                    if (indexType != PropertyIndexType.NONE) {
                        // Case-insensitive and bigdecimal properties are indexed on a separate "_stp_index_" property.
                        final String indexedPropertyName = (indexType == PropertyIndexType.CASEINSENSITIVE) || typedGraphProperty.getType().equals("bigdecimal")
                                ? "_stp_index_" + property.getName()
                                : property.getName();
                        // The index is created only when none exists for this label on the chosen
                        // key, so a repeated reconcile leaves existing indexes in place.
                        present = StreamSupport.stream(graph.schema().getIndexes().spliterator(), false)
                                .filter(indexDefinition -> indexDefinition.getLabel().name().equals(nodeType.getType()))
                                .filter(indexDefinition -> ((String) CollectionUtils.getSingle(indexDefinition.getPropertyKeys())).equals(indexedPropertyName))
                                .findAny()
                                .isPresent();
                        if (!present) {
                            graph.schema().indexFor(Label.label(nodeType.getType()))
                                    .on(indexedPropertyName)
                                    .create();
                        }
                    }
                }
            }
            tx.success();
        }

        // Waiting happens in a new transaction after the schema transaction has committed, because
        // new indexes only start populating once committed; this transaction writes nothing and is
        // never marked successful.
        try (final Transaction ignored = graph.beginTx()) {
            waitForIndexesOnline();
        }
    }

    /**
     * Returns a constraint's label after checking that it has the shape reconcileGraphSchema
     * creates: a uniqueness constraint on the single key _stp_label.
     */
    private Label getTypeForLabelConstraint(final ConstraintDefinition constraint) {
        if (constraint.getConstraintType() != ConstraintType.UNIQUENESS) {
            throw new IllegalStateException("Expected uniqueness type for constraint " + constraint);
        }
        if (!CollectionUtils.hasOnly(constraint.getPropertyKeys(), "_stp_label")) {
            throw new IllegalStateException("Expected _stp_label property for constraint " + constraint);
        }
        return constraint.getLabel();
    }

    /**
     * Waits in rounds of WAIT_INDEX_ONLINE seconds and logs progress for incomplete indexes after
     * each timeout. There is no overall limit; it returns once every index is online, and throws
     * once an index has failed to populate.
     */
    private void waitForIndexesOnline() {
        final long time = System.currentTimeMillis();

        boolean completed = false;
        while (!completed) {
            try {
                // Throws IllegalStateException when the indexes are not all online within this
                // round.
                graph.schema().awaitIndexesOnline(WAIT_INDEX_ONLINE, TimeUnit.SECONDS);
                completed = true;
            } catch (final IllegalStateException notOnline) {
                // Not online yet: log progress and wait again, unless an index failed.
                for (final IndexDefinition index : graph.schema().getIndexes()) {
                    // A FAILED index will never come online, so the wait ends with its failure
                    // reason and the timeout as cause.
                    if (graph.schema().getIndexState(index) == Schema.IndexState.FAILED) {
                        throw new IllegalStateException("Index for label " + index.getLabel() + " on " + CollectionUtils.toString(index.getPropertyKeys()) + " failed: " + graph.schema().getIndexFailure(index), notOnline);
                    }
                    // Only indexes below 100 percent are logged, e.g. one at 42.5 is reported as
                    // 42.5% complete.
                    final IndexPopulationProgress indexPopulationProgress = graph.schema().getIndexPopulationProgress(index);
                    final float percentage = indexPopulationProgress.getCompletedPercentage();
                    if (percentage < 100.0F) {
                        log.warn("Index for label " + index.getLabel() + " on " + CollectionUtils.toString(index.getPropertyKeys()) + " " + percentage + "% complete.");
                    }
                }
            }
        }
        final long duration = System.currentTimeMillis() - time;
        // Integer division reports whole seconds, so 2500 ms logs 2 seconds, and a run of one
        // second or less logs nothing.
        if (duration > 1000L) {
            log.warn("Alter schema took " + (duration / 1000L) + " seconds.");
        }
    }

    /**
     * Writes each virtual setting of the type or label at index as VD.<Node or
     * Edge>.<index>.<key>, holding the setting's value field. Nothing is removed here, because
     * resetInTx has already cleared every VD. key. A null map writes nothing.
     */
    private void setVirtualProperties(final PropertyContainer graphProperties,
                                      final int index,
                                      final Map<String, GraphVirtualPropertyImpl> virtualProperties,
                                      final StringBuilder virtualDataKeySetKeyBuilder,
                                      final int virtualDataKeySetKeyLength,
                                      final StringBuilder virtualDataKeyBuilder,
                                      final int virtualDataKeyLength
    ) {
        if (virtualProperties != null) {
            virtualDataKeySetKeyBuilder.setLength(virtualDataKeySetKeyLength);
            virtualDataKeyBuilder.setLength(virtualDataKeyLength);
            // The index part is appended once and its end remembered, so each pass only cuts back
            // to e.g. VD.Node.4. and appends the key.
            final int virtualDataKeyBaseLength = virtualDataKeyBuilder.append(index).append('.').length();

            for (final Map.Entry<String, ? extends GraphVirtualPropertyImpl> virtualPropertyEntry : virtualProperties.entrySet()) {
                final String virtualDataKey = virtualPropertyEntry.getKey();
                final GraphVirtualPropertyImpl virtualDataValue = virtualPropertyEntry.getValue();
                virtualDataKeyBuilder.setLength(virtualDataKeyBaseLength);
                graphProperties.setProperty(virtualDataKeyBuilder.append(virtualDataKey).toString(), virtualDataValue.value);
            }
        }
    }

    /**
     * Writes the extra data of the type or label at nodeTypeIndex and keeps its key set in step.
     * With an earlier key set {a, b} and new data {b, c}, it writes b and c, removes a, and stores
     * [b, c] as the new key set. On the first write for an index after clearStore, the earlier set
     * is empty.
     */
    private void setExtraData(final PropertyContainer graphProperties,
                              final int nodeTypeIndex,
                              final Map<String, Object> extraData,
                              final StringBuilder extraDataKeySetKeyBuilder,
                              final int extraDataKeySetKeyLength,
                              final StringBuilder extraDataKeyBuilder,
                              final int extraDataKeyLength
    ) {
        if (extraData != null) {
            extraDataKeySetKeyBuilder.setLength(extraDataKeySetKeyLength);
            final String extraDataKeySetKey = extraDataKeySetKeyBuilder.append(nodeTypeIndex).toString();
            // The earlier keys are copied into a mutable set so that keys still present can be
            // struck off as they are written.
            final Set<String> extraDataKeySet = new HashSet<>(Arrays.asList(getStringArray(graphProperties, extraDataKeySetKey)));
            extraDataKeyBuilder.setLength(extraDataKeyLength);
            final int nodeExtraDataKeyBaseLength = extraDataKeyBuilder.append(nodeTypeIndex).append('.').length();

            for (final Map.Entry<String, Object> extraDataEntry : extraData.entrySet()) {
                final String extraDataKey = extraDataEntry.getKey();
                final Object extraDataValue = extraDataEntry.getValue();
                extraDataKeyBuilder.setLength(nodeExtraDataKeyBaseLength);
                graphProperties.setProperty(extraDataKeyBuilder.append(extraDataKey).toString(), extraDataValue);
                extraDataKeySet.remove(extraDataKey); // Keys left in the set are removed below.
            }
            for (final String extraDataKey : extraDataKeySet) { // remaining elements were unmatched
                extraDataKeyBuilder.setLength(nodeExtraDataKeyBaseLength);
                graphProperties.removeProperty(extraDataKeyBuilder.append(extraDataKey).toString());
            }
            graphProperties.setProperty(extraDataKeySetKey, extraData.keySet().toArray(new String[extraData.size()]));
        }
    }

    /**
     * Stores one node type: its count under its name, its index (appended to NODE_TYPES if new),
     * its per-property counts, then its extra data and virtual settings under that index. Extra
     * data is skipped when empty, which leaves the type without a key-set entry.
     */
    private void setNodeType(final PropertyContainer graphProperties, final NodeTypeImpl nodeType) {
        final String type = nodeType.getType();
        nodeTypeCountKeyBuilder.setLength(NODE_TYPE_COUNT_KEY_LENGTH);
        increasePropertyBy(graphProperties, nodeTypeCountKeyBuilder.append(type), nodeType.getCount());

        final Integer nodeTypeIndex = getNodeTypeIndex(graphProperties, type, true, false);

        setProperties(graphProperties, nodeTypeIndex, nodeType.getProperties(), nodeTypePropertyKeyBuilder, NODE_TYPE_PROPERTIES_KEY_LENGTH);
        if ((nodeType.getExtraData() != null) && !nodeType.getExtraData().isEmpty()) {
            setExtraData(graphProperties, nodeTypeIndex, nodeType.getExtraData(), nodeExtraDataKeySetKeyBuilder, NODE_EXTRA_DATA_KEY_SET_KEY_LENGTH, nodeExtraDataKeyBuilder, NODE_EXTRA_DATA_KEY_LENGTH);
        }

        if (nodeType instanceof VirtualNodeTypeImpl) {
            final VirtualNodeTypeImpl virtualNodeType = (VirtualNodeTypeImpl) nodeType;
            setVirtualProperties(graphProperties, nodeTypeIndex, virtualNodeType.getVirtualSettings(), nodeVirtualDataKeySetKeyBuilder, NODE_VIRTUAL_DATA_KEY_SET_KEY_LENGTH, nodeVirtualDataKeyBuilder, NODE_VIRTUAL_DATA_KEY_LENGTH);
        }
    }

    /**
     * Stores one edge label the same way as setNodeType, plus one count per source and target type
     * pair. Endpoint types not yet listed are appended to NODE_TYPES, so an edge can give a type
     * an index that has no NodeTypeCount entry.
     */
    private void setEdgeLabel(final PropertyContainer graphProperties, final EdgeLabelImpl edgeLabel) {
        final String label = edgeLabel.getLabel();
        edgeLabelCountKeyBuilder.setLength(EDGE_LABEL_COUNT_KEY_LENGTH);
        increasePropertyBy(graphProperties, edgeLabelCountKeyBuilder.append(label), edgeLabel.getCount());

        final boolean hasToNodes = !edgeLabel.getToNodesMap().isEmpty();

        final int edgeLabelIndex = getEdgeLabelIndex(graphProperties, label, true, false);

        if (hasToNodes) {
            edgeLabelNodesKeyBuilder.setLength(EDGE_LABEL_NODES_KEY_LENGTH);
            // The key is built in layers: MD.EdgeLabelNodes.<label>. is kept, <from>. is appended
            // for each source type, then <to> for each target, and each layer cuts back to the one
            // before.
            final int edgeLabelNodeKey1Length = edgeLabelNodesKeyBuilder.append(edgeLabelIndex).append('.').length();
            for (final Map.Entry<String, ToNodesImpl> toNodesEntry : edgeLabel.getToNodesMap().entrySet()) {
                final String fromNodeType = toNodesEntry.getKey(); // source type.

                final int fromNodeTypeIndex = getNodeTypeIndex(graphProperties, fromNodeType, true, false);

                edgeLabelNodesKeyBuilder.setLength(edgeLabelNodeKey1Length);
                final int edgeLabelNodeKey2Length = edgeLabelNodesKeyBuilder.append(fromNodeTypeIndex).append('.').length();
                final ToNodesImpl toNodesChanges = toNodesEntry.getValue();
                final ToNodesImpl newToNodes = new ToNodesImpl();
                for (final Map.Entry<String, Long> countMapChangesEntry : toNodesChanges.getCountMap().entrySet()) {
                    final String toNodeType = countMapChangesEntry.getKey();
                    final int toNodeTypeIndex = getNodeTypeIndex(graphProperties, toNodeType, true, false);
                    final Long toNodesCountChange = countMapChangesEntry.getValue();
                    edgeLabelNodesKeyBuilder.setLength(edgeLabelNodeKey2Length);
                    // Counts accumulate per pair key; after clearStore the first write stores the
                    // given count.
                    final long newToNodesCount = increasePropertyBy(graphProperties, edgeLabelNodesKeyBuilder.append(toNodeTypeIndex), toNodesCountChange);
                    newToNodes.getCountMap().put(toNodeType, newToNodesCount);
                }
            }
        }

        setProperties(graphProperties, edgeLabelIndex, edgeLabel.getProperties(), edgeLabelPropertyKeyBuilder, EDGE_LABEL_PROPERTIES_KEY_LENGTH);
        if ((edgeLabel.getExtraData() != null) && !edgeLabel.getExtraData().isEmpty()) {
            setExtraData(graphProperties, edgeLabelIndex, edgeLabel.getExtraData(), edgeExtraDataKeySetKeyBuilder, EDGE_EXTRA_DATA_KEY_SET_KEY_LENGTH, edgeExtraDataKeyBuilder, EDGE_EXTRA_DATA_KEY_LENGTH);
        }

        if (edgeLabel instanceof VirtualEdgeLabelImpl) {
            final VirtualEdgeLabelImpl virtualEdgeLabel = (VirtualEdgeLabelImpl) edgeLabel;
            setVirtualProperties(graphProperties, edgeLabelIndex, virtualEdgeLabel.virtualSettings, edgeVirtualDataKeySetKeyBuilder, EDGE_VIRTUAL_DATA_KEY_SET_KEY_LENGTH, edgeVirtualDataKeyBuilder, EDGE_VIRTUAL_DATA_KEY_LENGTH);
        }
    }

    /**
     * Adds each property's count under <base><typeIndex>.<name>, e.g.
     * MD.EdgeLabelProperties.1.weight for label index 1; an empty map writes nothing.
     */
    private void setProperties(final PropertyContainer graphProperties, final int typeIndex, final Map<String, GraphPropertyImpl> properties, final StringBuilder typePropertyKeyBuilder, final int typePropertiesKeyLength) {
        if (!properties.isEmpty()) {
            typePropertyKeyBuilder.setLength(typePropertiesKeyLength);
            final int typePropertyKeyBaseLength = typePropertyKeyBuilder.append(typeIndex).append('.').length();
            for (final GraphPropertyImpl property : properties.values()) {
                typePropertyKeyBuilder.setLength(typePropertyKeyBaseLength);
                increasePropertyBy(graphProperties, typePropertyKeyBuilder.append(property.getName()), property.getCount());
            }
        }
    }

    /**
     * Node properties carry a type, an index type and a count.
     */
    private void setNodeProperty(final PropertyContainer graphProperties, final TypedGraphPropertyImpl propertyChange) {
        setProperty(graphProperties, "Entity", propertyChange,
                nodePropertyTypeKeyBuilder, NODE_PROPERTY_TYPE_KEY_LENGTH,
                nodePropertyIndexKeyBuilder, NODE_PROPERTY_INDEX_KEY_LENGTH,
                nodePropertyCountKeyBuilder, NODE_PROPERTY_COUNT_KEY_LENGTH);
    }

    /**
     * Edge properties pass no index builder, so no index type is stored for them and loadSchema
     * never meets an edge index key.
     */
    private void setEdgeProperty(final PropertyContainer graphProperties, final TypedGraphPropertyImpl propertyChange) {
        setProperty(graphProperties, "Relationship", propertyChange,
                edgePropertyTypeKeyBuilder, EDGE_PROPERTY_TYPE_KEY_LENGTH,
                null, 0,
                edgePropertyCountKeyBuilder, EDGE_PROPERTY_COUNT_KEY_LENGTH);
    }

    /**
     * Writes a property's type, optional index type and count. A null type or index type is
     * accepted only when the property's type key already exists, so a new property must arrive
     * with its type. A non-null type is written before the index check, so that check can only
     * fail when the type is null too.
     */
    private void setProperty(final PropertyContainer graphProperties,
                             final String elementType,
                             final TypedGraphPropertyImpl propertyChange,
                             final StringBuilder propertyTypeKeyBuilder,
                             final int propertyTypeKeyLength,
                             final StringBuilder propertyIndexKeyBuilder,
                             final int propertyIndexKeyLength,
                             final StringBuilder propertyCountKeyBuilder,
                             final int propertyCountKeyLength
    ) {
        final String name = propertyChange.getName();
        propertyTypeKeyBuilder.setLength(propertyTypeKeyLength);
        final String propertyTypeKey = propertyTypeKeyBuilder.append(name).toString();
        final String type = propertyChange.getType();
        if (type == null) {
            if (!graphProperties.hasProperty(propertyTypeKey)) {
                throw new IllegalArgumentException("Cannot create new " + elementType + " Property (" + propertyTypeKey + ") with null type (" + graphName + ")");
            }
        } else {
            checkPropertySet(graphProperties, propertyTypeKey, type);
        }

        if (propertyIndexKeyBuilder != null) {
            if (propertyChange.getIndexType() == null) {
                if (!graphProperties.hasProperty(propertyTypeKey)) {
                    throw new IllegalArgumentException("Cannot create new " + elementType + " Property (" + propertyTypeKey + ") with null PropertyIndexType (" + graphName + ")");
                }
            } else {
                propertyIndexKeyBuilder.setLength(propertyIndexKeyLength);
                // Stored as the ordinal byte that loadSchema maps back through
                // PropertyIndexType.values().
                graphProperties.setProperty(propertyIndexKeyBuilder.append(name).toString(), propertyChange.getIndexType().ordinalAsByte());
            }
        }

        propertyCountKeyBuilder.setLength(propertyCountKeyLength);
        increasePropertyBy(graphProperties, propertyCountKeyBuilder.append(name), propertyChange.getCount());
    }

    /**
     * Resolves a type name to its NODE_TYPES position through its MD.NodeTypeIndex.<type> key.
     * When the key is missing and createIfMissing is set, the name is appended and its new
     * position recorded: with NODE_TYPES [A, B], adding C yields 2. It returns null when the key
     * is missing and not created, and failIfExists turns an existing entry into
     * IllegalStateException.
     */
    private Integer getNodeTypeIndex(final PropertyContainer graphProperties, final String type, final boolean createIfMissing, final boolean failIfExists) {
        nodeTypeIndexKeyBuilder.setLength(NODE_TYPE_INDEX_KEY_LENGTH);
        final String nodeTypeIndexKey = nodeTypeIndexKeyBuilder.append(type).toString();
        Integer index = null;
        if (graphProperties.hasProperty(nodeTypeIndexKey)) {
            if (failIfExists) {
                throw new IllegalStateException("Node type already defined in metadata store: " + type + " (" + graphName + ")");
            } else {
                index = (Integer) graphProperties.getProperty(nodeTypeIndexKey);
            }
        } else if (createIfMissing) {
            index = addStringToArray(graphProperties, NODE_TYPES, type);
            graphProperties.setProperty(nodeTypeIndexKey, index);
        }
        return index;
    }

    /**
     * Same as getNodeTypeIndex, but for edge labels over EDGE_LABELS; the index is stored as an
     * int, so the Integer cast on read matches.
     */
    private Integer getEdgeLabelIndex(final PropertyContainer graphProperties, final String label, final boolean createIfMissing, final boolean failIfExists) {
        edgeLabelIndexKeyBuilder.setLength(EDGE_LABEL_INDEX_KEY_LENGTH);
        final String edgeLabelIndexKey = edgeLabelIndexKeyBuilder.append(label).toString();
        Integer index = null;
        if (graphProperties.hasProperty(edgeLabelIndexKey)) {
            if (failIfExists) {
                throw new IllegalStateException("Edge label already defined in metadata store: " + label + " (" + graphName + ")");
            } else {
                index = (Integer) graphProperties.getProperty(edgeLabelIndexKey);
            }
        } else if (createIfMissing) {
            index = addStringToArray(graphProperties, EDGE_LABELS, label);
            graphProperties.setProperty(edgeLabelIndexKey, (int) index);
        }
        return index;
    }

    /**
     * Writes only a non-null value; null leaves any existing entry unchanged.
     */
    private void checkPropertySet(final PropertyContainer graphProperties, final String propertyName, final String value) {
        if (value != null) {
            graphProperties.setProperty(propertyName, value);
        }
    }

    /**
     * Adds to MD.NodeCount; the next method does the same for MD.EdgeCount.
     */
    private long increaseNodeCountBy(final PropertyContainer graphProperties, final long nodeCount) {
        return increasePropertyBy(graphProperties, NODE_COUNT, nodeCount);
    }

    private long increaseEdgeCountBy(final PropertyContainer graphProperties, final long edgeCount) {
        return increasePropertyBy(graphProperties, EDGE_COUNT, edgeCount);
    }

    private long increasePropertyBy(final PropertyContainer graphProperties, final StringBuilder propertyName, long count) {
        return increasePropertyBy(graphProperties, propertyName.toString(), count);
    }

    /**
     * Adds count to a long property and returns the result. An absent key, read as the -1 default,
     * is set to count even when count is 0; a present value is rewritten only for a non-zero
     * count. From absent, +5 gives 5, +3 then gives 8, and +0 returns 8 without a write. A stored
     * value of exactly -1 is treated as absent. The stored value must be a Long, or the cast
     * throws.
     */
    private long increasePropertyBy(final PropertyContainer graphProperties, final String propertyName, final long count) {
        final Object currentValue = graphProperties.getProperty(propertyName, -1L);
        if ((long) currentValue == -1L) {
            graphProperties.setProperty(propertyName, count);
            return count;
        } else {
            long currentCount = (long) currentValue;
            if (count != 0) {
                graphProperties.setProperty(propertyName, currentCount += count);
            }
            return currentCount;
        }
    }

    /**
     * Returns the stored array, or an empty one when the key is absent; it is static because it
     * needs no instance state.
     */
    static String[] getStringArray(final PropertyContainer graphProperties, final String key) {
        return graphProperties.hasProperty(key)
                ? (String[]) graphProperties.getProperty(key)
                : new String[0];
    }

    /**
     * Appends value by copying into an array one element longer and returns the new position. The
     * array must already exist, which resetInTx ensures by writing empty arrays first. Duplicates
     * are not checked here; both callers check the index key before appending.
     */
    private int addStringToArray(final PropertyContainer graphProperties, final String propertyName, final String value) {
        if (graphProperties.hasProperty(propertyName)) {
            final String[] values = (String[]) graphProperties.getProperty(propertyName);
            final int index = values.length;
            final String[] temp = new String[index + 1];
            System.arraycopy(values, 0, temp, 0, index);
            temp[index] = value;
            graphProperties.setProperty(propertyName, temp);
            return index;
        } else {
            throw new IllegalStateException("Model metadata missing required property: " + graphName + ":" + propertyName + " (" + graphName + ")");
        }
    }

    /**
     * This and the counter methods below forward to the wrapped manager when one is set and
     * otherwise do nothing.
     */
    @Override
    public void updateCounters(final String graphName, final GraphMetadataImpl graphMetadata) {
        if (graphCounterManager != null) {
            graphCounterManager.updateCounters(graphName, graphMetadata);
        }
    }

    @Override
    public void updateCashedCounters(final String graphName, final GraphMetadataImpl graphMetadata) {
        if (graphCounterManager != null) {
            graphCounterManager.updateCashedCounters(graphName, graphMetadata);
        }
    }

    @Override
    public void updateDatabaseCounters(String graphName, GraphMetadataImpl graphMetadata) {
        if (graphCounterManager != null) {
            graphCounterManager.updateDatabaseCounters(graphName, graphMetadata);
        }
    }

    /**
     * Without a manager, an empty GraphCounts is returned rather than null.
     */
    @Override
    public GraphCounts getCounters(String graphName, GraphMetadataImpl graphMetadata) {
        if (graphCounterManager != null) {
            return graphCounterManager.getCounters(graphName, graphMetadata);
        } else {
            return new GraphCounts();
        }
    }

    @Override
    public void closeGraph(final String graphName) {
        if (graphCounterManager != null) {
            graphCounterManager.closeGraph(graphName);
        }
    }

    @Override
    public void refreshCounters(final String graphName, final GraphMetadataImpl graphMetadata) {
        if (graphCounterManager != null) {
            graphCounterManager.refreshCounters(graphName, graphMetadata);
        }
    }

    @Override
    public void setSerializedStore(final String graphName, final SerializedStore serializedStore) {
        if (graphCounterManager != null) {
            graphCounterManager.setSerializedStore(graphName, serializedStore);
        }
    }

    /**
     * Label that marks the live metadata node; snapshot nodes are created without a label.
     */
    private enum MetadataStoreLabel implements Label {
        STP_MD_ID_LABEL
    }

    /**
     * Result of replaceStore, where persisted is always passed as true; schemaChanged tells
     * replaceStoreComplete whether to reconcile.
     */
    private class NeoReplaceStoreResult implements MetadataStore.ReplaceStoreResult {
        private boolean persisted;
        private boolean schemaChanged;

        NeoReplaceStoreResult(final boolean persisted, final boolean schemaChanged) {
            this.persisted = persisted;
            this.schemaChanged = schemaChanged;
        }

        @Override
        public boolean wasPersisted() {
            return persisted;
        }

        boolean isSchemaChanged() {
            return schemaChanged;
        }
    }
}
