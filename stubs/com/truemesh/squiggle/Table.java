/*
 * Stand-in for the SQL builder's table (com.truemesh.squiggle.Table): a table name, as it is to be
 * written in SQL, with an optional alias.
 */
package com.truemesh.squiggle;

import com.truemesh.squiggle.output.Output;

import java.util.Objects;

public class Table {

    private final String name;

    private final String alias;

    public Table(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    /**
     * What a column of this table is qualified by: the alias, or else the name.
     */
    String getReference() {
        return alias == null ? name : alias;
    }

    /**
     * Writes the table as it stands in the FROM clause.
     */
    void write(Output output) {
        output.print(name);
        if (alias != null) {
            output.print(" ");
            output.print(alias);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Table table = (Table) o;
        return Objects.equals(name, table.name) && Objects.equals(alias, table.alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, alias);
    }
}
