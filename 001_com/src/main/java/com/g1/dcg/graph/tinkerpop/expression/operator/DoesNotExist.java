/*
 * Builds a test that holds when the source argument is null, ignoring the target and ignoreCase.
 * As in Exists, init sets only the name, and readObject reruns it after deserialization.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "DoesNotExist")
public class DoesNotExist extends Operator {
	
	private static final long serialVersionUID = 7062782689809213177L;

	public DoesNotExist() {
		init();
	}

	private void init() {
		name = "Does Not Exist";
	}

	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		// Turn into something like: source == null
		source.appendArgument(buffer, true);
		buffer.append(" == null");
		return buffer;
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
