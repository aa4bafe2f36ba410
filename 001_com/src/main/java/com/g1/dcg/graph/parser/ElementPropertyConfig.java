package com.g1.dcg.graph.parser;

import java.util.Set;

/**
 * Says which properties of vertices and of edges a GraphSON document holds, and whether they are
 * normalized, i.e. written in sorted key order so that equal elements give equal text.
 */
class ElementPropertyConfig {
  private final Set<String> vertexPropertyKeys;
  private final Set<String> edgePropertyKeys;
  private final boolean normalized;

  /**
   * Private, so instances come only from includeProperties.
   */
  private ElementPropertyConfig(Set<String> vertexPropertyKeys, Set<String> edgePropertyKeys, boolean normalized) {
    this.vertexPropertyKeys = vertexPropertyKeys;
    this.edgePropertyKeys = edgePropertyKeys;
    this.normalized = normalized;
  }

  /**
   * Only the given keys are written; the sets are kept as passed and their order is the output
   * order unless normalized.
   */
  static ElementPropertyConfig includeProperties(Set<String> vertexPropertyKeys, Set<String> edgePropertyKeys,
      boolean normalized) {
    // The sets are not copied, so a change made to them later also changes elements written
    // afterwards.
    return new ElementPropertyConfig(vertexPropertyKeys, edgePropertyKeys, normalized);
  }

  Set<String> getVertexPropertyKeys() {
    return vertexPropertyKeys;
  }

  Set<String> getEdgePropertyKeys() {
    return edgePropertyKeys;
  }

  boolean isNormalized() {
    return normalized;
  }
}
