/*
 * Builds a test that holds when the source argument is null or its string form does not start with
 * the target, with an optional case-insensitive mode. Numbers qualify because toString is applied
 * first: source 4096 and target "40" give "4096", which starts with "40", so the test is false.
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
@XmlType(name = "DoesNotStartWith")
public class DoesNotStartWith extends Operator {
	
	private static final long serialVersionUID = -5420918010089351014L;

	private static final ArrayList<String> SUPPORTED_TYPES =
			new ArrayList<String>(Arrays.asList("string", "int", "long", "double", "float", "bigdecimal", "boolean"));

	public DoesNotStartWith() {
		init();
	}

	private void init() {
		name = "Does Not Start With";
		comparisonValueIgnored = false;
		supportedTypes = SUPPORTED_TYPES;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		// Turn into something like: (source == null || !source.toString().toUpperCase().startsWith(target.toUpperCase()))
		buffer.append('(');
		source.appendArgument(buffer, true);
		// The null test comes first so || short-circuits before toString could be called on a null
		// source.
		buffer.append(" == null || !");
		source.appendArgument(buffer, true);
		if (ignoreCase) {
			buffer.append(".toString().toUpperCase().startsWith(");
			if (target instanceof LiteralArgument) {
				((LiteralArgument)target).appendArgumentUpperCase(buffer);
			} else {
				target.appendArgument(buffer, true);
				buffer.append(".toUpperCase()");
			}
		} else {
			buffer.append(".toString().startsWith(");
			target.appendArgument(buffer, true);
		}
		// One parenthesis ends startsWith and the other ends the group opened at the top.
		buffer.append("))");
		return buffer;
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
