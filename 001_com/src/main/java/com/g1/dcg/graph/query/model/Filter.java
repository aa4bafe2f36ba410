/*
 * Holds an ordered list of filter expressions, read in XML from an Expressions wrapper element and
 * in JSON from name-wrapped objects.
 */
package com.g1.dcg.graph.query.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

public class Filter implements Serializable {
	/**
	 * In JSON each entry is an object keyed by its type name, e.g. {"Expression": {...}}.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.WRAPPER_OBJECT)
    @JsonSubTypes({
	       @JsonSubTypes.Type(value = Expression.class, name = "Expression"),
	})
    @XmlElementWrapper(name = "Expressions")
    @XmlElements({
    	@XmlElement(name = "Expression", type = Expression.class)
    })
    public List<Expression> expressions;
	/**
	 * Reports only the count, e.g. "size = 3", or "null" when no list is set.
	 */
	public String toString() {
		return expressions == null ? "null" : ("size = " + expressions.size());
	}
}
