package com.g1.dcg.graph.visualquery;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The query model that is the root of the data submitted to the visual query
 */
@XmlType(name="patternQuery")
public class PatternQueryModel extends QueryModel {

	@XmlElement(name="extraData")
	public Map<String, String> extraData;

	@XmlElement(name="pattern")
	public Pattern pattern;
}
