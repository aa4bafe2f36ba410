package com.g1.dcg.graph.metadata.changes;

/**
 * A collection of changes to a node type.
 */
public interface NodeTypeChanges extends PropertiesElementChanges {
  /**
   * Get the node type.
   */
  String getType();

  /**
   * Get the number of nodes with this type that were created or deleted (if negative).
   */
  long getCountChange();

  /**
   * This node type was completely deleted.
   */
  void setDeleted();
}
