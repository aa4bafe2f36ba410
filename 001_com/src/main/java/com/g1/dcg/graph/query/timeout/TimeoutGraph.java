/*
 * Decorates a graph so that its reads are subject to a per-thread query timeout. Single-item
 * lookups run one guard check before delegating. The node listings, the lookups and the query
 * methods also wrap their results, so each consumed element is checked again. queryGraph and
 * discoverGraph arm the calling thread's guard with the configured timeout, then build their
 * result lazily through a GraphSupplier. Gremlin queries and binding removal go to a QueryExecutor
 * built around this decorator.
 */
package com.g1.dcg.graph.query.timeout;

import com.g1.dcg.graph.AbstractBatchTxGraphDecorator;
import com.g1.dcg.graph.BatchTxAdapter;
import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.query.QueryExecutor;
import com.g1.dcg.graph.tinkerpop.GremlinEnginePool;
import com.g1.dcg.graph.tinkerpop.RemoveBindings;
import com.g1.dcg.graph.util.CloseableIterable;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;

/**
 * A graph which supports query timeouts
 */
public class TimeoutGraph extends AbstractBatchTxGraphDecorator implements BatchTxGraph, RemoveBindings {

	/**
	 * Source of the query timeout that setTimeout hands to the guard, which reads it as
	 * milliseconds.
	 */
	private final GraphEngineSettingsManager graphEngineSettingsManager;

	/**
	 * Guard of the thread that constructed this graph, fetched once. Every check and every result
	 * wrapper in this class uses this instance rather than a new lookup.
	 */
	private TimeoutGuard timeoutGuard;
	private final QueryExecutor queryExecutor;

	public TimeoutGraph(GraphEngineSettingsManager graphEngineSettingsManager, GremlinEnginePool gremlinEnginePool,
	                    Graph graph, GraphEngine graphEngine) {
		// The wrapped graph is adapted to a BatchTxGraph for the decorator superclass.
		super(BatchTxAdapter.asBatchTxGraph(graph));
		this.graphEngineSettingsManager = graphEngineSettingsManager;
		this.timeoutGuard = TimeoutGuardFactory.getTimeoutGuard();
		// The executor receives this decorator, not the wrapped graph, along with the settings,
		// the engine pool and the engine.
		this.queryExecutor = new QueryExecutor(this, graphEngineSettingsManager, gremlinEnginePool, graphEngine);
	}

	@Override
	public org.apache.tinkerpop.gremlin.structure.Graph getTinkerGraph() {
		return queryExecutor.getTinkerGraph();
	}

	@Override
	public NodeInterface getNode(String stpId, boolean lockForWrite) {
		// A guard whose timeout was never started has no end time, so this check passes. After the
		// deadline it throws TimeoutGuardException.
		timeoutGuard.check();
		return graph.getNode(stpId, lockForWrite);
	}

	@Override
	public NodeInterface getNode(String type, String name) {
		timeoutGuard.check();
		return graph.getNode(type, name);
	}

	@Override
	public NodeInterface getNode(NodeInterface node) {
		timeoutGuard.check();
		return graph.getNode(node);
	}

	@Override
	public EdgeInterface getEdge(EdgeInterface edge) {
		timeoutGuard.check();
		return graph.getEdge(edge);
	}

