/*
 * Wraps another Graph and forwards almost every call unchanged to that instance, returning its
 * result as-is, so a subclass need override only the methods it wants to change. Overloads are
 * forwarded one-to-one and are not funnelled through a single method here, so intercepting an
 * operation means overriding every overload of it. Accessors hand back the wrapped graph's own
 * helper objects (transaction views, metadata, native handles) without wrapping them. The
 * parameterised query overload is the one method that does not reach the wrapped graph.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.event.GraphEventManager;
import com.g1.dcg.graph.history.ChangeEvent;
import com.g1.dcg.graph.history.EdgeChange;
import com.g1.dcg.graph.history.NodeChange;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.MetadataStore;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.neo4j.PathFinder;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.PropertyOperations;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.ObjectSet;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;
import org.neo4j.graphdb.Result;

/**
 * Graph that delegates every call to a wrapped graph.
 */
public class AbstractGraphDecorator implements Graph
{
    /**
     * The wrapped graph that receives each forwarded call; final and set once by the constructor,
     * which stores the argument as given.
     */
    protected final Graph graph;

    public AbstractGraphDecorator(Graph graph)
    {
        this.graph = graph;
    }
    /**
     * Reports the wrapped graph's name, so a decorated graph and the graph it wraps appear under
     * the same name.
     */
    @Override
	public String getName()
	{
		return graph.getName();
	}

    /**
     * Also delegated, so log output shows the wrapped graph's text and nothing identifies the
     * decorator.
     */
    @Override
	public String toString()
	{
		return graph.toString();
	}

    /**
     * This class returns the wrapped graph's TinkerPop view without wrapping it, so it adds no
     * interception of calls made through that view.
     */
    @Override
	public org.apache.tinkerpop.gremlin.structure.Graph getTinkerGraph()
	{
		return graph.getTinkerGraph();
	}

    /**
     * The batch-transaction view also comes straight from the wrapped graph; a subclass that wants
     * its overrides to apply in batch mode must override this too, for instance by returning a
     * subclass of AbstractBatchTxGraphDecorator.
     */
    @Override
    public BatchTxGraph asBatchTxGraph(GraphEngine.AccessMode accessMode)  {
        return graph.asBatchTxGraph(accessMode);
    }

    /**
     * Each addNode and addNodeUnsafe overload calls the matching overload of the wrapped graph and
     * none calls another overload of this class, so a subclass must override all four to see every
     * node addition.
     */
    @Override
    public Object addNode(NodeInterface node)
    {
        return graph.addNode(node);
    }

    @Override
    public Object addNodeUnsafe(NodeInterface node)
    {
        return graph.addNodeUnsafe(node);
    }

    @Override
    public Object addNode(NodeInterface node, CachingSecurity cachingSecurity)
    {
        return graph.addNode(node, cachingSecurity);
    }

    @Override
    public Object addNodeUnsafe(NodeInterface node, CachingSecurity cachingSecurity)
    {
        return graph.addNodeUnsafe(node, cachingSecurity);
    }

    /**
     * The upsertNode overloads are forwarded one-to-one in the same way; the two-node forms pass
     * newNode and oldNode in that order.
     */
    @Override
    public Object upsertNode(NodeInterface node)
    {
        return graph.upsertNode(node);
    }

    @Override
    public Object upsertNode(NodeInterface newNode, NodeInterface oldNode)
    {
        return graph.upsertNode(newNode, oldNode);
    }

    @Override
    public Object upsertNode(NodeInterface node, CachingSecurity cachingSecurity)
    {
        return graph.upsertNode(node, cachingSecurity);
    }

    @Override
    public Object upsertNode(NodeInterface newNode, NodeInterface oldNode, CachingSecurity cachingSecurity)
    {
        return graph.upsertNode(newNode, oldNode, cachingSecurity);
    }

    /**
     * Edge additions and upserts are forwarded the same way; the dcgEdge and neoEdge pair of
     * upsertEdge keeps its given order.
     */
    @Override
    public void addEdge(EdgeInterface edge)
    {
        graph.addEdge(edge);
    }

    @Override
    public void addEdge(EdgeInterface edge, CachingSecurity cachingSecurity)
    {
        graph.addEdge(edge, cachingSecurity);
    }

