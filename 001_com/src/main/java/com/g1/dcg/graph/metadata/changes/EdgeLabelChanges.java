package com.g1.dcg.graph.metadata.changes;

import java.util.Map;

/**
 * A collection of changes to an edge label.
 */
public interface EdgeLabelChanges extends PropertiesElementChanges {
  /**
   * Get the edge label.
   */
  String getLabel();

  /**
   * Get the number of edges with this label that were created or deleted (if negative).
   */
  long getCountChange();

  /**
   * This edge label was completely deleted.
   */
  void setDeleted();

  /**
   * Get the map of changes per edge from-node-type.
   */
  Map<String, ? extends ToNodesChanges> getToNodesMap();

  /**
   * Check if an edge type got deleted.
   */
  boolean isDeleted(String fromNodeType, String toNodeType);

  /**
   * Check if edge label has an edge-direction.
   */
  boolean hasToNodes(String fromType, String toType);
}
