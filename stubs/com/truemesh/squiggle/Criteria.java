/*
 * Stand-in for the SQL builder's criteria (com.truemesh.squiggle.Criteria): one condition of a
 * WHERE clause.
 */
package com.truemesh.squiggle;

import com.truemesh.squiggle.output.Output;

import java.util.Set;

public abstract class Criteria {

    /**
     * Writes the condition.
     */
    public abstract void write(Output output);

    /**
     * Adds the tables the condition names, which the FROM clause must hold.
     */
    public abstract void addReferencedTablesTo(Set<Table> tables);
}
