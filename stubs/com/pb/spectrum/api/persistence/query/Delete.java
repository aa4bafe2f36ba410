/*
 * Stand-in for the host platform's persistence API: deletes the stored entities of one type that
 * meet its where clause.
 */
package com.pb.spectrum.api.persistence.query;

import java.util.Collections;
import java.util.Map;

public class Delete<T> {

    private final Class<T> entityType;
    private Clause where;

    Delete(Class<T> entityType) {
        this.entityType = entityType;
    }

    public Delete<T> where(Clause clause) {
        this.where = clause;
        return this;
    }

    public Class<T> getEntityType() {
        return entityType;
    }

    public boolean matches(Map<String, Object> record) {
        return Clause.matches(where, Collections.emptyList(), record);
    }
}
