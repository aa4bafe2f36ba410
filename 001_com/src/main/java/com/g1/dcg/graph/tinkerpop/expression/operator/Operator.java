package com.g1.dcg.graph.tinkerpop.expression.operator;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A comparison of a condition, written out as a term of a Groovy expression over a source and a
 * target argument. The public fields describe the operator to clients that offer it: its display
 * name, whether it takes numbers only, a time span, or a comparison value at all, whether source
 * and target may be properties of other items, and the property types it applies to (null for
 * all). Subclasses set them in init(), which deserialization runs again. Subtypes are named here
 * for both XML and JSON; a new subtype must be added to both lists to be read back.
 */
@XmlType(name = "Operator")
@XmlSeeAlso({Added.class, Changed.class, Contains.class, DecreasedBy.class, DoesNotContain.class, DoesNotEndWith.class,
        DoesNotEqual.class, DoesNotExist.class, DoesNotStartWith.class, DroppedBelow.class, EndsWith.class, Equals.class,
        Exceeded.class, Exists.class, FuzzyOperator.class, GreaterThan.class, GreaterThanOrEquals.class,
        IncreasedBy.class, IsBlank.class, IsNotBlank.class, LessThan.class, LessThanOrEquals.class,
        MatchesRegularExpression.class, StartsWith.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({
        // Each JSON name is the wrapper key that a written operator is read back by. Renaming one
        // breaks reading data written under the old name.
        @JsonSubTypes.Type(value = Added.class, name = "added"),
        @JsonSubTypes.Type(value = Changed.class, name = "changed"),
        @JsonSubTypes.Type(value = Contains.class, name = "contains"),
        @JsonSubTypes.Type(value = DecreasedBy.class, name = "decreasedBy"),
        @JsonSubTypes.Type(value = DoesNotContain.class, name = "doesNotContain"),
        @JsonSubTypes.Type(value = DoesNotEndWith.class, name = "doesNotEndWith"),
        @JsonSubTypes.Type(value = DoesNotEqual.class, name = "doesNotEqual"),
        @JsonSubTypes.Type(value = DoesNotExist.class, name = "doesNotExist"),
        @JsonSubTypes.Type(value = DoesNotStartWith.class, name = "doesNotStartWith"),
        @JsonSubTypes.Type(value = DroppedBelow.class, name = "droppedBelow"),
        @JsonSubTypes.Type(value = EndsWith.class, name = "endsWith"),
        @JsonSubTypes.Type(value = Equals.class, name = "equals"),
        @JsonSubTypes.Type(value = Exceeded.class, name = "exceeded"),
        @JsonSubTypes.Type(value = Exists.class, name = "exists"),
        @JsonSubTypes.Type(value = GreaterThan.class, name = "greaterThan"),
        @JsonSubTypes.Type(value = GreaterThanOrEquals.class, name = "greaterThanOrEquals"),
        @JsonSubTypes.Type(value = IncreasedBy.class, name = "increasedBy"),
        @JsonSubTypes.Type(value = IsBlank.class, name = "isBlank"),
        @JsonSubTypes.Type(value = IsNotBlank.class, name = "isNotBlank"),
        @JsonSubTypes.Type(value = LessThan.class, name = "lessThan"),
        @JsonSubTypes.Type(value = LessThanOrEquals.class, name = "lessThanOrEquals"),
        @JsonSubTypes.Type(value = MatchesRegularExpression.class, name = "matchesRegularExpression"),
        @JsonSubTypes.Type(value = RoughlySimilarTo.class, name = "roughlySimilarTo"),
        @JsonSubTypes.Type(value = SimilarTo.class, name = "similarTo"),
        @JsonSubTypes.Type(value = StartsWith.class, name = "startsWith"),
        @JsonSubTypes.Type(value = VerySimilarTo.class, name = "verySimilarTo")
})
public abstract class Operator implements Serializable {

	private static final long serialVersionUID = -2284312460370757236L;

	// The display name shown to clients.
	public String name;

	// When true, the operator applies to numeric values only.
	public boolean numericOnly = false;

	public boolean supportsTimeSpan = false;

	// Defaults to true, so an operator takes no comparison value unless its init() sets this to
	// false.
	public boolean comparisonValueIgnored = true;

	// Defaults to true. An operator that cannot compare properties of other items must set it to
	// false.
	public boolean supportsSourceTargetProperties = true;

	// Null means every property type. Subclasses that set it share one static list among all their
	// instances.
	public List<String> supportedTypes;

	/**
	 * Appends this comparison of source and target to the buffer.
	 *
	 * @param ignoreCase compare text regardless of case, where the operator compares text
	 * @return the buffer
	 */
	public abstract StringBuilder appendExpression(StringBuilder buffer, Argument source, Argument target, boolean ignoreCase);

	/**
	 * A new instance of every operator. The change operators, which compare an item's value before
	 * and after a change and so take no properties of other items, are left out unless asked for.
	 */
	public static Collection<Operator> listOperators(boolean includeChangeConditionals) {
		// Every call builds new instances, so callers never share operator objects. The order here
		// is the order in which clients get them.
		final List<Operator> operators = new ArrayList<Operator>(Arrays.asList(
				new Equals(), new DoesNotEqual(), new Exists(), new DoesNotExist(), new IsBlank(), new IsNotBlank(),
				new GreaterThan(), new GreaterThanOrEquals(), new LessThan(), new LessThanOrEquals(),
				new Contains(), new DoesNotContain(), new StartsWith(), new DoesNotStartWith(), new EndsWith(),
				new DoesNotEndWith(), new MatchesRegularExpression(), new RoughlySimilarTo(), new SimilarTo(),
				new VerySimilarTo()));
		// The change operators are appended after the others, so they always come last.
		if (includeChangeConditionals) {
			operators.addAll(Arrays.asList(new Added(), new Changed(), new IncreasedBy(), new DecreasedBy(),
					new Exceeded(), new DroppedBelow()));
		}
		// The caller may add to or reorder the returned list.
		return operators;
	}
}
