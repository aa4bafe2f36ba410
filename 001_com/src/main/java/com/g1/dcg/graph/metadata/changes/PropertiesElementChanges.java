package com.g1.dcg.graph.metadata.changes;

import java.util.Map;

/**
 * A collection of changes to a nodes/edge type/label.
 */
public interface PropertiesElementChanges {
  /**
   * Property changes keyed by property name.
   */
  Map<String, ? extends GraphPropertyChanges> getProperties();

  /**
   * Free-form data attached to the type or label.
   */
  Map<String, Object> getExtraData();
}
