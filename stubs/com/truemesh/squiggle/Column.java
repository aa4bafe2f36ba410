/*
 * Stand-in for the SQL builder's column (com.truemesh.squiggle.Column): a column of a table,
 * written qualified by the table's alias or name.
 */
package com.truemesh.squiggle;

import com.truemesh.squiggle.output.Output;

public class Column {

    private final Table table;

    private final String name;

    public Column(Table table, String name) {
        this.table = table;
        this.name = name;
    }

    /**
     * The column name as it is written in SQL.
     */
    public String getName() {
        return name;
    }

    public final Table getTable() {
        return table;
    }

    public final void write(Output output) {
        output.print(table.getReference());
        output.print(".");
        output.print(getName());
    }
}
