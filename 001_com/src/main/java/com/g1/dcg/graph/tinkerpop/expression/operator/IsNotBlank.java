package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Operator that matches a value whose text holds more than white space; it ignores target and
 * ignoreCase.
 */
@XmlRootElement
@XmlType(name = "IsNotBlank")
public class IsNotBlank extends Operator {
	
	private static final long serialVersionUID = -7467730385013375012L;

	public IsNotBlank() {
		init();
	}

	private void init() {
		name = "Is Not Blank";
	}

	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		// Turn into something like: !com.g1.cdq.util.StringUtil.isBlank(source?.toString())
		buffer.append("!com.g1.cdq.util.StringUtil.isBlank(");
		// The ?. operator passes a missing source to isBlank as null instead of throwing, so the
		// negated test does not match it.
		source.appendArgument(buffer, true);
		buffer.append("?.toString())");
		return buffer;
	}
	
	private void readObject(ObjectInputStream in) {
		// Only the name is restored. Nothing is read from the stream.
		init();
	}
}
