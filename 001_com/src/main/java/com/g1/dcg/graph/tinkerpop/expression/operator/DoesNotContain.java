/*
 * Builds the negation of a substring test: it holds when the source argument is null or its string
 * form lacks the target, optionally ignoring case. The same seven value types are accepted because
 * the source is converted with toString before the search.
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
@XmlType(name = "DoesNotContain")
public class DoesNotContain extends Operator {
	
	private static final long serialVersionUID = 5168922850530639263L;

	private static final ArrayList<String> SUPPORTED_TYPES =
				new ArrayList<String>(Arrays.asList("string", "int", "long", "double", "float", "bigdecimal", "boolean"));

	public DoesNotContain() {
		init();
	}
	
	private void init() {
		name = "Does Not Contain";
		comparisonValueIgnored = false;
		supportedTypes = SUPPORTED_TYPES;
	}

	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		// Turn into something like: (source == null || !source.toString().toUpperCase().contains(target.toUpperCase()))
		buffer.append('(');
		source.appendArgument(buffer, true);
		// A null source makes the test true, and the short-circuit stops toString from running on
		// it.
		buffer.append(" == null || !");
		source.appendArgument(buffer, true);
		if (ignoreCase) {
			buffer.append(".toString().toUpperCase().contains(");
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
		buffer.append("))");
		return buffer;
	}
	
	private void readObject(ObjectInputStream in) {
		init();
	}
}
