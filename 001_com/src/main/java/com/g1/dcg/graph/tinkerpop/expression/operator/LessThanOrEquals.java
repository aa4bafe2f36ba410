/*
 * Operator that matches when the source is at most the target. It takes numbers only and needs a
 * comparison value, and its term is built by QueryOperations.appendOperation.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import util.QueryOperations;

@XmlRootElement
@XmlType(name = "LessThanOrEquals")
public class LessThanOrEquals extends Operator {
	
	private static final long serialVersionUID = 8174408251733591552L;

	public LessThanOrEquals() {
		init();
	}
	
	private void init() {
		name = "Less Than Or Equals";
		numericOnly = true;
		comparisonValueIgnored = false;
	}

	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		// Differs from LessThan only here, in the operation name handed to appendOperation, and in
		// its display name; ignoreCase is dropped.
		return QueryOperations.appendOperation(buffer, source, target, "lessThanOrEquals");
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
