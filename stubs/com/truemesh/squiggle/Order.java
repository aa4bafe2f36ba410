/*
 * Stand-in for the SQL builder's order (com.truemesh.squiggle.Order): one column of an ORDER BY
 * clause, ascending or descending.
 */
package com.truemesh.squiggle;

import com.truemesh.squiggle.output.Output;

public class Order {

    private final Column column;

    private final boolean ascending;

    public Order(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    Column getColumn() {
        return column;
    }

    void write(Output output) {
        column.write(output);
        if (!ascending) {
            output.print(" DESC");
        }
    }
}
