/*
 * Stand-in for the host platform's persistence API: a condition on the stored fields of an
 * entity, made by StatementBuilder.eq and StatementBuilder.and.
 */
package com.pb.spectrum.api.persistence.query;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class Clause {

    Clause() {
    }

    /**
     * Adds this clause's bind markers to the list, in the order they appear.
     */
    abstract void collectMarkers(List<Object> markers);

    abstract boolean test(Map<String, Object> record, Map<Object, Object> boundValues);

    /**
     * Whether a stored record meets the clause, with the parameters bound to its markers in
     * marker order. A null clause matches every record.
     */
    static boolean matches(Clause clause, List<Object> parameters, Map<String, Object> record) {
        if (clause == null) {
            return true;
        }
        List<Object> markers = new java.util.ArrayList<>();
        clause.collectMarkers(markers);
        if (markers.size() > parameters.size()) {
            throw new IllegalStateException(markers.size() + " bind markers but " + parameters.size() + " parameters");
        }
        Map<Object, Object> boundValues = new IdentityHashMap<>();
        for (int i = 0; i < markers.size(); i++) {
            boundValues.put(markers.get(i), parameters.get(i));
        }
        return clause.test(record, boundValues);
    }

    static final class Equals extends Clause {
        private final String field;
        private final Object value;

        Equals(String field, Object value) {
            this.field = field;
            this.value = value;
        }

        @Override
        void collectMarkers(List<Object> markers) {
            if (value instanceof StatementBuilder.BindMarker) {
                markers.add(value);
            }
        }

        @Override
        boolean test(Map<String, Object> record, Map<Object, Object> boundValues) {
            Object expected = value instanceof StatementBuilder.BindMarker ? boundValues.get(value) : value;
            Object actual = record.get(field);
            return actual == null ? expected == null : actual.equals(expected);
        }
    }

    static final class And extends Clause {
        private final Clause[] clauses;

        And(Clause[] clauses) {
            this.clauses = clauses.clone();
        }

        @Override
        void collectMarkers(List<Object> markers) {
            for (Clause clause : clauses) {
                clause.collectMarkers(markers);
            }
        }

        @Override
        boolean test(Map<String, Object> record, Map<Object, Object> boundValues) {
            for (Clause clause : clauses) {
                if (!clause.test(record, boundValues)) {
                    return false;
                }
            }
            return true;
        }
    }
}
