/*
 * Numeric change operator that also supports a time span; its text comes from
 * QueryOperations.appendChangeOperation under "increasedBy", and ignoreCase is unused. It sets the
 * same flags as DecreasedBy and differs only in its name and operation string. readObject reruns
 * init after deserialization.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import util.QueryOperations;

@XmlRootElement
@XmlType(name = "IncreasedBy")
public class IncreasedBy extends Operator {
	
	private static final long serialVersionUID = -3908107049463238087L;

	public IncreasedBy() {
		init();
	}
	
	private void init() {
		name = "Increased By";
		numericOnly = true;
		supportsTimeSpan = true;
		comparisonValueIgnored = false;
		supportsSourceTargetProperties = false;
	}

	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		return QueryOperations.appendChangeOperation(buffer, source, target, "increasedBy");
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
