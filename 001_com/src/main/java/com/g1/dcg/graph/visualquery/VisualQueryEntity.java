/*
 * Holds the pattern query that is stored and returned as a named visual query, bound to the XML
 * element VisualQuery.
 */
package com.g1.dcg.graph.visualquery;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper class for {@link PatternQueryModel}.
 */
@XmlRootElement(name = "VisualQuery")
@XmlType(name = "VisualQuery")
public class VisualQueryEntity implements Serializable {
	
	public PatternQueryModel patternQuery;
}
