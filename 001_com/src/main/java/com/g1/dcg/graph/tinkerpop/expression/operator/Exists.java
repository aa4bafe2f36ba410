/*
 * Builds a test that holds when the source argument is not null; the target and ignoreCase are not
 * read. init sets only the name, and readObject calls it again so a deserialized instance has its
 * name back.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "Exists")
public class Exists extends Operator {
	
	private static final long serialVersionUID = -5494487527298092720L;

	public Exists() {
		init();
	}

	private void init() {
		name = "Exists";
	}

	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		// Turn into something like: source != null
		source.appendArgument(buffer, true);
		buffer.append(" != null");
		return buffer;
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
