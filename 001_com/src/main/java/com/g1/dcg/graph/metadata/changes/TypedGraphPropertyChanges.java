package com.g1.dcg.graph.metadata.changes;

import com.g1.dcg.graph.metadata.PropertyIndexType;

/**
 * A collection of changes to a typed property.
 */
public interface TypedGraphPropertyChanges extends GraphPropertyChanges {
  /**
   * Get the property type.
   */
  String getType();

  /**
   * Index type of the property, used with createNodeTypeProperty.
   */
  PropertyIndexType getIndexType();
}
