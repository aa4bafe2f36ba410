/*
 * Builds a test that holds when the source argument's false form is null and its true form is not;
 * target and ignoreCase are unused. The constructor and readObject both call init, so a new
 * instance and a deserialized one get the same name and flag.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "Added")
public class Added extends Operator {
	
	private static final long serialVersionUID = -1670116840750215969L;

	public Added() {
		init();
	}

	private void init() {
		name = "Added";
		supportsSourceTargetProperties = false;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		// Turn into something like: source(false) == null && source(true) != null
		source.appendArgument(buffer, false);
		buffer.append(" == null && ");
		source.appendArgument(buffer, true);
		buffer.append(" != null");
		return buffer;
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
