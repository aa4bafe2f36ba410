package com.g1.dcg.graph.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.NodeInterface;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds the GraphSON object of a node or an edge in normal mode: the included properties that
 * have a value, as plain JSON values, then "_id" and "_type" ("vertex" or "edge"), and for an
 * edge "_outV" (the subject's id), "_inV" (the object's id) and "_label".
 */
class GraphSONUtility {
  static final String ID = "_id";
  static final String TYPE = "_type";
  static final String OUT_V = "_outV";
  static final String IN_V = "_inV";
  static final String LABEL = "_label";
  static final String VERTEX = "vertex";
  static final String EDGE = "edge";

  private static final JsonNodeFactory factory = JsonNodeFactory.instance;

  private final ElementPropertyConfig config;

  GraphSONUtility(GraphSONMode mode, ElementPropertyConfig config) {
    // Compact and extended output (reserved keys left out, values with their types) are not
    // written by this class.
    if (mode != GraphSONMode.NORMAL) {
      throw new UnsupportedOperationException("GraphSON mode " + mode + " is not supported");
    }
    this.config = config;
  }

  ObjectNode objectNodeFromElement(NodeInterface node) {
    ObjectNode objectNode = factory.objectNode();
    putProperties(objectNode, node, config.getVertexPropertyKeys());
    // The reserved keys are set after the properties and set replaces a value, so a property named
    // _id or _type is overwritten by the element's own value.
    objectNode.set(ID, toJsonNode(node.getId()));
    objectNode.put(TYPE, VERTEX);
    return objectNode;
  }

  ObjectNode objectNodeFromElement(EdgeInterface edge) {
    ObjectNode objectNode = factory.objectNode();
    putProperties(objectNode, edge, config.getEdgePropertyKeys());
    objectNode.set(ID, toJsonNode(edge.getId()));
    objectNode.put(TYPE, EDGE);
    objectNode.set(OUT_V, toJsonNode(edge.getSubject().getId()));
    objectNode.set(IN_V, toJsonNode(edge.getObject().getId()));
    // A null label is written as JSON null.
    objectNode.put(LABEL, edge.getLabel());
    return objectNode;
  }

  /**
   * A key without a value on this element is left out, as the element does not have it.
   */
  private void putProperties(ObjectNode objectNode, DcgPropertyContainer element, Set<String> keys) {
    // A TreeSet copy sorts the keys, so {b, a} is written a then b, and the caller's set is left
    // untouched.
    for (String key : config.isNormalized() ? new TreeSet<>(keys) : keys) {
      // Anything that is not a NodeInterface is handled as an edge.
      Object value = element instanceof NodeInterface
          ? getNodeProperty((NodeInterface) element, key)
          : getEdgeProperty((EdgeInterface) element, key);
      if (value != null) {
        objectNode.set(key, toJsonNode(value));
      }
    }
  }

  /**
   * The reserved keys give the same values as the GraphML output: the node's own fields, and the
   * degree as the sum of the in and out degrees.
   */
  private static Object getNodeProperty(NodeInterface node, String key) {
    switch (key) {
      case "_stp_id":
        return node.getStpId();
      case "_stp_type":
        return node.getType();
      case "_stp_label":
        return node.getName();
      case "_stp__degree": {
        // For example, in 3 and out 4 give 7L. If either is missing or not a number, the degree is
        // null and the key is left out.
        Object inDegree = node.getProperty("_stp__indegree");
        Object outDegree = node.getProperty("_stp__outdegree");
        return inDegree instanceof Number && outDegree instanceof Number
            ? ((Number) inDegree).longValue() + ((Number) outDegree).longValue() : null;
      }
      default:
        return node.getProperty(key);
    }
  }

  private static Object getEdgeProperty(EdgeInterface edge, String key) {
    // Edges have no reserved key for type or degree; those names are read as ordinary properties.
    switch (key) {
      case "_stp_id":
        return edge.getStpId();
      case "_stp_label":
        return edge.getLabel();
      case "_stp_key":
        return edge.getKey();
      default:
        return edge.getProperty(key);
    }
  }

  /**
   * Values are written without type information: strings, numbers and booleans as themselves,
   * maps as objects, collections and arrays as arrays. Dates, times and BigDecimal are converted as
   * for GraphML (milliseconds, text), and any other object is written as its text.
   */
  private static JsonNode toJsonNode(Object value) {
    // putProperties never passes null, but ids, map values and collection items can be null; they
    // become JSON null.
    if (value == null) {
      return factory.nullNode();
    }
    // Converted first, so the result then goes through the checks below as a number or as text.
    if (value instanceof Date || value instanceof DateTime || value instanceof Time || value instanceof BigDecimal) {
      value = GraphWriter.convertPropertyValueToGraphMlType(value);
    }
    if (value instanceof Boolean) {
      return factory.booleanNode((Boolean) value);
    }
    // Smaller integer types are widened to int.
    if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      return factory.numberNode(((Number) value).intValue());
    }
    if (value instanceof Long) {
      return factory.numberNode((Long) value);
    }
    if (value instanceof Float) {
      return factory.numberNode((Float) value);
    }
    if (value instanceof Double) {
      return factory.numberNode((Double) value);
    }
    if (value instanceof BigInteger) {
      return factory.numberNode((BigInteger) value);
    }
    // Keys go through String.valueOf, so a null key becomes "null"; values are converted
    // recursively.
    if (value instanceof Map) {
      ObjectNode objectNode = factory.objectNode();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        objectNode.set(String.valueOf(entry.getKey()), toJsonNode(entry.getValue()));
      }
      return objectNode;
    }
    // Checked before arrays; items are converted recursively.
    if (value instanceof Iterable) {
      ArrayNode arrayNode = factory.arrayNode();
      for (Object item : (Iterable<?>) value) {
        arrayNode.add(toJsonNode(item));
      }
      return arrayNode;
    }
    if (value.getClass().isArray()) {
      ArrayNode arrayNode = factory.arrayNode();
      for (int i = 0; i < Array.getLength(value); i++) {
        arrayNode.add(toJsonNode(Array.get(value, i)));
      }
      return arrayNode;
    }
    return factory.textNode(value.toString());
  }
}
