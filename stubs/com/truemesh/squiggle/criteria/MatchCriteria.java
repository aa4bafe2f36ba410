/*
 * Stand-in for the SQL builder's comparison (com.truemesh.squiggle.criteria.MatchCriteria): the
 * condition that a column compares to a value by an operator (=, <>, <, <=, >, >=, LIKE), the
 * value written as an SQL literal.
 */
package com.truemesh.squiggle.criteria;

import com.truemesh.squiggle.Column;
import com.truemesh.squiggle.Criteria;
import com.truemesh.squiggle.Table;
import com.truemesh.squiggle.output.Output;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Set;

public class MatchCriteria extends Criteria {

    private final Column column;

    private final String operator;

    private final Object value;

    /**
     * The value is a string, character, number, boolean or date.
     */
    public MatchCriteria(Table table, String columnName, String operator, Object value) {
        this.column = new Column(table, columnName);
        this.operator = operator;
        this.value = value;
    }

    @Override
    public void write(Output output) {
        column.write(output);
        output.print(" " + operator + " ");
        output.print(literal(value));
    }

    @Override
    public void addReferencedTablesTo(Set<Table> tables) {
        tables.add(column.getTable());
    }

    /**
     * Numbers and booleans as they are, dates in the JDBC escape forms, anything else as a quoted
     * string.
     */
    private static String literal(Object value) {
        if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Boolean) {
            return value.toString().toUpperCase();
        } else if (value instanceof java.sql.Date) {
            return "{d '" + value + "'}";
        } else if (value instanceof Time) {
            return "{t '" + value + "'}";
        } else if (value instanceof Date) {
            return "{ts '" + new Timestamp(((Date) value).getTime()) + "'}";
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
