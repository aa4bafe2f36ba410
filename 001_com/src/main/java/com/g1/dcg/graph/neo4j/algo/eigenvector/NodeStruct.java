/*
 * Holds one node for the eigenvector computation: its id, its current score in size and its
 * weighted outgoing edges keyed by target id.
 */
package com.g1.dcg.graph.neo4j.algo.eigenvector;

import java.util.HashMap;
import java.util.Map;

public class NodeStruct {
  public final long id;
  double size = 1.0d;
  final Map<Long,Double> edges = new HashMap<>();
  public NodeStruct(long id) { this.id = id; }
  /**
   * Repeated edges to one target are summed, so adding weight 2.0 twice stores 4.0.
   */
  public void addEdge(Long targetId, Double weight) {
    Double sum = edges.get(targetId);
    if (sum == null)
      sum = 0.0;
    edges.put(targetId, sum + weight);
  }
  @Override public String toString() {
    return "Node{" +
            "id=" + id +
            ", size=" + size +
            '}';
  }
}
