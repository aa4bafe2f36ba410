/*
 * Gives FuzzyOperator this operator's display name and a similarity threshold between those of
 * RoughlySimilarTo and VerySimilarTo.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fuzzy operator that matches text at least 0.8 similar to the target.
 */
@XmlRootElement
@XmlType(name = "SimilarTo")
public class SimilarTo extends FuzzyOperator {
	
	private static final long serialVersionUID = 5307846312279437213L;

	/**
	 * Float literal text, 0.8f; a higher value demands closer text, so fewer values match.
	 */
	private static final String SIMILARITY = "0.8f";

	@Override
	void init() {
		name = "Similar To";
		comparisonValueIgnored = false;
		supportedTypes = SUPPORTED_TYPES;
	}

	@Override
	String getSimilarity() {
		return SIMILARITY;
	}
}