    @Override
    public void upsertEdge(EdgeInterface edge)
    {
        graph.upsertEdge(edge);
    }

    @Override
    public void upsertEdge(EdgeInterface edge, CachingSecurity cachingSecurity)
    {
        graph.upsertEdge(edge, cachingSecurity);
    }

    @Override
    public void upsertEdge(EdgeInterface dcgEdge, EdgeInterface neoEdge)
    {
        graph.upsertEdge(dcgEdge, neoEdge);
    }

    @Override
    public void upsertEdge(EdgeInterface dcgEdge, EdgeInterface neoEdge, CachingSecurity cachingSecurity)
    {
        graph.upsertEdge(dcgEdge, neoEdge, cachingSecurity);
    }

    /**
     * The master node and the list to merge are passed on unchanged, and the Object returned by
     * the wrapped graph is handed back as-is.
     */
    @Override
    public Object mergeNode(NodeInterface masterNode, List<NodeInterface> nodesToBeMerged)
    {
        return graph.mergeNode(masterNode, nodesToBeMerged);
    }

    /**
     * The removeOrphanNodes flag and the entitiesToTreatAsMasterType set are forwarded without
     * inspection; any splitting rules belong to the wrapped graph.
     */
    @Override
    public List<NodeInterface> splitNode(NodeInterface masterNode, List<SplitTargetMapping> nodesToBeSplit,
            boolean removeOrphanNodes, ObjectSet entitiesToTreatAsMasterType)
    {
        return graph.splitNode(masterNode, nodesToBeSplit, removeOrphanNodes, entitiesToTreatAsMasterType);
    }
    /**
     * Still forwarded despite the deprecation, so calling it here reaches the wrapped graph's
     * stop.
     */
    @Deprecated
    @Override
    public void stop()
    {
        graph.stop();
    }

    /**
     * The lockForWrite flag is passed through; this class takes no lock of its own.
     */
    @Override
    public NodeInterface getNode(String stpId, boolean lockForWrite)
    {
        return graph.getNode(stpId, lockForWrite);
    }

    @Override
    public NodeInterface getNode(String type, String name)
    {
        return graph.getNode(type, name);
    }

    @Override
    public NodeInterface getNode(NodeInterface node)
    {
        return graph.getNode(node);
    }

