/*
 * Shared base for graph engines: it applies batches of add, remove and property operations, guards
 * writes with a single read/write lock, and rebuilds readable change history from stored
 * revisions. updateGraph and updateProperties first extend the graph metadata from the operations.
 * They then cast the graph to BatchTxGraph and apply each operation, committing whenever the
 * remaining transaction count runs out. getNodeChanges walks a node's revisions newest first,
 * turns adjacent pairs into create, update, delete, merge or split events, and folds in the
 * changes of edges touching the node by timestamp. getNewsFeed runs that history for watched nodes
 * and their neighbours and keeps only the newest events.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.datafederation.DataSourceManager;
import com.g1.dcg.graph.history.ChangeEvent;
import com.g1.dcg.graph.history.EdgeChange;
import com.g1.dcg.graph.history.EdgeRevision;
import com.g1.dcg.graph.history.HistoryMapKey;
import com.g1.dcg.graph.history.NodeChange;
import com.g1.dcg.graph.history.NodeRevision;
import com.g1.dcg.graph.history.PropertyChange;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.MetadataException;
import com.g1.dcg.graph.metadata.impl.MetadataStore;
import com.g1.dcg.graph.neo4j.HistoricNeoEdge;
import com.g1.dcg.graph.neo4j.HistoricNeoNode;
import com.g1.dcg.graph.neo4j.NeoEdge;
import com.g1.dcg.graph.neo4j.config.NeoConfiguration;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.DcgElementIdentifier;
import com.g1.dcg.graph.operations.DcgPropertyOperations;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.PropertyOperation;
import com.g1.dcg.graph.operations.PropertyOperations;
import com.g1.dcg.graph.operations.RemoveOperation;
import com.g1.dcg.graph.security.IdGenerator;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.Filter;
import com.g1.dcg.graph.util.FilteringIterable;
import com.g1.dcg.graph.util.MetadataOperationsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.neo4j.graphdb.Result;

/**
 * Abstract base class for graph implementations.
 *
 */
public abstract class AbstractGraph implements Graph {
    /**
     * Reserved property keys. Every constant here starts with "_stp_", the prefix the history code
     * checks to leave internal keys out of property diffs.
     */
    public final static String NODE_TYPE_KEY = "_stp_type";
    public final static String NODE_INDEX_KEY = "_stp_id";
    public final static String NODE_LABEL_KEY = "_stp_label";
    /**
     * EDGE_ID_KEY and EDGE_COMPOSITE_INDEX_KEY have the same value as NODE_INDEX_KEY, so nodes and
     * edges store their id under one key name.
     */
    public final static String EDGE_ID_KEY = "_stp_id";
    public final static String EDGE_COMPOSITE_INDEX_KEY = "_stp_id";
    public final static String EDGE_INDEX_KEY = "_stp_key";
    public final static String EDGE_LABEL_KEY = "_stp_label";
    public final static String IS_HISTORIC_KEY = "_stp_is_historic";
    public final static String IS_VIRTUAL_KEY = "_stp_is_virtual";
    public final static String HISTORIC_VERSION_KEY = "_stp_historic_version";
    public final static String HISTORIC_VERSION_CREATE_EVENT_KEY = "_stp_create_event";
    public final static String HISTORIC_VERSION_DELETE_EVENT_KEY = "_stp_delete_event";
    public final static String HISTORIC_EDGE_KEY = "_stp_historic_edge";
    public final static String HISTORIC = "_stp_historic";
    public final static String STP_INDEGREE = "_stp__indegree";
    public final static String STP_OUTDEGREE = "_stp__outdegree";
    public final static String STP_DEGREE = "_stp__degree";
    public final static String STP_COUNT = "_stp__count";
    public final static String STP_AVERAGE = "_stp__average";
    public final static String STP_VALUE = "_stp__value";

    protected final static String NODE_HISTORIC_INDEX_KEY = "_stp_historic_id";
    /**
     * Both locks come from the one ReadWriteLock passed to the constructor: the write side is used
     * for exclusive writes, and the read side is used for shared writes.
     */
    private final Lock exclusiveWriteLock;
    private final Lock sharedWriteLock;
    protected final IdGenerator nodeIdGenerator;
    protected final GraphEngineSettingsManager graphEngineSettingsManager;
    /**
     * Stays null until setGraphMetadataManager is called or the copy constructor copies it. The
     * update methods dereference it, so it must be set before they run.
     */
    protected GraphMetadataManager graphMetadataManager = null;
    /**
     * Returned by getMetadataStore. The constructors never assign it, so it is null unless a
     * subclass sets it.
     */
    protected MetadataStore metadataStore = null;

    protected final IdGenerator edgeIdGenerator;
    private DataSourceManager dataSourceManager;
    private final String name;
    /**
     * Only ever set to true, by setUpgradeToLuceneNative20Failed. Nothing in this class clears it.
     */
    private boolean upgradeToLuceneNative20Failed = false;
    private NeoConfiguration neoConfiguration;

    /**
     * The write side of writeLock becomes the exclusive lock and the read side the shared one.
     * Many shared writers can therefore hold it together, while an exclusive writer waits for all
     * of them and blocks them in turn. Node and edge id generators are created for this graph's
     * name.
     */
    protected AbstractGraph(String name, ReadWriteLock writeLock, GraphEngineSettingsManager graphEngineSettingsManager) {
        this.name = name;
        this.exclusiveWriteLock = writeLock.writeLock();
        this.sharedWriteLock = writeLock.readLock();
        edgeIdGenerator = IdGenerator.newRelationshipIdGenerator(name);
        nodeIdGenerator = IdGenerator.newEntityIdGenerator(name);
        this.graphEngineSettingsManager = graphEngineSettingsManager;
      
    }
    /**
     * Shares the locks, metadata manager, data source manager and settings with g, so locking
     * either graph blocks the other. It creates fresh id generators for the same name. The
     * metadata store and the configuration are not copied and start out null.
     */
    protected AbstractGraph(AbstractGraph g ) {
        graphMetadataManager = g.graphMetadataManager;
        dataSourceManager = g.dataSourceManager;
        name = g.name;
        this.exclusiveWriteLock = g.exclusiveWriteLock;
        this.sharedWriteLock = g.sharedWriteLock;
        edgeIdGenerator = IdGenerator.newRelationshipIdGenerator(name);
        nodeIdGenerator = IdGenerator.newEntityIdGenerator(name);
        this.graphEngineSettingsManager = g.graphEngineSettingsManager;
    }
    public void setDataSourceManager(DataSourceManager dataSourceManager) {
        this.dataSourceManager = dataSourceManager;
    }

