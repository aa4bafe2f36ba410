/*
 * Serialisable model of one property condition: a property name, an operator, a value and its
 * source, plus a case flag, bound to XML attributes and a JSON root name.
 */
package com.g1.dcg.graph.visualquery;

import com.fasterxml.jackson.annotation.JsonRootName;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Models an individual expression for a property on an entity
 */
@JsonRootName("patternExpression")
@XmlType(name="patternExpression")
public class Expression implements Serializable {

	@XmlAttribute(name="PropertyName")
	public String propertyName;

	@XmlAttribute(name="Operator")
	public String operator;

	@XmlAttribute(name="valueSource")
	public String valueSource;

	@XmlElement(name="Value")
	public Object value;

	@XmlAttribute(name="IgnoreCase")
	public boolean ignoreCase;

	
	/**
	 * A missing valueSource is treated as literal.
	 */
	public boolean valueIsLiteral() {
		return valueSource == null || "literal".equals(valueSource);
	}
	
	public boolean valueIsField() {
		return "field".equals(valueSource);
	}
	
	/**
	 * Any source other than null, literal or field counts as a container.
	 */
	public boolean valueIsContainer() {
		return !valueIsField() && !valueIsLiteral();
	}
	
	/**
	 * Returns the flag as the text true or false.
	 */
	public String getIgnoreCase() {
		return String.valueOf(ignoreCase);
	}
}