    /**
     * Six getNodeOrDeletedNode overloads look a node up by stpId, by node or by id, each with and
     * without CachingSecurity, and each forwards to its own counterpart.
     */
    @Override
    public NodeInterface getNodeOrDeletedNode(String stpId)
    {
        return graph.getNodeOrDeletedNode(stpId);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(String stpId, CachingSecurity cachingSecurity)
    {
        return graph.getNodeOrDeletedNode(stpId, cachingSecurity);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(NodeInterface nodeInterface)
    {
        return graph.getNodeOrDeletedNode(nodeInterface);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(NodeInterface nodeInterface, CachingSecurity cachingSecurity)
    {
        return graph.getNodeOrDeletedNode(nodeInterface, cachingSecurity);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(Object id)
    {
        return graph.getNodeOrDeletedNode(id);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(Object id, CachingSecurity cachingSecurity)
    {
        return graph.getNodeOrDeletedNode(id, cachingSecurity);
    }

    /**
     * The deletion overloads are forwarded one-to-one as well, so the allowAutomaticEdgeDelete
     * decision and any CachingSecurity checks are made by the wrapped graph.
     */
    @Override
    public void deleteNode(Object id, boolean allowAutomaticEdgeDelete)
    {
        graph.deleteNode(id, allowAutomaticEdgeDelete);
    }

    @Override
    public void deleteNode(NodeInterface node)
    {
        graph.deleteNode(node);
    }

    @Override
    public void deleteEdge(EdgeInterface edge)
    {
        graph.deleteEdge(edge);
    }

    @Override
    public void deleteNode(Object id, boolean allowAutomaticEdgeDelete, CachingSecurity cachingSecurity)
    {
        graph.deleteNode(id, allowAutomaticEdgeDelete, cachingSecurity);
    }

    @Override
    public void deleteNode(NodeInterface node, CachingSecurity cachingSecurity)
    {
        graph.deleteNode(node, cachingSecurity);
    }

    @Override
    public void deleteEdge(EdgeInterface edge, CachingSecurity cachingSecurity)
    {
        graph.deleteEdge(edge, cachingSecurity);
    }

    /**
     * getEdge and getEdgeOrNull are separate forwards; how each one reports a missing edge is
     * decided by the wrapped graph.
     */
    @Override
    public EdgeInterface getEdge(EdgeInterface edge)
    {
        return graph.getEdge(edge);
    }

    @Override
    public EdgeInterface getEdgeOrNull(EdgeInterface edge)
    {
        return graph.getEdgeOrNull(edge);
    }

    @Override
    public EdgeInterface getEdgeOrNull(EdgeInterface edge, CachingSecurity cachingSecurity)
    {
        return graph.getEdgeOrNull(edge, cachingSecurity);
    }

    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship)
    {
        return graph.getEdge(subject, object, relationship);
    }

    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship, String index)
    {
        return graph.getEdge(subject, object, relationship, index);
    }

    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship,
            CachingSecurity cachingSecurity)
    {
        return graph.getEdge(subject, object, relationship, cachingSecurity);
    }

    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship, String index,
            CachingSecurity cachingSecurity)
    {
        return graph.getEdge(subject, object, relationship, index, cachingSecurity);
    }

    /**
     * Deleted-edge lookups mirror the deleted-node ones: by edge or by id, each with and without
     * CachingSecurity.
     */
    @Override
    public EdgeInterface getEdgeOrDeletedEdge(EdgeInterface edgeInterface)
    {
        return graph.getEdgeOrDeletedEdge(edgeInterface);
    }

    @Override
    public EdgeInterface getEdgeOrDeletedEdge(Object id)
    {
        return graph.getEdgeOrDeletedEdge(id);
    }

    @Override
    public EdgeInterface getEdgeOrDeletedEdge(EdgeInterface edgeInterface, CachingSecurity cachingSecurity)
    {
        return graph.getEdgeOrDeletedEdge(edgeInterface, cachingSecurity);
    }

    @Override
    public EdgeInterface getEdgeOrDeletedEdge(Object id, CachingSecurity cachingSecurity)
    {
        return graph.getEdgeOrDeletedEdge(id, cachingSecurity);
    }

    /**
     * The event manager is the wrapped graph's own instance, so listeners registered on it are
     * registered with the wrapped graph.
     */
    @Override
    public GraphEventManager getGraphEventManager()
    {
        return graph.getGraphEventManager();
    }

    /**
     * Batches of property or graph operations go to the wrapped graph as one collection and are
     * not broken into addNode or deleteNode calls here, so a subclass's overrides of those methods
     * do not see operations submitted this way.
     */
    @Override
    public void updateProperties(Collection<PropertyOperations> propertyOperationsList)
    {
        graph.updateProperties(propertyOperationsList);
    }

    @Override
    public void updateProperties(Collection<PropertyOperations> propertyOperationsList,
            CachingSecurity cachingSecurity)
    {
        graph.updateProperties(propertyOperationsList, cachingSecurity);
    }

    @Override
    public void updateGraph(Collection<GraphOperation> graphOperationList)
    {
        graph.updateGraph(graphOperationList);
    }

    @Override
    public void updateGraph(Collection<GraphOperation> graphOperationList, CachingSecurity cachingSecurity)
    {
        graph.updateGraph(graphOperationList, cachingSecurity);
    }

    /**
     * The decorator keeps no lock state; each lock, unlock and isLockedForRead call acts only on
     * what the wrapped graph tracks.
     */
    @Override
    public boolean isLockedForRead()
    {
        return graph.isLockedForRead();
    }

    @Override
    public void lockForExclusiveWrite()
    {
        graph.lockForExclusiveWrite();
    }

    @Override
    public void unlockForExclusiveWrite()
    {
        graph.unlockForExclusiveWrite();
    }

    @Override
    public void lockForSharedWrite()
    {
        graph.lockForSharedWrite();
    }

    @Override
    public void unlockForSharedWrite()
    {
        graph.unlockForSharedWrite();
    }

    /**
     * Returns the wrapped graph's metadata store; the timestamped overload forwards both timestamp
     * parts unchanged.
     */
    @Override
    public MetadataStore getMetadataStore()
    {
        return graph.getMetadataStore();
    }

    @Override
    public MetadataStore getMetadataStore(long startTimestamp, long startTimestampNanos)
    {
        return graph.getMetadataStore(startTimestamp, startTimestampNanos);
    }

    @Override
    public void setNodeIndexTypes()
    {
        graph.setNodeIndexTypes();
    }

    /**
     * History and change lookups are forwarded with their keys; an edge is identified by source
     * stpId, target stpId, label and key.
     */
    @Override
    public List<NodeChange> getNodeChanges(String stpId)
    {
        return graph.getNodeChanges(stpId);
    }

    @Override
    public List<EdgeChange> getEdgeChanges(String sourceStpId, String targetStpId, String label, String key)
    {
        return graph.getEdgeChanges(sourceStpId, targetStpId, label, key);
    }

    /**
     * The schema-altering methods return the wrapped graph's boolean or AlterSchemaResult
     * untouched, so success and failure are reported entirely by the wrapped graph.
     */
    @Override
    public boolean deleteNodeProperty(String propertyName, String type)
    {
        return graph.deleteNodeProperty(propertyName, type);
    }

    @Override
    public boolean deleteEdgeProperty(String propertyName, String label, String sourceEntityType,
            String targetEntityType)
    {
        return graph.deleteEdgeProperty(propertyName, label, sourceEntityType, targetEntityType);
    }

    @Override
    public boolean deleteNodeType(String type)
    {
        return graph.deleteNodeType(type);
    }

    @Override
    public boolean deleteEdgeType(String label, String sourceEntityType, String targetEntityType)
    {
        return graph.deleteEdgeType(label, sourceEntityType, targetEntityType);
    }

    @Override
    public boolean renameNodeProperty(String type, String oldPropertyName, String newPropertyName)
    {
        return graph.renameNodeProperty(type, oldPropertyName, newPropertyName);
    }

    @Override
    public boolean renameEdgeProperty(String label, String oldPropertyName, String newPropertyName,
            String sourceEntityType, String targetEntityType)
    {
        return graph.renameEdgeProperty(label, oldPropertyName, newPropertyName, sourceEntityType, targetEntityType);
    }

    @Override
    public boolean renameEntityType(String oldType, String newType)
    {
        return graph.renameEntityType(oldType, newType);
    }

    @Override
    public boolean renameRelationshipLabel(String oldLabel, String newLabel, String sourceEntityType,
            String targetEntityType)
    {
        return graph.renameRelationshipLabel(oldLabel, newLabel, sourceEntityType, targetEntityType);
    }

    @Override
    public AlterSchemaResult deletePropertyFromAllNode(String propertyName)
    {
        return graph.deletePropertyFromAllNode(propertyName);
    }

    @Override
    public AlterSchemaResult deletePropertyFromAllEdge(String propertyName, String sourceEntityType,
            String targetEntityType)
    {
        return graph.deletePropertyFromAllEdge(propertyName, sourceEntityType, targetEntityType);
    }

    @Override
    public AlterSchemaResult modifyPropertyIndex(String propertyName, PropertyIndexType newPropertyIndexType)
    {
        return graph.modifyPropertyIndex(propertyName, newPropertyIndexType);
    }

    @Override
    public AlterSchemaResult renamePropertyForAllNodes(String oldPropertyName, String newPropertyName)
    {
        return graph.renamePropertyForAllNodes(oldPropertyName, newPropertyName);
    }

    @Override
    public AlterSchemaResult renamePropertyForAllEdges(String oldPropertyName, String newPropertyName,
            String sourceEntityType, String targetEntityType)
    {
        return graph.renamePropertyForAllEdges(oldPropertyName, newPropertyName, sourceEntityType, targetEntityType);
    }

    @Override
    public List<NodeInterface> getNodeHistory(String stpId)
    {
        return graph.getNodeHistory(stpId);
    }

    @Override
    public List<EdgeInterface> getEdgeHistoryForNode(String stpId)
    {
        return graph.getEdgeHistoryForNode(stpId);
    }

    @Override
    public List<EdgeInterface> getEdgeHistory(String sourceStpId, String targetStpId, String label, String key)
    {
        return graph.getEdgeHistory(sourceStpId, targetStpId, label, key);
    }

    /**
     * The Neo4j interface and the native graph are the wrapped graph's own handles; this class
     * adds no interception of calls made through them.
     */
    @Override
    public NeoGraphInterface getNeoGraphInterface()
    {
        return graph.getNeoGraphInterface();
    }

    @Override
    public Object getNativeGraph()
    {
        return graph.getNativeGraph();
    }

    /**
     * maxEvents and the date bounds are not checked here; the wrapped graph applies them.
     */
    @Override
    public Collection<ChangeEvent> getNewsFeed(Collection<String> nodeIds, int maxEvents, Date oldestDate, Date newestDate)
    {
        return graph.getNewsFeed(nodeIds, maxEvents, oldestDate, newestDate);
    }

    /**
     * The path limits and the timeout are forwarded as given, and the PathFinder returned is the
     * wrapped graph's.
     */
    @Override
    public PathFinder getPathFinder(List<Object> nodeIds, Collection<String> relationshipLabels, int maxPaths, int maxPathLength, long timeout)
    {
        return graph.getPathFinder(nodeIds, relationshipLabels, maxPaths, maxPathLength, timeout);
    }

    @Override
    public GraphMetadataManager getGraphMetadataManager()
    {
        return graph.getGraphMetadataManager();
    }

    /**
     * The isQueriable flag is forwarded; this class does not check whether the key is queriable.
     */
    @Override
    public CloseableIterable<NodeInterface> get(String key, Object value, boolean isQueriable) {
        return graph.get(key, value, isQueriable);
    }

    @Override
    public CloseableIterable<NodeInterface> query(String cypherQuery) {
        return graph.query(cypherQuery);
    }

    /**
     * Unlike the one-argument form, this overload never calls the wrapped graph: it always throws
     * UnsupportedOperationException, so a parameterised query made through this class fails unless
     * a subclass overrides it.
     */
    @Override
    public CloseableIterable<NodeInterface> query(String cypherQuery, Map<String, Object> params) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the Neo4j Result produced by the wrapped graph; this class does not iterate or close
     * it.
     */
    @Override
    public Result executeQueryInTx(String cypherQuery) {
        return graph.executeQueryInTx(cypherQuery);
    }

    /**
     * The NodeInterface-to-Vertex converter is handed to the wrapped graph, which applies it; the
     * second form also forwards tradeCorrectnessForSpeed and maxResults.
     */
    @Override
    public CloseableIterator<Vertex> lookupVertices(List<HasContainer> hasContainers, Function<NodeInterface, Vertex> nodeToBlueprintsConverter) {
        return graph.lookupVertices(hasContainers, nodeToBlueprintsConverter);
    }
    
    @Override
    public CloseableIterator<Vertex> lookupVertices(List<HasContainer> hasContainers, boolean tradeCorrectnessForSpeed, int maxResults, Function<NodeInterface, Vertex> nodeToBlueprintsConverter) {
        return graph.lookupVertices(hasContainers, tradeCorrectnessForSpeed, maxResults, nodeToBlueprintsConverter);
    }

    /**
     * The returned CloseableIterable is neither wrapped nor closed here, so closing it stays with
     * the caller; the same holds for every node and edge iterable this class returns.
     */
    @Override
    public CloseableIterable<EdgeInterface> getOutEdges(NodeInterface node, String relationshipName, String key)
    {
        return graph.getOutEdges(node, relationshipName, key);
    }
    @Override
    public CloseableIterable<EdgeInterface> getOutEdges(NodeInterface node, String relationshipName, String key, CachingSecurity cachingSecurity)
    {
        return graph.getOutEdges(node, relationshipName, key, cachingSecurity);
    }
    @Override
    public CloseableIterable<EdgeInterface> getOutEdgesInTx(NodeInterface subject, String relationshipName, String key)
    {
        return graph.getOutEdgesInTx(subject, relationshipName, key);
    }
    @Override
    public CloseableIterable<EdgeInterface> getOutEdgesInTx(NodeInterface subject, String relationshipName, String key, CachingSecurity cachingSecurity)
    {
        return graph.getOutEdgesInTx(subject, relationshipName, key, cachingSecurity);
    }
    @Override
    public CloseableIterable<EdgeInterface> getInEdgesInTx(NodeInterface object, String relationshipName, String key)
    {
        return graph.getInEdgesInTx(object, relationshipName, key);
    }
    @Override
    public CloseableIterable<EdgeInterface> getInEdgesInTx(NodeInterface object, String relationshipName, String key, CachingSecurity cachingSecurity)
    {
        return graph.getInEdgesInTx(object, relationshipName, key, cachingSecurity);
    }
    /**
     * isIncoming is passed through unchanged, and the direction it selects is resolved by the
     * wrapped graph.
     */
    @Override
    public CloseableIterable<EdgeInterface> getEdgesInTx(NodeInterface startingNode, String relationshipName, String key, boolean isIncoming)
    {
        return graph.getEdgesInTx(startingNode, relationshipName, key, isIncoming);
    }
    @Override
    public CloseableIterable<EdgeInterface> getEdgesInTx(NodeInterface startingNode, String relationshipName, String key, boolean isIncoming, CachingSecurity cachingSecurity)
    {
        return graph.getEdgesInTx(startingNode, relationshipName, key, isIncoming, cachingSecurity);
    }
    /**
     * Both node collections and the CachingSecurity go through unchanged.
     */
    @Override
    public CloseableIterable<EdgeInterface> getInterEdgesInTx(Collection<NodeInterface> startNodes, String relationshipName, Collection<NodeInterface> otherNodes, CachingSecurity cachingSecurity)
    {
        return graph.getInterEdgesInTx(startNodes, relationshipName, otherNodes, cachingSecurity);
    }
    
    /**
     * listNodes and listEdges return the wrapped graph's iterables; this class applies no
     * filtering.
     */
    @Override
    public CloseableIterable<NodeInterface> listNodes() {
        return graph.listNodes();
    }

    @Override
    public CloseableIterable<EdgeInterface> listEdges() {
        return graph.listEdges();
    }

    /**
     * The overload is chosen at compile time: getNode("a1") selects this String form, but a String
     * held in a variable declared as Object selects getNode(Object).
     */
    @Override
    public NodeInterface getNode(String stpId) {
        return graph.getNode(stpId);
    }

    @Override
    public NodeInterface getNode(Object id) {
        return graph.getNode(id);
    }

    @Override
    public EdgeInterface getEdge(Object id) {
        return graph.getEdge(id);
    }

    /**
     * The property name and value are forwarded untouched, and matching is done by the wrapped
     * graph.
     */
    @Override
    public CloseableIterable<NodeInterface> getNodesByProperty(String propertyName, Object propertyValue) {
        return graph.getNodesByProperty(propertyName, propertyValue);
    }

    /**
     * The limit is a boxed Long and is forwarded as-is, including null.
     */
    @Override
    public CloseableIterable<?> queryGraph(String query, Map<String, Object> bindings, Long limit) {
        return graph.queryGraph(query, bindings, limit);
    }

    /**
     * All seven discovery arguments, including maxNodes and the successors and predecessors flags,
     * are forwarded in the order received.
     */
    @Override
    public CloseableIterable<?> discoverGraph(List<Object> startingNodes,long maxNodes, boolean successors, boolean predecessors, List<String> relationshipLabels, List<Object> otherNodes, List<Object> filterSet) {
        return graph.discoverGraph(startingNodes, maxNodes, successors, predecessors, relationshipLabels, otherNodes, filterSet);
    }

    /**
     * Returns only the immediately wrapped graph, which may itself be another decorator, so
     * reaching the innermost graph may take repeated unwrapping.
     */
    public Graph getBaseGraph()
    {
        return graph;
    }

	/**
	 * The counter manager is the wrapped graph's own instance.
	 */
	@Override
	public GraphCounterManager getCounterManager() {
		
		return graph.getCounterManager();
	}

	/**
	 * The graph name is forwarded; this class keeps no record of closed graphs.
	 */
	@Override
	public void closeGraph(String graphName) {
		
		graph.closeGraph(graphName);

	}

	
	/**
	 * Both the setter and the query go to the wrapped graph, so the upgrade-failed flag is held
	 * only there and never by this decorator.
	 */
	@Override
	public void setUpgradeToLuceneNative20Failed() {
		graph.setUpgradeToLuceneNative20Failed();
	}

	@Override
	public boolean upgradeToLuceneNative20Failed() {
		return graph.upgradeToLuceneNative20Failed();
	}
}
