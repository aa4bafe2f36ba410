/*
 * Wraps a NeoGraph so that write calls are grouped into one long-running Neo4j transaction held in
 * tx, while reads, queries and lock calls go straight through to the graph. Each single-entity
 * write first calls beginTx. In auto mode beginTx counts the operation and commits and reopens the
 * transaction once autoTxLimit operations are pending; in manual (SHARED_WRITE) mode it instead
 * checks that startBatch and newOperation came first. Writes run in a loop where failOperation
 * either commits the work so far and reopens the transaction holding the contested named lock, so
 * the loop tries again, or fails the transaction and rethrows. Schema changes, merges and splits
 * commit the current batch, run on the graph, then open a fresh batch.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.AlterSchemaResult;
import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.CannotLockException;
import com.g1.dcg.graph.DuplicateNodeException;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.LockableTransaction;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.PartialTransactionFailureException;
import com.g1.dcg.graph.SplitTargetMapping;
import com.g1.dcg.graph.event.GraphEventManager;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.MetadataStore;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.PropertyOperations;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.LogUtil;
import com.g1.dcg.graph.util.ObjectSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;
import org.neo4j.graphdb.ConstraintViolationException;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.TransactionFailureException;
import org.neo4j.helpers.TransactionTemplate;
import org.neo4j.kernel.DeadlockDetectedException;

/**
 * The batching state below lives in plain fields that every write call changes, so successive
 * calls on one instance share and advance the same open transaction and counters.
 */
public class NeoGraphBatchTx extends AbstractGraph implements BatchTxGraph, NeoGraphInterface {
    private static final Log log = LogFactory.getLog(NeoGraphBatchTx.class);
    /**
     * Every call that the batching logic does not handle is forwarded unchanged to this graph.
     */
    private final NeoGraph graph;

    // if manualMode is true, then tx limit isn't enforced and entities in a transaction are combined so a failedTx
    // would back out all related entities
    private final boolean manualMode;

    /**
     * The open batch transaction. It is null after commitWithoutRestart until the next startBatch,
     * and after failTx in manual mode; beginTx in manual mode refuses to run while it is null.
     */
    private LockableTransaction tx = null;

    // number of graph modifications since transaction started
    private int txCount = 0;
    // number of operations that succeeded either because:
    // - commited without error
    // - PartialTransactionFailureException thrown on exception (operations up to that point are committed successfully)
    private int partialSuccessCount;
    /**
     * Counts batch transactions closed through commitWithoutRestart. It rises only when a non-null
     * tx was closed, and it rises even if closing threw.
     */
    private long currentTransactionId = 0;

    // if true, log around transactions
    private final boolean logTransactions;

    // max number of operations per transaction in non-manual mode
    private final int autoTxLimit;
    // max number of operations in manual mode
    private final int manualTxLimit;

    /**
     * Taken from the graph once at construction; updateGraph and updateProperties wrap it in a new
     * CachingSecurity on each call.
     */
    private GraphSecurity modelSecurity;

    /** Max number of retries to attempt before giving up on the transaction. */
    private final int RETRIES = 20;
    /** Number of milliseconds to backoff between retries */
    private final int BACKOFF = 1500;

    /**
     * Used only by newNeoNode. It runs the node insert in a transaction and, when a failure
     * matches the retryOn test, tries again up to RETRIES times with a BACKOFF pause between
     * tries.
     */
    private TransactionTemplate transactionTemplate;

    /**
     * Manual mode is chosen only for SHARED_WRITE access; every other access mode gives auto mode,
     * with autoTxLimit as the batch size.
     */
    public NeoGraphBatchTx(NeoGraph graph, GraphEngine.AccessMode accessMode, boolean logTransactions, int autoTxLimit, int manualTxLimit) {
        super(graph);
        this.graph = graph;
        this.modelSecurity = graph.getModelSecurity();
        this.manualMode = accessMode == GraphEngine.AccessMode.SHARED_WRITE;
        this.logTransactions = logTransactions;
        this.autoTxLimit = autoTxLimit;
        this.manualTxLimit = manualTxLimit;
        this.transactionTemplate = new TransactionTemplate().retries(RETRIES).backoff(BACKOFF, TimeUnit.MILLISECONDS);
        // Opens the first batch transaction at once, so auto-mode writes can start without a
        // separate startBatch call; manual mode still needs newOperation before each write.
        startBatch();
    }

    public NeoGraph getNeoGraph() {
        return graph;
    }

