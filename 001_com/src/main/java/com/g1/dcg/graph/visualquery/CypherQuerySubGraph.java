/*
 * Builds a bounded in-memory sub-graph from the results of a Cypher query. The constructor walks
 * the result, and unpackObject recurses through collections and row maps down to graph nodes and
 * relationships. Each node or relationship is looked up in the backing graph, kept only if the
 * caller may read its type, and wrapped as a Tinker element. Node and edge limits are checked
 * after each unpacked item through keepSpinning. getEdgeLabels lists the schema edge labels that
 * can join two node types present in the result. Counter and close calls go straight to the
 * backing graph.
 */
package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.TinkerGraph;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.ToNodesImpl;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.IdGenerator;
import com.g1.dcg.graph.tinkerpop.DcgEdgeWrapper;
import com.g1.dcg.graph.tinkerpop.DcgNodeWrapper;
import com.g1.dcg.graph.tinkerpop.TinkerEdge;
import com.g1.dcg.graph.tinkerpop.TinkerNode;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;

/**
 * Wraps up a set of query results as a sub-graph.
 */
public class CypherQuerySubGraph implements Graph {

	/**
	 * Types of all admitted nodes, read by getEdgeLabels to pick labels whose source and target
	 * types are both present.
	 */
	private final Set<String> nodeTypes = new HashSet<>();
	/**
	 * Cached result of getEdgeLabels; set back to null whenever a node is admitted, so the next
	 * call recomputes it.
	 */
	private String[] edgeLabels = null;
	private final Map<Object, NodeInterface> nodes;
	private final Map<Object, EdgeInterface> edges;
	private final boolean fillInEdges;
	private final Graph graph;
	private final long maxNodes;
	private final long maxEdges;
	/**
	 * Number of consecutive no-growth loops allowed once exactly one limit is reached; limits of
	 * 100 nodes and 50 edges allow 150.
	 */
	private final long maxLoopsAtMax;
	private long lastSize = 0;
	private long loopsSinceSizeChange = 0;
	private final GraphMetadataImpl graphMetadata;
	private GraphSecurity graphSecurity;
	private final IdGenerator nodeIdGenerator;
	private final IdGenerator edgeIdGenerator;
	private final CachingSecurity cachingSecurity;

	@SuppressWarnings("unchecked")
	public CypherQuerySubGraph(Graph graph, Object queryResult, boolean fillInEdges, long maxNodes, long maxEdges, GraphSecurity graphSecurity) {
		this.graph = graph;
		graphMetadata = graph.getGraphMetadataManager().getGraphSchema();
		this.graphSecurity = graphSecurity;
		this.cachingSecurity = new CachingSecurity(graphSecurity);
		this.edgeIdGenerator = IdGenerator.newRelationshipIdGenerator(graph.getName());
		this.nodeIdGenerator = IdGenerator.newEntityIdGenerator(graph.getName());
		// A limit of zero or below means no limit.
		this.maxNodes = maxNodes > 0 ? maxNodes : Long.MAX_VALUE;
		this.maxEdges = maxEdges > 0 ? maxEdges : Long.MAX_VALUE;
		this.maxLoopsAtMax = maxNodes + maxEdges;
		this.nodes = new HashMap<>();
		this.edges = new HashMap<>();
		this.fillInEdges = fillInEdges;

		// The result may be an Iterable, an array or a single value, and it is unpacked one
		// element at a time so that limits can stop the walk early.
		if (queryResult instanceof Iterable) {
			Iterator<Object> iterator = ((Iterable<Object>) queryResult).iterator();
			while (iterator.hasNext()) {
				Object next = iterator.next();
				unpackObject(next);
				if (!keepSpinning()) {
					break;
				}
			}
		}
		else if (queryResult instanceof Object[]) {
			for (Object o : (Object[])queryResult) {
				unpackObject(o);
				if (!keepSpinning()) {
					break;
				}
			}
		}
		else {
			unpackObject(queryResult);
		}
	}

	/**
	 * Will extract nodes and edges from the rows returned by the query
	 */
	@SuppressWarnings("unchecked")
	private void unpackObject(Object object) {
		if (object != null) {
			if (object instanceof Collection) {
				Iterator<Object> iterator = ((Collection<Object>) object).iterator();
				while (iterator.hasNext()) {
					Object next = iterator.next();
					unpackObject(next);
					if (!keepSpinning()) {
						break;
					}
				}
			}
			else if (object instanceof Map) {
				// Each row maps column names to their values, and the values are unpacked like any
				// other collection.
				Map<String, Object> row = (Map<String, Object>) object; // map of column names to their values (node or edge)
				unpackObject(row.values());
			}
			else if (object instanceof Node) {
				Node n = (Node) object;
				NodeInterface nodeInterface = graph.getNode(n.getId());
				// Node IDs from the query result are resolved against the backing graph, and only
				// nodes whose type the caller may read are kept; any other node is dropped
				// silently.
				if (hasRead(nodeInterface.getType())) {
					// Attributes are loaded with the caching security before wrapping.
					TinkerGraph.preloadNodeAttributes(nodeInterface, cachingSecurity); 
					TinkerNode tinkerNode = new TinkerNode(new DcgNodeWrapper(graph, nodeInterface, cachingSecurity));
					addNodeToSubGraph(tinkerNode);
				}
			}	
			else if (object instanceof Relationship) {
				Relationship r = (Relationship) object;
				EdgeInterface edgeInterface = graph.getEdge(r.getId());
				// An edge is kept only if its label and both endpoint node types are readable.
				if (hasRead(edgeInterface.getLabel(), edgeInterface.getObject().getType(), edgeInterface.getSubject().getType())) {
					edgeInterface.attributes(cachingSecurity);
					TinkerEdge tinkerEdge = new TinkerEdge(new DcgEdgeWrapper(graph, edgeInterface, cachingSecurity));
					addEdgeToSubGraph(tinkerEdge);
				}
			}
			else {
				// Any value that is not null, a collection, a map, a node or a relationship stops
				// the whole build.
				throw new GraphException("QuerySubGraph cannot wrap a list containing an object of type: " + object.getClass().getName());
			}
		}
	}

