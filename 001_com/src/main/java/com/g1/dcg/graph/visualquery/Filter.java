/*
 * Serialisable group of property expressions with the AND or OR operator that combines them, bound
 * to XML and JSON.
 */
package com.g1.dcg.graph.visualquery;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds an individual filter and its logical relationship to other filters
 */
@XmlType(name="patternFilter")
public class Filter implements Serializable {
	
	public static final String OPERATOR_AND = "AND";
	public static final String OPERATOR_OR = "OR";

	/**
	 * In JSON, each list entry is an object keyed by patternExpression; in XML, the entries sit
	 * inside a patternExpressions element.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
	@JsonSubTypes({
		@JsonSubTypes.Type(value = Expression.class, name="patternExpression")
	})
	@XmlElementWrapper(name="patternExpressions")
    @XmlElements(@XmlElement(name = "patternExpression", type = Expression.class))
	public List<Expression> expressions = new ArrayList<>();
	
	@XmlAttribute(name="patternOperator")
	public String operator = OPERATOR_AND;
	
	@Override
	public String toString() {
		// Shows only the number of expressions, or null when the list is null.
		return expressions == null ? "null" : "size = " + expressions.size();
	}
}
