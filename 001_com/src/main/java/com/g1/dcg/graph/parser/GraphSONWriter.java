/*
 * Serializes a graph, capped to maximum node and edge counts when limits are given, as a GraphSON
 * JSON document in normal mode. The static export methods build a writer, and its base class picks
 * the possibly limited graph. outputGraph first scans every node and edge to collect property
 * keys, then walks the nodes and the edges again, writing each one as a JSON tree. The result has
 * the shape {"mode": ..., "vertices": [...], "edges": [...]}.
 */
package com.g1.dcg.graph.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.util.CloseableIterable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GraphSONWriter extends GraphWriter {
  /**
   * One factory is shared by every writer; MappingJsonFactory gives each generator an object
   * codec, which writeTree needs to serialize the element trees.
   */
  private static final JsonFactory jsonFactory = new MappingJsonFactory();
  private final JsonGenerator jg;

  private GraphSONWriter(Graph graph, OutputStream graphMLOutputStream, long maxNodes,
      long maxEdges, CachingSecurity cachingSecurity) throws IOException {
    super(graph, maxNodes, maxEdges, cachingSecurity);
    // A Jackson generator on an OutputStream encodes as UTF-8 by default, which is why the String
    // export decodes the bytes as UTF-8.
    jg = jsonFactory.createGenerator(graphMLOutputStream);
  }

  private void outputGraph() throws IOException {
    Map<String, String> nodePropertyTypes = new LinkedHashMap<>();
    Map<String, String> edgePropertyTypes = new HashMap<>();
    populateTypes(nodePropertyTypes, edgePropertyTypes, cachingSecurity);
    outputGraph(nodePropertyTypes, edgePropertyTypes);
  }

  private void outputGraph(Map<String, String> nodePropertyTypes, Map<String, String> edgePropertyTypes) throws IOException {
    // With this off, the close() at the end flushes and finishes the JSON but leaves the caller's
    // stream open, so whoever passed the stream in still owns it.
    jg.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

    // Only the key sets of the collected maps reach the utility, and they decide which properties
    // appear on each element; the type names themselves are not written here.
    GraphSONUtility graphson = new GraphSONUtility(GraphSONMode.NORMAL,
        ElementPropertyConfig.includeProperties(nodePropertyTypes.keySet(), edgePropertyTypes.keySet(), false));

    jg.writeStartObject();
    jg.writeStringField("mode", GraphSONMode.NORMAL.toString());

    // Output nodes
    jg.writeArrayFieldStart("vertices");
    try (CloseableIterable<NodeInterface> nodes = graph.listNodes()) {
      for (NodeInterface node : nodes) {
        jg.writeTree(graphson.objectNodeFromElement(node));
      }
    }
    jg.writeEndArray();

    // Output edges
    jg.writeArrayFieldStart("edges");
    try (CloseableIterable<EdgeInterface> edges = graph.listEdges()) {
      for (EdgeInterface edge : edges) {
        jg.writeTree(graphson.objectNodeFromElement(edge));
      }
    }
    jg.writeEndArray();

    jg.writeEndObject();

    jg.flush();
    jg.close();
  }

  /**
   * Writes out GraphSON
   * @param graph contains data to be exported
   * @param maxNodes max nodes to be exported
   * @param maxEdges max edges to be exported
   * @param cachingSecurity security object
   * @return string representation
   */
  public static String exportGraphSON(Graph graph, long maxNodes, long maxEdges, CachingSecurity cachingSecurity) {
    // The byte buffer lives only for this call; an IOException, including one from the decode, is
    // rethrown as an unchecked RuntimeException.
    try (var bos = new ByteArrayOutputStream()) {
      exportGraphSON(graph, bos, maxNodes, maxEdges, cachingSecurity);
      return bos.toString("UTF-8");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static void exportGraphSON(Graph graph, OutputStream os, long maxNodes, long maxEdges, CachingSecurity cachingSecurity) {
    try {
      new GraphSONWriter(graph, os, maxNodes, maxEdges, cachingSecurity).outputGraph();
    } catch (IOException e) {
      throw new GraphException("Exception thrown while exporting GraphML for model "
          + graph.getName(), e);
    }
  }
}
