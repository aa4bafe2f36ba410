package com.g1.dcg.graph.neo4j;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.audit.GraphAuditEventManager;
import com.g1.dcg.graph.cache.CacheProvider;
import com.g1.dcg.graph.cache.impl.GraphCacheException;
import com.g1.dcg.graph.event.GraphEventManager;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.neo4j.config.NeoConfiguration;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.lock.AutoDestroyingLockFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.backup.OnlineBackupSettings;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.unsafe.batchinsert.BatchInserter;
import org.neo4j.unsafe.batchinsert.BatchInserters;
import org.neo4j.unsafe.batchinsert.BatchRelationship;

/**
 * Graph of a model borrowed for an initial load. The store is held by a Neo4j batch inserter,
 * through which the loader writes nodes and relationships directly, without transactions. The
 * metadata store stays empty while the inserter holds the store; on stop the inserter is shut down
 * and, for a new or cleared store, the metadata is written into the store, so that the model then
 * opens as a normal graph.
 * <p>
 * A loader may also write through the graph interface. Each node written is kept, per node type,
 * in a cache of node ids by name and in a Bloom filter of the names. A lookup that the cache
 * misses gives null (a new node) when the filter rules the name out and the store was empty;
 * otherwise the node may exist, and a node with id -1 is returned so that the loader can defer it
 * to an update after the load.
 */
class NeoInserter extends AbstractGraph implements BatchTxGraph {

    private static final Log log = LogFactory.getLog(NeoInserter.class);

    /**
     * The id of a node that may exist but is not in the cache.
     */
    private static final long UNKNOWN_ID = -1L;

    /**
     * Writes straight into the store; read by the import stage.
     */
    final BatchInserter batchInserter;

    /**
     * True when the store existed and was not cleared, so it already holds the model's metadata.
     */
    private final boolean graphExists;

    private final NeoInserterMetadataStore inserterMetadataStore;

    private final GraphEventManager graphEventManager = new GraphEventManager();

    /**
     * The metadata read from the existing model before it was stopped for the load.
     */
    private GraphMetadataImpl initialMetadata;

    /**
     * True between startBatch and finish, while a metadata transaction is open.
     */
    private boolean inBatch = false;

    private boolean stopped = false;

    private final GraphSecurity modelSecurity;

    private final CacheProvider<String, Long> cacheProvider;

    private final Map<String, NodeTypeCache> nodeTypeCaches = new HashMap<>();

    /**
     * Start time of the open metadata transaction, stamped on new elements when history is kept.
     */
    private long timestamp;

    private long timestampNanos;

    NeoInserter(String name, String graphDir, String physicalPath, boolean graphExists, AutoDestroyingLockFactory lockFactory,
            GraphSecurity modelSecurity, GraphEngineSettingsManager graphEngineSettingsManager, GraphCounterManager graphCounterManager,
            CacheProvider<String, Long> cacheProvider) {
        // The write lock is named after the model, e.g. "HUB/orders/writeLock/" for model orders.
        super(name, lockFactory.createReadWriteLock("HUB/" + name + "/writeLock/", true), graphEngineSettingsManager);
        this.graphExists = graphExists;
        this.modelSecurity = modelSecurity;
        this.cacheProvider = cacheProvider;
        NeoConfiguration neoConfiguration = NeoConfiguration.createNeoConfiguration(name, graphDir, physicalPath, null,
                NeoConfiguration.NEO4J_CONFIG_SELECTION_POLICY.USE_MODEL_CONFIG_FIRST);
        setConfiguration(neoConfiguration);
        // The inserter takes a String map, so the properties are copied; stringPropertyNames also
        // includes defaults of the Properties.
        Map<String, String> config = new HashMap<>();
        for (String key : neoConfiguration.getProperties().stringPropertyNames()) {
            config.put(key, neoConfiguration.getProperties().getProperty(key));
        }
        try {
            // Holds the store at physicalPath until stop; a normal database cannot open it
            // meanwhile.
            batchInserter = BatchInserters.inserter(new File(physicalPath), config);
        } catch (IOException | RuntimeException e) {
            throw new GraphException("Problem opening Neo4j model for initial load: " + physicalPath + " (" + ExceptionUtil.getMessage(e) + ')', e);
        }
        inserterMetadataStore = new NeoInserterMetadataStore(name, graphCounterManager);
        // Counters and metadata go to the inserter store while the load runs.
        metadataStore = inserterMetadataStore;
    }

