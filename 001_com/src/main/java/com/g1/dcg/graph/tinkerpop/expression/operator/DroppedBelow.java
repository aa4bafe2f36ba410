/*
 * Registers a numeric operator whose text comes from QueryOperations.appendChangeOperation under
 * the name "droppedBelow", with ignoreCase ignored. Unlike IncreasedBy and DecreasedBy, init does
 * not set supportsTimeSpan. readObject reruns init so the name and flags are restored after
 * deserialization.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import util.QueryOperations;

@XmlRootElement
@XmlType(name = "DroppedBelow")
public class DroppedBelow extends Operator {
	
	private static final long serialVersionUID = -1219280521846373208L;

	public DroppedBelow() {
		init();
	}

	private void init() {
		name = "Dropped Below";
		numericOnly = true;
		comparisonValueIgnored = false;
		supportsSourceTargetProperties = false;
	}

	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		return QueryOperations.appendChangeOperation(buffer, source, target, "droppedBelow");
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
