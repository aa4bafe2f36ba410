/*
 * Helper methods that subclass stores use to fetch or create node types, edge labels and typed
 * properties inside a GraphMetadataImpl. Node type lookups can either create missing entries or
 * only look them up. Every property helper turns an IllegalArgumentException from the metadata
 * into a checked MetadataException, keeping the original as the cause and its message from
 * ExceptionUtil.
 */
package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.util.ExceptionUtil;

/**
 * Abstract class for {@link MetadataStore}.
 */
public abstract class AbstractMetadataStore implements MetadataStore {
  /**
   * When useMissing is true, a missing type is created through getOrCreateNodeType. When it is
   * false, this only looks the type up in getNodeTypes(), so an unknown type yields whatever that
   * lookup returns for an absent key.
   */
  protected NodeTypeImpl getNodeType(
      GraphMetadataImpl graphMetadata, String type, boolean useMissing) {
    return useMissing
        ? graphMetadata.getOrCreateNodeType(type)
        : (NodeTypeImpl) graphMetadata.getNodeTypes().get(type);
  }

  protected NodeTypeImpl getNodeType(
      GraphMetadataImpl graphMetadata, String type, boolean useMissing, boolean virtual) {
    return useMissing
        ? graphMetadata.getOrCreateNodeType(type, virtual)
        : (NodeTypeImpl) graphMetadata.getNodeTypes().get(type);
  }

  protected EdgeLabelImpl getEdgeLabel(
      GraphMetadataImpl graphMetadata,
      String label,
      boolean virtual
  ) {
    return graphMetadata.getOrCreateEdgeLabel(label, virtual);
  }

  protected EdgeLabelImpl getEdgeLabel(
      GraphMetadataImpl graphMetadata,
      String label
  ) {
    return graphMetadata.getOrCreateEdgeLabel(label);
  }

  /**
   * Fetches or creates the node property with the given value type. A rejected name/type
   * combination is rethrown as a MetadataException.
   */
  protected TypedGraphPropertyImpl getNodeProperty(
      GraphMetadataImpl graphMetadata, String name, String type
  ) throws MetadataException {
    try {
      return graphMetadata.getOrCreateTypedNodePropertyByType(name, type);
    } catch (IllegalArgumentException e) {
      throw new MetadataException(ExceptionUtil.getMessage(e), e);
    }
  }

  /**
   * Passes a null type, so the property is resolved by name alone before its count is overwritten
   * with the given value.
   */
  protected void setNodePropertyCount(
      GraphMetadataImpl graphMetadata, String name, long count) throws MetadataException {
    try {
      graphMetadata.getOrCreateTypedNodePropertyByType(name, null).setCount(count);
    } catch (IllegalArgumentException e) {
      throw new MetadataException(ExceptionUtil.getMessage(e), e);
    }
  }

  protected TypedGraphPropertyImpl getEdgeProperty(
      GraphMetadataImpl graphMetadata, String name, String type
  ) throws MetadataException {
    try {
      return graphMetadata.getOrCreateTypedEdgePropertyByType(name, type);
    } catch (IllegalArgumentException e) {
      throw new MetadataException(ExceptionUtil.getMessage(e), e);
    }
  }

  /**
   * Creates the label if it is missing, then overwrites the edge count stored for the from/to type
   * pair.
   */
  protected void setEdgeToNode(
      GraphMetadataImpl graphMetadata,
      String label,
      String fromType,
      String toType,
      long count
  ) {
    graphMetadata.getOrCreateEdgeLabel(label).setToNode(fromType, toType, count);
  }

  protected void setEdgePropertyCount(
      GraphMetadataImpl graphMetadata, String name, long count) throws MetadataException {
    try {
      graphMetadata.getOrCreateTypedEdgePropertyByType(name, null).setCount(count);
    } catch (IllegalArgumentException e) {
      throw new MetadataException(ExceptionUtil.getMessage(e), e);
    }
  }
}
