/*
 * Stand-in for the host platform's audit log search: the field a search's entries are ordered
 * by, and the direction.
 */
package com.pb.spectrum.api.audit.query;

import java.util.Comparator;

public class OrderParameters {

    private final String field;
    private final boolean ascending;

    public OrderParameters(String field, boolean ascending) {
        this.field = field;
        this.ascending = ascending;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    Comparator<LogEntry> comparator() {
        Comparator<LogEntry> order = Comparator.comparing(entry -> (Comparable) FilterParameters.fieldValue(entry, field),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        return ascending ? order : order.reversed();
    }
}
