/*
 * Wraps a graph and exposes only the nodes and edges named by a query result, plus both endpoints
 * of each listed edge. Listings come from sets built once in the constructor. Out-edge lookups go
 * to the wrapped graph and are filtered down to the captured edges, while counters and closing
 * pass straight through.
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

import java.util.Collection;
import java.util.HashSet;

/**
 * SubGraph is used to create a specific graph from a model graph.
 */
public class SubGraph implements Graph {
  private final Graph graph;
  private Collection<NodeInterface> nodes;
  private Collection<EdgeInterface> edges;

  public SubGraph(Graph graph, CloseableIterable<?> results) {
    this.graph = graph;
    // Hash sets drop duplicates, so a node that is returned directly and again as an edge endpoint
    // is held once.
    this.nodes = new HashSet<>();
    this.edges = new HashSet<>();
    for (Object result : results) {
      if (result instanceof NodeInterface) {
        nodes.add((NodeInterface) result);
      } else if (result instanceof EdgeInterface) {
        EdgeInterface edge = (EdgeInterface) result;
        edges.add(edge);
        // Endpoints are added even when the results never list them, so every captured edge has
        // both of its nodes in listNodes.
        nodes.add(edge.getSubject());
        nodes.add(edge.getObject());
      } else {
        // Any result that is neither a node nor an edge stops construction.
        throw new IllegalArgumentException("Unsupported result. (Found " + result.getClass().getName() + ") ");
      }
    }
  }

  @Override
  public CloseableIterable<NodeInterface> listNodes() {
    return CollectionUtils.asCloseableIterable(nodes);
  }

  @Override
  public CloseableIterable<EdgeInterface> listEdges() {
    return CollectionUtils.asCloseableIterable(edges);
  }

  @Override
  public CloseableIterable<EdgeInterface> getOutEdges(NodeInterface node, String relationshipName, String key) {
    CloseableIterable<EdgeInterface> outEdges = graph.getOutEdges(node, relationshipName, key);
    // Only edges captured in the constructor pass the filter; a node's other out edges in the
    // wrapped graph stay hidden even when both of their ends are in this subgraph.
    return FilteringIterable.newFilteringIterable(outEdges, o -> edges.contains(o));
  }

  @Override
  public CloseableIterable<EdgeInterface> getOutEdges(NodeInterface node, String relationshipName, String key, CachingSecurity cachingSecurity) {
    CloseableIterable<EdgeInterface> outEdges = graph.getOutEdges(node, relationshipName, key, cachingSecurity);
    return FilteringIterable.newFilteringIterable(outEdges, o -> edges.contains(o));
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
