/*
 * Stores saved queries as PersistentNamedQuery rows keyed by graph and query name through the
 * platform EntityManager, and finds them with bound-parameter selects. start must run before any
 * other call so the entity class is registered. Listing names also deletes rows whose query entity
 * is null, so a read can write.
 */
package com.g1.dcg.graph.query;

import static com.pb.spectrum.api.persistence.query.StatementBuilder.and;
import static com.pb.spectrum.api.persistence.query.StatementBuilder.eq;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class NamedQueryPersistenceManager {
    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void start() {
        entityManager.registerEntity(PersistentNamedQuery.class);
    }

    @Transactional
    public PersistentNamedQuery persist(String graphName, String queryName, NamedQueryEntity entity) {
        // Wraps the entity with a composite key built from the same two names, so saving under an
        // existing pair targets the same id.
        return (PersistentNamedQuery)entityManager.persist(new PersistentNamedQuery(graphName, queryName, entity));
    }

    @Transactional
    public void remove(String graphName, String queryName) {
        entityManager.remove(PersistentNamedQuery.class, new PersistentNamedQueryKey(graphName, queryName));

    }

    public NamedQueryEntity getQueryXml(String graphName, String queryName) {
        PersistentNamedQuery query = getQuery(graphName, queryName);
        return query == null ? null : query.namedQueryEntity;
    }

    /**
     * Parameters are added in the order of the bind markers, graph name then query name; swapping
     * them would match the wrong fields.
     */
    private PersistentNamedQuery getQuery(String graphName, String queryName) {
        final StatementBuilder builder = entityManager.createStatementBuilder();
        final Select select = (Select) builder.select(PersistentNamedQuery.class).where(
            and(
                eq("graphName", StatementBuilder.bindMarker()),
                eq("queryName", StatementBuilder.bindMarker())
            )
        );
        select.addParameter(graphName);
        select.addParameter(queryName);
        final com.pb.spectrum.api.persistence.Query<PersistentNamedQuery> query = entityManager.createQuery(select);
        List<PersistentNamedQuery> persistentQueries = query.execute().asList();
        // Returns null both when no row matches and when more than one does.
        return persistentQueries.size() == 1 ? persistentQueries.get(0) : null;
    }

    public Collection<String> listQueryNames(String graphName) {
        Collection<String> queries = new ArrayList<>();
        for (PersistentNamedQuery query : listPersistentQueries(graphName)) {
            // Rows without a query entity are removed here and left out of the result, so they
            // never reach callers that read the entity.
            if (query.namedQueryEntity != null) {
                queries.add(query.queryName);
            } else {
                remove(graphName, query.queryName);
            }
        }
        return queries;
    }

    public Collection<PersistentNamedQuery> listPersistentQueries(String graphName) {
        // Returns every row for the graph, including ones with a null entity that listQueryNames
        // would drop.
        final StatementBuilder builder = entityManager.createStatementBuilder();
        final Select select = (Select) builder.select(PersistentNamedQuery.class).where(
                eq("graphName", StatementBuilder.bindMarker())
        );
        select.addParameter(graphName);
        final com.pb.spectrum.api.persistence.Query<PersistentNamedQuery> query = entityManager.createQuery(select);
        return query.execute().asList();
    }
}
