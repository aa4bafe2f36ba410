/*
 * Builds one clause of a script expression from two arguments and an operator, prefixed by "&&" or
 * "||" according to connector. Each condition appends its own joiner, so the first condition in a
 * chain needs the empty connector.
 */
package com.g1.dcg.graph.tinkerpop.expression;

import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;
import com.g1.dcg.graph.tinkerpop.expression.operator.Operator;

public abstract class Condition {
    public static final String CONNECTOR_AND = "AND";
    public static final String CONNECTOR_OR = "OR";
    public static final String CONNECTOR_NULL = "";

    /**
     * Must be "AND", "OR" or ""; null is not treated as empty and makes appendExpression throw.
     */
    public String connector;

    public Argument argument1;
    public Operator conditionOperator;
    public Argument argument2;

    public boolean ignoreCase;

    public StringBuilder appendExpression(StringBuilder stringBuilder) {
        if (CONNECTOR_AND.equals(connector)) {
            stringBuilder.append(" && ");
        } else if (CONNECTOR_OR.equals(connector)) {
            stringBuilder.append(" || ");
        } else if (!CONNECTOR_NULL.equals(connector)) {
            throw new IllegalArgumentException("Unsupported monitor condition expression connector type: " + connector);
        }

        // The operator writes the argument text itself and decides how ignoreCase is applied.
        conditionOperator.appendExpression(stringBuilder, argument1, argument2, ignoreCase);
        return stringBuilder;
    }
}
