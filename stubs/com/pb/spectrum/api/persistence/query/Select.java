/*
 * Stand-in for the host platform's persistence API: selects the stored entities of one type that
 * meet its where clause, in the order asked for.
 */
package com.pb.spectrum.api.persistence.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Select<T> {

    private final Class<T> entityType;
    private final List<Object> parameters = new ArrayList<>();
    private Clause where;
    private String orderField;
    private boolean ascending;

    Select(Class<T> entityType) {
        this.entityType = entityType;
    }

    public Select<T> where(Clause clause) {
        this.where = clause;
        return this;
    }

    public void addParameter(Object value) {
        parameters.add(value);
    }

    public void orderBy(String field, boolean ascending) {
        this.orderField = field;
        this.ascending = ascending;
    }

    public Class<T> getEntityType() {
        return entityType;
    }

    /**
     * The records that meet the where clause, ordered as asked, or in the given order when no
     * order was asked for.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<Map<String, Object>> apply(Collection<Map<String, Object>> records) {
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> record : records) {
            if (Clause.matches(where, parameters, record)) {
                selected.add(record);
            }
        }
        if (orderField != null) {
            Comparator<Map<String, Object>> order = Comparator.comparing(record -> (Comparable) record.get(orderField),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            selected.sort(ascending ? order : order.reversed());
        }
        return selected;
    }
}
