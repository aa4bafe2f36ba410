package com.g1.dcg.graph.visualquery;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Model for an element of a query (Node/Edge).
 */
public abstract class QueryElement implements Serializable {
    
	/**
	 * The filters and display label are shared by nodes and edges.
	 */
	@XmlElement(name = "patternFilters")
	public Filter filters;

	@XmlAttribute(name = "displayLabel")
	public String displayLabel;
}
