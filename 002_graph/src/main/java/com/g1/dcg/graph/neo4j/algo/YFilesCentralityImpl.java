/*
 * Builds a graph in yGraph for one centrality run and computes it lazily. Callers create nodes
 * with newNode and edges with addEdge; weighted edges are only cached per source-target pair,
 * keeping the lowest cost, and are created on the first getCentrality call. That call then runs
 * the subclass's computeCentrality to fill nodeMap. From then on results come from nodeMap, and
 * any newNode or addEdge call throws IllegalStateException.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.algo.AbstractCentralityImpl;

import java.util.HashMap;
import java.util.Map;

import y.base.D;
import y.base.Edge;
import y.base.H;
import y.base.J;
import y.base.Node;

public abstract class YFilesCentralityImpl extends AbstractCentralityImpl {

  /**
   * Lowest cost per ordered source-target pair, so repeated edges between the same nodes collapse
   * into one.
   */
  private final Map<NodePair, Double> nodePairCosts = new HashMap<NodePair, Double>();

  private final Map<Edge, Double> edgeCosts = new HashMap<Edge, Double>();

  final D yGraph = new D();

  final boolean directed;

  /**
   * Null when unweighted; otherwise getDouble returns the edge's cost from edgeCosts, and the
   * other getters return fixed values.
   */
  final J dataProvider;

  private boolean computed = false;

  H nodeMap;

  YFilesCentralityImpl(final String weightProperty, final String outputProperty,
      final String defaultOutputProperty, final String scaledOutputProperty,
      final boolean higherWeightsAreCloser, final boolean followOutEdges,
      final boolean followInEdges) {

    super(weightProperty, outputProperty, defaultOutputProperty, scaledOutputProperty,
        higherWeightsAreCloser);

    if (followOutEdges && followInEdges) {
      directed = false;
    } else if (followOutEdges || followInEdges) {
      directed = true;
    } else {
      throw new IllegalArgumentException("At least one of followOutEdges or followInEdges must be true");
    }

    dataProvider = this.weightProperty == null ? null : new J() {

      @Override
      public Object get(Object key) {
        return null;
      }

      @Override
      public int getInt(Object key) {
        return 0;
      }

      @Override
      public double getDouble(Object edge) {
        return edgeCosts.get((Edge) edge);
      }

      @Override
      public boolean getBool(Object key) {
        return false;
      }

    };
  }

  Node newNode() {
    if (computed) {
      throw new IllegalStateException("Nodes cannot be created once centralities have been returned.");
    }
    final Node node = yGraph.G();
    return node;
  }

  void addEdge(final Node source, final Node target, Object weight) {

    if (computed) {
      throw new IllegalStateException("Edges cannot be added once centralities have been returned.");
    }
    // Unweighted edges are added immediately without a cost; on a weighted graph a null weight
    // adds no edge at all.
    if (weightProperty == null) {
      yGraph.A(source, target);

    } else if (weight != null) {

      final Double value = weight instanceof Double ? (Double) weight : Double.valueOf(weight.toString());
      // With higherWeightsAreCloser a weight is inverted, e.g. 4 becomes cost 0.25; weight 0 gives
      // infinite cost, which the next check drops.
      final double cost = higherWeightsAreCloser ? 1.0D / value.doubleValue() : value.doubleValue();

      if (cost < Double.POSITIVE_INFINITY) {
        NodePair nodePair = new NodePair(source, target);
        // Keeps the smaller cost for a repeated pair: costs 3 then 2 keep 2, and 2 then 3 put 2
        // back.
        Double oldCost = nodePairCosts.put(nodePair, cost);
        if (oldCost != null && oldCost < cost) {
          nodePairCosts.put(nodePair, oldCost);
        }
      }
    }
  }

  Double getCentrality(final Node node) {

    if (!computed) {
      // Allocate the node map holding the results.
      nodeMap = yGraph.S();
      // Add cached costs/weights to their corresponding graph edges.
      for (Map.Entry<NodePair, Double> entry : nodePairCosts.entrySet()) {
        NodePair nodePair = entry.getKey();
        Edge edge = yGraph.A(nodePair.source, nodePair.target);
        edgeCosts.put(edge, entry.getValue());
      }
      computeCentrality();
      // Set only after computeCentrality, so later calls reuse nodeMap and the graph can no longer
      // change.
      computed = true;
    }

    return nodeMap.getDouble(node);
  }

  abstract void computeCentrality();

  private static class NodePair {

    final Node source;
    final Node target;

    public NodePair(final Node source, final Node target) {
      this.source = source;
      this.target = target;
    }

    @Override
    public int hashCode() {
      // Hash and equality use node indices in order, so separately built pairs for the same source
      // and target match.
      return 31 * source.index() + target.index();
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }

      if (null != o && getClass() == o.getClass()) {
        final NodePair nodePair = (NodePair) o;
        return source.index() == nodePair.source.index() && target.index() == nodePair.target.index();
      }
      return false;
    }

    @Override
    public String toString() {
      return "" + source + " -> " + target;
    }

  }

}
