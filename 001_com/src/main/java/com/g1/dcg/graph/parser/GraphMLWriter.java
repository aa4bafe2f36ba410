/*
 * Writes a graph as a UTF-8 GraphML document, or only its key declarations. The main path gets
 * property type maps from the inherited populateTypes and writes the graphml root with one key
 * element per property. It then writes a directed graph element holding every listed node and each
 * edge whose two ends were written. Both output paths end the document and close the
 * XMLStreamWriter, so an instance serves one export. The static helpers wrap this for streams,
 * strings and files, turning XML and I/O failures into unchecked exceptions.
 */
package com.g1.dcg.graph.parser;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.FilteringIterable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class GraphMLWriter extends GraphWriter {
	private final XMLStreamWriter writer;

	/**
	 * The stream is written as UTF-8 but never closed here, because XMLStreamWriter.close leaves
	 * the underlying stream open; the caller owns it.
	 */
	public GraphMLWriter(Graph graph, OutputStream graphMLOutputStream, long maxNodes, long maxEdges, CachingSecurity cachingSecurity) throws XMLStreamException {
		super(graph, maxNodes, maxEdges, cachingSecurity);
		XMLOutputFactory inputFactory = XMLOutputFactory.newInstance();
		writer = inputFactory.createXMLStreamWriter(graphMLOutputStream, "UTF-8");
	}

	public void outputGraph() throws XMLStreamException {
		// Linked maps keep the key declarations in the order that populateTypes inserts them.
		Map<String,String> nodePropertyTypes = new LinkedHashMap<String, String> ();
		Map<String,String> edgePropertyTypes = new LinkedHashMap<String, String> ();

		populateTypes(nodePropertyTypes, edgePropertyTypes, cachingSecurity);

		outputGraph(nodePropertyTypes, edgePropertyTypes);
	}

	private void outputGraph(Map<String,String> nodePropertyTypes, Map<String,String> edgePropertyTypes) throws XMLStreamException {
		writeMetadata(nodePropertyTypes, edgePropertyTypes);

		writer.writeStartElement("graph");
		writer.writeAttribute("id", "G");
		writer.writeAttribute("edgedefault", "directed");

		// Collects the ids of written nodes, so that edges whose subject or object was not written
		// can be dropped below and no edge points at a missing node.
		Set<Object> nodes = new HashSet<>();
		try(CloseableIterable<NodeInterface> nodeIterator = graph.listNodes()) {
			for(NodeInterface node : nodeIterator) {
				Object property = node.getId();
				nodes.add(property);
				String id = property.toString();
				writeNode(node, id);
			}
		}

		try(CloseableIterable<EdgeInterface> edgeIterable = graph.listEdges()) {
			// Besides requiring both ends to be written, the filter also drops edges labelled
			// "_stp_historic_edge".
			Iterator<EdgeInterface> edges = FilteringIterable.newFilteringIterable(edgeIterable, edge -> {
				Object inNodeId = edge.getObject().getId();
				Object outNodeId = edge.getSubject().getId();
				return nodes.contains(inNodeId) && nodes.contains(outNodeId) && !"_stp_historic_edge".equals(edge.getLabel());
			}).iterator();

			// A null result is possible because getNextEdge may skip unreadable edges and then
			// find the iterator exhausted.
			while(edges.hasNext()) {
				EdgeInterface edge = getNextEdge(edges);
				if(edge != null) {
					writeEdge(edge);
				}
			}
		}

		// Closes the graph element and then the graphml root that writeMetadata left open; the
		// root has to be closed last.
		writer.writeEndElement(); //graph end
		writer.writeEndElement(); //graphml end
		writer.writeEndDocument();
		writer.flush();
		writer.close();
	}

	/**
	 * Returns the next readable edge and skips any that throw ElementNotFoundException. It returns
	 * null only when the iterator runs out first.
	 */
	private EdgeInterface getNextEdge(Iterator<EdgeInterface> edges) {
		EdgeInterface edge = null;
		while(edge == null && edges.hasNext()) {
			try {
				edge = edges.next();
			} catch (ElementNotFoundException e) {
				//The underlying data may have been deleted or updated during the export, which makes the current element invalid.
				//Such elements are skipped and the export continues with the next one.
			}
		}
		return edge;
	}

	private void writeNode(NodeInterface node, String id) throws XMLStreamException {
		writer.writeStartElement("node");
		writer.writeAttribute("id", id);

		// Each non-null property is converted and written as a data element; properties with null
		// values are left out.
		for(String key : node.keySet()) {
			Object value = node.getProperty(key);
			if(value != null) {
				value = convertPropertyValueToGraphMlType(value);
				writeProperty(key, StringUtil.toString(value));
			}
		}

		writeProperty("_stp_id", node.getStpId());
		writeProperty("_stp_type", node.getType());
		writeProperty("_stp_label", node.getName());

		// Both degree properties must be present as Integer values, or unboxing fails. The total
		// is their sum: in-degree 3 and out-degree 2 give "_stp__degree" 5.
		int inDegree = (Integer) node.getProperty("_stp__indegree");
		int outDegree = (Integer)node.getProperty("_stp__outdegree");
		writeProperty("_stp__indegree", String.valueOf(inDegree));
		writeProperty("_stp__outdegree", String.valueOf(outDegree));
		writeProperty("_stp__degree", String.valueOf(inDegree + outDegree));

		writer.writeEndElement();
	}

	private void writeEdge(EdgeInterface edge) throws XMLStreamException {
		String edgeId = edge.getId().toString();
		// Source is the edge's subject and target is its object, which matches the directed edge
		// default.
		String outId = edge.getSubject().getId().toString();
		String inId = edge.getObject().getId().toString();

		writeEdge(edge, edgeId, outId, inId);
	}

	private void writeEdge(EdgeInterface edge, String id, String outId, String inId) throws XMLStreamException {
		writer.writeStartElement("edge");
		writer.writeAttribute("id", id);
		writer.writeAttribute("source", outId);
		writer.writeAttribute("target", inId);
		writer.writeAttribute("label", edge.getLabel());

		for(String key : edge.keySet()) {
			Object value = edge.getProperty(key);
			if(value != null) {
				value = convertPropertyValueToGraphMlType(value);
				writeProperty(key, value.toString());
			}
		}

		writeProperty("_stp_id", edge.getStpId());
		writeProperty("_stp_label", edge.getLabel());

		// The "_stp_key" data element is written only when the edge has a key.
		String key = edge.getKey();
		if(key != null) {
			writeProperty("_stp_key", key);
		}

		writer.writeEndElement();
	}

	/**
	 * writeCharacters escapes XML special characters in the value, so any property text is valid
	 * element content.
	 */
	private void writeProperty(String key, String value) throws XMLStreamException {
		writer.writeStartElement("data");
		writer.writeAttribute("key", key);
		writer.writeCharacters(value);
		writer.writeEndElement();
	}

	/**
	 * Writes only the key declarations inside an otherwise empty graphml root, with no graph
	 * element. HashMap gives no fixed order to these keys.
	 */
	private void outputMetadata() throws XMLStreamException {
		Map<String,String> nodePropertyTypes = new HashMap<String, String> ();
		Map<String,String> edgePropertyTypes = new HashMap<String, String> ();

		populateTypes(nodePropertyTypes, edgePropertyTypes, cachingSecurity);

		outputMetadata(nodePropertyTypes, edgePropertyTypes);
	}

	private void outputMetadata(Map<String,String> nodePropertyTypes, Map<String,String> edgePropertyTypes) throws XMLStreamException {
		writeMetadata(nodePropertyTypes, edgePropertyTypes);
		writer.writeEndElement(); //graphml end
		writer.writeEndDocument();
		writer.flush();
		writer.close();
	}

	/**
	 * Starts the document and leaves the graphml element open; each caller must write its content
	 * and close that element itself.
	 */
	private void writeMetadata(Map<String,String> nodePropertyTypes, Map<String,String> edgePropertyTypes) throws XMLStreamException {
		writer.writeStartDocument();

		writer.writeStartElement("graphml");
		writer.writeAttribute("xmlns", "http://graphml.graphdrawing.org/xmlns");

		for(Map.Entry<String, String> entry : nodePropertyTypes.entrySet()) {
			writeNodeMetadata(entry.getKey(), entry.getValue());
		}

		for(Map.Entry<String, String> entry : edgePropertyTypes.entrySet()) {
			writeEdgeMetadata(entry.getKey(), entry.getValue());
		}
	}

	private void writeEdgeMetadata(String key, String value) throws XMLStreamException {
		String elementType = "edge";
		writeElementMetadata(key, value, elementType);
	}

	private void writeNodeMetadata(String key, String value) throws XMLStreamException {
		String elementType = "node";
		writeElementMetadata(key, value, elementType);
	}

	/**
	 * The property name serves as both the key id and attr.name, so data elements refer to it by
	 * name. attr.type is the type string supplied by populateTypes.
	 */
	private void writeElementMetadata(String key, String value, String elementType) throws XMLStreamException {
		writer.writeStartElement("key");
		writer.writeAttribute("id", key);
		writer.writeAttribute("for", elementType);
		writer.writeAttribute("attr.name", key);
		writer.writeAttribute("attr.type", value);
		writer.writeEndElement();
	}

	//EXPORT METHODS
	//GraphML Methods
	public static String exportGraphML(Graph graph, long maxNodes, long maxEdges, CachingSecurity cachingSecurity) {
		// The bytes are decoded as UTF-8 to match the writer's encoding.
		try(ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			exportGraphML(graph, bos, maxNodes, maxEdges, cachingSecurity);
			return bos.toString("UTF-8");
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void exportGraphML(Graph graph, OutputStream os, long maxNodes, long maxEdges, CachingSecurity cachingSecurity) {
		try {
			new GraphMLWriter(graph, os, maxNodes, maxEdges, cachingSecurity).outputGraph();
		} catch(XMLStreamException e) {
			throw new GraphException("Exception thrown while exporting GraphML for model " + graph.getName(), e);
		}
	}

	/**
	 * Exports with both limits set to 0. The file stream is closed here, and any IOException from
	 * opening or closing it is reported as a missing output file.
	 */
	public static void exportGraphMLToFile(Graph graph, String path, CachingSecurity cachingSecurity) {
		File file = new File(path);
		try(OutputStream os = new FileOutputStream(file)) {
			exportGraphML(graph, os, 0, 0, cachingSecurity);
		} catch(IOException e) {
			throw new GraphException("Output file not found: " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * The graph's name is passed only for use in the error message.
	 */
	public static String exportMetadata(Graph graph, CachingSecurity cachingSecurity) {
		try(ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			exportMetadata(graph, graph.getName(), bos, cachingSecurity);
			return bos.toString("UTF-8");
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void exportMetadata(Graph graph, OutputStream os, CachingSecurity cachingSecurity) {
		try {
			new GraphMLWriter(graph, os, 0, 0, cachingSecurity).outputMetadata();
		} catch(XMLStreamException e) {
			throw new GraphException("Exception thrown while exporting metadata for model " + graph.getName(), e);
		}
	}

	private static void exportMetadata(Graph theGraph, String name, OutputStream os, CachingSecurity cachingSecurity) {
		try {
			new GraphMLWriter(theGraph, os, 0, 0, cachingSecurity).outputMetadata();
		} catch(XMLStreamException e) {
			throw new GraphException("Exception thrown while exporting metadata for model " + name, e);
		}
	}
}
