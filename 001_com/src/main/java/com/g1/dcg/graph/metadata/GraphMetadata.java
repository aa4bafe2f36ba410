/*
 * Collects the schema-level description of a graph: total node and edge counts, the typed
 * properties found on nodes and on edges, the node types, and the edge labels with their own
 * counts. It is a serializable bean mapped to XML through JAXB, where each collection is wrapped
 * and its entries named. toString renders it as JSON through Jackson.
 */
package com.g1.dcg.graph.metadata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "GraphMetadata")
public class GraphMetadata implements Serializable {

  private long nodeCount;
  private long edgeCount;
  private Collection<TypedGraphProperty> nodeProperties;
  private Collection<TypedGraphProperty> edgeProperties;
  private Collection<NodeType> nodeTypes;
  private Collection<EdgeLabel> edgeLabels;

  public long getNodeCount() {
    return nodeCount;
  }

  public void setNodeCount(long nodeCount) {
    this.nodeCount = nodeCount;
  }

  public long getEdgeCount() {
    return edgeCount;
  }

  public void setEdgeCount(long edgeCount) {
    this.edgeCount = edgeCount;
  }

  /**
   * XML output puts each entry in a nodeProperty element inside a nodeProperties wrapper. The
   * other collections below follow the same pattern with their own entry names.
   */
  @XmlElementWrapper
  @XmlElement(name = "nodeProperty")
  public Collection<TypedGraphProperty> getNodeProperties() {
    return nodeProperties;
  }

  public void setNodeProperties(Collection<TypedGraphProperty> nodeProperties) {
    this.nodeProperties = nodeProperties;
  }

  @XmlElementWrapper
  @XmlElement(name = "edgeProperty")
  public Collection<TypedGraphProperty> getEdgeProperties() {
    return edgeProperties;
  }

  public void setEdgeProperties(Collection<TypedGraphProperty> edgeProperties) {
    this.edgeProperties = edgeProperties;
  }

  @XmlElementWrapper
  @XmlElement(name = "nodeType")
  public Collection<NodeType> getNodeTypes() {
    return nodeTypes;
  }

  public void setNodeTypes(Collection<NodeType> nodeTypes) {
    this.nodeTypes = nodeTypes;
  }

  @XmlElementWrapper
  @XmlElement(name = "edgeLabel")
  public Collection<EdgeLabel> getEdgeLabels() {
    return edgeLabels;
  }

  public void setEdgeLabels(Collection<EdgeLabel> edgeLabels) {
    this.edgeLabels = edgeLabels;
  }

  /**
   * Tries JSON first with a fresh ObjectMapper. On JsonProcessingException it falls back to the
   * concatenated text below.
   */
  public String toString() {
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      return objectMapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      //do nothing, just use the prepared string below
    }
    // Collections print through their own toString, so each EdgeLabel appears as label:count, and
    // a null collection prints as null.
    return "GraphMetadata{" +
        "nodeCount:" + nodeCount +
        ", edgeCount:" + edgeCount +
        ", nodeProperties:" + nodeProperties +
        ", edgeProperties:" + edgeProperties +
        ", nodeTypes:" + nodeTypes +
        ", edgeLabels:" + edgeLabels +
        '}';
  }

}
