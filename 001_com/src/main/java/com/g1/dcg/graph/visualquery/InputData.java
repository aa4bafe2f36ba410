package com.g1.dcg.graph.visualquery;

import com.fasterxml.jackson.annotation.JsonRootName;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds a bag of data supplied to replace a query value at runtime.
 */
@JsonRootName("patternInputData")
@XmlType(name="patternInputData")
public class InputData implements Serializable {
	
	/**
	 * Each entry supplies one named value to substitute in the query.
	 */
	@XmlElement(name="patternInput")
	public List<Input> input;
	
}