    void setInitialMetadata(GraphMetadataImpl initialMetadata) {
        this.initialMetadata = initialMetadata;
    }

    /**
     * The metadata the load starts from: that of the existing model when appending, since the store
     * cannot be read while the inserter holds it; otherwise the metadata manager's schema, which is
     * empty for a new model and the previous schema without counts for a cleared one.
     */
    GraphMetadataImpl getStartingMetadata() {
        // Appending with no initial metadata set falls back to the manager's schema.
        if (graphExists && initialMetadata != null) {
            return initialMetadata;
        }
        return graphMetadataManager.getGraphSchema();
    }

    @Override
    public GraphEventManager getGraphEventManager() {
        return graphEventManager;
    }

    /**
     * Opens a metadata transaction, finishing any open one first; the metadata manager records
     * schema changes in it.
     */
    @Override
    public void startBatch() {
        // Only one metadata transaction is open at a time; the open one is committed before the
        // next begins.
        finish();
        // Stamped on every element created in this transaction when history is kept.
        timestamp = System.currentTimeMillis();
        timestampNanos = System.nanoTime();
        graphEventManager.transactionStart();
        inBatch = true;
    }

    /**
     * Commits the open metadata transaction and opens the next one.
     */
    @Override
    public void commit() {
        // startBatch calls finish again, which does nothing here since inBatch is now false.
        finish();
        startBatch();
    }

    /**
     * Operations are not counted: the inserter writes without transactions.
     */
    @Override
    public void newOperation() {
    }

    /**
     * Commits the open metadata transaction, if any, into the metadata manager's cache.
     */
    @Override
    public void finish() {
        if (!inBatch) {
            return;
        }
        // Cleared before the events run, so a throw below leaves no transaction open and the next
        // finish does nothing.
        inBatch = false;
        RuntimeException exception = null;
        // A failure in success or beforeCommit turns into transactionFailure; transactionFinish
        // runs in every case; the first error is thrown with later ones attached.
        try {
            graphEventManager.transactionSuccess();
            graphEventManager.beforeCommit();
        } catch (RuntimeException e) {
            exception = e;
            try {
                graphEventManager.transactionFailure();
            } catch (RuntimeException e2) {
                exception.addSuppressed(e2);
            }
        } finally {
            try {
                graphEventManager.transactionFinish();
            } catch (RuntimeException e) {
                exception = ExceptionUtil.addRuntimeException(exception, e);
            }
        }
        ExceptionUtil.throwNonNull(exception);
    }

    /**
     * transactionFinish runs even when transactionFailure throws.
     */
    private void failBatch() {
        inBatch = false;
        try {
            graphEventManager.transactionFailure();
        } finally {
            graphEventManager.transactionFinish();
        }
    }

    @Override
    public void setNodeIndexTypes() {
        // Opens a transaction when none is open, so the index type changes are recorded.
        if (!inBatch) {
            startBatch();
        }
        try {
            graphMetadataManager.setNodeIndexTypes();
        } catch (RuntimeException e) {
            try {
                // Errors from failing the transaction are attached to the original, which is
                // thrown.
                failBatch();
            } catch (RuntimeException e2) {
                e.addSuppressed(e2);
            }
            throw e;
        }
        // Leaves a new transaction open, as commit always does.
        commit();
    }

    /**
     * Looks the node up among the nodes this load has written; no lock is taken, since the
     * inserter holds the store alone. A node the cache misses is new (null) when the store was
     * empty and the Bloom filter of its type rules the name out; otherwise it may exist, and a node
     * with id -1 is returned.
     */
    @Override
    public NodeInterface getNode(String stpId, boolean lockForWrite) {
        // stpId is "type:name", e.g. "Person:alice" gives type Person and name alice; only the
        // first colon splits, so "a:b:c" gives name "b:c". Without a colon substring throws
        // StringIndexOutOfBoundsException.
        int separator = stpId.indexOf(':');
        String name = stpId.substring(separator + 1);
        NodeTypeCache nodeTypeCache = getNodeTypeCache(stpId.substring(0, separator));
        Long id = nodeTypeCache.getNodeIdByStpId(name);
        if (id != null) {
            return new IngestNode(id, stpId, batchInserter);
        }
        // A Bloom filter has no false negatives, so its no is final; for an existing store the
        // cache holds only this load's nodes, so a miss proves nothing.
        if (!graphExists && !nodeTypeCache.mightContain(name)) {
            return null;
        }
        return new IngestNode(UNKNOWN_ID, stpId, batchInserter);
    }

