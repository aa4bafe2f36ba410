/*
 * Base for graph exporters: holds the graph to export, which is swapped for a capped view when
 * limits are given, and the security object used when reading property keys. populateTypes scans
 * all nodes and edges and maps each property key to a type name taken from the first value seen,
 * then adds fixed internal keys. convertPropertyValueToGraphMlType turns property values into the
 * scalar forms that those type names are derived from.
 */
package com.g1.dcg.graph.parser;

import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.GraphTypes;
import com.g1.dcg.graph.tinkerpop.subgraph.QuerySubGraph;
import com.g1.dcg.graph.util.CloseableIterable;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.math.BigDecimal;
import java.util.Map;

abstract class GraphWriter {
  final Graph graph;
  final CachingSecurity cachingSecurity;

  GraphWriter(Graph graph, long maxNodes, long maxEdges, CachingSecurity cachingSecurity) {
    // This must be set before the graph field, because getLimitedGraph passes this field on to
    // BufferGraph.
    this.cachingSecurity = cachingSecurity;
    // No cap applies when both limits are zero or negative, so (0, 0) exports the graph as is; any
    // positive limit goes through getLimitedGraph.
    this.graph = maxNodes <= 0 && maxEdges <= 0
        ? graph : getLimitedGraph(graph, maxNodes, maxEdges);
  }

  void populateTypes(Map<String, String> nodePropertyTypes, Map<String, String> edgePropertyTypes,
                     CachingSecurity cachingSecurity) {
    try (CloseableIterable<NodeInterface> nodes = graph.listNodes()) {
      for (NodeInterface node : nodes) {
        for (String key : node.keySet(cachingSecurity)) {
          // Only the first node that holds a key decides the key's type; later values for that key
          // are not checked.
          if (!nodePropertyTypes.containsKey(key)) {
            Object object = node.getProperty(key);
            object = convertPropertyValueToGraphMlType(object);
            if (object != null) {
              nodePropertyTypes.put(key, GraphTypes.getObjectType(object));
            }
            else {
              nodePropertyTypes.put(key, "string"); // default
            }
          }
        }
      }
      // These internal keys are added after the scan and overwrite any type that a node property
      // of the same name produced.
      nodePropertyTypes.put("_stp_id", "string");
      nodePropertyTypes.put("_stp_type", "string");
      nodePropertyTypes.put("_stp_label", "string");
      nodePropertyTypes.put("_stp__indegree", "long");
      nodePropertyTypes.put("_stp__outdegree", "long");
      nodePropertyTypes.put("_stp__degree", "long");
    }
    try (CloseableIterable<EdgeInterface> edges = graph.listEdges()) {
      boolean anyHasKey = false;
      for (EdgeInterface edge : edges) {
        // Historic edges add no property types and do not count toward the _stp_key check below.
        if ("_stp_historic_edge".equals(edge.getLabel())) {
          continue;
        }
        if (edge.getKey() != null) {
          anyHasKey = true;
        }

        for (String key : edge.keySet(cachingSecurity)) {
          if (!edgePropertyTypes.containsKey(key)) {
            Object object = edge.getProperty(key);
            object = convertPropertyValueToGraphMlType(object);
            edgePropertyTypes.put(key, GraphTypes.getObjectType(object));
          }
        }
      }
      edgePropertyTypes.put("_stp_id", "string");
      edgePropertyTypes.put("_stp_label", "string");
      // _stp_key is declared only when at least one non-historic edge has a key.
      if (anyHasKey) {
        edgePropertyTypes.put("_stp_key", "string");
      }
    }
  }

  private Graph getLimitedGraph(Graph unlimitedGraph, long maxNodes, long maxEdges) {
    if (unlimitedGraph instanceof QuerySubGraph) {
      QuerySubGraph querySubGraph = (QuerySubGraph) unlimitedGraph;
      // A query subgraph that is already within both limits is returned unwrapped; for example, 80
      // nodes and 40 edges against limits of 100 and 50.
      if (maxNodes >= querySubGraph.getNodeCount() && maxEdges >= querySubGraph.getEdgeCount()) {
        return unlimitedGraph;
      }
    }
    // All other graphs, and query subgraphs that exceed either limit, are wrapped in a BufferGraph
    // with the same limits.
    return new BufferGraph(unlimitedGraph, maxNodes, maxEdges, cachingSecurity);
  }

  static Object convertPropertyValueToGraphMlType(Object value) {
    if (value == null) {
      return null;
    }
    // The exact class name drives a fast switch for the common types; subclasses miss it and fall
    // through to the instanceof checks below, while a GString is matched only by its exact class.
    String name = value.getClass().getName();

    // Common types
    switch (name) {
      case "java.lang.String":
      case "java.lang.Integer":
      case "java.lang.Long":
      case "java.lang.Float":
      case "java.lang.Double":
      case "java.lang.Boolean":
        return value;
      case "com.pb.spectrum.api.datetime.Date":
        // Date and DateTime values become their millisecond value, and Time becomes its
        // milliseconds within the day.
        return ((Date) value).getTimeInMilliSeconds();
      case "com.pb.spectrum.api.datetime.DateTime":
        return ((DateTime) value).getTimeInMilliSeconds();
      case "com.pb.spectrum.api.datetime.Time":
        return ((Time) value).getMillisOfDay();
      case "java.math.BigDecimal":
        return value.toString(); // convert BigDecimal to String
      case "org.codehaus.groovy.runtime.GStringImpl":
        return value.toString(); // convert GString to String
      default:
        break;
    }

    // Handle subclasses
    if (value instanceof Date) {
      return ((Date) value).getTimeInMilliSeconds();
    }
    if (value instanceof DateTime) {
      return ((DateTime) value).getTimeInMilliSeconds();
    }
    if (value instanceof Time) {
      return ((Time) value).getMillisOfDay();
    }
    if (value instanceof BigDecimal) {
      return value.toString(); // convert BigDecimal to String
    }
    // This is reached only when no exact name and no instanceof check matches, for example for a
    // List value.
    throw new UnsupportedOperationException("Unsupported type: " + name);
  }
}
