/*
 * Represents one filter condition that compares a named property with a value, and is joined to
 * earlier conditions by a logical operator. Its helper methods classify where the value comes from
 * and give null-safe string forms of the operator and the case flag.
 */
package com.g1.dcg.graph.query.model;

import com.fasterxml.jackson.annotation.JsonRootName;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@JsonRootName("Expression")
@XmlType(name = "Expression")
public class Expression implements Serializable {
	@XmlAttribute(name = "LogicalOperator")  public String  logicalOperator;
	@XmlAttribute(name = "PropertyName")     public String  propertyName;
	@XmlAttribute(name = "Operator")         public String  operator;
	@XmlAttribute(name = "valueSource")      public String  valueSource;
	@XmlAttribute(name = "Value")            public String  value;
	@XmlAttribute(name = "IgnoreCase")       public boolean ignoreCase;
	/**
	 * A missing valueSource counts as literal, so both null and "literal" return true here.
	 */
	public boolean valueIsLiteral() {
		return valueSource == null || "literal".equals(valueSource);
	}
	public boolean valueIsField() {
		return "field".equals(valueSource);
	}
	/**
	 * True for any source other than null, "literal" or "field", so an unrecognised source falls
	 * into this case.
	 */
	public boolean valueIsContainer() {
		return ! valueIsField() && ! valueIsLiteral();
	}
	/**
	 * Returns an empty string instead of null, so callers can concatenate it directly.
	 */
	public String getLogicalOperator() {
		return logicalOperator == null ? "" : logicalOperator;
	}
	public String getIgnoreCase() {
		return String.valueOf(ignoreCase);
	}
}
