package com.g1.dcg.graph.metadata.changes;

import java.util.Map;

/**
 * A collection of changes to an edge from-node-type.
 */
public interface ToNodesChanges {
  /**
   * Count change per to-node type, negative for deletions.
   */
  Map<String, Long> getCountChangesMap();

  /**
   * Create a node type.
   */
  void addNodeType(String toNodeType);

  /**
   * Delete a node type.
   */
  void removeNodeType(String toNodeType);
}
