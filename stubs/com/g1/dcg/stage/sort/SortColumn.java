/*
 * Stand-in for the host platform's dataflow stage SDK: one column rows are sorted by. Order 1 sorts
 * ascending, any other order descending. Type 0 compares the values as text, any other type by
 * the values' natural order (numbers, dates).
 */
package com.g1.dcg.stage.sort;

public class SortColumn {

    private String name;
    private int order;
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