    /**
     * Checks every operation against the stored element and stages the values on dcgContainer. The
     * stored element is written only after the whole list has passed, so a failing operation
     * leaves storage untouched. Checks are made against the stored copy, not the staged values.
     * For example, ADD "color" followed by MODIFY "color" in one list throws on the MODIFY because
     * the stored element still lacks "color".
     */
    private void modifyGraph(PropertyOperations operations, DcgPropertyContainer dcgContainer, CachingSecurity cachingSecurity) {
        DcgPropertyContainer neoContainer = getContainer(dcgContainer);
        // The element must already exist. Property operations never create nodes or edges.
        if (neoContainer == null) {
            throw new GraphException("Exception updating property. Element does not exist: " + dcgContainer);
        }
        for (PropertyOperation operation : operations.propertyOperationCollection) {
            switch (operation.operationType) {
            case "ADD":
                if (neoContainer.containsKey(operation.key)) {
                    throw new GraphException("Exception adding property. Element " + neoContainer +
                        " already contains property " + operation.key);
                }
                dcgContainer.put(operation.key, operation.value);
                break;
            case "MODIFY":
                if (!neoContainer.containsKey(operation.key)) {
                    throw new GraphException("Exception modifying property. Element " + neoContainer +
                        " does not contain property " + operation.key);
                }
                dcgContainer.put(operation.key, operation.value);
                break;
            case "REMOVE":
                if (!neoContainer.containsKey(operation.key)) {
                    throw new GraphException("Exception removing property. Element " + neoContainer +
                        " does not contain property " + operation.key);
                }
                // A removal is staged as a null value. The upsert that follows then sees the key
                // mapped to null.
                dcgContainer.put(operation.key, null);
                break;
            default:
                throw new IllegalArgumentException("Illegal value for PropertyOperation operationType: " +
                    operation.operationType);
            }
        }
        // A node upsert also receives the stored node, while an edge upsert gets only the staged
        // container.
        if (dcgContainer instanceof DcgNode) {
            upsertNode((DcgNode) dcgContainer, (DcgNode) neoContainer,cachingSecurity);
        }
        else if (dcgContainer instanceof DcgEdge) {
            upsertEdge((DcgEdge) dcgContainer,cachingSecurity);
        }
        else {
            throw new IllegalArgumentException("Invalid container type: " + dcgContainer.getClass().getName());
        }
    }

    /**
     * Looks up the stored counterpart by concrete type. The edge test comes first, and any other
     * container type is rejected.
     */
    private DcgPropertyContainer getContainer(DcgPropertyContainer container) {
        if (container instanceof DcgEdge) {
            return getEdge((DcgEdge) container);
        }
        else if (container instanceof DcgNode) {
            return getNode((DcgNode) container);
        }
        throw new IllegalArgumentException("Unsupported argument type: " + container.getClass().getName());
    }

    /**
     * Lets MetadataOperationsBuilder derive schema changes that the operations imply beyond the
     * current schema. The manager is updated only when at least one such change exists.
     */
    private void dynamicallyUpdateGraphMetadata(Collection<? extends GraphOperation> graphOperationList)
            throws MetadataException {
        GraphMetadataImpl graphMetadata = graphMetadataManager.getGraphSchema();

        MetadataOperationsBuilder builder = new MetadataOperationsBuilder();
        Collection<GraphOperation> metadataOperations = builder.getMetadataOperations(graphMetadata, graphOperationList);

        if (!metadataOperations.isEmpty()) {
            graphMetadataManager.updateMetadata(metadataOperations);
        }
    }
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void updateProperties(Collection<PropertyOperations> propertyOperationsList) {
        updateProperties(propertyOperationsList, null);
    }

    @Override
    public void updateProperties(Collection<PropertyOperations> propertyOperationsList,
            CachingSecurity cachingSecurity) {
        // Metadata is updated before any batch starts. If a later operation fails, the schema
        // changes remain.
        dynamicallyUpdateGraphMetadata(propertyOperationsList);

        // The concrete graph must also implement BatchTxGraph, or this cast throws
        // ClassCastException.
        BatchTxGraph batchGraph = (BatchTxGraph) this;

        batchGraph.startBatch();
        for (PropertyOperations operations : propertyOperationsList) {
            // The remaining count is checked before each operation. At zero or below, the open
            // batch is committed and a new one started, so a long list spans several commits.
            // Batches committed before a failing operation are not rolled back here.
            if (batchGraph.getRemainingTxCount() <= 0) {
                batchGraph.commit();
                batchGraph.startBatch();
            }
            // Registers the operation with the open batch before it is applied.
            batchGraph.newOperation();
            final DcgElementIdentifier dcgElementIdentifier =
                DcgPropertyOperations.toDcgIdentifier(operations.graphElementIdentifier);
            modifyGraph(operations, dcgElementIdentifier.asDcgPropertyContainer(), cachingSecurity);
        }
        batchGraph.commit();

    }

    @Override
    public void updateGraph(Collection<GraphOperation> graphOperationList) {
        updateGraph(graphOperationList, null);
    }

    @Override
    public void updateGraph(Collection<GraphOperation> graphOperationList,
        CachingSecurity cachingSecurity) {

        dynamicallyUpdateGraphMetadata(graphOperationList);

        BatchTxGraph batchGraph = (BatchTxGraph) this;
        // updateGraph only works in manual transaction mode. The check comes after the metadata
        // update, so that update has already happened when this throws.
        if (!batchGraph.isManualMode()) {
            throw new IllegalStateException("updateGraph() method requires manual transaction " +
                "mode. Try borrowing graph in SHARED_WRITE mode.");
        }
        batchGraph.startBatch();
        for (GraphOperation operation : graphOperationList) {
            if (batchGraph.getRemainingTxCount() <= 0) {
                batchGraph.commit();
                batchGraph.startBatch();
            }
            batchGraph.newOperation();
            final DcgElementIdentifier dcgElementIdentifier =
                DcgPropertyOperations.toDcgIdentifier(operation.graphElementIdentifier);
            DcgPropertyContainer dcgContainer = dcgElementIdentifier.asDcgPropertyContainer();
            // Dispatch is on two axes: the operation class picks add, remove or property change,
            // and the container type picks node or edge. Property operations go through the same
            // validation as updateProperties.
            if (operation instanceof AddOperation) {
                if (dcgContainer instanceof NodeInterface) {
                    addNode(((NodeInterface) dcgContainer), cachingSecurity);
                }
                else if (dcgContainer instanceof EdgeInterface) {
                    addEdge(((EdgeInterface) dcgContainer), cachingSecurity);
                }
                else {
                    throw new IllegalArgumentException("Invalid container type: " + dcgContainer.getClass().getName());
                }
            }
            else if (operation instanceof RemoveOperation) {
                if (dcgContainer instanceof NodeInterface) {
                    deleteNode((NodeInterface) dcgContainer, cachingSecurity);
                }
                else if (dcgContainer instanceof EdgeInterface) {
                    deleteEdge((EdgeInterface) dcgContainer, cachingSecurity);
                }
                else {
                    throw new IllegalArgumentException("Invalid container type: " + dcgContainer.getClass().getName());
                }
            }
            else if (operation instanceof PropertyOperations) {
                modifyGraph((PropertyOperations) operation, dcgContainer, cachingSecurity);
            }
            else {
                throw new IllegalArgumentException("Unsupported GraphOperation type: " +
                    operation.getClass().getName());
            }
        }
        batchGraph.commit();

    }

    @Override
    public boolean isLockedForRead() { return false; }

    public IdGenerator getNodeIdGenerator() {
        return nodeIdGenerator;
    }

