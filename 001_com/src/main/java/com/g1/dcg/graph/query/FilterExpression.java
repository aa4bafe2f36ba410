/*
 * Converts one filter Expression into a Condition whose inherited appendExpression writes it into
 * the filter closure that parseFilters builds. The constructor fills the fields inherited from
 * Condition: the logical connector, the left side as a property of the current element, the
 * comparison operator chosen by name, the right side chosen by where the value comes from, and the
 * case flag. A new operator object is created for each expression.
 */
package com.g1.dcg.graph.query;

import com.g1.dcg.graph.query.model.Expression;
import com.g1.dcg.graph.tinkerpop.expression.Condition;
import com.g1.dcg.graph.tinkerpop.expression.argument.GenericPropertyArgument;
import com.g1.dcg.graph.tinkerpop.expression.argument.LiteralArgument;
import com.g1.dcg.graph.tinkerpop.expression.argument.TinkerpopPropertyArgument;
import com.g1.dcg.graph.tinkerpop.expression.operator.Contains;
import com.g1.dcg.graph.tinkerpop.expression.operator.DoesNotContain;
import com.g1.dcg.graph.tinkerpop.expression.operator.DoesNotEndWith;
import com.g1.dcg.graph.tinkerpop.expression.operator.DoesNotEqual;
import com.g1.dcg.graph.tinkerpop.expression.operator.DoesNotExist;
import com.g1.dcg.graph.tinkerpop.expression.operator.DoesNotStartWith;
import com.g1.dcg.graph.tinkerpop.expression.operator.EndsWith;
import com.g1.dcg.graph.tinkerpop.expression.operator.Equals;
import com.g1.dcg.graph.tinkerpop.expression.operator.Exists;
import com.g1.dcg.graph.tinkerpop.expression.operator.GreaterThan;
import com.g1.dcg.graph.tinkerpop.expression.operator.GreaterThanOrEquals;
import com.g1.dcg.graph.tinkerpop.expression.operator.IsBlank;
import com.g1.dcg.graph.tinkerpop.expression.operator.IsNotBlank;
import com.g1.dcg.graph.tinkerpop.expression.operator.LessThan;
import com.g1.dcg.graph.tinkerpop.expression.operator.LessThanOrEquals;
import com.g1.dcg.graph.tinkerpop.expression.operator.MatchesRegularExpression;
import com.g1.dcg.graph.tinkerpop.expression.operator.Operator;
import com.g1.dcg.graph.tinkerpop.expression.operator.RoughlySimilarTo;
import com.g1.dcg.graph.tinkerpop.expression.operator.SimilarTo;
import com.g1.dcg.graph.tinkerpop.expression.operator.StartsWith;
import com.g1.dcg.graph.tinkerpop.expression.operator.VerySimilarTo;

class FilterExpression extends Condition {

    public FilterExpression(Expression expression) {
        this.connector = expression.getLogicalOperator();
        this.argument1 = new TinkerpopPropertyArgument(expression.propertyName);
        this.conditionOperator = newOperator(expression.operator);
        // A field value reads from the "data" map, and a literal is used as the text given. Any
        // other source names a property of an earlier element, read through the valueSource name,
        // the same name beforeStepProcess assigns in its sideEffect.
        if (expression.valueIsField()) {
            this.argument2 = new GenericPropertyArgument(expression.value, "data");
        } else if (expression.valueIsLiteral()) {
            this.argument2 = new LiteralArgument(expression.value);
        } else {
            this.argument2 = new TinkerpopPropertyArgument(expression.value, expression.valueSource);
        }
        // parseBoolean gives true only for "true" in any case, so a null or missing setting means
        // case-sensitive.
        this.ignoreCase = Boolean.parseBoolean(expression.getIgnoreCase());
    }

    /**
     * Exactly twenty case-sensitive names are accepted; any other name throws
     * UnsupportedOperationException. A null name makes the string switch throw
     * NullPointerException.
     */
    private Operator newOperator(String operator) {
        switch (operator) {
            case "Equals":
                return new Equals();
            case "DoesNotEqual":
                return new DoesNotEqual();
            case "Exists":
                return new Exists();
            case "DoesNotExist":
                return new DoesNotExist();
            case "IsBlank":
                return new IsBlank();
            case "IsNotBlank":
                return new IsNotBlank();
            case "GreaterThan":
                return new GreaterThan();
            case "GreaterThanOrEquals":
                return new GreaterThanOrEquals();
            case "LessThan":
                return new LessThan();
            case "LessThanOrEquals":
                return new LessThanOrEquals();
            case "Contains":
                return new Contains();
            case "DoesNotContain":
                return new DoesNotContain();
            case "StartsWith":
                return new StartsWith();
            case "DoesNotStartWith":
                return new DoesNotStartWith();
            case "EndsWith":
                return new EndsWith();
            case "DoesNotEndWith":
                return new DoesNotEndWith();
            case "MatchesRegularExpression":
                return new MatchesRegularExpression();
            case "RoughlySimilarTo":
                return new RoughlySimilarTo();
            case "SimilarTo":
                return new SimilarTo();
            case "VerySimilarTo":
                return new VerySimilarTo();
            default:
                throw new UnsupportedOperationException("Unsupported operation type: " + operator);
        }
    }
}
