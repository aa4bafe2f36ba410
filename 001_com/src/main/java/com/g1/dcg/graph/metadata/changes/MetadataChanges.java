package com.g1.dcg.graph.metadata.changes;

import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.MetadataException;

import java.util.Collection;
import java.util.Map;

/**
 * A collection of metadata changes.
 */
public interface MetadataChanges {

  /**
   * Indicates the count has been deleted.
   */
  long DELETED = Long.MIN_VALUE;

  /**
   * Whether this batch changed the schema itself (types or properties), not just element counts.
   */
  boolean isSchemaChanged();

  long getStartTimestamp();

  long getStartTimestampNanos();

  /**
   * Node property changes keyed by property name.
   */
  Map<String, ? extends TypedGraphPropertyChanges> getNodePropertyChangesMap();

  Map<String, ? extends TypedGraphPropertyChanges> getEdgePropertyChangesMap();

  /**
   * Node type changes keyed by type name.
   */
  Map<String, ? extends NodeTypeChanges> getNodeTypeChangesMap();

  /**
   * Edge label changes keyed by label.
   */
  Map<String, ? extends EdgeLabelChanges> getEdgeLabelChangesMap();

  /**
   * Records one created node toward its type count and property counts.
   */
  void addNode(NodeInterface node);

  void addEdge(EdgeInterface edge);

  /**
   * Records one deleted node, lowering the counts raised by addNode.
   */
  void removeNode(NodeInterface node);

  void removeEdge(EdgeInterface edge);

  /**
   * Counts a property set on a node; the value may be used to infer the property type.
   */
  void addNodeProperty(NodeInterface node, String name, Object value);

  void addEdgeProperty(EdgeInterface edge, String name, Object value);

  void removeNodeProperty(NodeInterface node, String name);

  void removeEdgeProperty(EdgeInterface edge, String name);

  /**
   * Adds a new node type with the given properties to the metadata
   */
  void createNodeType(String type, Map<String, Object> props, Map<String, Object> extraData)
      throws MetadataException;

  /**
   * Adds a new edge type with the given properties to the metadata
   */
  void createEdgeType(String type, String fromType, String toType, Map<String, Object> props,
      Map<String, Object> extraData) throws MetadataException;

  /**
   * Modifies the node type with the given properties to the metadata
   */
  void modifyNodeType(String type, Map<String, Object> props, Map<String, Object> extraData)
      throws MetadataException;

  /**
   * Modifies the edge type with the given properties to the metadata
   */
  void modifyEdgeType(String type, Map<String, Object> props, Map<String, Object> extraData)
      throws MetadataException;

  /**
   * Deletes a whole node type; its recorded count can become DELETED rather than a negative delta.
   */
  void deleteNodeType(String type) throws MetadataException;

  /**
   * Deletes only the edge type between the given from and to node types.
   */
  void deleteEdgeType(String type, String fromType, String toType) throws MetadataException;

  /**
   * Deletes the edge label across all of its from/to node type pairs.
   */
  void deleteEdgeType(String type) throws MetadataException;

  /**
   * Create a node property metadata with the given name, type, default value and (optionally)
   * index-type.
   */
  void createNodeTypeProperty(String name, String valueType, String defaultValue,
      PropertyIndexType indexType) throws MetadataException;

  String getNodePropertyType(String name);

  void setNodeIndexTypes();

  PropertyIndexType getNodePropertyIndexType(String name);

  /**
   * Sets both parts of the new schema timestamp, matched with getStartTimestamp and
   * getStartTimestampNanos.
   */
  void setNewSchemaTimestamp(long value, long value2);

  void modifyNodeProperty(String name, String type, String defaultValue, PropertyIndexType indexType)
      throws MetadataException;

  void deleteNodeTypeProperty(String type, String name) throws MetadataException;

  void createEdgeTypeProperty(String name, String valueType, String defaultValue)
      throws MetadataException;

  void modifyEdgeProperty(String name, String type, String defaultValue) throws MetadataException;

  void deleteEdgeTypeProperty(String name, String type) throws MetadataException;

  Collection<String> getNodeTypes();

  Collection<String> getNodeTypeProperties(String type) throws MetadataException;

  boolean hasNodeTypeProperty(String nodePropertyName, String nodeType) throws MetadataException;

  boolean hasEdgeTypeProperty(String edgePropertyName, String edgeType) throws MetadataException;

  /**
   * True only when the label is recorded for this exact from/to node type pair.
   */
  boolean hasEdgeType(String edgeLabel, String fromNodeType, String toNodeType);

  /**
   * Checks if a schema element was added or removed.
   *
   * @return true if schema element was added or removed
   */
  boolean isCountChanged();
}
