package com.g1.dcg.graph.query;

import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.parser.GraphMLWriter;
import com.g1.dcg.graph.parser.GraphSONWriter;
import com.g1.dcg.graph.tinkerpop.TinkerUtil;
import com.g1.dcg.graph.tinkerpop.subgraph.QuerySubGraph;
import com.g1.dcg.graph.util.CloseableIterable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

/**
 * Utility for queries
 */
public class QueryUtil {
	
	/**
	 * Shared immutable map used when the caller gives no bindings, so overloads never pass null
	 * bindings to the graph.
	 */
	private static final Map<String, Object> EMPTY_BINDINGS = Collections.emptyMap();

	/**
	 * Query the graph
	 * 
	 * @param graph the graph
	 * @param query the query to run
	 * @return query result
	 */
	public static Object queryGraphInTx(Graph graph, String query) {
		// A null limit is forwarded, so the graph decides whether any limit applies.
		return queryGraphInTx(graph, query, EMPTY_BINDINGS, null);
	}

	/**
	 * Query the graph with optional binding information
	 * 
	 * @param graph the graph
	 * @param query the query to run
	 * @param bindings the binding information
	 * @return query result
	 */
	public static Object queryGraphInTx(Graph graph, String query, Map<String, Object> bindings) {
		return queryGraphInTx(graph, query, bindings, null);
	}

	/**
	 * Query the graph with optional binding information
	 * 
	 * @param graph the graph
	 * @param query the query to run
	 * @param bindings the binding information
	 * @param limit limit the max number of elements to be returned
	 * @return query result
	 */
	public static Object queryGraphInTx(Graph graph, String query, Map<String, Object> bindings, Long limit) {
		// This result is not closed here; whatever detinkerfy returns is the only handle on it.
		CloseableIterable<?> queryResult = graph.queryGraph(query, bindings, limit);
		return TinkerUtil.detinkerfy(queryResult);
	}

	/**
	 * Runs the query and returns the result as GraphML
	 * 
	 * @param graph the graph
	 * @param query the query to run
	 * @param fillInEdges flag to indicate whether we need fill in edges for traversed nodes
	 * @param maxNodes Maximum number of nodes to be traversed
	 * @param maxEdges Maximum number of edges to be traversed
	 * @return query result exposed as GraphML
	 */
	public static String queryGraphAsGraphML(Graph graph, String query, boolean fillInEdges, long maxNodes, long maxEdges, CachingSecurity cachingSecurity) {
		return queryGraphAsGraphML(graph, query, EMPTY_BINDINGS, fillInEdges, maxNodes, maxEdges, cachingSecurity);
	}

	/**
	 * Runs the query using the optional binding information and returns the result as GraphML
	 * 
	 * @param graph the graph
	 * @param query the query to run
	 * @param bindings the binding information
	 * @param fillInEdges flag to indicate whether we need fill in edges for traversed nodes
	 * @param maxNodes Maximum number of nodes to be traversed
	 * @param maxEdges Maximum number of edges to be traversed
	 * @return query result exposed as GraphML
	 */
	public static String queryGraphAsGraphML(Graph graph, String query, Map<String, Object> bindings, boolean fillInEdges, long maxNodes, long maxEdges, CachingSecurity cachingSecurity) {
		// Delegates with a null limit; only maxNodes and maxEdges bound the exported subgraph.
		return queryGraphAsGraphML(graph, query, bindings, null, fillInEdges, maxNodes, maxEdges, cachingSecurity);
	}

