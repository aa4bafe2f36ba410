/*
 * Describes one edge of a visual query pattern: the names of the two nodes it joins, the labels it
 * may match, which way it runs and how many times it may repeat. The fields are bound for both
 * JSON and XML. The predicates read the minCount and maxCount bounds, and switchDirection reverses
 * the edge in place for traversal and records that it has done so.
 */
package com.g1.dcg.graph.visualquery;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

/**
 * Model for query edges.
 */
public class QueryEdge extends QueryElement {
	/**
	 * Values of direction recognised by switchDirection. Any value other than incoming or both is
	 * treated like outgoing when the edge is reversed.
	 */
	public static final String DIRECTION_OUT = "outgoing";
	public static final String DIRECTION_IN = "incoming";
	public static final String DIRECTION_BOTH = "both";
	public static final String DIRECTION_ANY = "any";

	/**
	 * In JSON each label is wrapped in an object keyed patternLabel. In XML the labels appear as
	 * patternLabel elements inside patternLabels. The list starts empty rather than null.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
	@JsonSubTypes({ @JsonSubTypes.Type(value = Label.class, name = "patternLabel") })
	@XmlElementWrapper(name = "patternLabels")
	@XmlElements({ @XmlElement(name = "patternLabel", type = Label.class) })
	public List<Label> labels = new ArrayList<Label>();

	@XmlElement(name = "fromNode")
	public String fromNode;
	@XmlElement(name = "toNode")
	public String toNode;

	@XmlAttribute(name = "includeInResults")
	public boolean includeInResults = true;

	@XmlAttribute(name = "direction")
	public String direction = DIRECTION_OUT;
	/**
	 * The defaults are minCount 1 and maxCount -1. Both are unboxed by the predicates, so they
	 * must not be null.
	 */
	@XmlAttribute(name = "minCount")
	public Integer minCount = 1;
	@XmlAttribute(name = "maxCount")
	public Integer maxCount = -1;

	/**
	 * True for every pair of bounds except the default 1 and -1. For example, 0 and -1 also gives
	 * true.
	 */
	public boolean isFixedDirection() {
		return !(minCount == 1 && maxCount == -1);
	}

	public boolean isOptional() {
		return minCount == 0 && maxCount == -1;
	}

	public boolean isNot() {
		return maxCount == 0;
	}

	private boolean edgeRevertedForTraversal = false;

	public boolean isEdgeRevertedForTraversal() {
		return edgeRevertedForTraversal;
	}

	/**
	 * Reverses the edge. Both stays both, incoming becomes outgoing, and any other value
	 * (including any) becomes incoming; then fromNode and toNode are swapped. Calling it twice
	 * restores outgoing or incoming edges but leaves the flag true. direction must be non-null,
	 * because a switch on a null String throws.
	 */
	public void switchDirection() {
		edgeRevertedForTraversal = true;
		switch (direction) {
		case DIRECTION_BOTH:
			break;
		case DIRECTION_IN:
			direction = DIRECTION_OUT;
			break;
		default:
			direction = DIRECTION_IN;
		}
		String temp = fromNode;
		fromNode = toNode;
		toNode = temp;
	}

}
