package com.g1.dcg.graph.neo4j;
import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.CannotLockException;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.LockableTransaction;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.SplitTargetMapping;
import com.g1.dcg.graph.event.GraphEventManager;
import com.g1.dcg.graph.neo4j.util.ClosableIterableResourceIteratorAdaptor;
import com.g1.dcg.graph.neo4j.util.EmptyResourceIterator;
import com.g1.dcg.graph.neo4j.util.FilteringResourceIterator;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CloseableIterableAdapter;
import com.g1.dcg.graph.util.CompositeIterable;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.ObjectSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.xml.bind.annotation.XmlType;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.schema.IndexDefinition;
import org.neo4j.kernel.internal.GraphDatabaseAPI;

@XmlType(name = "NeoGraph")
public class NeoGraph extends AbstractGraph implements NeoGraphInterface {
    static final RelationshipType HISTORIC_EDGE_TYPE = RelationshipFactory.newRelationshipType("_stp_historic_edge");
    /**
     * Sentinel passed as the old node to mark it as known to be absent, so addNodeUnsafe can skip
     * looking up an existing node. Its id of -2 cannot clash with a stored node id.
     */
    static final DcgNode NODE_ABSENT = new DcgNode(-2L) {
    };
    TransactionManager transactionManager;
    private final GraphSecurity modelSecurity;
    private GraphDatabaseAPI graph;
    private final GraphEventManager graphEventManager = new GraphEventManager();