    public IdGenerator getEdgeIdGenerator() {
        return edgeIdGenerator;
    }
    /**
     * The timeout is read from settings on every call and is taken in milliseconds. On timeout an
     * IllegalStateException names the model. If the thread is interrupted, its interrupt flag is
     * restored before the exception is rethrown wrapped in a RuntimeException.
     */
    @Override
    public void lockForExclusiveWrite() {
        try {
            // A timeout of 0 means wait without limit.
            final long lockTimeout = graphEngineSettingsManager.getHaWaitForExclusiveLockTimeout();
            if (lockTimeout == 0L) {
                exclusiveWriteLock.lock();
            }
            else {
                if (!exclusiveWriteLock.tryLock(lockTimeout, TimeUnit.MILLISECONDS)) {
                    throw new IllegalStateException("Timed out (" + lockTimeout + " ms) waiting " +
                        "for exclusive lock for model: " + getName());
                }
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized void unlockForExclusiveWrite() {
        exclusiveWriteLock.unlock();
    }

    @Override
    public void lockForSharedWrite() {
        try {
            // A timeout of 0 means wait without limit.
            final long lockTimeout = graphEngineSettingsManager.getHaWaitForExclusiveLockTimeout();
            if (lockTimeout == 0L) {
                sharedWriteLock.lock();
            }
            else {
                if (!sharedWriteLock.tryLock(lockTimeout, TimeUnit.MILLISECONDS)) {
                    throw new IllegalStateException("Timed out (" + lockTimeout + " ms) waiting " +
                        "for shared write lock for model: " + getName());
                }
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void unlockForSharedWrite() {
        sharedWriteLock.unlock();
    }

    @Override
    public MetadataStore getMetadataStore() {
        return metadataStore;
    }

    /**
     * The base version has no timestamped metadata and always throws.
     */
    @Override
    public MetadataStore getMetadataStore(long startTimestamp, long startTimestampNanos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GraphMetadataManager getGraphMetadataManager() {
        return graphMetadataManager;
    }

    /**
     * The lookup and query methods below always throw in this class. Only a subclass that
     * overrides them can answer queries.
     */
    @Override
    public CloseableIterable<NodeInterface> get(String key, Object value, boolean isQueriable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloseableIterable<NodeInterface> query(String cypherQuery) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CloseableIterable<NodeInterface> query(String cypherQuery, Map<String, Object> params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Result executeQueryInTx(String cypherQuery) {
        throw new UnsupportedOperationException();
    }

    public void setGraphMetadataManager(GraphMetadataManager graphMetadataManager) {
        this.graphMetadataManager = graphMetadataManager;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public List<NodeChange> getNodeChanges(final String stpId) {
        List<NodeChange> history = new ArrayList<>();

        NodeInterface latestNode = null;
        NodeInterface currentNode = null;
        NodeInterface nextNode = null;
        // The history is read newest first. Each element is treated as the predecessor of the one
        // seen before it, and the events for a revision are emitted only once its predecessor is
        // known. With revisions R3, R2, R1, the calls are (R2, R3), (R1, R2) and finally (null,
        // R1).
        for (NodeInterface previousNode : getNodeHistory(stpId)) {
            if (latestNode == null) {
                // Retain the first node even if we are iterating over deleted historic nodes.
                latestNode = previousNode;
            }
            if (currentNode != null) {
                addNodeChanges(history, previousNode, currentNode, nextNode, latestNode);
            }
            // Shifts the window one step older: the current revision becomes "next" and the newly
            // read one becomes "current".
            nextNode = currentNode;
            currentNode = previousNode;
        }
        if (currentNode != null) {
            // With oldest item in history we have no previous node - only time we pass null for it.
            addNodeChanges(history, null, currentNode, nextNode, latestNode);
        }
        // Collects the change lists for every distinct edge that appears in the node's edge
        // history, whether still live or historic.
        List<EdgeInterface> edgeHistory = getEdgeHistoryForNode(stpId);
        Set<List<EdgeChange>> edgeChanges = getEdgeChanges(edgeHistory);
        // Regroups all edge changes by exact (millisecond, nanosecond) instant, merging entries
        // that match on event and endpoints.
        Map<HistoryMapKey,List<EdgeChange>> edgeChangeHistory = new HashMap<>();
        for (List<EdgeChange> edgeChangeList : edgeChanges) {
            for (EdgeChange edgeChange : edgeChangeList) {
                long timestamp = edgeChange.versionDatetime.getTime();
                long timestampNanos = edgeChange.getVersionDatetimeNanos();
                HistoryMapKey key = new HistoryMapKey(timestamp, timestampNanos);
                List<EdgeChange> timestampChanges = edgeChangeHistory.get(key);
                if (timestampChanges == null) {
                    edgeChangeHistory.put(key, timestampChanges = new ArrayList<>());
                }
                addOrMergeEdgeChange(timestampChanges, edgeChange);
            }
        }
        for (HistoryMapKey key : edgeChangeHistory.keySet()) {
            boolean found = false;
            NodeChange nodeChange = null;
            for (NodeChange nc : history) {
                HistoryMapKey ncKey = new HistoryMapKey(nc.versionDatetime.getTime(), nc.versionDatetimeNanos);
                if (key.equals(ncKey)) {
                    // The grouped edge changes replace whatever edge list the node change had for
                    // that instant.
                    nc.edgeChanges = edgeChangeHistory.get(key);
                    found = true;
                    nodeChange = nc;
                    break;
                }
            }
            // No node revision exists at this instant, so an "Update" node change is made to carry
            // the edge changes. It takes its user and time from the first edge change in the
            // group.
            if (!found) {
                List<EdgeChange> edgeChangeList = edgeChangeHistory.get(key);
                EdgeChange edgeChange = edgeChangeList.get(0);
                nodeChange = new NodeChange("Update", latestNode.getId(), stpId, edgeChange.username,
                    edgeChange.versionDatetime.getTime(), edgeChange.getVersionDatetimeNanos());
                nodeChange.edgeChanges = edgeChangeList;
                history.add(nodeChange);
            }
            // Runs for every instant, matched or not, so an edge created or removed by a merge or
            // split can relabel the node change.
            checkWhetherUpdateChangesAreMergeOrSplit(nodeChange, edgeHistory, key);
        }
        // Sorted in reverse of NodeChange's natural order, because events were added
        // newest-revision-first but delete events were inserted alongside them.
        Collections.sort(history, Comparator.reverseOrder());
        return history;
    }

    @Override
    public List<EdgeChange> getEdgeChanges(String sourceStpId, String targetStpId, String label,
        String key) {
        List<EdgeChange> history = new ArrayList<>();
        EdgeInterface latestEdge = null;
        EdgeInterface currentEdge = null;
        EdgeInterface nextEdge = null;
        for (EdgeInterface previousEdge : getEdgeHistory(sourceStpId, targetStpId, label, key)) {
            if (latestEdge == null) {
                latestEdge = previousEdge;
            }
            if (currentEdge != null) {
                addEdgeChanges(history, previousEdge, currentEdge, nextEdge, latestEdge);
            }
            nextEdge = currentEdge;
            currentEdge = previousEdge;
        }
        if (currentEdge != null) {
            addEdgeChanges(history, null, currentEdge, nextEdge, latestEdge);
        }
        return history;
    }

    @Override
    public Collection<ChangeEvent> getNewsFeed(Collection<String> watchedNodesCollection, int maxEvents, Date oldestDate,
            Date newestDate) {
        // Ids that resolve to no node, live or deleted, are dropped silently.
        Map<String,NodeInterface> watchedNodes = new HashMap<>();
        watchedNodesCollection.forEach(nodeStpId -> {
            NodeInterface node = getNodeOrDeletedNode(nodeStpId);
            if (node != null) {
                watchedNodes.put(nodeStpId, node);
            }
        });
        // The TreeSet both orders and deduplicates. Events that compare equal under
        // CHANGE_EVENT_RECENT_FIRST, meaning the same instant and the same stp, source and target
        // ids, are kept only once.
        TreeSet<ChangeEvent> newsFeed = new TreeSet<>(CHANGE_EVENT_RECENT_FIRST);
        Filter<NodeChange> timeFilter = getNewsFeedFilter(oldestDate, newestDate);
        Map<String,Set<Object>> connectedNodes = new HashMap<>();
        Map<String,Set<Object>> connectedEdges = new HashMap<>();
        // Maps each neighbour of a watched node to the watched nodes and edges that link it.
        // Historic watched nodes contribute no neighbours.
        watchedNodes.values().forEach((node) -> addConnected(connectedNodes, connectedEdges, node));
        // Watched nodes are removed from the neighbour maps so that a watched node linked to
        // another watched node is reported only as watched.
        watchedNodes.keySet().forEach((key) -> {
            connectedNodes.remove(key);
            connectedEdges.remove(key);
        });
        watchedNodes.keySet().forEach((nodeStpId) -> {
            addNodeChangesToNewsFeed(newsFeed, watchedNodes.keySet(), connectedNodes,
                connectedEdges, nodeStpId, timeFilter, maxEvents);
        });
        // Neighbour events are added after watched ones. They compete for the same maxEvents
        // slots, and the oldest entries are evicted.
        connectedNodes.keySet().forEach((nodeStpId) -> {
            addNodeChangesToNewsFeed(newsFeed, watchedNodes.keySet(), connectedNodes,
                connectedEdges, nodeStpId, timeFilter, maxEvents);
        });
        return newsFeed;
    }

    /**
     * Returns null when neither bound is given. Otherwise the range is half-open, from oldestDate
     * inclusive to newestDate exclusive. With bounds of 10:00 and 11:00, a change at 10:00 passes
     * and one at 11:00 does not. A null bound leaves that side open.
     */
    private static Filter<NodeChange> getNewsFeedFilter(Date oldestDate, Date newestDate) {
        return ((oldestDate == null) && (newestDate == null)) ? null :
            (nodeChange) -> (((oldestDate == null) ||
                    (nodeChange.versionDatetime.compareTo(oldestDate) >= 0)) &&
                    ((newestDate == null) ||
                        (nodeChange.versionDatetime.compareTo(newestDate) < 0)));
    }

    /**
     * Adds associations between a set of connected node IDs and the watched nodes they are
     * connected to, following both the out-going and the in-coming edges of the watched node.
     *
     * @param connectedNodes a mapping from connected node ID to the set of IDs of the watched nodes
     * they are connected to.
     * @param connectedEdges a mapping from connected node ID to the set of edge IDs for the edges
     * connecting these to the watched nodes.
     * @param node a watched node being investigated.
     */
    private void addConnected(Map<String,Set<Object>> connectedNodes,
            Map<String,Set<Object>> connectedEdges, NodeInterface node) {
        // Historic nodes are skipped.
        if (!(node instanceof HistoricNeoNode)) {
            // The watched node's id from getId is what gets stored in the neighbour maps, while
            // the map keys are neighbour stp ids.
            Object nodeId = node.getId();
            // First add all watched node OUT-edges:
            getEdgesInTx(node, null, null, /* inEdges = */ false).forEach(
                    (edge) -> addConnected(connectedNodes, connectedEdges, nodeId, edge,
                    edge.getObject().getStpId()));
            // Then add all watched node IN-edges:
            getEdgesInTx(node, null, null, /* inEdges = */ true).forEach(
                    (edge) -> addConnected(connectedNodes, connectedEdges, nodeId, edge,
                    edge.getSubject().getStpId()));
        }
    }

    /**
     * Records one link. connectedNode is the neighbour's stp id, and the edge id is added to that
     * neighbour's edge set. Sets absorb duplicates when two edges link the same pair.
     */
    private void addConnected(Map<String,Set<Object>> connectedNodes, Map<String,Set<Object>>
            connectedEdges, Object watchedNodeId, EdgeInterface edge, String connectedNode) {
        Set<Object> watchedNodeIds = connectedNodes.get(connectedNode);
        if (watchedNodeIds == null) {
            connectedNodes.put(connectedNode, watchedNodeIds = new HashSet<>());
        }
        watchedNodeIds.add(watchedNodeId);
        Set<Object> watchedEdgeIds = connectedEdges.get(connectedNode);
        if (watchedEdgeIds == null) {
            connectedEdges.put(connectedNode, watchedEdgeIds = new HashSet<>());
        }
        watchedEdgeIds.add(edge.getId());
    }

    private void addNodeChangesToNewsFeed(TreeSet<ChangeEvent> newsFeed, Set<String> watchedNodes,
            Map<String,Set<Object>> connectedNodes, Map<String,Set<Object>> connectedEdges,
            String nodeStpId, Filter<NodeChange> timeFilter, int maxEvents) {
        // A node is labelled watched if its stp id is in the watched set. Otherwise it is handled
        // as a neighbour of one.
        boolean watched = watchedNodes.contains(nodeStpId);
        Set<Object> connectedWatchedNodeIds = CollectionUtils.getNonEmptySet(connectedNodes,
            nodeStpId);
        Set<Object> connectedWatchedEdgeIds = CollectionUtils.getNonEmptySet(connectedEdges,
                nodeStpId);
        Iterable<NodeChange> nodeChanges =
            FilteringIterable.newFilteringIterable(getNodeChanges(nodeStpId), timeFilter);
        for (NodeChange nodeChange : nodeChanges) {
            nodeChange.changeType = watched ? "WatchedNode" : "ConnectedNode";
            // Neighbour links are attached only when the node has any. For a watched node this is
            // always empty, because watched ids were removed from the neighbour maps.
            if (!connectedWatchedNodeIds.isEmpty()) {
                nodeChange.connectedWatchedNodes = connectedWatchedNodeIds;
                nodeChange.connectedWatchedEdges = connectedWatchedEdgeIds;
            }
            // Runs before the emptiness test below, so an Update whose only edge changes were
            // filtered out is then dropped.
            filterEdgeChanges(nodeChange.edgeChanges, watchedNodes, connectedNodes.keySet(),
                nodeStpId, watched);
            // Non-Update events always enter the feed. An Update enters only if it still carries
            // edge or property changes.
            if (!"Update".equals(nodeChange.eventType) || !nodeChange.edgeChanges.isEmpty() ||
                    !nodeChange.properties.isEmpty()) {
                newsFeed.add(nodeChange);
            }
            // Keeps at most maxEvents entries by evicting the last one, which is the oldest under
            // the recent-first order.
            if (newsFeed.size() > maxEvents) {
                newsFeed.remove(newsFeed.last());
            }
        }
    }

    /**
     * Mutates the node change's edge list in place through the iterator.
     */
    private void filterEdgeChanges(List<EdgeChange> edgeChanges, Set<String> watchedNodes,
            Set<String> connectedNodes, String nodeStpId, boolean watched) {
        Iterator<EdgeChange> iterator = edgeChanges.iterator();
        while (iterator.hasNext()) {
            EdgeChange edgeChange = iterator.next();
            // For a watched node, incoming edges from other watched nodes are dropped, so such
            // changes show only in the source node's history. For a connected node, edges touching
            // watched nodes and incoming edges from other connected nodes are dropped.
            boolean incoming = nodeStpId.equals(edgeChange.getTargetStpId());
            String otherStpId = incoming ? edgeChange.getSourceStpId() : edgeChange.getTargetStpId();
            if (watched) {
                if (incoming) {
                    if (watchedNodes.contains(otherStpId)) {
                        iterator.remove();
                    }
                }
            }
            else {
                if (watchedNodes.contains(edgeChange.getSourceStpId()) ||
                        watchedNodes.contains(edgeChange.getTargetStpId())) {
                    iterator.remove();
                }
                else if (incoming && connectedNodes.contains(otherStpId)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Scans the node's edge history for an edge born or ended at this instant. A live edge created
     * at the instant, or a historic edge removed at it, by "Merge" or "Split" turns the node
     * change into that event. For a merge, the non-master entities are sources and the master is
     * the target. For a split, these roles are reversed. Matches accumulate sources and targets,
     * and the last match sets the event type.
     */
    private void checkWhetherUpdateChangesAreMergeOrSplit(NodeChange nodeChange,
        List<EdgeInterface> edgeHistory, HistoryMapKey key) {
        long timestamp = key.timestamp;
        long timestampNanos = key.timestampNanos;
        for (EdgeInterface edge : edgeHistory) {
            if (Objects.equals(timestamp, edge.getStartTimestamp()) &&
                    Objects.equals(timestampNanos, edge.getStartTimestampNanos())) {
                if (edge instanceof NeoEdge) {
                    NeoEdge neoEdge = (NeoEdge) edge;
                    if ("Merge".equals(neoEdge.getCreateEvent())) {
                        nodeChange.eventType = "Merge";
                        nodeChange.addSource(neoEdge.getCreateNonMasterEntities(), timestamp,
                            timestampNanos);
                        nodeChange.addTarget(neoEdge.getCreateMasterEntity(), timestamp,
                            timestampNanos);
                    }
                    else if ("Split".equals(neoEdge.getCreateEvent())) {
                        nodeChange.eventType = "Split";
                        nodeChange.addSource(neoEdge.getCreateMasterEntity(), timestamp,
                            timestampNanos);
                        nodeChange.addTarget(neoEdge.getCreateNonMasterEntities(), timestamp,
                            timestampNanos);
                    }
                }
            }
            else if (edge instanceof HistoricNeoEdge) {
                HistoricNeoEdge historicNeoEdge = (HistoricNeoEdge) edge;
                if (Objects.equals(timestamp, historicNeoEdge.getEndTimestamp()) &&
                        Objects.equals(timestampNanos, historicNeoEdge.getEndTimestampNanos())) {
                    String deleteEvent = historicNeoEdge.getDeleteEvent();
                    if ("Merge".equals(deleteEvent)) {
                        nodeChange.eventType = "Merge";
                        nodeChange.addSource(historicNeoEdge.getDeleteNonMasterEntities(), timestamp,
                            timestampNanos);
                        nodeChange.addTarget(historicNeoEdge.getDeleteMasterEntity(), timestamp,
                            timestampNanos);
                    }
                    else if ("Split".equals(deleteEvent)) {
                        nodeChange.eventType = "Split";
                        nodeChange.addSource(historicNeoEdge.getDeleteMasterEntity(), timestamp,
                            timestampNanos);
                        nodeChange.addTarget(historicNeoEdge.getDeleteNonMasterEntities(), timestamp,
                            timestampNanos);
                    }
                }
            }
        }
    }

    /**
     * Only live edges are relabelled. A merged edge lists the edges it came from as sources. A
     * split edge gets one source rebuilt from the master edge's source, target and index. In both
     * cases the edge itself is the target.
     */
    private void checkWhetherCreateOrUpdateEdgeChangeIsMerge(EdgeInterface edge, EdgeChange
            edgeChange, long timestamp, long timestampNanos) {
        if (edge instanceof NeoEdge) {
            String createEvent = edge.getCreateEvent();
            if ("Merge".equals(createEvent)) {
                edgeChange.eventType = createEvent;
                for (EdgeInterface source : ((NeoEdge) edge).getMergeSourceEdges()) {
                    edgeChange.addSource(EdgeRevision.create(source, timestamp, timestampNanos));
                }
                edgeChange.addTarget(EdgeRevision.create(edge, timestamp, timestampNanos));
            }
            else if ("Split".equals(createEvent)) {
                edgeChange.eventType = createEvent;
                NeoEdge neoEdge = (NeoEdge) edge;
                edgeChange.addSource(EdgeRevision.create(neoEdge.getMasterEdgeSource(),
                        neoEdge.getMasterEdgeTarget(), neoEdge.getMasterEdgeIndex(),
                        timestamp, timestampNanos));
                edgeChange.addTarget(EdgeRevision.create(edge, timestamp, timestampNanos));
            }
        }
    }

    /**
     * A historic node counts as deleted when its delete event is "Delete" or when the event that
     * succeeded it was "Delete" or "Create".
     */
    private boolean isHistoricDeletedNode(NodeInterface node) {
        return node instanceof HistoricNeoNode &&
                ("Delete".equals(((HistoricNeoNode) node).getDeleteEvent()) || "Delete".equals
                        (((HistoricNeoNode) node).getSucceedEvent()) || "Create".equals
                        (((HistoricNeoNode) node).getSucceedEvent()));
    }

    /**
     * Emits up to two events for one revision: a delete, merge or split for its end, added first,
     * then a create or update for its start. The revision counts as a fresh creation when there is
     * no predecessor or the predecessor ended strictly before it began. For example, a predecessor
     * ending at 1000 ms and 5 ns with a revision starting at 1000 ms and 7 ns gives a gap, hence
     * "Create". Equal instants give "Update". A stored create event overrides both labels.
     */
    private void addNodeChanges(List<NodeChange> nodeChanges, NodeInterface previousNode,
            NodeInterface currentNode, NodeInterface nextNode, NodeInterface latestNode) {
        checkAddDeleteEvent(nodeChanges, currentNode, nextNode, latestNode);

        String createEvent = currentNode.getCreateEvent();
        // A missing start counts as 0, and a missing predecessor end counts as Long.MAX_VALUE. A
        // predecessor with no end therefore never leaves a gap.
        long currentStartTimestamp = getNonNullStartTimestamp(currentNode);
        long currentStartTimestampNanos = currentNode.getStartTimestampNanos();
        NodeChange nodeChange;
        if (previousNode == null || getNonNullEndTimestamp(previousNode) < currentStartTimestamp ||
                ((getNonNullEndTimestamp(previousNode) == currentStartTimestamp) &&
                        previousNode.getEndTimestampNanos() < currentStartTimestampNanos)){
            nodeChange = popOrNewNodeChange(nodeChanges, currentNode, latestNode, currentStartTimestamp,
                currentStartTimestampNanos, (createEvent == null) ? "Create" : createEvent);
            // With no predecessor to compare against, every user property is reported as created.
            addPropertyChanges(nodeChange.properties, null, currentNode);
        }
        else {
            nodeChange = popOrNewNodeChange(nodeChanges, currentNode, latestNode, currentStartTimestamp,
                currentStartTimestampNanos, (createEvent == null) ? "Update" : createEvent);
            addPropertyChanges(nodeChange.properties, previousNode, currentNode);
        }
        // A split revision names the master it came from, when known, as source. A merge revision
        // names every merged-from id except its own as source. In both cases the revision itself
        // is the target.
        if ("Split".equals(createEvent)) {
            String masterStpId = currentNode.getMasterStpId();
            if (masterStpId != null) {
                nodeChange.addSource(NodeRevision.create(masterStpId, currentStartTimestamp, currentStartTimestampNanos));
            }
            nodeChange.addTarget(NodeRevision.create(currentNode.getStpId(), currentStartTimestamp,
                    currentStartTimestampNanos));
        }
        else if ("Merge".equals(createEvent)) {
            String currentStpId = currentNode.getStpId();
            for (String id : currentNode.getMergeFromStpIds()) {
                if (!id.equals(currentStpId)) {
                    nodeChange.addSource(NodeRevision.create(id, currentStartTimestamp, currentStartTimestampNanos));
                }
            }
            nodeChange.addTarget(NodeRevision.create(currentStpId, currentStartTimestamp, currentStartTimestampNanos));
        }
        nodeChanges.add(nodeChange);
    }

    /**
     * Reuses the last entry when it has the same event type, exact instant, stp id and user, so
     * two revisions recorded in one instant produce a single event with combined property changes.
     * The entry is taken off the list because the caller appends it again. New events always carry
     * the latest revision's id, not the current revision's.
     */
    private NodeChange popOrNewNodeChange(List<NodeChange> nodeChanges, NodeInterface currentNode,
            NodeInterface latestNode, long currentStartTimestamp, long currentStartTimestampNano,
            String eventType) {
        if (!nodeChanges.isEmpty()) {
            NodeChange nodeChange = nodeChanges.get(nodeChanges.size() - 1);
            if (nodeChange.eventType.equals(eventType) &&
                    (nodeChange.versionDatetime.getTime() == currentStartTimestamp &&
                            nodeChange.versionDatetimeNanos == currentStartTimestampNano) &&
                    nodeChange.stpId.equals(currentNode.getStpId()) &&
                    nodeChange.username.equals(currentNode.getUser())) {
                nodeChanges.remove(nodeChanges.size() - 1);
                return nodeChange;
            }
        }
        return new NodeChange(eventType, latestNode.getId(), currentNode.getStpId(), currentNode.getUser(),
            currentStartTimestamp, currentStartTimestampNano);
    }

    /**
     * Adds an end-of-life event when the revision is a historic deleted node. It also adds one
     * when the revision ended through a merge or split and is the newest revision or is followed
     * by a later-starting one. The event is dated at the revision's end and credited to the user
     * who superseded it. The type starts as "Delete" and is switched to "Merge" or "Split" with
     * sources and targets.
     */
    private void checkAddDeleteEvent(List<NodeChange> nodeChanges, NodeInterface currentNode,
            NodeInterface nextNode, NodeInterface latestNode) {
        if (isHistoricDeletedNode(currentNode) || (currentNode.getEndTimestamp() != null &&
                (wasDeletedOnMerge(currentNode) || wasDeletedOnSplit(currentNode)) &&
                (nextNode == null || startsAfter(currentNode, nextNode)))) {
            long currentNodeEndTimestamp = currentNode.getEndTimestamp();
            long currentNodeEndTimestampNanos = currentNode.getEndTimestampNanos();
            NodeChange nodeChange = new NodeChange("Delete", latestNode.getId(), currentNode.getStpId(),
                currentNode.getSupersededByUser(), currentNodeEndTimestamp, currentNodeEndTimestampNanos);
            if (wasDeletedOnMerge(currentNode)) {
                nodeChange.eventType = "Merge";
                nodeChange.addSource(NodeRevision.create(currentNode.getStpId(), currentNodeEndTimestamp,
                        currentNodeEndTimestampNanos));
                nodeChange.addTarget(NodeRevision.create(((HistoricNeoNode) currentNode).getMergedToStpId(),
                        currentNodeEndTimestamp, currentNodeEndTimestampNanos));
            }
            else if (wasDeletedOnSplit(currentNode)) {
                nodeChange.eventType = "Split";
                nodeChange.addSource(NodeRevision.create(currentNode.getStpId(), currentNodeEndTimestamp,
                        currentNodeEndTimestampNanos));
                for (String id : ((HistoricNeoNode) currentNode).getSplitToStpIds
                        (currentNodeEndTimestamp, currentNodeEndTimestampNanos)) {
                    nodeChange.addTarget(NodeRevision.create(id, currentNodeEndTimestamp,
                            currentNodeEndTimestampNanos));
                }
            }
            nodeChanges.add(nodeChange);
        }
    }

    /**
     * True when the next revision starts strictly after this one ends, compared by milliseconds
     * first and then by nanoseconds.
     */
    private boolean startsAfter(NodeInterface currentNode, NodeInterface nextNode) {
        return (nextNode.getStartTimestamp() > currentNode.getEndTimestamp()) ||
                (Objects.equals(nextNode.getStartTimestamp(), currentNode.getEndTimestamp()) &&
                nextNode.getStartTimestampNanos() > currentNode.getEndTimestampNanos());
    }

    /**
     * The base version always throws. checkAddDeleteEvent calls this for any revision that has an
     * end timestamp, so a subclass whose nodes have ended revisions must override it to build node
     * history.
     */
    protected boolean wasDeletedOnMerge(NodeInterface node) {
        throw new UnsupportedOperationException();
    }

    protected boolean wasDeletedOnSplit(NodeInterface node) {
        throw new UnsupportedOperationException();
    }

    /**
     * Diffs user properties, skipping the "_stp_" keys. A key whose previous value is missing or
     * null counts as a create, a changed value as an update, and a key absent now but present
     * before as a delete. The whole list is then sorted by name, including entries already in it
     * from a reused change. For example, previous {a=1, b=2} and current {a=1, b=3, c=4} give
     * update b and create c.
     */
    private static void addPropertyChanges(List<PropertyChange> propertyChanges,
            NodeInterface previousNode, NodeInterface currentNode) {
        for (String key : currentNode.keySet()) {
            if (!StringUtils.startsWith(key, "_stp_")) {
                Object previousValue = previousNode == null ? null : previousNode.get(key);
                if (previousValue == null) {
                    propertyChanges.add(PropertyChange.newCreate(key, currentNode.get(key)));
                }
                else if (!currentNode.get(key).equals(previousValue)) {
                    propertyChanges.add(PropertyChange.newUpdate(key, previousValue, currentNode.get(key)));
                }
            }
        }
        if (previousNode != null) {
            for (String key : previousNode.keySet()) {
                if (!StringUtils.startsWith(key, "_stp_")) {
                    if (currentNode.get(key) == null) {
                        propertyChanges.add(PropertyChange.newDelete(key, previousNode.get(key)));
                    }
                }
            }
        }
        Collections.sort(propertyChanges, (o1, o2) -> o1.name.compareTo(o2.name));
    }

    /**
     * Reduces the edge history to distinct edge identities (source, target, label, key), using
     * parent stp ids where they exist so revisions of one edge group together. Each identity's
     * history is computed once. The result is a set of lists, so two identical lists, such as two
     * empty ones, are held only once.
     */
    private Set<List<EdgeChange>> getEdgeChanges(List<EdgeInterface> edgeHistory) {
        Set<EdgeTypeKey> edgeTypeKeys = new HashSet<>();
        for (EdgeInterface edgeInterface : edgeHistory) {
            String subjectStpId = getOriginalStpId(edgeInterface.getSubject());
            String targetStpId = getOriginalStpId(edgeInterface.getObject());
            String key = edgeInterface.getKey();
            String label = DcgEdge.calculateLabel(getOriginalStpId(edgeInterface), key);
            edgeTypeKeys.add(new EdgeTypeKey(subjectStpId,targetStpId,label,key));
        }
        Set<List<EdgeChange>> edgeChanges = new HashSet<>();
        for (EdgeTypeKey key : edgeTypeKeys) {
            edgeChanges.add(getEdgeChanges(key.sourceStpId,key.targetStpId,key.label,key.key));
        }
        return edgeChanges;
    }

    /**
     * Falls back to the element's own stp id when no parent stp id is set.
     */
    private static String getOriginalStpId(DcgPropertyContainer container) {
        String parentStpId = container.getParentStpId();
        return parentStpId == null ? container.getStpId() : parentStpId;
    }

    /**
     * Edge counterpart of addNodeChanges. The end event is emitted first, then a create when there
     * is no predecessor or a gap before this revision, otherwise an update with a property diff. A
     * missing user becomes an empty string, and a missing start counts as 0. Both events go
     * through addOrMergeEdgeChange, so matching neighbours combine.
     */
    private void addEdgeChanges(List<EdgeChange> edgeChanges, EdgeInterface previousEdge,
            EdgeInterface currentEdge, EdgeInterface nextEdge, EdgeInterface latestEdge) {
        String edgeStpId = getOriginalStpId(currentEdge);
        String username = getNonNullUsername(currentEdge);
        long currentEdgeStartTimestamp = getNonNullStartTimestamp(currentEdge);
        long currentEdgeStartTimestampNanos = currentEdge.getStartTimestampNanos();
        EdgeChange edgeChange;
        checkAddEdgeDeleteEvent(edgeChanges, currentEdge, nextEdge, latestEdge, edgeStpId);
        if (previousEdge == null ||
                previousEdge.getEndTimestamp() < currentEdgeStartTimestamp ||
                (previousEdge.getEndTimestamp() == (currentEdgeStartTimestamp) &&
                        previousEdge.getEndTimestampNanos() < currentEdgeStartTimestampNanos))  {
            edgeChange = EdgeChange.create("Create",
                    username, currentEdgeStartTimestamp, currentEdgeStartTimestampNanos, latestEdge, edgeStpId, currentEdge);
            checkWhetherCreateOrUpdateEdgeChangeIsMerge(currentEdge, edgeChange, currentEdgeStartTimestamp,
                currentEdgeStartTimestampNanos);
            for (String key : currentEdge.keySet()) {
                if (!StringUtils.startsWith(key, "_stp_")) {
                    edgeChange.changes.add(PropertyChange.newCreate(key, currentEdge.get(key)));
                }
            }
        }
        else {
            edgeChange = EdgeChange.create("Update",
                    username, currentEdgeStartTimestamp, currentEdgeStartTimestampNanos, latestEdge, edgeStpId, currentEdge);
            checkWhetherCreateOrUpdateEdgeChangeIsMerge(currentEdge, edgeChange, currentEdgeStartTimestamp,
                currentEdgeStartTimestampNanos);
            for (String key : currentEdge.keySet()) {
                if (!StringUtils.startsWith(key, "_stp_")) {
                    Object previousValue = previousEdge.get(key);
                    if (previousValue == null) {
                        edgeChange.changes.add(PropertyChange.newCreate(key, currentEdge.get(key)));
                    }
                    else if (!currentEdge.get(key).equals(previousValue)) {
                        edgeChange.changes.add(PropertyChange.newUpdate(key, previousValue, currentEdge.get(key)));
                    }
                }
            }
            for (String key : previousEdge.keySet()) {
                if (!StringUtils.startsWith(key, "_stp_")) {
                    if (currentEdge.get(key) == null) {
                        edgeChange.changes.add(PropertyChange.newDelete(key, previousEdge.get(key)));
                    }
                }
            }
        }
        addOrMergeEdgeChange(edgeChanges, edgeChange);
    }

    /**
     * A "Delete" is emitted when this is the newest revision and it has an end, or when the next
     * revision starts strictly after this one ends. A historic edge ended by a merge or split
     * either relabels that event or creates one. It then gets itself as source and the edge it
     * merged into, or each edge it split into, as targets.
     */
    private void checkAddEdgeDeleteEvent(List<EdgeChange> edgeChanges, EdgeInterface currentEdge,
        EdgeInterface nextEdge, EdgeInterface latestEdge, String edgeStpId) {
        Long currentEdgeEndTimestamp = currentEdge.getEndTimestamp();
        Long currentEdgeEndTimestampNanos = currentEdge.getEndTimestampNanos();
        String supersededByUser = currentEdge.getSupersededByUser();
        EdgeChange edgeChange = null;
        if (((nextEdge == null) && (currentEdgeEndTimestamp != null)) || ((nextEdge != null) &&
                (nextEdge.getStartTimestamp() != null) && (
            currentEdgeEndTimestamp < nextEdge.getStartTimestamp() ||
                (Objects.equals(currentEdgeEndTimestamp, nextEdge.getStartTimestamp()) &&
                        currentEdgeEndTimestampNanos < nextEdge.getStartTimestampNanos())))) {
            edgeChange = EdgeChange.create("Delete", supersededByUser,
                currentEdgeEndTimestamp, currentEdgeEndTimestampNanos, latestEdge, edgeStpId, currentEdge);
        }
        if (currentEdge instanceof HistoricNeoEdge) {
            HistoricNeoEdge historicNeoEdge = (HistoricNeoEdge) currentEdge;
            String deleteEvent = historicNeoEdge.getDeleteEvent();
            if ("Merge".equals(deleteEvent)) {
                if (edgeChange == null) {
                    edgeChange = EdgeChange.create(deleteEvent, supersededByUser,
                            currentEdgeEndTimestamp, currentEdgeEndTimestampNanos, latestEdge, edgeStpId, currentEdge);
                }
                else {
                    edgeChange.eventType = deleteEvent;
                }
                edgeChange.addSource(EdgeRevision.create(historicNeoEdge, currentEdgeEndTimestamp, currentEdgeEndTimestampNanos));
                edgeChange.addTarget(EdgeRevision.create(historicNeoEdge.getMergedToEdge(), currentEdgeEndTimestamp, currentEdgeEndTimestampNanos));
            }
            else if ("Split".equals(deleteEvent)) {
                if (edgeChange == null) {
                    edgeChange = EdgeChange.create(deleteEvent, supersededByUser,
                            currentEdgeEndTimestamp, currentEdgeEndTimestampNanos, latestEdge, edgeStpId, currentEdge);
                }
                else {
                    edgeChange.eventType = deleteEvent;
                }
                edgeChange.addSource(EdgeRevision.create(historicNeoEdge, currentEdgeEndTimestamp, currentEdgeEndTimestampNanos));
                for (EdgeInterface splitToEdge : historicNeoEdge.getSplitToEdges()) {
                    edgeChange.addTarget(EdgeRevision.create(splitToEdge, currentEdgeEndTimestamp, currentEdgeEndTimestampNanos));
                }
            }
        }
        if (edgeChange != null) {
            addOrMergeEdgeChange(edgeChanges, edgeChange);
        }
    }

    /**
     * Folds the change into the last list entry when the two match on datetime, event type,
     * endpoints and stp id. The datetime is a Date, so only milliseconds are compared here.
     * Otherwise the change is appended. The kept entry's property changes are re-sorted by name.
     */
    private void addOrMergeEdgeChange(List<EdgeChange> edgeChanges, EdgeChange edgeChange) {
        if (edgeChanges.isEmpty()) {
            edgeChanges.add(edgeChange);
        }
        else {
            EdgeChange lastChange = edgeChanges.get(edgeChanges.size() - 1);
            if (edgeChange.versionDatetime.equals(lastChange.versionDatetime) &&
                    edgeChange.eventType.equals(lastChange.eventType) &&
                    edgeChange.sourceStpId.equals(lastChange.sourceStpId) &&
                    edgeChange.targetStpId.equals(lastChange.targetStpId) &&
                    edgeChange.stpId.equals(lastChange.stpId)) {
                lastChange.changes.addAll(edgeChange.changes);
                if (edgeChange.sources != null) {
                    edgeChange.sources.forEach(lastChange::addSource);
                }
                if (edgeChange.targets != null) {
                    edgeChange.targets.forEach(lastChange::addTarget);
                }
                edgeChange = lastChange;
            }
            else {
                edgeChanges.add(edgeChange);
            }
        }
        if (edgeChange.changes.size() > 1) {
            Collections.sort(edgeChange.changes, (o1, o2) -> o1.name.compareTo(o2.name));
        }
    }

    private String getNonNullUsername(EdgeInterface edge) {
        String username = edge.getUser();
        if (username == null) {
            username = "";
        }
        return username;
    }

    private long getNonNullStartTimestamp(DcgPropertyContainer element) {
        // Falls back to 0 when no start timestamp is set.
        return element.getStartTimestamp(0L);
    }

    /**
     * A missing end counts as Long.MAX_VALUE, an open-ended revision, so "end < start" tests treat
     * it as having no gap.
     */
    private long getNonNullEndTimestamp(DcgPropertyContainer element) {
        return element.getEndTimestamp(Long.MAX_VALUE);
    }

    /**
     * Value key for one edge identity, used to deduplicate in a HashSet. Every field may be null.
     */
    private static class EdgeTypeKey {
        public final String sourceStpId;
        public final String targetStpId;
        public final String label;
        public final String key;

        EdgeTypeKey(String sourceStpId, String targetStpId, String label, String key) {
            this.sourceStpId = sourceStpId;
            this.targetStpId = targetStpId;
            this.label = label;
            this.key = key;
        }

        /**
         * Combines the four fields with multiplier 31, with null counting as 0, matching the
         * null-safe equality below.
         */
        @Override
        public int hashCode() {
            int result = sourceStpId == null ? 0 : sourceStpId.hashCode();
            result = 31 * result + (targetStpId == null ? 0 : targetStpId.hashCode());
            result = 31 * result + (label == null ? 0 : label.hashCode());
            result = 31 * result + (key == null ? 0 : key.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EdgeTypeKey that = (EdgeTypeKey) o;

            if (sourceStpId != null ? !sourceStpId.equals(that.sourceStpId) : that.sourceStpId != null) return false;
            if (targetStpId != null ? !targetStpId.equals(that.targetStpId) : that.targetStpId != null) return false;
            if (label != null ? !label.equals(that.label) : that.label != null) return false;
            return key != null ? key.equals(that.key) : that.key == null;

        }

        /**
         * Renders as source->label:key->target, with the ":key" part left out when the key is
         * null. For example, endpoints a and b with label L and key k give "a->L:k->b".
         */
        @Override
        public String toString() {
            return "" + sourceStpId + "->" + label + (key == null ? "" : (":" + key)) + "->" + targetStpId;
        }
    }
    @Override
    public void setUpgradeToLuceneNative20Failed() {
        upgradeToLuceneNative20Failed = true;
    }

    @Override
    public boolean upgradeToLuceneNative20Failed() {
        return upgradeToLuceneNative20Failed;
    }
    public void setConfiguration(NeoConfiguration neoConfiguration) {
        this.neoConfiguration = neoConfiguration;
    }
    @Override
    public NeoConfiguration getConfiguration() {
        return neoConfiguration;
    }
    /**
     * Orders the news feed newest first by datetime, then by nanoseconds, then by stp id, source
     * id and target id ascending. Two events equal on all five compare as 0 and are treated as
     * duplicates by the TreeSet.
     */
    private static final Comparator<ChangeEvent> CHANGE_EVENT_RECENT_FIRST = (o1, o2) -> {
        int compare = Objects.compare(o1.getVersionDatetime(), o2.getVersionDatetime(), Comparator.reverseOrder());
        if (compare == 0) {
            compare = Objects.compare(o1.getVersionDatetimeNanos(), o2.getVersionDatetimeNanos(), Comparator.reverseOrder());
        }
        if (compare == 0) {
            compare = Objects.compare(o1.getStpId(), o2.getStpId(), Comparator.naturalOrder());
        }
        if (compare == 0) {
            compare = Objects.compare(o1.getSourceStpId(), o2.getSourceStpId(), Comparator.naturalOrder());
        }
        if (compare == 0) {
            compare = Objects.compare(o1.getTargetStpId(), o2.getTargetStpId(), Comparator.naturalOrder());
        }
        return compare;
    };
}
