/*
 * Stand-in for the SQL builder's null test (com.truemesh.squiggle.criteria.IsNullCriteria): the
 * condition that a column is null.
 */
package com.truemesh.squiggle.criteria;

import com.truemesh.squiggle.Column;
import com.truemesh.squiggle.Criteria;
import com.truemesh.squiggle.Table;
import com.truemesh.squiggle.output.Output;

import java.util.Set;

public class IsNullCriteria extends Criteria {

    private final Column column;

    public IsNullCriteria(Column column) {
        this.column = column;
    }

    @Override
    public void write(Output output) {
        column.write(output);
        output.print(" IS NULL");
    }

    @Override
    public void addReferencedTablesTo(Set<Table> tables) {
        tables.add(column.getTable());
    }
}