    @Override
    public List<EdgeInterface> getEdgeHistory(String sourceStpId, String targetStpId, String label, String key) {
        try {
            CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
            final List<EdgeInterface> history = new ArrayList<>();
            final Node source = getLatestNode(sourceStpId, cachingSecurity);
            final Node target = getLatestNode(targetStpId, cachingSecurity);
            // An empty key is treated the same as no key.
            if (key != null && key.isEmpty()) key = null;
            // The current edge is only looked up when both ends are current nodes; historic ends
            // have only historic edges.
            if (isCurrentNode(source) && isCurrentNode(target)) {
                final Relationship relationship = getSingeRelationship(toDcgNode(source), toDcgNode(target), label, key, cachingSecurity);
                if (relationship != null) {
                    history.add(toDcgOrHistoricEdge(relationship));
                }
            }
            // Historic edges store the current edge's stp id in "_stp_parent_id", so matching on
            // it picks the versions of this one edge from all historic edges between the two
            // nodes.
            final String stpId = DcgEdge.calculateStpId(label, key);
            for (final Relationship r : source.getRelationships(Direction.OUTGOING, HISTORIC_EDGE_TYPE)) {
                if (r.getEndNode().equals(target)) {
                    if (stpId.equals(r.getProperty("_stp_parent_id"))) {
                        history.add(toDcgOrHistoricEdge(r));
                    }
                }
            }
            // Current and historic entries are collected in no set order and sorted here into
            // history order.
            Collections.sort(history, EDGE_HISTORY_SORT_COMPARATOR);
            return history;
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    @Override
    protected boolean wasDeletedOnMerge(NodeInterface node) {
        HistoricNeoNode historicNeoNode = node instanceof HistoricNeoNode ? (HistoricNeoNode) node : null;
        return historicNeoNode != null && "Merge".equals(historicNeoNode.getDeleteEvent());
    }

    @Override
    protected boolean wasDeletedOnSplit(NodeInterface node) {
        HistoricNeoNode historicNeoNode = node instanceof HistoricNeoNode ? (HistoricNeoNode) node : null;
        return historicNeoNode != null && "Split".equals(historicNeoNode.getDeleteEvent());
    }

    /**
     * Returns the part after the first ':', e.g. "host:6362" gives "6362". No colon, or a colon at
     * the end, gives null.
     */
    private String getOnlineBackupString(String onlineBackupServer) {
        if (onlineBackupServer != null) {
            int i = onlineBackupServer.indexOf(':');
            if (i > -1 && i < onlineBackupServer.length() - 1) {
                return onlineBackupServer.substring(i + 1);
            }
        }
        return null;
    }


    @Override
    public Long addNode(NodeInterface node) {
        return addNode(node, null);
    }


    @Override
    public Long addNode(NodeInterface node, CachingSecurity cachingSecurity) {
        // The security argument is not passed on here, unlike addNodeUnsafe and upsertNode.
        return newNeoNode(node, null, false, null).getId();
    }


    @Override
    public Long addNodeUnsafe(NodeInterface node) {
        return addNodeUnsafe(node, null);
    }


    @Override
    public Long addNodeUnsafe(NodeInterface node, CachingSecurity cachingSecurity) {
        return newNeoNode(node, NODE_ABSENT, false, cachingSecurity).getId();
    }


    @Override
    public Long upsertNode(NodeInterface node) {
        return upsertNode(node, (CachingSecurity) null);
    }


    @Override
    public Long upsertNode(NodeInterface node, CachingSecurity cachingSecurity) {
        return newNeoNode(node, null, true, cachingSecurity).getId();
    }


    @Override
    public Long upsertNode(NodeInterface newNode, NodeInterface oldNode) {
        return upsertNode(newNode, oldNode, null);
    }


    @Override
    public Long upsertNode(NodeInterface newNode, NodeInterface oldNode, CachingSecurity cachingSecurity) {
        return newNeoNode(newNode, oldNode, true, cachingSecurity).getId();
    }


    @Override
    public void addEdge(EdgeInterface edge) {
        addEdge(edge, null, false, null);
    }


    @Override
    public void addEdge(EdgeInterface edge, CachingSecurity cachingSecurity) {
        addEdge(edge, null, false, cachingSecurity);
    }


    @Override
    public void upsertEdge(EdgeInterface edge) {
        addEdge(edge, null, true, null);
    }


    @Override
    public void upsertEdge(EdgeInterface edge, CachingSecurity cachingSecurity) {
        addEdge(edge, null, true, cachingSecurity);
    }


    @Override
    public void upsertEdge(EdgeInterface edge, EdgeInterface oldEdge) {
        addEdge(edge, oldEdge, true, null);
    }


    @Override
    public void upsertEdge(EdgeInterface edge, EdgeInterface oldEdge, CachingSecurity cachingSecurity) {
        addEdge(edge, oldEdge, true, cachingSecurity);
    }


    @Override
    public Long mergeNode(NodeInterface masterNode, List<NodeInterface> nodesToBeMerged) {
        // Retry loop: when a named lock cannot be taken, the transaction is closed without success
        // and rerun with that lock taken up front, so the next attempt holds it before merging.
        // Other failures end the loop.
        for (String lockName = null; ; ) {
            try {
                try (final LockableTransaction tx = beginTx()) {
                    if (lockName != null) {
                        tx.lockNamedLock(lockName);
                    }
                    // The merge and the commit mark happen in one transaction, so a failure part
                    // way leaves no partial merge.
                    final long masterId = mergeNodeInTx(masterNode, nodesToBeMerged);
                    tx.success();
                    return masterId;
                }
            } catch (CannotLockException e) {
                // Any other RuntimeException is wrapped as a GraphException below; this one
                // instead triggers another pass of the loop.
                lockName = e.getNamedLock();
            } catch (ElementNotFoundException e) {
                throw new ElementNotFoundException("Exception while merging " + nodesToBeMerged + " into master entity " + masterNode + ". " + ExceptionUtil.getMessage(e));
            } catch (final RuntimeException e) {
                throw new GraphException("Failure merging entities: " + ExceptionUtil.getMessage(e), e);
            }
        }
    }


    @Override
    public List<NodeInterface> splitNode(NodeInterface masterNode, List<SplitTargetMapping> nodesToBeSplit, boolean removeOrphanNodes, ObjectSet entitiesToTreatAsMasterType) {
        // Same retry scheme as mergeNode: a CannotLockException names the lock to take first on
        // the next attempt.
        for (String lockName = null; ; ) {
            try {
                try (final LockableTransaction tx = beginTx()) {
                    if (lockName != null) {
                        tx.lockNamedLock(lockName);
                    }
                    final List<NodeInterface> splitNodes = splitNodeInTx(masterNode, nodesToBeSplit, removeOrphanNodes, entitiesToTreatAsMasterType);
                    tx.success();
                    return splitNodes;
                }
            } catch (CannotLockException e) {
                lockName = e.getNamedLock();
            } catch (ElementNotFoundException e) {
                throw new ElementNotFoundException("Exception while splitting master entity " + masterNode + " into " + nodesToBeSplit + ". " + ExceptionUtil.getMessage(e));
            } catch (final RuntimeException e) {
                throw new GraphException("Failure splitting entity: " + ExceptionUtil.getMessage(e), e);
            }
        }
    }


    @Override
    @Deprecated
    public void stop() {
        graph.shutdown();
    }


    @Override
    public NeoNode getNode(Object id) {
        final Node node = graph.getNodeById(getLongId(id));
        if (!isCurrentNode(node)) {
            throw new ElementNotFoundException("Node " + id + " not found");
        }
        return toDcgNode(node);
    }


    @Override
    public NodeInterface getNodeOrDeletedNode(Object id) {
        return getNodeOrDeletedNode(id, null);
    }


    @Override
    public NodeInterface getNodeOrDeletedNode(Object id, CachingSecurity cachingSecurity) {
        final Node node = graph.getNodeById(getLongId(id));
        if (!isCurrentNode(node)) {
            // A node that is no longer current resolves through its "_stp_parent_id" to the latest
            // version of that entity, which may itself be historic.
            final String stpId = (String) getProperty(node, "_stp_parent_id");
            return toDcgOrHistoricNode(getLatestNode(stpId, cachingSecurity));
        }
        return toDcgNode(node);
    }


    @Override
    public NeoNode getNode(String stpId, boolean lockForWrite) {
        if (lockForWrite) {
            // The lock is taken before the read so the returned node cannot change under a writer
            // that holds the same lock.
            lockNode(stpId);
        }
        return toDcgNode(getNodeByStpId(stpId));
    }


    @Override
    public NeoNode getNode(String type, String name) {
        final String stpId = DcgNode.calculateStpId(type, name);
        return toDcgNode(type, name, stpId, getNodeByStpId(stpId));
    }


    @Override
    public NeoNode getNode(NodeInterface node) {
        return getNode(node.getType(), node.getName());
    }


    @Override
    public void deleteNode(Object id, boolean allowAutomaticEdgeDelete, CachingSecurity cachingSecurity) {
        try (LockableTransaction tx = beginTx()) {
            deleteNodeInTx(getLongId(id), allowAutomaticEdgeDelete, cachingSecurity);
            tx.success();
        } catch (final RuntimeException e) {
            throw new GraphException("Failure deleting node with ID: " + id + " (" + ExceptionUtil.getMessage(e) + ")", e);
        }
    }


    @Override
    public void deleteNode(Object id, boolean allowAutomaticEdgeDelete) {
        deleteNode(id, allowAutomaticEdgeDelete, null);
    }


    @Override
    public void deleteNode(NodeInterface node) {
        deleteNode(node, null);
    }


    @Override
    public void deleteNode(NodeInterface node, CachingSecurity cachingSecurity) {
        Object id = node.getId();
        // Nodes whose id is not a Long are left untouched.
        if (id instanceof Long) {
            Long neoId = (Long) id;
            // A negative id means the node has no stored id, so it is looked up by type and name
            // first.
            if (neoId < 0) {
                NeoNode node1 = getNode(node);
                if (node1 == null) throw new GraphException("Cannot find node for deletion" + node);
                neoId = node1.getId();
            }
            deleteNode(neoId, false, cachingSecurity);
        }
    }


    @Override
    public void deleteEdge(EdgeInterface edge) {
        deleteEdge(edge, null);
    }


    @Override
    public void deleteEdge(EdgeInterface edge, CachingSecurity cachingSecurity) {
        try (final LockableTransaction tx = beginTx()) {
            deleteEdgeInTx(edge, cachingSecurity);
            tx.success();
        } catch (final RuntimeException e) {
            throw new GraphException("Failure deleting edge: " + edge + " (" + ExceptionUtil.getMessage(e) + ")", e);
        }
    }

    @Override
    public EdgeInterface getEdge(Object id) {
        final Relationship relationship = graph.getRelationshipById(getLongId(id));
        // Historic relationships are internal version records and are reported as not found rather
        // than returned as edges.
        if (isHistoricRelationship(relationship)) {
            throw new ElementNotFoundException("Relationship " + id + " not found");
        }
        return toDcgEdge(relationship);
    }


    @Override
    public NeoEdge getEdge(EdgeInterface edge) {
        return toDcgEdge(getSingeRelationship(edge));
    }


    @Override
    public EdgeInterface getEdgeOrNull(EdgeInterface edge) {
        return getEdgeOrNull(edge, null);
    }


    @Override
    public EdgeInterface getEdgeOrNull(EdgeInterface edge, CachingSecurity cachingSecurity) {
        return toDcgEdge(getSingeRelationship(edge, true, cachingSecurity));
    }


    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship) {
        return getEdge(subject, object, relationship, null, null);
    }


    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship, CachingSecurity cachingSecurity) {
        return getEdge(subject, object, relationship, null, cachingSecurity);
    }


    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship, String key) {
        return getEdge(subject, object, relationship, key, null);
    }


    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship, String key, CachingSecurity cachingSecurity) {
        return toDcgEdge(getSingeRelationship(subject, object, relationship, key, cachingSecurity));
    }


    @Override
    public GraphEventManager getGraphEventManager() {
        return graphEventManager;
    }


    @Override
    public void setNodeIndexTypes() {
        graphMetadataManager.setNodeIndexTypes();
    }


    @Override
    public CloseableIterable<NodeInterface> getNodesByProperty(String propertyName, Object propertyValue) {
        final ResourceIterator<Node> nodes = getNodesResourceIteratorByProperty(propertyName, propertyValue);
        return new NodeIteratorNodeInterfacesCloseableIterableAdaptor(this, nodes);
    }

    private CloseableIterable<Node> getRawNodesByProperty(String propertyName, Object propertyValue) {
        final ResourceIterator<Node> nodes = getNodesResourceIteratorByProperty(propertyName, propertyValue);
        return new ResourceIteratorCloseableIterableAdaptor(nodes);
    }

    private ResourceIterator<Node> getNodesResourceIteratorByProperty(String propertyName, Object propertyValue) {
        switch (propertyName) {
            case "_stp_id":
                final String stpId = (String) propertyValue;
                // Only an "_stp_id" of the form type:label can match; the text before the first
                // ':' is the node label and the rest is matched against the "_stp_label" property.
                // With no ':' the lookup yields nothing.
                int d = stpId.indexOf(':');
                if (d != -1) {
                    final Label type = Label.label(stpId.substring(0, d));
                    final String label = stpId.substring(d + 1);
                    // with assertions enabled, only look up types that have a label index
                    if (this.getClass().desiredAssertionStatus()) {
                        final Collection<Label> types = getTypesByPropertyKey("_stp_label");
                        if (!types.contains(type)) return EmptyResourceIterator.emptyResourceIterator();
                    }
                    return graph.findNodes(type, "_stp_label", label);
                }
                return EmptyResourceIterator.emptyResourceIterator();
            case "_stp_type":
                return graph.findNodes(Label.label((String) propertyValue));
            default:
                final Object primitiveValue = NeoUtils.convertPropertyValueToPrimitiveType(propertyName, propertyValue);
                final Object value = NeoUtils.newNodeIndexValue(graphMetadataManager, propertyName, primitiveValue);
                // When the metadata gives an index value for the property, the lookup uses the
                // "_stp_index_" property holding that value; otherwise it uses the raw property
                // and value as given.
                final String indexName = value == null ? propertyName : "_stp_index_" + propertyName;
                final Object indexValue = value == null ? propertyValue : value;
                // Only labels with a schema index on exactly this one property are searched. No
                // such index means no results, not a full scan.
                final Collection<Label> types = getTypesByPropertyKey(indexName);
                if (types.isEmpty()) {
                    return EmptyResourceIterator.emptyResourceIterator();
                } else if (types.size() == 1) {
                    final Label type = types.iterator().next();
                    return findNodes(type, propertyName, indexName, primitiveValue, indexValue);
                } else {
                    // With several indexed labels, each label's lookup is wrapped and chained, so
                    // closing the combined iterator closes every per-label iterator.
                    final CloseableIterable<Iterable<Node>> iterables = new CloseableIterableAdapter<>(types,
                            label -> new ResourceIteratorCloseableIterableAdaptor(findNodes(label, propertyName, indexName, primitiveValue, indexValue)));
                    final CloseableIterable<Node> compositeIterable = CompositeIterable.newCompositeIterable(iterables);
                    return new ClosableIterableResourceIteratorAdaptor<Node>(compositeIterable);
                }
        }
    }

    /**
     * For char[] values the index hit is rechecked by content, since arrays only compare equal by
     * reference; other value types are returned as the index gives them.
     */
    private ResourceIterator<Node> findNodes(Label type, String propertyName, String indexName, Object primitiveValue, Object indexValue) {
        final ResourceIterator<Node> nodes = graph.findNodes(type, indexName, indexValue);
        return primitiveValue instanceof char[] ? new FilteringResourceIterator<>(nodes, node ->
                Arrays.equals((char[]) primitiveValue, (char[]) node.getProperty(propertyName, null))) : nodes;
    }

    private Collection<Label> getTypesByPropertyKey(String key) {
        return StreamSupport.stream(graph.schema().getIndexes().spliterator(), false)
                .filter(indexDefinition -> hasOnly(indexDefinition.getPropertyKeys().iterator(), key))
                .map(IndexDefinition::getLabel)
                .collect(Collectors.toList());
    }

    /**
     * True only when the index covers exactly one property key and it equals the given key;
     * composite indexes are excluded.
     */
    private boolean hasOnly(final Iterator<String> keys, final String key) {
        return keys.hasNext() && keys.next().equals(key) && !keys.hasNext();
    }


    private Node newNeoNode(NodeInterface node, NodeInterface oldNode, boolean upsert, CachingSecurity cachingSecurity) {
        try (final LockableTransaction tx = beginTx()) {
            final Node neoNode = newNeoNodeInTx(node, oldNode, upsert, cachingSecurity);
            tx.success();
            return neoNode;
        } catch (RuntimeException e) {
            throw new GraphException("Failure creating new node (" + node + "): " + ExceptionUtil.getMessage(e), e);
        }
    }

    protected LockableTransaction beginTx() {
        return transactionManager.beginTx();
    }

    /**
     * Timestamps come from the current transaction, so callers must be inside one opened by
     * beginTx.
     */
    private long getCurrentTransactionTimestamp() {
        return transactionManager.getCurrentTransaction().getTimestamp();
    }

    private long getCurrentTransactionTimestampNanos() {
        return transactionManager.getCurrentTransaction().getTimestampNanos();
    }


    Node newNeoNodeInTx(NodeInterface node, boolean upsert, CachingSecurity cachingSecurity) {
        return newNeoNodeInTx(node, null, upsert, cachingSecurity);
    }


    Node newNeoNodeInTx(NodeInterface node, NodeInterface oldNode, boolean upsert, CachingSecurity cachingSecurity) {
        return newNeoNodeInTx(node, oldNode, upsert, null, false, cachingSecurity);
    }
}
