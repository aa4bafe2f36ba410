/*
 * Registers a numeric change operator that supports a time span and passes all expression building
 * to QueryOperations.appendChangeOperation under the name "decreasedBy", with ignoreCase unused.
 * init sets the inherited name and flags, and readObject reruns it so a deserialized instance gets
 * them back.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import util.QueryOperations;

@XmlRootElement
@XmlType(name = "DecreasedBy")
public class DecreasedBy extends Operator {
	
	private static final long serialVersionUID = 258577666517010662L;

	public DecreasedBy() {
		init();
	}
	
	private void init() {
		name = "Decreased By";
		numericOnly = true;
		supportsTimeSpan = true;
		comparisonValueIgnored = false;
		supportsSourceTargetProperties = false;
	}

	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		return QueryOperations.appendChangeOperation(buffer, source, target, "decreasedBy");
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
