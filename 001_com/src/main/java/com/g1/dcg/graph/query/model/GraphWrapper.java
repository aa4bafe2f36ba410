/*
 * Carries the graph name as a single name attribute.
 */
package com.g1.dcg.graph.query.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

public class GraphWrapper implements Serializable {
	@XmlAttribute(name = "name") public String name;
}
