/*
 * Stores visual query entities through the platform EntityManager, as one PersistentVisualQuery
 * row per graph name and query name. start registers the entity type and must precede the other
 * calls. Lookups build selects with bind markers that are filled in order. Listing names also
 * deletes any row whose entity is null.
 */
package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.query.PersistentNamedQueryKey;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Persistence manager for visual queries.
 */
public class VisualQueryPersistenceManager {
    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void start() {
        entityManager.registerEntity(PersistentVisualQuery.class);
    }

    /**
     * VisualQueryManager.saveQuery calls this for both new and existing queries.
     */
    @Transactional
    public PersistentVisualQuery persist(String graphName, String queryName,
            VisualQueryEntity entity) {
        return (PersistentVisualQuery) entityManager.persist(new PersistentVisualQuery(graphName, queryName,
                entity));
    }

    /**
     * Deletes by the composite key of graph name and query name.
     */
    @Transactional
    public void remove(String graphName, String queryName) {
        entityManager.remove(PersistentVisualQuery.class, new PersistentNamedQueryKey(graphName,
                queryName));
    }

    public VisualQueryEntity getQueryXml(String graphName, String queryName) {
        PersistentVisualQuery query = getQuery(graphName, queryName);
        return query == null ? null : query.visualQueryEntity;
    }

    /**
     * Parameters fill the bind markers in order: the graph name first, then the query name.
     */
    private PersistentVisualQuery getQuery(String graphName, String queryName) {
        StatementBuilder builder = entityManager.createStatementBuilder();
        Select select = (Select) builder.select(PersistentVisualQuery.class).where(
                StatementBuilder.and(new Clause[] { StatementBuilder.eq("graphName", StatementBuilder.bindMarker()),
                        StatementBuilder.eq("queryName", StatementBuilder.bindMarker()) }));
        select.addParameter(graphName);
        select.addParameter(queryName);
        Query<PersistentVisualQuery> query = entityManager.createQuery(select);
        List<PersistentVisualQuery> persistentQueries = query.execute().asList();
        // Returns a row only when exactly one matches. Zero or several matches both give null,
        // which callers treat as no query.
        return persistentQueries.size() == 1 ? persistentQueries.get(0) : null;
    }

    /**
     * Rows whose entity is null are removed during listing, so calling this can change storage;
     * their names are never returned.
     */
    public Collection<String> listQueryNames(String graphName) {
        Collection<String> queries = new ArrayList<String>();
        for (PersistentVisualQuery query : listPersistentQueries(graphName)) {
            if (query.visualQueryEntity != null) {
                queries.add(query.queryName);
            } else {
                remove(graphName, query.queryName);
            }
        }
        return queries;
    }

    /**
     * Returns every row for the graph, including rows with a null entity.
     */
    public Collection<PersistentVisualQuery> listPersistentQueries(String graphName) {
        StatementBuilder builder = entityManager.createStatementBuilder();
        Select select = (Select) builder.select(PersistentVisualQuery.class).where(
                StatementBuilder.eq("graphName", StatementBuilder.bindMarker()));
        select.addParameter(graphName);
        Query<PersistentVisualQuery> query = entityManager.createQuery(select);
        return query.execute().asList();
    }

}
