/*
 * Stand-in for the SQL builder's not-null test (com.truemesh.squiggle.criteria.IsNotNullCriteria):
 * the condition that a column is not null.
 */
package com.truemesh.squiggle.criteria;

import com.truemesh.squiggle.Column;
import com.truemesh.squiggle.Criteria;
import com.truemesh.squiggle.Table;
import com.truemesh.squiggle.output.Output;

import java.util.Set;

public class IsNotNullCriteria extends Criteria {

    private final Column column;

    public IsNotNullCriteria(Column column) {
        this.column = column;
    }

    @Override
    public void write(Output output) {
        column.write(output);
        output.print(" IS NOT NULL");
    }

    @Override
    public void addReferencedTablesTo(Set<Table> tables) {
        tables.add(column.getTable());
    }
}
