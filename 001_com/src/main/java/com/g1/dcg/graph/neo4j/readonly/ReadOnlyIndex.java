/*
 * Wraps a legacy index so that lookups and queries still work while each mutating call throws
 * ReadOnlyGraphException. Every hit passes through readOnlyElement, which returns a ReadOnlyNode
 * or ReadOnlyRelationship bound to the database given at construction. isWriteable reports false
 * to match.
 */
package com.g1.dcg.graph.neo4j.readonly;

import com.g1.dcg.graph.util.IndexHitsConverter;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.PropertyContainer;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;

class ReadOnlyIndex<T extends PropertyContainer> implements Index<T> {

    /**
     * Fixed once at construction. It is true for a node index; otherwise every element is treated
     * as a relationship.
     */
    private final boolean forNodes;
    private final Index<T> index;

    private GraphDatabaseService graphDatabase;

    ReadOnlyIndex(Index<T> index, GraphDatabaseService graphDatabase) {
        this.index = index;
        this.graphDatabase = graphDatabase;
        // Compares the entity type to Node.class exactly; any other type, for example
        // Relationship.class, yields false.
        forNodes = index.getEntityType().equals(Node.class);
    }

    @Override
    public void add(T entity, String key, Object value) {
        ReadOnlyGraph.throwReadOnlyException();
    }

    @Override
    public void remove(T entity, String key, Object value) {
        ReadOnlyGraph.throwReadOnlyException();
    }

    @Override
    public void remove(T entity, String key) {
        ReadOnlyGraph.throwReadOnlyException();
    }

    @Override
    public void remove(T entity) {
        ReadOnlyGraph.throwReadOnlyException();
    }

    @Override
    public void delete() {
        ReadOnlyGraph.throwReadOnlyException();
    }

    /**
     * Throws even when the entity is already indexed, instead of returning the existing one.
     */
    @Override
    public T putIfAbsent(T entity, String key, Object value) {
        return ReadOnlyGraph.throwReadOnlyException();
    }

    @Override
    public String getName() {
        return index.getName();
    }

    @Override
    public Class<T> getEntityType() {
        return index.getEntityType();
    }

    @Override
    public IndexHits<T> get(String key, Object value) {
        return readOnlyIndexHits(index.get(key, value));
    }

    @Override
    public IndexHits<T> query(String key, Object queryOrQueryObject) {
        return readOnlyIndexHits(index.query(key, queryOrQueryObject));
    }

    @Override
    public IndexHits<T> query(Object queryOrQueryObject) {
        return readOnlyIndexHits(index.query(queryOrQueryObject));
    }

    @Override
    public boolean isWriteable() {
        return false;
    }

    @Override
    public GraphDatabaseService getGraphDatabase() {
        // Returns the database passed in, which is the ReadOnlyGraph when built through
        // ReadOnlyIndexManager, rather than the underlying index's database.
        return graphDatabase;
    }

    @SuppressWarnings("unchecked")
    private T readOnlyElement(T element) {
        // Chooses the wrapper by forNodes: a node index casts the element to Node, and anything
        // else casts it to Relationship.
        return forNodes ? (T) new ReadOnlyNode((Node) element, graphDatabase) :
                (T) new ReadOnlyRelationship((Relationship) element, graphDatabase);
    }

    private IndexHits<T> readOnlyIndexHits(IndexHits<T> indexHits) {
        // IndexHitsConverter receives the raw hits and readOnlyElement as its converter.
        return new IndexHitsConverter<>(indexHits, this::readOnlyElement);
    }
}
