/*
 * Equality operator that chooses equalsIgnoreCase or equals from the ignoreCase flag and passes
 * that method name to QueryOperations.appendOperation, which writes the comparison of source and
 * target. init sets only the name and comparisonValueIgnored, and readObject reruns it after
 * deserialization.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import util.QueryOperations;

@XmlRootElement
@XmlType(name = "Equals")
public class Equals extends Operator {
	
	private static final long serialVersionUID = 7499125538534238353L;

	public Equals() {
		init();
	}
	
	private void init() {
		name = "Equals";
		comparisonValueIgnored = false;
	}

	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		String methodName = ignoreCase ? "equalsIgnoreCase" : "equals";
		return QueryOperations.appendOperation(buffer, source, target, methodName);
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
