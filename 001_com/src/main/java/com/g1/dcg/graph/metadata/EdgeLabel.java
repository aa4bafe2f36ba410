/*
 * Describes one edge label of a graph: its label text, its count, the node types it connects,
 * free-form extra data and virtual properties, while the plain properties are handed to the
 * PropertiesElement superclass. Annotations shape its JAXB XML and Jackson JSON forms.
 */
package com.g1.dcg.graph.metadata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Jackson skips unknown JSON fields on read instead of failing, so the input may carry more fields
 * than this class declares.
 */
@XmlType(name = "EdgeLabel")
@JsonIgnoreProperties(ignoreUnknown = true)
public class EdgeLabel extends PropertiesElement {

  private String label;
  private long count;
  private Collection<RelationshipNodesType> nodesTypes;
  private Map<String, Object> extraData;
  private Collection<GraphVirtualProperty> virtualProperties;

  public EdgeLabel() {
  }

  /**
   * Properties go to the superclass. virtualProperties is not set here and stays null until
   * setVirtualProperties is called.
   */
  public EdgeLabel(long count, String label, Collection<GraphProperty> properties,
      Collection<RelationshipNodesType> relationshipNodesTypes, Map<String, Object> extraData) {
    super(properties);
    this.count = count;
    this.label = label;
    this.nodesTypes = relationshipNodesTypes;
    this.extraData = extraData;
  }

  /**
   * Reports the label as the container type. JsonIgnore keeps it out of JSON, where getLabel
   * already writes the label.
   */
  @JsonIgnore
  @Override
  public String getContainerType() {
    return label;
  }

  @Override
  public String toString() {
    // Joins label and count with a colon, e.g. label "knows" with count 42 gives "knows:42". A
    // null label prints as "null".
    return label + ':' + count;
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

  public Collection<RelationshipNodesType> getNodesTypes() {
    return nodesTypes;
  }

  public void setNodesTypes(Collection<RelationshipNodesType> nodesTypes) {
    this.nodesTypes = nodesTypes;
  }

  public Map<String, Object> getExtraData() {
    return extraData;
  }

  public void setExtraData(Map<String, Object> extraData) {
    this.extraData = extraData;
  }

  /**
   * In XML each entry is written as a virtualProperty element inside one wrapper element for the
   * whole collection.
   */
  @XmlElementWrapper
  @XmlElement(name="virtualProperty")

  public Collection<GraphVirtualProperty> getVirtualProperties() {
    return virtualProperties;
  }

  public void setVirtualProperties(Collection<GraphVirtualProperty> virtualProperties) {
    this.virtualProperties = virtualProperties;
  }

}
