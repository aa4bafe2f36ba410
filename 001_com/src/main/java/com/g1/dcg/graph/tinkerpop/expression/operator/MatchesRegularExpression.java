package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Operator that matches when the whole text of the value matches the target regular expression.
 */
@XmlRootElement
@XmlType(name = "MatchesRegularExpression")
public class MatchesRegularExpression extends Operator {
	
	private static final long serialVersionUID = 1985238840472519826L;

	/**
	 * Every instance shares this one list object, so changing one operator's supportedTypes list
	 * changes it for all of them.
	 */
	private static final ArrayList<String> SUPPORTED_TYPES =
				new ArrayList<String>(Arrays.asList("string", "int", "long", "double", "float", "bigdecimal", "boolean"));

	public MatchesRegularExpression() {
		init();
	}

	private void init() {
		name = "Matches Regular Expression";
		comparisonValueIgnored = false;
		supportedTypes = SUPPORTED_TYPES;
	}
	
	@Override
	public StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase) {
		// Turn into something like: source != null && source.toString().matches('(?i)' + target)
		source.appendArgument(buffer, true);
		// The null check comes first, so matches is never called on null.
		buffer.append(" != null && ");
		source.appendArgument(buffer, true);
		// String.matches needs the whole text to match, so a pattern meant for part of a value
		// needs .* around it.
		buffer.append(".toString().matches(");
		if (ignoreCase) {
			// The embedded flag makes the whole pattern case-insensitive.
			buffer.append("'(?i)' + ");
		}
		// Without ignoreCase the target is used as the pattern unchanged.
		target.appendArgument(buffer, true);
		buffer.append(')');
		return buffer;
	}
	
	private void readObject(ObjectInputStream in) {
		// Only the name and flags are set again. Nothing is read from the stream.
		init();
	}
}
