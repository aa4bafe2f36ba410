/*
 * Negated equality operator: it picks equalsIgnoreCase or equals from the ignoreCase flag and lets
 * QueryOperations.appendOperation write the comparison.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import util.QueryOperations;

@XmlRootElement
@XmlType(name = "DoesNotEqual")
public class DoesNotEqual extends Operator {
	
	private static final long serialVersionUID = 262121351896146758L;

	public DoesNotEqual() {
		init();
	}

	private void init() {
		name = "Does Not Equal";
		comparisonValueIgnored = false;
	}

	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		String method = ignoreCase ? "equalsIgnoreCase" : "equals";
		// Written before the helper's output so it prefixes that text. It negates the whole
		// comparison only when the helper emits a single operand, such as a call.
		buffer.append('!');
		return QueryOperations.appendOperation(buffer, source, target, method);
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
