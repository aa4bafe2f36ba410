/*
 * Gives FuzzyOperator this operator's display name and similarity threshold, the loosest of the
 * three similarity operators.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fuzzy operator that matches text at least 0.7 similar to the target.
 */
@XmlRootElement
@XmlType(name = "RoughlySimilarTo")
public class RoughlySimilarTo extends FuzzyOperator {
	
	private static final long serialVersionUID = -2739128856620188187L;

	/**
	 * Held as the text of a float literal, 0.7f, not as a number; getSimilarity returns it
	 * unchanged.
	 */
	private static final String SIMILARITY = "0.7f";

	@Override
	void init() {
		name = "Roughly Similar To";
		comparisonValueIgnored = false;
		supportedTypes = SUPPORTED_TYPES;
	}

	@Override
	String getSimilarity() {
		return SIMILARITY;
	}
}
