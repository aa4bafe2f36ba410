/*
 * Abstract base for similarity operators. Each subclass supplies init and a similarity value, and
 * appendExpression passes that value to QueryOperations.appendOperation along with "fuzzy" or
 * "fuzzyIgnoreCase". XmlSeeAlso lets JAXB bind the three listed subclasses through this type.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import util.QueryOperations;

@XmlType(name = "FuzzyOperator")
@XmlSeeAlso({RoughlySimilarTo.class, SimilarTo.class, VerySimilarTo.class})
public abstract class FuzzyOperator extends Operator {
	// Package-private so subclasses in this package can assign the same seven-type list.
	static final ArrayList<String> SUPPORTED_TYPES =
			new ArrayList<String>(Arrays.asList("string", "int", "long", "double", "float", "bigdecimal", "boolean"));
	
	private static final long serialVersionUID = -6399824139146642226L;

	// init is a subclass override called here, before any subclass field initializers run, so a
	// subclass's init must not rely on its own instance fields.
	public FuzzyOperator() {
		init();
	}
	
	abstract void init();
	
	abstract String getSimilarity();

	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		String ignoreCaseString = ignoreCase ? "fuzzyIgnoreCase" : "fuzzy";
		return QueryOperations.appendOperation(buffer, source, target, getSimilarity(), ignoreCaseString);
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
