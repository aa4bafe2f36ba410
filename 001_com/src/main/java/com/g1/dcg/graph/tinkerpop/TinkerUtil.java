/*
 * Converts query results made of TinkerPop vertices and edges into dcg node and edge wrappers, and
 * renders them as text and, where possible, as GraphML. detinkerfyAsCompositeResult walks nested
 * iterables and maps depth first and hands each leaf to detinkerfyItem. While it walks, it records
 * whether every leaf became a DcgPropertyContainer. toStringArray uses that flag to decide whether
 * to build a QuerySubGraph and export it through GraphMLWriter. Iterables met during the walk are
 * closed once they are read, so results can be converted only once.
 */
package com.g1.dcg.graph.tinkerpop;

import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.parser.GraphMLWriter;
import com.g1.dcg.graph.tinkerpop.subgraph.QuerySubGraph;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * Tinkerpop-specific utility functions.
 */
public class TinkerUtil {
    /**
     * Package-visible so that other classes in this package can wrap vertices the same way; each
     * call makes a new TinkerNode.
     */
    static DcgNode asDcgNode(Vertex vertex) {
        return new TinkerNode(vertex);
    }

    private static DcgEdge asDcgEdge(Edge edge) {
        return new TinkerEdge(edge);
    }

    /**
     * Converts the items of the iterable into dcg-friendly objects and returns them as a list.
     * Note: the iterable is closed!
     */
    public static Object detinkerfy(CloseableIterable<?> input) {
        // The try-with-resources closes the input when conversion ends, even if it fails; only the
        // converted value is returned and the node-and-edge flag is dropped.
        try (CloseableIterable<?> closeableIterable = input) {
            return detinkerfyAsCompositeResult(closeableIterable).result;
        }
    }

    /**
     * Simple method for converting an object into a proper output-friendly object
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DetinkerfyResult detinkerfyAsCompositeResult(Object item) {
        // The flag starts true, so an empty iterable, or a null leaf, still counts as nodes and
        // edges.
        DetinkerfyResult result = new DetinkerfyResult();

        // Unwrap the result
        if (item instanceof Iterable) {
            Iterable<?> iterable = (Iterable<?>) item;
            try {
                List<Object> outList = new ArrayList<>();

                // Elements are converted recursively and the flags are ANDed: for [vertex, "x"],
                // the vertex gives true and the string gives false, so the list reports false.
                for (Object obj : iterable) {
                    DetinkerfyResult resultElement = detinkerfyAsCompositeResult(obj);
                    outList.add(resultElement.result);
                    result.isNodesAndEdges = result.isNodesAndEdges && resultElement.isNodesAndEdges;
                }

                result.result = outList;
                return result;
            } finally {
                // Runs even when converting an element throws, so the iterable is always closed.
                CollectionUtils.closeUnchecked(iterable);
            }
        }

        // Map support
        if (item instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) item;
            // Keys are discarded; only the values are converted, in the map's iteration order.
            return detinkerfyAsCompositeResult(map.values());
        }

        result.result = detinkerfyItem(item);
        // A null leaf becomes an empty list and leaves the flag at its default of true.
        if (result.result != null) {
            result.isNodesAndEdges = result.result instanceof DcgPropertyContainer;
        } else {
            result.result = Collections.emptyList();
        }

        return result;
    }

    /**
     * Goes through the results of a query, converting any tinkerpop stuff into dcg-friendly objects.
     */
    private static Object detinkerfyItem(Object item) {
        // Vertices and edges are wrapped. Other values pass through unchanged.
        if (item instanceof Vertex) {
            Vertex vertex = (Vertex) item;
            return asDcgNode(vertex);
        }

        // Edge support
        if (item instanceof Edge) {
            Edge edge = (Edge) item;
            return asDcgEdge(edge);
        }

        // Iterable of vertices support
        if (item instanceof CloseableIterable) {
            List<Object> result = new ArrayList<>();
            // Every element is cast to Vertex, so an element of any other type throws
            // ClassCastException partway through; the iterable is still closed.
            try (CloseableIterable<?> iterable = (CloseableIterable<?>) item) {
                for (Object vertex : iterable) {
                    result.add(asDcgNode((Vertex) vertex));
                }
            }
            return result;
        }

        // For non-vertex/edge cases
        return item;
    }

    /**
     * Convert the collection to a pair of strings, the simple node list and a corresponding nodes and edges GraphML
     */
    public static String[] toStringArray(Graph graph, Closeable input, boolean fillInEdges, long maxNodes,
                                         long maxEdges, CachingSecurity cachingSecurity) {
        // Slot 0 holds the plain text of the result; slot 1 holds GraphML and stays null unless
        // every leaf was a node or edge.
        String[] output = new String[2];

        // Handles general cases of query results
        DetinkerfyResult detinkerfyResult = detinkerfyAsCompositeResult(input);
        // Nested arrays and lists are printed through each element's toString, for example a list
        // of two nodes gives "[n1, n2]".
        if (detinkerfyResult.result instanceof Object[]) {
            output[0] = Arrays.deepToString((Object[]) detinkerfyResult.result);
        } else if (detinkerfyResult.result instanceof Collection) {
            output[0] = Arrays.deepToString(((Collection<?>) detinkerfyResult.result).toArray());
        } else {
            output[0] = String.valueOf(detinkerfyResult.result);
        }

        // Handles nodes and edges
        if (detinkerfyResult.isNodesAndEdges) {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                // Create a subgraph from the results
                Graph tempGraph = new QuerySubGraph(graph, detinkerfyResult.result, fillInEdges, maxNodes, maxEdges);

                // Output the GraphML result
                exportGraphML(tempGraph, "Query result", bos, maxNodes, maxEdges, cachingSecurity);
                // The buffered bytes are decoded as UTF-8; an IOException from here or from
                // closing the stream is rethrown unchecked.
                output[1] = bos.toString("UTF-8");

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return output;
    }

    /**
     * Export the GraphML in this model object
     */
    private static void exportGraphML(Graph theGraph, String name, OutputStream os, long maxNodes, long maxEdges,
                                      CachingSecurity cachingSecurity) {

        try {
            GraphMLWriter xmlWriter = new GraphMLWriter(theGraph, os, maxNodes, maxEdges, cachingSecurity);
            xmlWriter.outputGraph();
        } catch (XMLStreamException e) {
            // Wraps the XML failure in a GraphException that carries the model name, here always
            // "Query result".
            throw new GraphException("Exception thrown while exporting GraphML for model " + name, e);
        }
    }

    /**
     * Holds one converted value together with whether everything inside it was a node or edge.
     */
    private static class DetinkerfyResult {
        Object result;
        boolean isNodesAndEdges = true;
    }
}