    /**
     * Creates the node without looking for an existing one, and caches its id under its name.
     */
    @Override
    public Object addNodeUnsafe(NodeInterface node, CachingSecurity cachingSecurity) {
        // With no security given, checks are made against the model's own security.
        cachingSecurity = cachingSecurity == null ? new CachingSecurity(modelSecurity) : cachingSecurity;
        String type = node.getType();
        // The type is checked before any property, so a refused type writes nothing.
        cachingSecurity.checkCreate(nodeIdGenerator.getTypeId(type));
        Map<String, Object> properties = new HashMap<>();
        for (String key : node.keySet()) {
            Object primitiveValue = NeoUtils.convertPropertyValueToPrimitiveType(key, node.get(key));
            // Empty values are neither stored, permission-checked nor announced.
            if (!isEmpty(primitiveValue)) {
                cachingSecurity.checkCreate(nodeIdGenerator.getPropertyId(key));
                cachingSecurity.checkCreate(nodeIdGenerator.getTypePropertyId(type, key));
                properties.put(key, primitiveValue);
                // An indexed property also gets a second copy under its index key, built from the
                // same value.
                String indexedKey = NeoUtils.getIndexedKey(graphMetadataManager, key, null);
                if (indexedKey != null) {
                    properties.put(indexedKey, NeoUtils.newNodeIndexValue(graphMetadataManager, key, primitiveValue));
                }
            }
        }
        // Put after the loop, so the node name wins over a property with the same key.
        properties.put(NODE_LABEL_KEY, node.getName());
        if (GraphAuditEventManager.maintainingHistory()) {
            addHistory(properties, cachingSecurity);
        }
        long id = batchInserter.createNode(properties, Label.label(type));
        // Cached after create, so a later getNode of the same name finds this id.
        getNodeTypeCache(type).addNodeToCacheAndBF(node.getName(), id);
        graphEventManager.nodeAdded(node);
        for (String key : node.keySet()) {
            // Events carry the original value, not the converted one, and only for keys that were
            // stored.
            if (properties.containsKey(key)) {
                graphEventManager.nodePropertyAdded(node, key, node.get(key));
            }
        }
        return id;
    }

    /**
     * Writes the new node's properties onto the node that getNode returned; an empty value removes
     * the property.
     */
    @Override
    public Object upsertNode(NodeInterface newNode, NodeInterface oldNode, CachingSecurity cachingSecurity) {
        cachingSecurity = cachingSecurity == null ? new CachingSecurity(modelSecurity) : cachingSecurity;
        // oldNode must carry a store id; the -1 that getNode gives for an unresolved node is not
        // one.
        long id = (Long) oldNode.getId();
        String type = newNode.getType();
        // Read once; each key below is compared against this snapshot.
        Map<String, Object> current = batchInserter.getNodeProperties(id);
        for (String key : newNode.keySet()) {
            Object value = newNode.get(key);
            Object primitiveValue = NeoUtils.convertPropertyValueToPrimitiveType(key, value);
            Object currentValue = current.get(key);
            String indexedKey = NeoUtils.getIndexedKey(graphMetadataManager, key, null);
            if (isEmpty(primitiveValue)) {
                // Removing a property that is not there is skipped, with no permission check or
                // event.
                if (currentValue == null) {
                    continue;
                }
                cachingSecurity.checkDelete(nodeIdGenerator.getPropertyId(key));
                cachingSecurity.checkDelete(nodeIdGenerator.getTypePropertyId(type, key));
                batchInserter.removeNodeProperty(id, key);
                // The index copy is removed only if the node has one.
                if (indexedKey != null && current.containsKey(indexedKey)) {
                    batchInserter.removeNodeProperty(id, indexedKey);
                }
                graphEventManager.nodePropertyRemoved(newNode, key);
            } else if (!primitiveValue.equals(currentValue)) {
                // Create permission for a key the element lacks, write permission for one it has.
                checkCreateOrWrite(cachingSecurity, currentValue == null, nodeIdGenerator.getPropertyId(key),
                        nodeIdGenerator.getTypePropertyId(type, key));
                batchInserter.setNodeProperty(id, key, primitiveValue);
                if (indexedKey != null) {
                    batchInserter.setNodeProperty(id, indexedKey, NeoUtils.newNodeIndexValue(graphMetadataManager, key, primitiveValue));
                }
                if (currentValue == null) {
                    graphEventManager.nodePropertyAdded(newNode, key, value);
                } else {
                    graphEventManager.nodePropertyModified(newNode, key, value);
                }
            }
        }
        return id;
    }

