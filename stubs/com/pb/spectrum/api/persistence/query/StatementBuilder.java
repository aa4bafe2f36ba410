/*
 * Stand-in for the host platform's persistence API: builds the select and delete statements that
 * the EntityManager runs, and the clauses of their where parts.
 */
package com.pb.spectrum.api.persistence.query;

public class StatementBuilder {

    public <T> Select<T> select(Class<T> entityType) {
        return new Select<>(entityType);
    }

    public <T> Delete<T> delete(Class<T> entityType) {
        return new Delete<>(entityType);
    }

    /**
     * The stored field equals the value; the value may be a bind marker.
     */
    public static Clause eq(String field, Object value) {
        return new Clause.Equals(field, value);
    }

    /**
     * Every clause holds.
     */
    public static Clause and(Clause... clauses) {
        return new Clause.And(clauses);
    }

    /**
     * A place for a value given later with addParameter; parameters bind in marker order.
     */
    public static Object bindMarker() {
        return new BindMarker();
    }

    static final class BindMarker {
        @Override
        public String toString() {
            return "?";
        }
    }
}
