/*
 * Registers a numeric operator built by QueryOperations.appendChangeOperation under the name
 * "exceeded", with ignoreCase unused. init sets the inherited name and flags, including
 * supportsSourceTargetProperties as false. readObject reruns init so deserialized instances match
 * new ones.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import util.QueryOperations;

@XmlRootElement
@XmlType(name = "Exceeded")
public class Exceeded extends Operator {
	
	private static final long serialVersionUID = 6830034594549980349L;

	public Exceeded() {
		init();
	}
	
	private void init() {
		name = "Exceeded";
		numericOnly = true;
		comparisonValueIgnored = false;
		supportsSourceTargetProperties = false;
	}

	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		return QueryOperations.appendChangeOperation(buffer, source, target, "exceeded");
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
