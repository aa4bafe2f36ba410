/*
 * Serialisable graph pattern with nodes and edges, each held in a map keyed by its ID and empty by
 * default.
 */
package com.g1.dcg.graph.visualquery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

public class Pattern implements Serializable {

	@XmlElement(name="name")
	public String name;

	@XmlElement(name="nodes")
	public Map<String, QueryNode> nodes = new HashMap<>();

	/**
	 * Edge fromNode and toNode values are keys in the nodes map.
	 */
	@XmlElement(name="edges")
	public Map<String, QueryEdge> edges = new HashMap<>();
}
