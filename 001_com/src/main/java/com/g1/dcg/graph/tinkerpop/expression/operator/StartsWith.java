package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;
import com.g1.dcg.graph.tinkerpop.expression.argument.LiteralArgument;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "StartsWith")
public class StartsWith extends Operator {
	
	private static final long serialVersionUID = -6113405930237489914L;

	/**
	 * Every instance shares this one list object, so changing one operator's supportedTypes list
	 * changes it for all of them.
	 */
	private static final ArrayList<String> SUPPORTED_TYPES =
				new ArrayList<String>(Arrays.asList("string", "int", "long", "double", "float", "bigdecimal", "boolean"));

	public StartsWith() {
		init();
	}

	private void init() {
		name = "Starts With";
		comparisonValueIgnored = false;
		supportedTypes = SUPPORTED_TYPES;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		// Turn into something like: source != null && source.toString().toUpperCase().startsWith(target.toUpperCase())
		source.appendArgument(buffer, true);
		// The null check comes first, so startsWith is never called on null.
		buffer.append(" != null && ");
		source.appendArgument(buffer, true);
		if (ignoreCase) {
			// Upper-casing both sides makes the prefix test ignore case.
			buffer.append(".toString().toUpperCase().startsWith(");
			// A literal target is written already in upper case, so only the source needs
			// toUpperCase when the expression runs.
			if (target instanceof LiteralArgument) {
				((LiteralArgument)target).appendArgumentUpperCase(buffer);
			} else {
				// Other targets are upper-cased as they are, with no toString() added as it is for
				// the source.
				target.appendArgument(buffer, true);
				buffer.append(".toUpperCase()");
			}
		} else {
			// Without ignoreCase the prefix test is case-sensitive.
			buffer.append(".toString().startsWith(");
			target.appendArgument(buffer, true);
		}
		// This closes the startsWith call; there is no outer parenthesis because the expression is a
		// plain && chain.
		buffer.append(')');
		return buffer;
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
