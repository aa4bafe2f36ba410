/*
 * Builds a test that holds when the false and true forms of the source argument are both non-null
 * and differ according to util.QueryOperations.equals; target and ignoreCase play no part. init
 * runs from the constructor and from readObject, so deserialization restores the name and flag.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "Changed")
public class Changed extends Operator {
	
	private static final long serialVersionUID = 6806877398652592087L;

	public Changed() {
		init();
	}

	private void init() {
		name = "Changed";
		supportsSourceTargetProperties = false;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		// Turn into something like: source(false) != null && source(true) != null && !util.QueryOperations.equals(source(false), source(true))
		source.appendArgument(buffer, false);
		buffer.append(" != null && ");
		source.appendArgument(buffer, true);
		buffer.append(" != null && ");
		// The comparison comes after the two null tests, so with && it is evaluated only when both
		// forms are present.
		buffer.append("!util.QueryOperations.equals(");
		source.appendArgument(buffer, false);
		buffer.append(", ");
		source.appendArgument(buffer, true);
		buffer.append(')');
		return buffer;
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
