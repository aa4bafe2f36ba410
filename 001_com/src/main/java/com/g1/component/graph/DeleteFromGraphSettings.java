/*
 * Reads the DeleteFromGraph stage's XML into a graph name, a concurrent write flag, and node and
 * edge entries keyed by their id attributes. parseXml is reached through the base initialize,
 * which first parses the text. Problems found here are recorded in the returned ValidationResults
 * rather than thrown, so parsing goes on past a missing element and callers must check the
 * results. The getters return the maps filled by that parse, so they are empty until initialize
 * has run.
 */
package com.g1.component.graph;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.ValidationResults;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Settings for DeleteFromGraph stage.
 */
public class DeleteFromGraphSettings 
	extends AbstractGraphSettings implements Settings {
	/**
	 * Set only from the name attribute of the graph element, so it stays null when that element is
	 * missing.
	 */
	private String graphName;
	
	/**
	 * Stays false unless an option with id concurrentWriteMode has text that Boolean.parseBoolean
	 * reads as true (a case-insensitive "true"); when several such options appear, the last one
	 * wins.
	 */
	private boolean concurrentWriteMode;

	/**
	 * Keyed by each node's id attribute, which names the input field holding the node's id value;
	 * a later node with the same id replaces the earlier one.
	 */
	private final Map<String, Node> nodes = new HashMap<String, Node>();

	/**
	 * Keyed by each edge's optional id attribute, so edges with the same id value replace one
	 * another here.
	 */
	private final Map<String, Edge> edges = new HashMap<String, Edge>();

	/**
	 * @return
	 * 		Name of graph model.
	 */
	public String getGraphName() {
		return graphName;
	}
	
	/**
	 * Mode used to write data to the graph.
	 * 
	 * @return
	 * 			Concurrent write mode, or false if no option configured.
	 */
	public boolean isConcurrentWriteMode() {
		return concurrentWriteMode;
	}

	/**
	 * @return
	 * 		Map of node configuration elements indexed by id.
	 */
	public Map<String, Node> getNodes() {
		return nodes;
	}

	/**
	 * @return
	 * 		Map of edge configuration elements indexed by id.
	 */
	public Map<String, Edge> getEdges() {
		return edges;
	}

	/* (non-Javadoc)
	 * @see com.g1.component.graph.AbstractGraphSettings#parseXml(org.dom4j.Document)
	 */
	@Override
	protected ValidationResults parseXml(final Document document_) {
		final ValidationResults validationResults = new ValidationResults();
		final Element rootElement = document_.getRootElement();
		// The root element must be named exactly DeleteFromGraphSettings; otherwise one error is
		// recorded and nothing else is read, leaving every setting at its default.
		if (!rootElement.getQName().getName().equals(DeleteFromGraphSettings.class.getSimpleName())) {
			validationResults.addError("Stage is missing the required configuration settings");
		} else {
			final Element graphElement = getElement(validationResults, rootElement, "graph");
			if (graphElement != null) {
				graphName = getAttribute(validationResults, graphElement, "name", true);
			}
			
			final Element optionsElement = getElement(validationResults, rootElement, "options", false);
			if (optionsElement != null) {
				final List<Element> optionList = getElements(validationResults, optionsElement, "option");
				if (optionList != null) {
					for (final Element option : optionList) {
						if (OPTION_CONCURRENT_WRITE_MODE.equals(option.attributeValue("id"))) {
							concurrentWriteMode = Boolean.parseBoolean(option.getText());
						}
					}
				}
			}

			final Element nodesElement = getElement(validationResults, rootElement, "nodes", false);
			if (nodesElement != null) {
				final List<Element> nodeList = getElements(validationResults, nodesElement, "node");
				if (nodeList != null) {
					for (final Element nodeElement : nodeList) {
						final Node node = new Node();
						node.id = getAttribute(validationResults, nodeElement, "id", true);
						node.type = getAttribute(validationResults, nodeElement, "type", false);
						// An absent attribute means true; any other value that is not a
						// case-insensitive "true", such as "false" or "yes", means false, so
						// typeAsFieldValue="False" gives false.
						final String typeAsFieldValue = getAttribute(validationResults, nodeElement, "typeAsFieldValue", false);
						// Default to using the field value
						node.typeAsFieldValue = typeAsFieldValue == null || Boolean.parseBoolean(typeAsFieldValue);
						
						nodes.put(node.id, node);
					}
				}
			}
			final Element edgesElement = getElement(validationResults, rootElement, "edges", false);
			if (edgesElement != null) {
				final List<Element> edgeList = getElements(validationResults, edgesElement, "edge");
				if (edgeList != null) {
					for (final Element edgeElement : edgeList) {
						final Edge edge = new Edge();
						// The id attribute is optional; its value names the input field holding
						// the edge's own id, while sourceId and targetId name the fields holding
						// the endpoint ids.
						edge.id = getAttribute(validationResults, edgeElement, "id", false);
						edge.label = getAttribute(validationResults, edgeElement, "label", true);
						edge.source = getAttribute(validationResults, edgeElement, "sourceId", true);
						edge.target = getAttribute(validationResults, edgeElement, "targetId", true);
						final String sourceType = getAttribute(validationResults, edgeElement, "sourceType", false);
						edge.sourceType = sourceType;
						// Both endpoint flags follow the node rule: absent means true, and
						// anything but "true" means false.
						final String sourceTypeAsFieldValue = getAttribute(validationResults, edgeElement, "sourceTypeAsFieldValue", false);
						// Default to using the field value
						edge.sourceTypeAsFieldValue = sourceTypeAsFieldValue == null || Boolean.parseBoolean(sourceTypeAsFieldValue);
						
						final String targetType = getAttribute(validationResults, edgeElement, "targetType", false);
						edge.targetType = targetType;
						final String targetTypeAsFieldValue = getAttribute(validationResults, edgeElement, "targetTypeAsFieldValue", false);
						// Default to using the field value
						edge.targetTypeAsFieldValue = targetTypeAsFieldValue == null || Boolean.parseBoolean(targetTypeAsFieldValue);
						
						edges.put(edge.id, edge);
					}
				}
			}
		}
		return validationResults;
	}
}
