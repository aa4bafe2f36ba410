package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Operator that matches a missing value or one whose text is empty or only white space; it ignores
 * target and ignoreCase.
 */
@XmlRootElement
@XmlType(name = "IsBlank")
public class IsBlank extends Operator {
	
	private static final long serialVersionUID = 3302457784193655014L;

	public IsBlank() {
		init();
	}

	private void init() {
		name = "Is Blank";
	}

	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		// Turn into something like: com.g1.cdq.util.StringUtil.isBlank(source?.toString())
		// The class is named in full, since not every script imports it.
		buffer.append("com.g1.cdq.util.StringUtil.isBlank(");
		// The ?. operator gives null for a missing source instead of throwing, so a missing value
		// reaches isBlank as null.
		source.appendArgument(buffer, true);
		buffer.append("?.toString())");
		return buffer;
	}
	
	private void readObject(ObjectInputStream in) {
		// No fields are read from the stream. Only the name is set again.
		init();
	}
}
