/*
 * Builds a bounded in-memory copy of another graph, keeping at most maxNodes nodes and maxEdges
 * edges. The constructor walks the source depth-first from each listed node and follows out-edges,
 * keeping an edge only when its target node is also kept. If the edge limit is reached first, it
 * fills the remaining node room with further nodes. Afterwards node and edge listings read the two
 * limited maps, while out-edge lookups go to the source graph and are filtered down to the kept
 * edges.
 */
package com.g1.dcg.graph.parser;

import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.FilteringIterable;
import com.g1.dcg.graph.util.LimitedMap;

import java.util.Iterator;
import java.util.Stack;

class BufferGraph implements Graph {
	private final Graph unlimitedGraph;

	private final LimitedMap<NodeInterface> nodes;
	private final LimitedMap<EdgeInterface> edges;

	/**
	 * Depth-first work list used only while the constructor runs, and cleared at its end.
	 */
	private final Stack<NodeInterface> nodeStack = new Stack<>();
	/**
	 * Each flag holds the last add result on its map; a false result is taken to mean the limit is
	 * reached, and it stops further collection.
	 */
	private boolean haveNodeRoom = true;
	private boolean haveEdgeRoom = true;

	BufferGraph(Graph unlimitedGraph, long maxNodes, long maxEdges, CachingSecurity cachingSecurity) {
		this.unlimitedGraph = unlimitedGraph;
		this.nodes = new LimitedMap<>(maxNodes);
		this.edges = new LimitedMap<>(maxEdges);

		//First, try to collect all nodes and edges
		try(CloseableIterable<NodeInterface> nodeIterable = unlimitedGraph.listNodes()) {
			for(Iterator<NodeInterface> nodeIterator = nodeIterable.iterator(); haveNodeRoom && haveEdgeRoom && nodeIterator.hasNext();) {
				nodeStack.push(nodeIterator.next());
				while(!nodeStack.isEmpty() && haveEdgeRoom) {
					NodeInterface node = nodeStack.pop();
					Object id = node.getId();
					// A node that is already buffered still has its out-edges expanded. A new node
					// that no longer fits is skipped without expanding, and haveNodeRoom becoming
					// false ends the outer loop.
					if(!nodes.containsKey(id) && !(haveNodeRoom = nodes.add(id, node))) {
						continue;
					}
					try(CloseableIterable<EdgeInterface> edges = CollectionUtils.asCloseableIterable(unlimitedGraph.getOutEdges(node, null, null, cachingSecurity))) {
						for(Iterator<EdgeInterface> edgeIterator = edges.iterator(); haveEdgeRoom && edgeIterator.hasNext();) {
							EdgeInterface edge = edgeIterator.next();
							addEdge(edge, edge.getObject());
						}
					}
				}
			}
		}

		//If the edge limit was hit while there is still node room left, fill the remaining node room with further nodes.
		if(haveNodeRoom && !haveEdgeRoom) {
			try(CloseableIterable<NodeInterface> nodes = unlimitedGraph.listNodes()) {
				for(NodeInterface node : nodes) {
					if(!(haveNodeRoom = this.nodes.add(node.getId(), node))) {
						break;
					}
				}
			}
		}

		nodeStack.clear();
	}

	/**
	 * Adds an edge together with its target node. A new target is pushed for later expansion, and
	 * the edge is kept only if that target fits. Once node room runs out, edges to unbuffered
	 * targets are dropped, so each kept edge joins two kept nodes.
	 */
	private void addEdge(EdgeInterface edge, NodeInterface node) {
		Object nodeId = node.getId();
		if(!nodes.containsKey(nodeId)) {
			if(haveNodeRoom) {
				if(haveNodeRoom = nodes.add(nodeId, node)) {
					nodeStack.push(node);
					haveEdgeRoom = edges.add(edge.getId(), edge);
				}
			}
		} else {
			haveEdgeRoom = edges.add(edge.getId(), edge);
		}
	}

	@Override
	public CloseableIterable<NodeInterface> listNodes() {
		return nodes;
	}

	@Override
	public CloseableIterable<EdgeInterface> listEdges() {
		return edges;
	}

	@Override
	public CloseableIterable<EdgeInterface> getOutEdges(NodeInterface node, String relationshipName, String key) {
		CloseableIterable<EdgeInterface> outEdges = unlimitedGraph.getOutEdges(node, relationshipName, key);
		return getFilteredEdgeIterator(outEdges);
	}

	@Override
	public CloseableIterable<EdgeInterface> getOutEdges(NodeInterface node, String relationshipName, String key, CachingSecurity cachingSecurity) {
		CloseableIterable<EdgeInterface> outEdges = unlimitedGraph.getOutEdges(node, relationshipName, key, cachingSecurity);
		return getFilteredEdgeIterator(outEdges);
	}

	@Override
	public GraphCounterManager getCounterManager() {
		return unlimitedGraph.getCounterManager();
	}

	@Override
	public void closeGraph(String graphName) {
		unlimitedGraph.closeGraph(graphName);
	}

	/**
	 * Passes only edges whose id was buffered, so lookups never return edges beyond the limit.
	 */
	private CloseableIterable<EdgeInterface> getFilteredEdgeIterator(CloseableIterable<EdgeInterface> edges) {
		return FilteringIterable.newFilteringIterable(edges, edge -> this.edges.containsKey(edge.getId()));
	}
}
