package com.g1.dcg.graph.metadata.changes;

/**
 * A collection of changes to a typed properties.
 */
public interface GraphPropertyChanges {
  /**
   * Get the property name.
   */
  String getName();

  /**
   * Get the number of elements with this property that were created or deleted (if negative).
   */
  long getCountChange();
}
