/*
 * Computes closeness centrality per node from a square distance matrix. Callers build yGraph with
 * newNode and newEdge and may pass costs through setCosts. The first getCentrality call sizes
 * distances, hands it with yGraph, directed and costs to F.A, and freezes the graph. Each call
 * then folds one row through accumulate under the standard, Dangalchev or Opsahl formula, which
 * also records unreachable pairs in disconnected.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.algo.AbstractCentralityImpl;

import y.C.F;
import y.base.D;
import y.base.Edge;
import y.base.Node;

public class YFilesClosenessImpl extends AbstractCentralityImpl {

  private static final String DEFAULT_OUTPUT_PROPERTY = "_stp_closeness";

  private boolean useDangalchev;

  private boolean useOpsahl;

  private final D yGraph = new D();

  private final boolean directed;

  private final boolean followOutEdges;

  private boolean computed = false;

  private double[] costs;

  /**
   * Row node.index() holds that node's distance to each other node, infinity where unreachable.
   */
  private double[][] distances;

  private int nodeCount;

  private boolean disconnected;

  public YFilesClosenessImpl(final String weightProperty, final String outputProperty,
      final String scaledOutputProperty, final boolean higherWeightsAreCloser,
      final boolean followOutEdges, final boolean followInEdges, final boolean useDangalchev,
      final boolean useOpsahl) {

    super(weightProperty, outputProperty, DEFAULT_OUTPUT_PROPERTY, scaledOutputProperty,
        higherWeightsAreCloser);

    if (followOutEdges && followInEdges) {
      directed = false;
    } else if (followOutEdges || followInEdges) {
      directed = true;
    } else {
      throw new IllegalArgumentException("At least one of followOutEdges or followInEdges must be true");
    }
    if (useDangalchev && useOpsahl) {
      throw new IllegalArgumentException("At most one of useDangalchev and useOpsahl can be true");
    }
    this.useDangalchev = useDangalchev;
    this.useOpsahl = useOpsahl;
    this.followOutEdges = followOutEdges;

    // Set once any node cannot reach another, i.e. the graph is not connected.
    disconnected = false;
  }

  public void setCosts(final double[] costs) {
    this.costs = costs;
  }

  Node newNode() {
    if (computed) {
      throw new IllegalStateException("Nodes cannot be created once centralities have been returned.");
    }
    return yGraph.G();
  }

  Edge newEdge(final Node source, final Node target) {
    if (computed) {
      throw new IllegalStateException("Edges cannot be created once centralities have been returned.");
    }
    // When only in-edges are followed the edge is stored reversed, from target to source;
    // undirected runs keep the given orientation.
    return followOutEdges ? yGraph.A(source, target) : yGraph.A(target, source);
  }

  Double getCentrality(final Node node) {

    if (!computed) {
      nodeCount = yGraph.F();
      distances = new double[nodeCount][nodeCount];
      F.A(yGraph, directed, costs, distances);
      computed = true;
    }

    double sum = 0;
    final int nodeIndex = node.index();

    // The two loops skip column nodeIndex, the node's own entry.
    for (int i = 0; i < nodeIndex; i++) {
      // In the standard formula, once this node misses another, no further sum is needed because
      // the result is 0.
      if (sum == Double.POSITIVE_INFINITY && !useDangalchev && !useOpsahl) {
        break;
      }
      sum = accumulate(sum, distances[nodeIndex][i]);
    }

    for (int i = nodeIndex + 1; i < nodeCount; i++) {
      if (sum == Double.POSITIVE_INFINITY && !useDangalchev && !useOpsahl) {
        break;
      }
      sum = accumulate(sum, distances[nodeIndex][i]);
    }

    // These modes return the raw sum, e.g. distances 1 and 2 give 0.75 under Dangalchev and 1.5
    // under Opsahl.
    if (useDangalchev || useOpsahl) {
      return sum;
    }

    // Standard closeness: 1/sum of distances, e.g. distances 1, 2, 3 give 1/6; an unreachable node
    // makes the sum infinite, which gives 0.
    return 1.0D / sum;
  }

  private double accumulate(double sum, final double distance) {
    if (distance == Double.POSITIVE_INFINITY) {
      // Set whatever the formula, but only for rows read so far, so isDisconnected reflects only
      // the nodes already queried.
      disconnected = true;
    }
    if (useDangalchev) {
      if (distance != Double.POSITIVE_INFINITY) {
        // Adds 2 to the power of minus the distance, e.g. distance 3 adds 0.125; unreachable nodes
        // add nothing.
        sum += Math.pow(2, -1 * distance);
      }
    } else if (useOpsahl) {
      // An infinite distance adds 1/infinity, which is 0.
      sum += 1D / distance;
    } else {
      if (distance == Double.POSITIVE_INFINITY) {
        sum = Double.POSITIVE_INFINITY;
      } else {
        sum += distance;
      }
    }
    return sum;
  }

  boolean isDisconnected() {
    return disconnected;
  }

}
