/*
 * Stand-in for the SQL builder's query (com.truemesh.squiggle.SelectQuery): renders as SQL text a
 * SELECT of the given columns from the tables they, the conditions and the order name, with the
 * conditions and joins ANDed in the WHERE clause and the ORDER BY columns in the order given.
 */
package com.truemesh.squiggle;

import com.truemesh.squiggle.output.Output;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SelectQuery {

    private final List<Column> columns = new ArrayList<>();

    private final List<Criteria> criteria = new ArrayList<>();

    private final List<Order> orders = new ArrayList<>();

    public void addColumn(Table table, String columnName) {
        columns.add(new Column(table, columnName));
    }

    public void addCriteria(Criteria criteria) {
        this.criteria.add(criteria);
    }

    /**
     * Joins two tables on equal column values.
     */
    public void addJoin(Table table1, String column1, Table table2, String column2) {
        addJoin(table1, column1, "=", table2, column2);
    }

    /**
     * Joins two tables on the comparison of their columns by the given operator.
     */
    public void addJoin(Table table1, String column1, String operator, Table table2, String column2) {
        criteria.add(new JoinCriteria(new Column(table1, column1), operator, new Column(table2, column2)));
    }

    public void addOrder(Order order) {
        orders.add(order);
    }

    @Override
    public String toString() {
        Set<Table> tables = new LinkedHashSet<>();
        for (Column column : columns) {
            tables.add(column.getTable());
        }
        for (Criteria each : criteria) {
            each.addReferencedTablesTo(tables);
        }
        for (Order order : orders) {
            tables.add(order.getColumn().getTable());
        }

        Output output = new Output();
        output.print("SELECT ");
        String separator = "";
        for (Column column : columns) {
            output.print(separator);
            column.write(output);
            separator = ", ";
        }
        output.print(" FROM ");
        separator = "";
        for (Table table : tables) {
            output.print(separator);
            table.write(output);
            separator = ", ";
        }
        separator = " WHERE ";
        for (Criteria each : criteria) {
            output.print(separator);
            each.write(output);
            separator = " AND ";
        }
        separator = " ORDER BY ";
        for (Order order : orders) {
            output.print(separator);
            order.write(output);
            separator = ", ";
        }
        return output.toString();
    }

    /**
     * A condition comparing a column of one table with a column of another.
     */
    private static class JoinCriteria extends Criteria {

        private final Column column1;

        private final String operator;

        private final Column column2;

        JoinCriteria(Column column1, String operator, Column column2) {
            this.column1 = column1;
            this.operator = operator;
            this.column2 = column2;
        }

        @Override
        public void write(Output output) {
            column1.write(output);
            output.print(" " + operator + " ");
            column2.write(output);
        }

        @Override
        public void addReferencedTablesTo(Set<Table> tables) {
            tables.add(column1.getTable());
            tables.add(column2.getTable());
        }
    }
}