    @Override
    public BatchTxGraph asBatchTxGraph(GraphEngine.AccessMode accessMode) {
        // The mode is fixed at construction, so a request whose access mode implies the other mode
        // is rejected. A matching request returns this same instance together with its open batch.
        if (manualMode != (accessMode == GraphEngine.AccessMode.SHARED_WRITE)) {
            throw new IllegalArgumentException(
                    "NeoGraphBatchTx instance not compatible with " + accessMode + " access mode. Manual mode is " + manualMode);
        }
        return this;
    }

    @Override
    public void lockForExclusiveWrite() {
        graph.lockForExclusiveWrite();
    }

    @Override
    public void unlockForExclusiveWrite() {
        graph.unlockForExclusiveWrite();
    }

    @Override
    public void lockForSharedWrite() {
        graph.lockForSharedWrite();
    }

    @Override
    public void unlockForSharedWrite() {
        graph.unlockForSharedWrite();
    }

    @Override
    public MetadataStore getMetadataStore() {
        return graph.getMetadataStore();
    }

    @Override
    public boolean deleteNodeProperty(String propertyName, String type) {
        // Commits pending batched writes and leaves tx null, so the schema change runs outside the
        // batch; autoTxLimit is passed along to the graph call.
        commitWithoutRestart();
        // Loops until the call succeeds or failOperation throws. failOperation returns normally
        // only for CannotLockException, after opening a new transaction that holds the contested
        // lock, so the call is made again.
        while (true) {
            try {
                boolean success = graph.deleteNodeProperty(propertyName, type, autoTxLimit);
                // A new batch is opened only on success; on a thrown failure the transaction
                // handling is left to failOperation.
                startBatch();
                return success;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public boolean deleteEdgeProperty(String propertyName, String label, String sourceEntityType, String targetEntityType) {
        commitWithoutRestart();
        while (true) {
            try {
                boolean success = graph.deleteEdgeProperty(propertyName, label, sourceEntityType, targetEntityType, autoTxLimit);
                startBatch();
                return success;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public boolean deleteNodeType(String type) {
        commitWithoutRestart();
        while (true) {
            try {
                boolean success = graph.deleteNodeType(type, autoTxLimit);
                startBatch();
                return success;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public boolean deleteEdgeType(String label, String sourceEntityType, String targetEntityType) {
        commitWithoutRestart();
        while (true) {
            try {
                boolean success = graph.deleteEdgeType(label, sourceEntityType, targetEntityType, autoTxLimit);
                startBatch();
                return success;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public boolean renameNodeProperty(String type, String oldPropertyName, String newPropertyName) {
        commitWithoutRestart();
        while (true) {
            try {
                boolean success = graph.renameNodeProperty(type, oldPropertyName, newPropertyName, autoTxLimit);
                startBatch();
                return success;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public boolean renameEdgeProperty(String label, String oldPropertyName, String newPropertyName, String sourceEntityType,
                                      String targetEntityType) {
        commitWithoutRestart();
        while (true) {
            try {
                boolean success = graph.renameEdgeProperty(label, oldPropertyName, newPropertyName,
                                                           sourceEntityType, targetEntityType, autoTxLimit);
                startBatch();
                return success;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public boolean renameEntityType(String oldType, String newType) {
        commitWithoutRestart();
        while (true) {
            try {
                boolean success = graph.renameEntityType(oldType, newType, autoTxLimit);
                startBatch();
                return success;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public boolean renameRelationshipLabel(String oldLabel, String newLabel, String sourceEntityType, String targetEntityType) {
        commitWithoutRestart();
        while (true) {
            try {
                boolean success = graph.renameRelationshipLabel(oldLabel, newLabel, sourceEntityType, targetEntityType, autoTxLimit);
                startBatch();
                return success;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public AlterSchemaResult deletePropertyFromAllNode(String propertyName) {
        commitWithoutRestart();
        while (true) {
            try {
                AlterSchemaResult success = graph.deletePropertyFromAllNode(propertyName, autoTxLimit);
                startBatch();
                return success;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public AlterSchemaResult deletePropertyFromAllEdge(String propertyName, String sourceEntityType, String targetEntityType) {
        commitWithoutRestart();
        while (true) {
            try {
                AlterSchemaResult success = graph.deletePropertyFromAllEdge(propertyName, sourceEntityType, targetEntityType, autoTxLimit);
                startBatch();
                return success;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public AlterSchemaResult modifyPropertyIndex(String propertyName, PropertyIndexType newPropertyIndexType) {
        commitWithoutRestart();
        while (true) {
            try {
                // Unlike most schema changes here, no autoTxLimit is passed to the graph for an
                // index change.
                AlterSchemaResult success = graph.modifyPropertyIndex(propertyName, newPropertyIndexType);
                startBatch();
                return success;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public AlterSchemaResult renamePropertyForAllNodes(String oldPropertyName, String newPropertyName) {
        commitWithoutRestart();
        while (true) {
            try {
                AlterSchemaResult success = graph.renamePropertyForAllNodes(oldPropertyName, newPropertyName, autoTxLimit);
                startBatch();
                return success;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public AlterSchemaResult renamePropertyForAllEdges(String oldPropertyName, String newPropertyName, String sourceEntityType, String targetEntityType) {
        commitWithoutRestart();
        while (true) {
            try {
                // No autoTxLimit is passed here, while the node-side rename above passes one.
                AlterSchemaResult success = graph.renamePropertyForAllEdges(oldPropertyName, newPropertyName, sourceEntityType, targetEntityType);
                startBatch();
                return success;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public List<NodeInterface> getNodeHistory(String stpId) {
        // History lookups, like the other reads in this class, bypass beginTx and do not count
        // toward the batch.
        return graph.getNodeHistory(stpId);
    }

    @Override
    public List<EdgeInterface> getEdgeHistoryForNode(String stpId) {
        return graph.getEdgeHistoryForNode(stpId);
    }

    @Override
    public List<EdgeInterface> getEdgeHistory(String sourceStpId, String targetStpId, String label, String key) {
        return graph.getEdgeHistory(sourceStpId, targetStpId, label, key);
    }

    @Override
    protected boolean wasDeletedOnMerge(NodeInterface node) {
        return graph.wasDeletedOnMerge(node);
    }

    @Override
    protected boolean wasDeletedOnSplit(NodeInterface node) {
        return graph.wasDeletedOnSplit(node);
    }

    @Override
    public Long addNode(NodeInterface node) {
        // Plain add: the old node is null and upsert is false, and the call goes through
        // newNeoNode with its constraint-violation retry.
        return addNode(node, null);
    }

    @Override
    public Long addNode(NodeInterface node, CachingSecurity cachingSecurity) {
        return newNeoNode(node, null, cachingSecurity);
    }

    @Override
    public Long addNodeUnsafe(NodeInterface node) {
        return addNodeUnsafe(node, null);
    }

    @Override
    public Long addNodeUnsafe(NodeInterface node, CachingSecurity cachingSecurity) {
        // Passes the NeoGraph.NODE_ABSENT marker as the old node instead of null; otherwise it
        // takes the same retry path as addNode.
        return newNeoNode(node, NeoGraph.NODE_ABSENT, cachingSecurity);
    }

    @Override
    public Long upsertNode(NodeInterface node) {
        return upsertNode(node, (CachingSecurity) null);
    }

    @Override
    public Long upsertNode(NodeInterface node, CachingSecurity cachingSecurity) {
        // Counts this write against the batch, or checks the manual-mode preconditions, once
        // before the loop; a retry after a lock restart does not count it again, because restartTx
        // already sets txCount to 1 for it.
        beginTx();
        while (true) {
            try {
                // Upserts skip the TransactionTemplate retry that newNeoNode uses and call the
                // graph directly inside the batch transaction, with upsert set to true.
                return graph.newNeoNodeInTx(node, true, cachingSecurity).getId();
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public Long upsertNode(NodeInterface newNode, NodeInterface oldNode) {
        return upsertNode(newNode, oldNode, null);
    }

    @Override
    public Long upsertNode(NodeInterface newNode, NodeInterface oldNode, CachingSecurity cachingSecurity) {
        beginTx();
        while (true) {
            try {
                // Same as the single-node upsert, but oldNode is handed to the graph together with
                // the new node.
                return graph.newNeoNodeInTx(newNode, oldNode, true, cachingSecurity).getId();
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public void addEdge(EdgeInterface edge) {
        addEdge(edge, null);
    }

    @Override
    public void addEdge(EdgeInterface edge, CachingSecurity cachingSecurity) {
        beginTx();
        while (true) {
            try {
                // Adds with upsert false and no old edge; the upsert variants below differ only in
                // passing true and, optionally, the old edge.
                graph.addEdgeInTx(edge, null, false, cachingSecurity);
                return;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public void upsertEdge(EdgeInterface edge) {
        upsertEdge(edge, (CachingSecurity) null);
    }

    @Override
    public void upsertEdge(EdgeInterface edge, CachingSecurity cachingSecurity) {
        beginTx();
        while (true) {
            try {
                graph.addEdgeInTx(edge, null, true, cachingSecurity);
                return;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public void upsertEdge(EdgeInterface edge, EdgeInterface oldEdge) {
        upsertEdge(edge, oldEdge, null);
    }

    @Override
    public void upsertEdge(EdgeInterface edge, EdgeInterface oldEdge, CachingSecurity cachingSecurity) {
        beginTx();
        while (true) {
            try {
                graph.addEdgeInTx(edge, oldEdge, true, cachingSecurity);
                return;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    /** Returns mergedIntoNeoNodeId. */
    @Override
    public Long mergeNode(NodeInterface masterNode, List<NodeInterface> nodesToBeMerged) {
        // Merge is not wrapped in the retry loop. The batch is committed first, the merge runs on
        // the graph, and a new batch is opened in the finally block whether the merge returns or
        // throws, so a failure reaches the caller with a fresh batch ready.
        commitWithoutRestart();
        try {
            return graph.mergeNode(masterNode, nodesToBeMerged);
        } finally {
            startBatch();
        }
    }

    @Override
    public List<NodeInterface> splitNode(NodeInterface masterNode, List<SplitTargetMapping> nodesToBeSplit,
                                         boolean removeOrphanNodes, ObjectSet entitiesToTreatAsMasterType) {
        // Follows the same commit, run, reopen pattern as mergeNode; exceptions from the split are
        // not routed through failOperation.
        commitWithoutRestart();
        try {
            return graph.splitNode(masterNode, nodesToBeSplit, removeOrphanNodes, entitiesToTreatAsMasterType);
        } finally {
            startBatch();
        }
    }

    @Override
    public void stop() {
        // Commits pending writes without opening a new batch before stopping the graph, so tx is
        // left null.
        commitWithoutRestart();
        graph.stop();
    }

    @Override
    public CloseableIterable<?> queryGraph(String query, Map<String, Object> bindings, Long limit) {
        return graph.queryGraph(query, bindings, limit);
    }

    @Override
    public Result executeQueryInTx(String query) {
        return graph.executeQueryInTx(query);
    }

    @Override
    public NodeInterface getNode(Object id) {
        return graph.getNode(id);
    }

    @Override
    public NodeInterface getNode(String stpId, boolean lockForWrite) {
        // Only a locking read counts as a write. It goes through beginTx and the retry loop, so a
        // lock conflict restarts the batch; an unlocked read bypasses the batch bookkeeping.
        if (lockForWrite) {
            beginTx();
            while (true) {
                try {
                    return graph.getNode(stpId, true);
                } catch (RuntimeException e) {
                    failOperation(e);
                }
            }
        } else {
            return graph.getNode(stpId, false);
        }
    }

    @Override
    public NodeInterface getNode(String type, String name) {
        return graph.getNode(type, name);
    }

    @Override
    public NeoNode getNode(NodeInterface node) {
        return graph.getNode(node);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(String stpId) {
        return getNodeOrDeletedNode(stpId, null);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(String stpId, CachingSecurity cachingSecurity) {
        return graph.getNodeOrDeletedNode(stpId, cachingSecurity);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(NodeInterface nodeInterface) {
        return getNodeOrDeletedNode(nodeInterface, null);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(NodeInterface nodeInterface, CachingSecurity cachingSecurity) {
        return graph.getNodeOrDeletedNode(nodeInterface, cachingSecurity);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(Object id) {
        return graph.getNodeOrDeletedNode(id);
    }

    @Override
    public void deleteNode(Object id, boolean allowAutomaticEdgeDelete) {
        deleteNode(id, allowAutomaticEdgeDelete, null);
    }

    @Override
    public void deleteNode(Object id, boolean allowAutomaticEdgeDelete, CachingSecurity cachingSecurity) {
        beginTx();
        while (true) {
            try {
                graph.deleteNodeInTx(id, allowAutomaticEdgeDelete, cachingSecurity);
                return;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public void deleteNode(NodeInterface node) {
        deleteNode(node, null);
    }

    @Override
    public void deleteNode(NodeInterface node, CachingSecurity cachingSecurity) {
        // getLongId already resolves negative Long ids, but a negative value can still come back,
        // for example from a NeoNode whose own id is negative. That value is resolved once more by
        // lookup, and a missing node fails before any transaction work.
        long id = getLongId(node);
        if (id < 0) {
            // if we are deleting a node that was just added, we may need to get the db id
            NeoNode neoNode = getNode(node);
            if (neoNode == null) {
                throw new GraphException("Node does not exist: " + node);
            }
            id = neoNode.getId();
        }
        // Deletes by the resolved database id with automatic edge deletion turned off.
        deleteNode(id, false, cachingSecurity);
    }

    @Override
    public void deleteEdge(EdgeInterface edge) {
        deleteEdge(edge, null);
    }

    @Override
    public void deleteEdge(EdgeInterface edge, CachingSecurity cachingSecurity) {
        beginTx();
        while (true) {
            try {
                graph.deleteEdgeInTx(edge, cachingSecurity);
                return;
            } catch (RuntimeException e) {
                failOperation(e);
            }
        }
    }

    @Override
    public EdgeInterface getEdge(Object id) {
        return graph.getEdge(id);
    }

    @Override
    public EdgeInterface getEdge(EdgeInterface edge) {
        return graph.getEdge(edge);
    }

    @Override
    public EdgeInterface getEdgeOrNull(EdgeInterface edge) {
        return getEdgeOrNull(edge, null);
    }

    @Override
    public EdgeInterface getEdgeOrNull(EdgeInterface edge, CachingSecurity cachingSecurity) {
        return graph.getEdgeOrNull(edge, cachingSecurity);
    }

    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship) {
        return getEdge(subject, object, relationship, (CachingSecurity) null);
    }

    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship, CachingSecurity cachingSecurity) {
        return graph.getEdge(subject, object, relationship, cachingSecurity);
    }

    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship, String key) {
        return getEdge(subject, object, relationship, key, null);
    }

    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship, String key, CachingSecurity cachingSecurity) {
        return graph.getEdge(subject, object, relationship, key, cachingSecurity);
    }

    @Override
    public EdgeInterface getEdgeOrDeletedEdge(EdgeInterface edgeInterface) {
        return getEdgeOrDeletedEdge(edgeInterface, null);
    }

    @Override
    public EdgeInterface getEdgeOrDeletedEdge(EdgeInterface edgeInterface, CachingSecurity cachingSecurity) {
        return graph.getEdgeOrDeletedEdge(edgeInterface, cachingSecurity);
    }

    @Override
    public EdgeInterface getEdgeOrDeletedEdge(Object id) {
        return getEdgeOrDeletedEdge(id, null);
    }

    @Override
    public EdgeInterface getEdgeOrDeletedEdge(Object id, CachingSecurity cachingSecurity) {
        return graph.getEdgeOrDeletedEdge(id, cachingSecurity);
    }

    @Override
    public GraphEventManager getGraphEventManager() {
        return graph.getGraphEventManager();
    }

    @Override
    public void setNodeIndexTypes() {
        // Runs the index setup inside the current batch and commits it at once, which also opens a
        // new batch. On failure the batch is failed, any error from closing it is attached as
        // suppressed, and the original exception is rethrown.
        try {
            graph.setNodeIndexTypes();
            commit();
        } catch (RuntimeException e) {
            failTx(e);
            throw e;
        }
    }

    @Override
    public CloseableIterable<NodeInterface> getNodesByProperty(String propertyName, Object propertyValue) {
        return graph.getNodesByProperty(propertyName, propertyValue);
    }

    /**
     * Adds a new node into the graph, retrying on constraint violations.
     */
    private long newNeoNode(final NodeInterface node, final NodeInterface oldNode, CachingSecurity cachingSecurity) {
        // Counted once here; the TransactionTemplate retries below do not add to txCount.
        beginTx();
        while (true) {
            try {
                // Only ConstraintViolationException is retried by the template; anything it gives
                // up on reaches the catch below.
                long result = transactionTemplate.retryOn(e -> e instanceof ConstraintViolationException)
                        .with(graph.getNativeGraph())
                        .execute(transaction -> { return graph.newNeoNodeInTx(node, oldNode, false, cachingSecurity).getId(); });
                return result;
            } catch (RuntimeException e) {
                // A TransactionFailureException with a cause is unwrapped so failOperation sees
                // the underlying error, such as a CannotLockException or
                // DeadlockDetectedException, and picks the matching branch; without a cause the
                // exception itself is passed on.
                Throwable clause = e.getCause();
                if (e instanceof TransactionFailureException && clause != null) {
                    failOperation((Exception) clause);
                } else {
                    failOperation(e);
                }
            }
        }
    }

    @Override
    public CloseableIterable<NodeInterface> get(String key, Object value, boolean isQueriable) {
        return graph.get(key, value, isQueriable);
    }

    @Override
    public CloseableIterable<NodeInterface> query(String cypherQuery) {
        return graph.query(cypherQuery);
    }

    @Override
    public CloseableIterable<NodeInterface> query(String cypherQuery, Map<String, Object> params) {
        return graph.query(cypherQuery, params);
    }
    
    @Override
    public CloseableIterator<Vertex> lookupVertices(List<HasContainer> hasContainers, Function<NodeInterface, Vertex> nodeToBlueprintsConverter) {
        return graph.lookupVertices(hasContainers, nodeToBlueprintsConverter);
    }
    
    @Override
    public CloseableIterator<Vertex> lookupVertices(List<HasContainer> hasContainers, boolean tradeCorrectnessForSpeed, int maxResults, Function<NodeInterface, Vertex> nodeToBlueprintsConverter) {
        return graph.lookupVertices(hasContainers, tradeCorrectnessForSpeed, maxResults, nodeToBlueprintsConverter);
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdges(NodeInterface node, String relationship, String key) {
        return graph.getOutEdges(node, relationship, key);
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdges(NodeInterface node, String relationship, String key, CachingSecurity cachingSecurity) {
        return graph.getOutEdges(node, relationship, key, cachingSecurity);
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdgesInTx(NodeInterface node, String relationship, String key) {
        return graph.getOutEdgesInTx(node, relationship, key);
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdgesInTx(NodeInterface node, String relationship, String key, CachingSecurity cachingSecurity) {
        return graph.getOutEdgesInTx(node, relationship, key, cachingSecurity);
    }

    @Override
    public CloseableIterable<EdgeInterface> getInEdgesInTx(NodeInterface node, String relationship, String key) {
        return graph.getInEdgesInTx(node, relationship, key);
    }

    @Override
    public CloseableIterable<EdgeInterface> getInEdgesInTx(NodeInterface node, String relationship, String key, CachingSecurity cachingSecurity) {
        return graph.getInEdgesInTx(node, relationship, key, cachingSecurity);
    }

    @Override
    public CloseableIterable<EdgeInterface> getEdgesInTx(NodeInterface startingNode, String relationshipName, String key, boolean isIncoming) {
        return graph.getEdgesInTx(startingNode, relationshipName, key, isIncoming);
    }

    @Override
    public CloseableIterable<EdgeInterface> getEdgesInTx(NodeInterface startingNode, String relationshipName, String key, boolean isIncoming, CachingSecurity cachingSecurity) {
        return graph.getEdgesInTx(startingNode, relationshipName, key, isIncoming, cachingSecurity);
    }

    @Override
    public CloseableIterable<EdgeInterface> getInterEdgesInTx(Collection<NodeInterface> startNodes, String relationshipName, Collection<NodeInterface> otherNodes, CachingSecurity cachingSecurity) {
        return graph.getInterEdgesInTx(startNodes, relationshipName, otherNodes, cachingSecurity);
    }

    @Override
    public CloseableIterable<NodeInterface> listNodes() {
        return graph.listNodesInTx();
    }

    @Override
    public CloseableIterable<EdgeInterface> listEdges() {
        return graph.listEdgesInTx();
    }

    @Override
    public NodeInterface getNode(String stpId) {
        return graph.getNode(stpId);
    }

    /**
     * NeoNode ids are used directly. Negative Long ids are resolved through the graph. Non-negative
     * Long ids are returned as is. Any other id type throws IllegalArgumentException. A
     * null id throws NullPointerException when building that message.
     */
    private long getLongId(NodeInterface node) {
        if (node instanceof NeoNode) {
            return ((NeoNode) node).getId();
        }

        // Not a NeoNode, so the decision rests on the id object itself.
        Object id = node.getId();
        if (id instanceof Long && (Long) id < 0) {
            // if we are dealing with a negative node id, we may need to get the db id
            NeoNode neoNode = getNode(node);
            if (neoNode == null) {
                throw new GraphException("Node does not exist: " + node);
            }
            return neoNode.getId();
        }

        // A non-negative Long, e.g. 42, is already a database id and is returned unchanged.
        if (id instanceof Long) {
            return (Long) id;
        }

        id = node.getId();
        throw new IllegalArgumentException("Expected id of type Long. Actual: " + id.getClass().getName() + '(' + id.toString() + ')');
    }

    /** Starts a NeoGraph operation in the current BatchTx, committing the current tx if necessary. */
    private void beginTx() {
        // Manual mode never commits on its own. It only checks that a batch is open and that
        // newOperation has counted at least one operation, and it leaves txCount untouched.
        if (manualMode) {
            if (tx == null) {
                throw new IllegalStateException("Must call startBatch() prior to performing a write operation in manual mode.");
            }
            if (txCount == 0) {
                throw new IllegalStateException("Must call newOperation() prior to performing a write operation in manual mode.");
            }
        } else {
            // Auto mode commits once the batch already holds autoTxLimit operations. With a limit
            // of 1000, the 1000th write still joins the batch; the 1001st first commits, then
            // counts as 1 in the new batch.
            if (txCount >= autoTxLimit) {
                commit();
            }
            txCount++;
        }
    }

    @Override
    public boolean isManualMode() {
        return manualMode;
    }

    /**
     * Measured against manualTxLimit in both modes. A limit of 500 with 120 newOperation calls
     * leaves 380, and the value turns negative once more operations than the limit have been
     * counted.
     */
    @Override
    public int getRemainingTxCount() {
        return manualTxLimit - txCount;
    }

    @Override
    public long getCurrentTransactionId() {
        // The number of batch commits made by this instance so far, starting from 0.
        return currentTransactionId;
    }

    /** Start (or restarts) the BatchTx. */
    @Override
    public void startBatch() {
        // Commits any open batch first, so calling startBatch mid-batch keeps pending writes
        // rather than discarding them.
        if (tx != null) {
            commitWithoutRestart();
        }
        tx = graph.beginTx();
        // Both counters restart, so counts reported afterwards cover only this new batch.
        partialSuccessCount = 0;
        txCount = 0;
    }

    @Override
    public void newOperation() {
        // In manual mode each call counts one operation, which satisfies beginTx's check and
        // lowers getRemainingTxCount; in auto mode it does nothing, because beginTx does the
        // counting.
        if (manualMode) {
            if (tx == null) {
                throw new IllegalStateException("Must call startBatch() prior to starting a write operation in manual mode.");
            }
            txCount++;
        }
    }

    @Override
    public void commit() {
        try {
            commitWithoutRestart();
        } finally {
            // Runs even when the commit throws, so a new batch is open afterwards either way.
            startBatch();
        }
    }

    /** Terminates batch by committing, but does not restart the batch */
    @Override
    public void finish() {
        commitWithoutRestart();
    }

    /** Fails and closes the current transaction, attaching any failure to the given exception */
    @Override
    public void failTx(Exception e) {
        try {
            failTx();
        } catch (Exception nestedException) {
            // Errors from failing or closing the transaction are attached to e as suppressed
            // rather than replacing it, so the caller can still throw e.
            e.addSuppressed(nestedException);
        }
    }

    /** Fails and closes the current transaction */
    @Override
    public void failTx() {
        // Neo4j Transactions always need a failure block if they aren't successful
        if (tx != null) {
            // failure() marks the transaction for rollback and close() ends it; the nested finally
            // makes close run even if failure() throws.
            try {
                try {
                    tx.failure();
                } finally {
                    tx.close();
                }
            } finally {
                // tx is cleared whatever happens above. Auto mode then opens a new batch right
                // away, while manual mode stays without a batch until startBatch is called.
                tx = null;
                if (!manualMode) {
                    startBatch();
                }
            }
        }
    }

    /**
     * Commits the batch with success() and close() and leaves tx null; callers that keep writing
     * must then call startBatch, as commit does.
     */
    private void commitWithoutRestart() {
        if (logTransactions) {
            log.info(getName() + " Committing transaction: " + partialSuccessCount + '/' + txCount);
        }
        try {
            // tx may be null if commitWithoutRestart() is called prior to startBatch()
            if (tx != null) {
                try {
                    tx.success();
                } finally {
                    tx.close();
                }
            }
        } finally {
            // Runs even if success() or close() throws, so tx never keeps pointing at a closed
            // transaction, and the commit counter rises for every batch that was open.
            if (tx != null) {
                tx = null;
                ++this.currentTransactionId;
            }
            if (logTransactions) {
                log.info(getName() + " Transaction committed: " + partialSuccessCount + '/' + txCount + ", lastId=" +
                        graph.getLastTxIds());
            }
        }
    }

    /**
     * Sorts a write failure into either a retry after a lock restart or an end to the write by
     * exception. It returns normally only in the first case, which is what keeps the callers'
     * while loops going.
     */
    private void failOperation(Exception e) {
        if (log.isDebugEnabled()) {
            log.debug(ExceptionUtil.getMessage(e), e);
        }

        Throwable cause = e.getCause();
        // A named lock could not be taken: the work done so far is committed, the lock is taken
        // first in a new transaction, and control returns so the caller retries.
        if (e instanceof CannotLockException) {
            CannotLockException cannotLockException = (CannotLockException) e;
            restartTx(cannotLockException.getNamedLock(), cannotLockException);
        } else if (e instanceof DuplicateNodeException) {
            throw (GraphException) e;
        } else if (e instanceof DeadlockDetectedException || (cause != null && cause instanceof DeadlockDetectedException)) {
            LogUtil.logExceptionAsWarning(log, "Caught deadlock detected exception", e);
            log.warn("My locks are: " + tx.getLocks());
            log.warn("All locks are: ");
            for (LockableTransaction t : graph.transactionManager.getTransactions()) {
                log.warn(t.getLocks());
            }
            failTx();
            throw new PartialTransactionFailureException(ExceptionUtil.getMessage(e), e, partialSuccessCount);
        } else if (e instanceof GraphException) {
            LogUtil.logExceptionAsWarning(log, "Caught graph exception", e);
            failTx(e);
            throw (GraphException) e;
        } else {
            failTx(e);
            throw (RuntimeException) e;
        }
    }

    private void restartTx(String namedLock, CannotLockException e) {
        // The operation that hit the lock is the last one counted, so it is left out. With txCount
        // 5, four operations are committed and partialSuccessCount grows by 4.
        int successfulOperations = txCount - 1;
        String msg = "Committing " + successfulOperations + (partialSuccessCount == 0 ? "" :
                " (in addition to the " + partialSuccessCount + " already committed)") + " operations "
                + "and restarting transaction to avoid deadlock contention for named lock: " + namedLock;
        if (log.isDebugEnabled()) {
            log.debug(msg + "\n" + Arrays.deepToString(e.getStackTrace()));
        } else {
            log.debug(msg);
        }
        // Commits those earlier operations so the locks they held are released before the named
        // lock is requested.
        commitWithoutRestart();
        partialSuccessCount += successfulOperations;
        // Opens the new transaction directly instead of through startBatch, so partialSuccessCount
        // keeps its running total across restarts.
        tx = graph.beginTx();
        txCount = 1; //must be one in case of manual mode. preserves requirement that newOperation() must be called before each graph operation
        // Takes the contested lock first in the new transaction, before the retried operation
        // runs.
        tx.lockNamedLock(namedLock);
    }

    @Override
    public GraphDatabaseService getNativeGraph() {
        return graph.getNativeGraph();
    }

    @Override
    public PathFinder getPathFinder(List<Object> nodeIds, Collection<String> relationshipLabels, int maxPaths, int maxPathLength, long timeout) {
        return graph.getPathFinder(nodeIds, relationshipLabels, maxPaths, maxPathLength, timeout);
    }

    @Override
    public GraphCounterManager getCounterManager() {
        return graph.getCounterManager();
    }

    @Override
    public void closeGraph(String graphName) {
        graph.closeGraph(graphName);
    }

    @Override
    public Integer getOnlineBackupPort() {
        return graph.getOnlineBackupPort();
    }

    @Override
    public CloseableIterable<Node> getAllNodesInTx() {
        return graph.getAllNodesInTx();
    }

    @Override
    public String getLastTxIds() {
        return graph.getLastTxIds();
    }

    @Override
    public NodeInterface toNodeInterface(Node neoNode) {
        return graph.toNodeInterface(neoNode);
    }

    @Override
    public void updateGraph(Collection<GraphOperation> graphOperationList) {
        // need to use the caching security for the current batch and do not use the cache from the underlying graph.
        CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
        // A new CachingSecurity is built on every call, so its cache lasts only for this list of
        // operations.
        super.updateGraph(graphOperationList, cachingSecurity);
    }

    @Override
    public void updateProperties(Collection<PropertyOperations> propertyOperationsList) {
        // need to use the caching security for the current batch and do not use the cache from the underlying graph.
        CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
        // Same per-call cache as updateGraph, here for property operations.
        super.updateProperties(propertyOperationsList, cachingSecurity);
    }
}