	@Override
	public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship) {
		timeoutGuard.check();
		return graph.getEdge(subject, object, relationship);
	}

	@Override
	public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship, String index) {
		timeoutGuard.check();
		return graph.getEdge(subject, object, relationship, index);
	}

	@SuppressWarnings("deprecation")
	@Override
	public CloseableIterable<NodeInterface> get(String key, Object value, boolean isQueriable) {
		timeoutGuard.check();
		// Checked once here on entry, and again for each element consumed through the returned
		// iterable.
		return new TimeoutIterable<>(timeoutGuard, graph.get(key, value, isQueriable));
	}

	@SuppressWarnings("deprecation")
	@Override
	public CloseableIterable<NodeInterface> query(String cypherQuery) {
		timeoutGuard.check();
		return new TimeoutIterable<>(timeoutGuard, graph.query(cypherQuery));
	}

	@SuppressWarnings("deprecation")
	@Override
	public CloseableIterable<NodeInterface> query(String cypherQuery, Map<String, Object> params) {
		timeoutGuard.check();
		return new TimeoutIterable<>(timeoutGuard, graph.query(cypherQuery, params));
	}

	@Override
	public CloseableIterable<EdgeInterface> getOutEdges(NodeInterface node, String relationshipName, String key) {
		timeoutGuard.check();
		// The edge iterable is returned unwrapped, so from this class only the entry check applies
		// to it.
		return graph.getOutEdges(node, relationshipName, key);
	}

	@Override
	public CloseableIterable<EdgeInterface> getOutEdges(NodeInterface node, String relationshipName, String key,
														CachingSecurity cachingSecurity) {
		timeoutGuard.check();
		return graph.getOutEdges(node, relationshipName, key, cachingSecurity);
	}

	@Override
	public CloseableIterable<EdgeInterface> getOutEdgesInTx(NodeInterface subject, String relationshipName, String key) {
		timeoutGuard.check();
		return graph.getOutEdgesInTx(subject, relationshipName, key);
	}

	@Override
	public CloseableIterable<EdgeInterface> getOutEdgesInTx(NodeInterface subject, String relationshipName, String key,
															CachingSecurity cachingSecurity) {
		timeoutGuard.check();
		return graph.getOutEdgesInTx(subject, relationshipName, key, cachingSecurity);
	}

	@Override
	public CloseableIterable<EdgeInterface> getInEdgesInTx(NodeInterface object, String relationshipName, String key) {
		timeoutGuard.check();
		return graph.getInEdgesInTx(object, relationshipName, key);
	}

	@Override
	public CloseableIterable<EdgeInterface> getInEdgesInTx(NodeInterface object, String relationshipName, String key,
														   CachingSecurity cachingSecurity) {
		timeoutGuard.check();
		return graph.getInEdgesInTx(object, relationshipName, key, cachingSecurity);
	}

	@Override
	public CloseableIterable<EdgeInterface> getEdgesInTx(NodeInterface startingNode, String relationshipName,
														 String key, boolean isIncoming) {
		timeoutGuard.check();
		return graph.getEdgesInTx(startingNode, relationshipName, key, isIncoming);
	}

	@Override
	public CloseableIterable<EdgeInterface> getEdgesInTx(NodeInterface startingNode, String relationshipName,
														 String key, boolean isIncoming, CachingSecurity cachingSecurity) {
		timeoutGuard.check();
		return graph.getEdgesInTx(startingNode, relationshipName, key, isIncoming, cachingSecurity);
	}

	@Override
	public CloseableIterable<NodeInterface> listNodes() {
		timeoutGuard.check();
		return new TimeoutIterable<>(timeoutGuard, graph.listNodes());
	}

	@Override
	public CloseableIterable<EdgeInterface> listEdges() {
		timeoutGuard.check();
		return new TimeoutIterable<>(timeoutGuard, graph.listEdges());
	}

	@Override
	public CloseableIterator<Vertex> lookupVertices(List<HasContainer> hasContainers,
													Function<NodeInterface, Vertex> nodeToBlueprintsConverter) {
		timeoutGuard.check();
		CloseableIterator<Vertex> closeableIterator = graph.lookupVertices(hasContainers, nodeToBlueprintsConverter);
		// The iterator itself is wrapped, so the guard is also checked on each call to next.
		return new TimeoutCloseableIterator<>(timeoutGuard, closeableIterator);
	}

	@Override
	public CloseableIterator<Vertex> lookupVertices(List<HasContainer> hasContainers, boolean tradeCorrectnessForSpeed,
													int maxResults, Function<NodeInterface, Vertex> nodeToBlueprintsConverter) {
		timeoutGuard.check();
		CloseableIterator<Vertex> closeableIterator = graph.lookupVertices(hasContainers, tradeCorrectnessForSpeed,
				maxResults, nodeToBlueprintsConverter);
		return new TimeoutCloseableIterator<>(timeoutGuard, closeableIterator);
	}

	@Override
	public NodeInterface getNode(String stpId) {
		timeoutGuard.check();
		return graph.getNode(stpId);
	}

	@Override
	public NodeInterface getNode(Object id) {
		timeoutGuard.check();
		return graph.getNode(id);
	}

	@Override
	public EdgeInterface getEdge(Object id) {
		timeoutGuard.check();
		return graph.getEdge(id);
	}

	@Override
	public CloseableIterable<NodeInterface> getNodesByProperty(String propertyName, Object propertyValue) {
		timeoutGuard.check();
		// Unlike listNodes, this result is not wrapped, so only the entry check applies.
		return graph.getNodesByProperty(propertyName, propertyValue);
	}

	@Override
	public void removeBindings() {
		// Delegated to the query executor without any timeout check.
		queryExecutor.removeBindings();
	}

	@Override
	public CloseableIterable<?> queryGraph(String query, Map<String, Object> bindings, Long limit) {
		// Re-arms the stored guard with its last duration, if one was ever started. The configured
		// timeout is then applied in invokeIterableWithTimeout.
		timeoutGuard.restart();
		// Deferred in a supplier so that the query runs only after setTimeout has armed the guard.
		GraphSupplier<CloseableIterable<?>> closeableIterableGraphSupplier = () ->
				queryExecutor.queryGraphWithRetry(query, bindings, limit, false);
		return invokeIterableWithTimeout(closeableIterableGraphSupplier);
	}

	@Override
	public CloseableIterable<?> discoverGraph(List<Object> startingNodes, long maxNodes, boolean successors,
											  boolean predecessors, List<String> relationshipLabels,
											  List<Object> otherNodes, List<Object> filterSet) {
		// Same lazy path as queryGraph but without the restart. The discovery itself is done by
		// the wrapped graph.
		return invokeIterableWithTimeout(() -> graph.discoverGraph(startingNodes, maxNodes, successors,
				predecessors, relationshipLabels, otherNodes, filterSet));
	}

	private CloseableIterable<?> invokeIterableWithTimeout(GraphSupplier<CloseableIterable<?>> closeableIterableSupplier) {
		// Arming must come before get, so that time spent producing the result counts toward the
		// deadline.
		setTimeout();
		CloseableIterable<?> closeableIterable = closeableIterableSupplier.get();
		// The wrapper uses the stored guard; on the constructing thread this is the same object
		// that setTimeout armed. For example, with a 30000 ms timeout, an element consumed 31500
		// ms after arming fails the check, and integer division reports an overtime of 1 second.
		return new TimeoutIterable<>(timeoutGuard, closeableIterable);
	}

	private void setTimeout() {
		// starts the timeout on the guard of the calling thread
		TimeoutGuard guard = TimeoutGuardFactory.getTimeoutGuard();
		if (guard != null) {
			// getQueryTimeout is passed through unchanged, so its value is taken as milliseconds.
			guard.startTimeout(graphEngineSettingsManager.getQueryTimeout());
		}
	}

	/**
	 * Release the {@link TimeoutGuard} associated with the current thread.
	 */
	public void releaseGuard() {
		// Removes the calling thread's entry, so that thread's next factory lookup creates a new
		// guard with no timeout. The stored field keeps its existing instance.
		TimeoutGuardFactory.releaseGuard();
	}

}
