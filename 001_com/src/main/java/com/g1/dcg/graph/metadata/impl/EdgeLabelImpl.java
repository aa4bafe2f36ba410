/*
 * Mutable metadata for a single edge label: its name, a total edge count, and per-direction counts
 * grouped first by from-node type and then by to-node type. Properties and extra data come from
 * PropertiesElementImpl. The copy constructor and setValues build or merge from another instance.
 * asEdgeLabel flattens the state into an EdgeLabel value. Custom Java serialization writes a
 * version number first and rejects any other version on read.
 */
package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.metadata.EdgeLabel;
import com.g1.dcg.graph.metadata.RelationshipNodesType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class EdgeLabelImpl extends PropertiesElementImpl {

  private static final long serialVersionUID = -5310210918517197542L;

  /**
   * Written first by writeObject; readObject refuses a stream whose version differs from this
   * value.
   */
  private static final double OBJECT_VERSION = 1.1;

  private String label;
  private long count;
  /**
   * Keyed by from-node type; each ToNodesImpl maps to-node types to edge counts.
   */
  private Map<String, ToNodesImpl> toNodesMap;

  public EdgeLabelImpl(String label) {
    this.label = label;
    this.toNodesMap = new HashMap<>();
  }

  /**
   * Keeps the given maps as references rather than copying them, so later changes to those maps
   * show up in this label.
   */
  public EdgeLabelImpl(
      String label,
      long count,
      Map<String, ToNodesImpl> toNodesMap,
      Map<String, GraphPropertyImpl> properties,
      Map<String, Object> extraData
  ) {
    super(properties, extraData);
    this.label = label;
    this.count = count;
    this.toNodesMap = toNodesMap;
  }

  /**
   * Deep-copies the per-direction counts and each property, so changes to the copy do not reach
   * the source. Extra data is copied into a new map only when the source has one.
   */
  public EdgeLabelImpl(EdgeLabelImpl edgeLabel) {
    this.label = edgeLabel.label;
    this.count = edgeLabel.count;
    this.toNodesMap = new HashMap<>();
    for (Entry<String, ToNodesImpl> newToNodesEntry : edgeLabel.toNodesMap.entrySet()) {
      toNodesMap.put(newToNodesEntry.getKey(), new ToNodesImpl(newToNodesEntry.getValue()));
    }
    for (Entry<String, GraphPropertyImpl> newPropEntry : edgeLabel.getProperties().entrySet()) {
      getProperties().put(newPropEntry.getKey(), new GraphPropertyImpl(newPropEntry.getValue()));
    }
    if (edgeLabel.getExtraData() != null) {
      setExtraData(new HashMap<>(edgeLabel.getExtraData()));
    }
  }

  public EdgeLabel asEdgeLabel() {
    return new EdgeLabel(
        count, label, getPropertiesList(), getRelationshipNodesTypes(), getExtraData());
  }

  @Override
  public String getType() {
    return label;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    // Inherited equality, which covers the state held by PropertiesElementImpl, must hold before
    // label, count and direction counts are compared.
    if (!super.equals(obj)) {
      return false;
    }
    EdgeLabelImpl other = (EdgeLabelImpl) obj;
    return count == other.count
        && (label == null ? other.label == null : label.equals(other.label))
        && (toNodesMap == null ? other.toNodesMap == null : toNodesMap.equals(other.toNodesMap));
  }

  /**
   * Produces one entry per from/to pair. For example, {A={B=3, C=1}} yields (A,B,3) and (A,C,1).
   */
  Collection<RelationshipNodesType> getRelationshipNodesTypes() {
    ArrayList<RelationshipNodesType> relationshipNodesTypes =
        new ArrayList<RelationshipNodesType>();
    for (Entry<String, ToNodesImpl> toNodesEntry : toNodesMap.entrySet()) {
      String fromType = toNodesEntry.getKey();
      ToNodesImpl toNodes = toNodesEntry.getValue();
      for (Entry<String, Long> cEntry : toNodes.getToNodeCounts()) {
        String toType = cEntry.getKey();
        Long c = cEntry.getValue();
        relationshipNodesTypes.add(new RelationshipNodesType(fromType, toType, c));
      }
    }
    return relationshipNodesTypes;
  }

  void addNodesType(String fromType, String toType) {
    getOrCreateToNodes(fromType).addNodeType(toType);
  }

  private ToNodesImpl getOrCreateToNodes(String fromType) {
    ToNodesImpl toNodes = toNodesMap.get(fromType);
    if (toNodes == null) {
      toNodes = new ToNodesImpl();
      toNodesMap.put(fromType, toNodes);
    }
    return toNodes;
  }

  /**
   * Merges rather than replaces the direction counts. From types missing from newEdgeLabel keep
   * their existing entries, while the total count is overwritten.
   */
  void setValues(EdgeLabelImpl newEdgeLabel) {
    super.setValues(newEdgeLabel);
    this.count = newEdgeLabel.count;
    for (Entry<String, ToNodesImpl> newToNodesEntry : newEdgeLabel.toNodesMap.entrySet()) {
      getOrCreateToNodes(newToNodesEntry.getKey()).setValues(newToNodesEntry.getValue());
    }
  }

  /**
   * Creates the from-type entry on demand and replaces any earlier count for this pair.
   */
  public void setToNode(String fromNodeType, String toNodeType, long count) {
    getOrCreateToNodes(fromNodeType).getCountMap().put(toNodeType, count);
  }

  /**
   * True only if the from type exists and holds a count entry for the target type, even when that
   * count is zero.
   */
  public boolean hasPair(String sourceType, String targetType) {
    return toNodesMap.containsKey(sourceType)
        && toNodesMap.get(sourceType).getCountMap().containsKey(targetType);
  }

  /**
   * Reads fields in the same order writeObject writes them; a version mismatch fails before any
   * field is read.
   */
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    double objectVersion = ois.readDouble();
    if (objectVersion != OBJECT_VERSION) {
      throw new IllegalArgumentException(
          "Unsupported EdgeLabelImpl version (expected " + OBJECT_VERSION + "): " + objectVersion);
    }
    label = ois.readUTF();
    count = ois.readLong();
    toNodesMap = (Map<String, ToNodesImpl>) ois.readObject();
  }

  private void writeObject(ObjectOutputStream oos) throws IOException {
    oos.writeDouble(OBJECT_VERSION);
    oos.writeUTF(label);
    oos.writeLong(count);
    oos.writeObject(toNodesMap);
  }

  @Override
  public String toString() {
    return label + ':' + count + toNodesMap;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public long getCount() {
    return count;
  }

  public void setCount(long count) {
    this.count = count;
  }

  public Map<String, ToNodesImpl> getToNodesMap() {
    return toNodesMap;
  }

  public void setToNodesMap(Map<String, ToNodesImpl> toNodesMap) {
    this.toNodesMap = toNodesMap;
  }
}
