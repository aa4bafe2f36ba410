/*
 * Builds a substring test on the source argument's string form, with an optional case-insensitive
 * variant, and limits the operator to the listed value types. A null source makes the whole test
 * false because the null check is written first and && short-circuits.
 */
package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;
import com.g1.dcg.graph.tinkerpop.expression.argument.LiteralArgument;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "Contains")
public class Contains extends Operator {
	
	private static final long serialVersionUID = -8891976490773850344L;
	
	/**
	 * Non-string types work because the generated code calls toString on the source: an int 12345
	 * becomes "12345", which contains "34".
	 */
	private static final ArrayList<String> SUPPORTED_TYPES =
			new ArrayList<String>(Arrays.asList("string", "int", "long", "double", "float", "bigdecimal", "boolean"));

	public Contains() {
		init();
	}

	private void init() {
		name = "Contains";
		comparisonValueIgnored = false;
		supportedTypes = SUPPORTED_TYPES;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		// Turn into something like: source != null && source.toString().toUpperCase().contains(target.toUpperCase())
		source.appendArgument(buffer, true);
		buffer.append(" != null && ");
		source.appendArgument(buffer, true);
		if (ignoreCase) {
			buffer.append(".toString().toUpperCase().contains(");
			// A literal target is written already upper-cased by appendArgumentUpperCase. Any
			// other target gets .toUpperCase() appended, so its expression must yield a String.
			if (target instanceof LiteralArgument) {
				((LiteralArgument)target).appendArgumentUpperCase(buffer);
			} else {
				target.appendArgument(buffer, true);
				buffer.append(".toUpperCase()");
			}
		} else {
			buffer.append(".toString().contains(");
			target.appendArgument(buffer, true);
		}
		buffer.append(')');
		return buffer;
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
