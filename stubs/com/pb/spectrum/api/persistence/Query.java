/*
 * Stand-in for the host platform's persistence API: a select statement bound to the
 * EntityManager that runs it; each execute reads the store as it is then.
 */
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Select;

import java.util.ArrayList;
import java.util.List;

public class Query<T> {

    private final EntityManager entityManager;
    private final Select<T> select;

    Query(EntityManager entityManager, Select<T> select) {
        this.entityManager = entityManager;
        this.select = select;
    }

    public Result<T> execute() {
        return new Result<>(entityManager.execute(select));
    }

    /**
     * The entities a query found.
     */
    public static class Result<T> {
        private final List<T> entities;

        Result(List<T> entities) {
            this.entities = entities;
        }

        public List<T> asList() {
            return new ArrayList<>(entities);
        }
    }
}