    /**
     * Finds the relationship of the label and key (none when blank) from subject to object, both
     * nodes that getNode returned.
     */
    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship, String key) {
        long subjectId = (Long) subject.getId();
        long objectId = (Long) object.getId();
        // A blank key means no key, which matches an edge without an EDGE_ID_KEY property.
        String edgeKey = StringUtil.isBlank(key) ? null : key;
        // Scans every relationship of the subject; checking the start node keeps only edges
        // leaving it.
        for (BatchRelationship batchRelationship : batchInserter.getRelationships(subjectId)) {
            if (batchRelationship.getStartNode() == subjectId && batchRelationship.getEndNode() == objectId
                    && batchRelationship.getType().name().equals(relationship)
                    && Objects.equals(edgeKey, batchInserter.getRelationshipProperties(batchRelationship.getId()).get(EDGE_ID_KEY))) {
                return new IngestEdge(batchRelationship.getId(), subject, object, relationship,
                        DcgEdge.calculateStpId(relationship, edgeKey), batchInserter);
            }
        }
        return null;
    }

    /**
     * Creates the edge between the nodes that getNode returned when oldEdge, what getEdge returned,
     * is null; otherwise writes the edge's properties onto oldEdge, where an empty value removes the
     * property. Internal properties are not copied.
     */
    @Override
    public void upsertEdge(EdgeInterface edge, EdgeInterface oldEdge, CachingSecurity cachingSecurity) {
        cachingSecurity = cachingSecurity == null ? new CachingSecurity(modelSecurity) : cachingSecurity;
        String label = edge.getLabel();
        if (oldEdge == null) {
            cachingSecurity.checkCreate(edgeIdGenerator.getTypeId(label));
            Map<String, Object> properties = new HashMap<>();
            for (String key : edge.keySet()) {
                Object primitiveValue = NeoUtils.convertPropertyValueToPrimitiveType(key, edge.get(key));
                // "_stp_" keys are internal and skipped, so the history written by addHistory is
                // not taken from the edge.
                if (!key.startsWith("_stp_") && !isEmpty(primitiveValue)) {
                    cachingSecurity.checkCreate(edgeIdGenerator.getPropertyId(key));
                    cachingSecurity.checkCreate(edgeIdGenerator.getTypePropertyId(label, key));
                    properties.put(key, primitiveValue);
                }
            }
            // The key is stored only when not blank, which is what getEdge matches on.
            if (!StringUtil.isBlank(edge.getKey())) {
                properties.put(EDGE_ID_KEY, edge.getKey());
            }
            if (GraphAuditEventManager.maintainingHistory()) {
                addHistory(properties, cachingSecurity);
            }
            batchInserter.createRelationship((Long) edge.getSubject().getId(), (Long) edge.getObject().getId(),
                    RelationshipType.withName(label), properties);
            graphEventManager.edgeAdded(edge);
            for (String key : edge.keySet()) {
                if (!key.startsWith("_stp_") && properties.containsKey(key)) {
                    graphEventManager.edgePropertyAdded(edge, key, edge.get(key));
                }
            }
            return;
        }
        long id = (Long) oldEdge.getId();
        Map<String, Object> current = batchInserter.getRelationshipProperties(id);
        for (String key : edge.keySet()) {
            if (key.startsWith("_stp_")) {
                continue;
            }
            Object value = edge.get(key);
            Object primitiveValue = NeoUtils.convertPropertyValueToPrimitiveType(key, value);
            Object currentValue = current.get(key);
            if (isEmpty(primitiveValue)) {
                if (currentValue == null) {
                    continue;
                }
                cachingSecurity.checkDelete(edgeIdGenerator.getPropertyId(key));
                cachingSecurity.checkDelete(edgeIdGenerator.getTypePropertyId(label, key));
                batchInserter.removeRelationshipProperty(id, key);
                graphEventManager.edgePropertyRemoved(edge, key);
            } else if (!primitiveValue.equals(currentValue)) {
                checkCreateOrWrite(cachingSecurity, currentValue == null, edgeIdGenerator.getPropertyId(key),
                        edgeIdGenerator.getTypePropertyId(label, key));
                batchInserter.setRelationshipProperty(id, key, primitiveValue);
                if (currentValue == null) {
                    graphEventManager.edgePropertyAdded(edge, key, value);
                } else {
                    graphEventManager.edgePropertyModified(edge, key, value);
                }
            }
        }
    }

    /**
     * One cache per node type, made on first use and kept until stop.
     */
    private NodeTypeCache getNodeTypeCache(String type) {
        NodeTypeCache nodeTypeCache = nodeTypeCaches.get(type);
        if (nodeTypeCache == null) {
            try {
                nodeTypeCache = new NodeTypeCache(type, cacheProvider);
            } catch (GraphCacheException e) {
                // GraphCacheException is checked; wrapped so callers of the graph interface see a
                // GraphException.
                throw new GraphException(ExceptionUtil.getMessage(e), e);
            }
            nodeTypeCaches.put(type, nodeTypeCache);
        }
        return nodeTypeCache;
    }

    private static void checkCreateOrWrite(CachingSecurity cachingSecurity, boolean create, String propertyId, String typePropertyId) {
        if (create) {
            cachingSecurity.checkCreate(propertyId);
            cachingSecurity.checkCreate(typePropertyId);
        } else {
            cachingSecurity.checkWrite(propertyId);
            cachingSecurity.checkWrite(typePropertyId);
        }
    }

    private void addHistory(Map<String, Object> properties, CachingSecurity cachingSecurity) {
        // The history fields of a new element: its create event, the transaction's start times and
        // the user.
        properties.put("_stp_create_event", "Create");
        properties.put("_stp_timestamp_start", timestamp);
        properties.put("_stp_timestamp_nanos_start", timestampNanos);
        properties.put("_stp_user", cachingSecurity.getCurrentLoggedInUsername());
    }

    /**
     * Null and "" are not stored; on update they remove the property.
     */
    private static boolean isEmpty(Object value) {
        // Only null and the exact empty string; whitespace is stored as given.
        return value == null || "".equals(value);
    }

    /**
     * Shuts the batch inserter down, which writes the store. A new or cleared store then gets its
     * metadata from the metadata manager. Stopping again does nothing.
     */
    @Override
    public void stop() {
        if (stopped) {
            return;
        }
        // Set before any work, so a failure below still makes a later stop do nothing.
        stopped = true;
        if (inBatch) {
            // An unfinished metadata transaction is dropped.
            failBatch();
        }
        // Sizes are logged before the caches are emptied.
        for (NodeTypeCache nodeTypeCache : nodeTypeCaches.values()) {
            log.info(getName() + ": " + nodeTypeCache.logCacheAndBloomFilterSize());
            nodeTypeCache.clear();
        }
        nodeTypeCaches.clear();
        try {
            // Shutting down writes the store and frees it; this must come before persistMetadata,
            // which opens the same store.
            batchInserter.shutdown();
        } catch (RuntimeException e) {
            throw new GraphException("Problem closing Neo4j model after initial load: " + getName() + " (" + ExceptionUtil.getMessage(e) + ')', e);
        }
        // An existing store already holds its metadata.
        if (!graphExists) {
            persistMetadata();
        }
    }

    private void persistMetadata() {
        // Backup is off for this database, which is opened only to write the metadata and then
        // shut down.
        GraphDatabaseService database = getConfiguration().configureGraphDatabaseBuilder(new GraphDatabaseFactory())
                .setConfig(OnlineBackupSettings.online_backup_enabled, "false").newGraphDatabase();
        try {
            inserterMetadataStore.setGraph(database);
            inserterMetadataStore.initializeNewStore();
            // Without a metadata manager the store is initialized but no schema is written.
            if (graphMetadataManager != null) {
                inserterMetadataStore.reset(graphMetadataManager.getGraphSchema(), true, false);
            }
        } catch (RuntimeException e) {
            throw new GraphException("Problem writing metadata after initial load: " + getName() + " (" + ExceptionUtil.getMessage(e) + ')', e);
        } finally {
            // Shut down in every case, so the store is free for the model to open.
            database.shutdown();
        }
    }

    @Override
    public GraphCounterManager getCounterManager() {
        // Counts go to the inserter's metadata store, which the graph also writes through.
        return inserterMetadataStore;
    }

    @Override
    public void closeGraph(String graphName) {
        inserterMetadataStore.closeGraph(graphName);
    }
}
