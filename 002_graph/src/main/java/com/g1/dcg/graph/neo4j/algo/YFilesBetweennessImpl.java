package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.algo.BetweennessOptions;

import java.util.Iterator;

import y.C.D;

public class YFilesBetweennessImpl extends YFilesCentralityImpl {

  private static final String DEFAULT_OUTPUT_PROPERTY = "_stp_betweenness";

  YFilesBetweennessImpl(BetweennessOptions options) {
    super(options.weightProperty, options.outputProperty, DEFAULT_OUTPUT_PROPERTY,
        options.scaledOutputProperty, options.higherWeightsAreCloser, options.followOutEdges,
        options.followInEdges);
  }

  @Override
  void computeCentrality() {
    // Undirected, every shortest path is counted once from each endpoint, so each node's raw score
    // is halved below; directed, each ordered pair is its own path.
    D.C(yGraph, nodeMap, directed, dataProvider);
    for (final Iterator iterator = yGraph.B(); iterator.hasNext();) {
      Object nextNode = iterator.next();
      nodeMap.A(nextNode, nodeMap.getDouble(nextNode) / (directed ? 1.0 : 2.0));
    }
  }

}
