/*
 * Holds one label text in a value attribute and uses label as both the XML type name and the JSON
 * root name.
 */
package com.g1.dcg.graph.query.model;

import com.fasterxml.jackson.annotation.JsonRootName;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

//Custom label for the node or edge.
@JsonRootName("label")
@XmlType(name = "label")
public class Label implements Serializable {
	@XmlAttribute(name = "value") public String value;
	/**
	 * Returns the raw value, which may be null.
	 */
	public String toString() {
		return value;
	}
}
