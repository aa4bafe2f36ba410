/*
 * Gives FuzzyOperator this operator's display name and the strictest similarity threshold of the
 * three similarity operators.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fuzzy operator that matches text at least 0.9 similar to the target.
 */
@XmlRootElement
@XmlType(name = "VerySimilarTo")
public class VerySimilarTo extends FuzzyOperator {
	
	private static final long serialVersionUID = -1466375232807469351L;

	/**
	 * Held as the text of a float literal, 0.9f, not as a number; getSimilarity returns it
	 * unchanged.
	 */
	private static final String SIMILARITY = "0.9f";

	@Override
	void init() {
		name = "Very Similar To";
		comparisonValueIgnored = false;
		supportedTypes = SUPPORTED_TYPES;
	}

	@Override
	String getSimilarity() {
		return SIMILARITY;
	}
}