	/**
	 * The node type is turned into a type ID by the entity ID generator, and read access is
	 * checked through CachingSecurity.
	 */
	private boolean hasRead(String nodeType) {
		String id = nodeIdGenerator.getTypeId(nodeType);
		return cachingSecurity.hasRead(id);
	}

	private boolean hasRead(String label, String sourceNode, String targetNode) {
		return cachingSecurity.hasRead(edgeIdGenerator.getTypeId(label)) && 
				cachingSecurity.hasRead(nodeIdGenerator.getTypeId(sourceNode)) &&
				cachingSecurity.hasRead(nodeIdGenerator.getTypeId(targetNode));
	}

	/**
	 * Will return true if we have not reached the limits imposed on the sub-graph
	 */
	private boolean keepSpinning() {
		// Both limits reached: stop.
		if (nodes.size() >= maxNodes && edges.size() >= maxEdges) {
			return false;
		}
		else if (nodes.size() < maxNodes && edges.size() < maxEdges) {
			// Both limits still open: continue.
			return true;
		}
		else {
			// Exactly one limit is reached. Unpacking goes on while the total grows, for example
			// when edges are still being added between nodes already held. It stops after
			// maxLoopsAtMax items in a row add nothing.
			int size = nodes.size() + edges.size();
			if (size > lastSize) {
				lastSize = size;
				loopsSinceSizeChange = 0;
				return true;
			}
			else {
				loopsSinceSizeChange++;
				return loopsSinceSizeChange < maxLoopsAtMax;
			}
		}
	}

	private boolean addNodeToSubGraph(NodeInterface node) {
		// A node already present is always replaced, even at the limit, so edges between nodes
		// already held can still be admitted. The method returns false only for a new node once
		// the limit is reached.
		if (nodes.size() < maxNodes || nodes.containsKey(node.getId())) { 
			nodes.put(node.getId(), node);
			nodeTypes.add(node.getType());
			edgeLabels = null;
			return true;
		}
		return false;
	}

	private void addEdgeToSubGraph(EdgeInterface edge) {
		// stop adding edges once the node limit has been exceeded
		if (nodes.size() > maxNodes) {
			return;
		}
		else if (addNodeToSubGraph(edge.getSubject())) {
			if (addNodeToSubGraph(edge.getObject())) {
				// At the edge limit the edge is dropped, but its endpoints have already been
				// added.
				if (edges.size() < maxEdges) { // no point doing anything if we have no room for edges
					edges.put(edge.getId(), edge);
				}
			}
		}
	}

	public int getNodeCount() {
		return nodes.size();
	}

	public int getEdgeCount() {
		return edges.size();
	}

	/**
	 * The fill-in edge labels are those applying at both ends of this relationship
	 */
	public String[] getEdgeLabels() {
		// For example, with node types {Person, Company} and a schema label whose Person entry
		// targets Company, that label is included.
		if (edgeLabels == null) {
			List<String> labels = new ArrayList<>();
			Map<String, EdgeLabelImpl> edgeLabels = graphMetadata.getEdgeLabels();
			for (EdgeLabelImpl edgeLabel : edgeLabels.values()) {
				Map<String, ToNodesImpl> toNodesMap = edgeLabel.getToNodesMap();
				for (Map.Entry<String, ToNodesImpl> nodesEntry : toNodesMap.entrySet()) {
					if (nodeTypes.contains(nodesEntry.getKey())) {
						ToNodesImpl toNodes = nodesEntry.getValue();
						Set<String> toTypes = toNodes.getCountMap().keySet();
						if (!Collections.disjoint(nodeTypes, toTypes)) {
							labels.add(edgeLabel.getLabel());
							// Stops at the first matching source type, so each label is added at
							// most once.
							break;
						}
					}
				}
			}
			this.edgeLabels = labels.toArray(new String[labels.size()]);
		}

		return edgeLabels;
	}

	/**
	 * Returns a view over the current node values rather than a snapshot.
	 */
	@Override
	public CloseableIterable<NodeInterface> listNodes() {
		return CollectionUtils.asCloseableIterable(nodes.values());
	}

	@Override
	public CloseableIterable<EdgeInterface> listEdges() {
		return CollectionUtils.asCloseableIterable(edges.values());
	}

	@Override
	public GraphCounterManager getCounterManager() {
		return graph.getCounterManager();
	}

	@Override
	public void closeGraph(String graphName) {
		graph.closeGraph(graphName);
	}
}
