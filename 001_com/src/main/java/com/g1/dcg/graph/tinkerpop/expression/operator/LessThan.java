/*
 * Operator that matches when the source is below the target. It takes numbers only and needs a
 * comparison value, and its Groovy term is built by QueryOperations.appendOperation under the
 * operation name "lessThan".
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import util.QueryOperations;

@XmlRootElement
@XmlType(name = "LessThan")
public class LessThan extends Operator {
	
	private static final long serialVersionUID = -4126094850357217203L;

	public LessThan() {
		init();
	}
	
	private void init() {
		name = "Less Than";
		numericOnly = true;
		comparisonValueIgnored = false;
	}

	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		// ignoreCase is not passed on, so it has no effect on this operator.
		return QueryOperations.appendOperation(buffer, source, target, "lessThan");
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
