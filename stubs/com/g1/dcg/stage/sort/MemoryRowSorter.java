/*
 * Stand-in for the host platform's row sorter: keeps the rows in memory and sorts them, stably,
 * by the given columns. A missing or null value sorts before any other value.
 */
package com.g1.dcg.stage.sort;

import com.g1.dcg.stage.DataMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MemoryRowSorter implements RowSorter {

    private final List<SortColumn> sortColumns;
    private final List<DataMap> rows = new ArrayList<>();

    public MemoryRowSorter(List<SortColumn> sortColumns) {
        this.sortColumns = new ArrayList<>(sortColumns);
    }

    @Override
    public void add(DataMap dataMap) throws SortException {
        rows.add(dataMap);
    }

    @Override
    public void add(Map map) throws SortException {
        rows.add(map instanceof DataMap ? (DataMap) map : new DataMap(map));
    }

    @Override
    public void sort() throws SortException {
        try {
            rows.sort(rowComparator());
        }
        catch (ClassCastException e) {
            throw new SortException("Values of a sort column cannot be compared: " + e.getMessage(), e);
        }
    }

    @Override
    public Iterator getRowIterator() {
        return rows.iterator();
    }

    @Override
    public long getCount() {
        return rows.size();
    }

    private Comparator<DataMap> rowComparator() {
        Comparator<DataMap> comparator = (a, b) -> 0;
        for (SortColumn sortColumn : sortColumns) {
            String name = sortColumn.getName();
            Comparator<Object> values = sortColumn.getType() == 0
                    ? Comparator.comparing(String::valueOf)
                    : MemoryRowSorter::compareNatural;
            Comparator<DataMap> column =
                    Comparator.comparing(row -> row.get(name), Comparator.nullsFirst(values));
            comparator = comparator.thenComparing(sortColumn.getOrder() == 1 ? column : column.reversed());
        }
        return comparator;
    }

    @SuppressWarnings("unchecked")
    private static int compareNatural(Object a, Object b) {
        if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
