/*
 * Numeric comparison operator that passes expression building to QueryOperations.appendOperation
 * with the name "greaterThan" and ignores ignoreCase. init marks it numericOnly and sets
 * comparisonValueIgnored to false, and readObject reruns init after deserialization.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import util.QueryOperations;

@XmlRootElement
@XmlType(name = "GreaterThan")
public class GreaterThan extends Operator {
	
	private static final long serialVersionUID = 285759225380915265L;

	public GreaterThan() {
		init();
	}
	
	private void init() {
		name = "Greater Than";
		numericOnly = true;
		comparisonValueIgnored = false;
	}

	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		return QueryOperations.appendOperation(buffer, source, target, "greaterThan");
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