	/**
	 * Runs the query using the optional binding information and returns the result as GraphML
	 * 
	 * @param graph the graph
	 * @param query the query to run
	 * @param bindings the binding information
	 * @param limit limit the max number of elements to be returned
	 * @param fillInEdges flag to indicate whether we need fill in edges for traversed nodes
	 * @param maxNodes Maximum number of nodes to be traversed
	 * @param maxEdges Maximum number of edges to be traversed
	 * @return query result exposed as GraphML
	 */
	public static String queryGraphAsGraphML(Graph graph, String query, Map<String, Object> bindings, Long limit, boolean fillInEdges, long maxNodes, long maxEdges, CachingSecurity cachingSecurity) {
		// IOException from the writer or the UTF-8 decode is rethrown unchecked so callers need no
		// checked handling.
		try {
			try(ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
				// The query result must stay open while the subgraph is exported, since the
				// subgraph is built over it; it is closed before the buffer is decoded.
				try(CloseableIterable<?> queryResult = graph.queryGraph(query, bindings, limit)) {
					// The same maxNodes and maxEdges cap both the subgraph traversal and the
					// writer.
					Graph tempGraph = new QuerySubGraph(graph, queryResult, fillInEdges, maxNodes, maxEdges);
					GraphMLWriter.exportGraphML(tempGraph, bos, maxNodes, maxEdges, cachingSecurity);
				}
				// Decoded as UTF-8, so the writer output is expected in that encoding.
				return bos.toString("UTF-8");
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the query using the optional binding information and returns the result as GraphSON
	 * 
	 * @param graph
	 * @param query
	 * @param bindings
	 * @param limit
	 * @param fillInEdges
	 * @param maxNodes
	 * @param maxEdges
	 * @param cachingSecurity
	 * @return String
	 */
	public static String queryGraphAsGraphSON(Graph graph, String query, Map<String, Object> bindings, Long limit, boolean fillInEdges, long maxNodes, long maxEdges, CachingSecurity cachingSecurity) {
		// Same flow as the GraphML variant, but written through the GraphSON writer.
		try {
			try(ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
				try(CloseableIterable<?> queryResult = graph.queryGraph(query, bindings, limit)) {
					Graph tempGraph = new QuerySubGraph(graph, queryResult, fillInEdges, maxNodes, maxEdges);
					GraphSONWriter.exportGraphSON(tempGraph, bos, maxNodes, maxEdges, cachingSecurity);
				}
				return bos.toString("UTF-8");
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the query using the optional binding information and writes the result as GraphML to the given stream
	 * 
	 * @param graph
	 * @param os
	 * @param query
	 * @param bindings
	 * @param limit
	 * @param fillInEdges
	 * @param maxNodes
	 * @param maxEdges
	 * @param cachingSecurity
	 */
	public static void queryGraphAsGraphML(Graph graph, OutputStream os, String query, Map<String, Object> bindings, Long limit, boolean fillInEdges, long maxNodes, long maxEdges, CachingSecurity cachingSecurity) {
		
		// The caller owns os and it is not closed here; only the query result is closed after
		// export.
		try(CloseableIterable<?> queryResult = graph.queryGraph(query, bindings, limit)) {
			Graph tempGraph = new QuerySubGraph(graph, queryResult, fillInEdges, maxNodes, maxEdges);
			GraphMLWriter.exportGraphML(tempGraph, os, maxNodes, maxEdges, cachingSecurity);
		}
	}

	/**
	 * Runs the query using the optional binding information and writes the result as GraphSON to the given stream
	 * 
	 * @param graph
	 * @param os
	 * @param query
	 * @param bindings
	 * @param limit
	 * @param fillInEdges
	 * @param maxNodes
	 * @param maxEdges
	 * @param cachingSecurity
	 */
	public static void queryGraphAsGraphSON(Graph graph, OutputStream os, String query, Map<String, Object> bindings, Long limit, boolean fillInEdges, long maxNodes, long maxEdges, CachingSecurity cachingSecurity) {
		
		// As with the GraphML stream variant, os stays open for the caller.
		try(CloseableIterable<?> queryResult = graph.queryGraph(query, bindings, limit)) {
			Graph tempGraph = new QuerySubGraph(graph, queryResult, fillInEdges, maxNodes, maxEdges);
			GraphSONWriter.exportGraphSON(tempGraph, os, maxNodes, maxEdges, cachingSecurity);
		}
	}

	/**
	 * Exposes a string array of constituents of the query
	 * 
	 * @param graph the graph
	 * @param query the query to run
	 * @param fillInEdges flag to indicate whether we need fill in edges for traversed nodes
	 * @param maxNodes Maximum number of nodes to be traversed
	 * @param maxEdges Maximum number of edges to be traversed
	 * @return String[]
	 */
	static String[] queryGraphAsStringArray(Graph graph, String query, boolean fillInEdges, long maxNodes, long maxEdges, CachingSecurity cachingSecurity) {
		// Uses empty bindings and no limit.
		return queryGraphAsStringArray(graph, query, EMPTY_BINDINGS, null, fillInEdges, maxNodes, maxEdges, cachingSecurity);
	}

	/**
	 * Exposes a string array of constituents of the query using the optional binding information
	 * 
	 * @param graph the graph
	 * @param query the query to run
	 * @param bindings the binding information
	 * @param limit limit the max number of elements to be returned
	 * @param fillInEdges flag to indicate whether we need fill in edges for traversed nodes
	 * @param maxNodes Maximum number of nodes to be traversed
	 * @param maxEdges Maximum number of edges to be traversed
	 * @return String[]
	 */
	public static String[] queryGraphAsStringArray(Graph graph, String query, Map<String, Object> bindings, Long limit, boolean fillInEdges, long maxNodes, long maxEdges, CachingSecurity cachingSecurity) {
		// The result is passed on without being closed here.
		CloseableIterable<?> queryResult = graph.queryGraph(query, bindings, limit);
		return TinkerUtil.toStringArray(graph, queryResult, fillInEdges, maxNodes, maxEdges, cachingSecurity);
	}
}
