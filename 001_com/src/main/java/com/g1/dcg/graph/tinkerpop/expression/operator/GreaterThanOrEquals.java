/*
 * Numeric comparison operator whose text is written by QueryOperations.appendOperation under the
 * name "greaterThanOrEquals"; ignoreCase has no effect. init sets the name, marks it numericOnly
 * and clears comparisonValueIgnored. readObject calls init again so a deserialized instance gets
 * the same values.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import util.QueryOperations;

@XmlRootElement
@XmlType(name = "GreaterThanOrEquals")
public class GreaterThanOrEquals extends Operator {
	
	private static final long serialVersionUID = -5599531279569909711L;

	public GreaterThanOrEquals() {
		init();
	}

	private void init() {
		name = "Greater Than Or Equals";
		numericOnly = true;
		comparisonValueIgnored = false;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		return QueryOperations.appendOperation(buffer, source, target, "greaterThanOrEquals");
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
