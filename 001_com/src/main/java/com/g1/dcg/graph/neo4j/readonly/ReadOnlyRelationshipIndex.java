package com.g1.dcg.graph.neo4j.readonly;

import com.g1.dcg.graph.util.IndexHitsConverter;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.index.IndexHits;
import org.neo4j.graphdb.index.RelationshipIndex;

/**
 * Relationship index view: the start/end node queries are delegated and their hits wrapped
 * read-only; the mutators inherited from {@link ReadOnlyIndex} always throw.
 */
class ReadOnlyRelationshipIndex extends ReadOnlyIndex<Relationship> implements RelationshipIndex {

    /**
     * The index is kept with its RelationshipIndex type so the start and end node queries can be
     * delegated.
     */
    private final RelationshipIndex index;
    private final GraphDatabaseService graphDatabase;

    ReadOnlyRelationshipIndex(RelationshipIndex index, GraphDatabaseService graphDatabase) {
        super(index, graphDatabase);
        this.index = index;
        // This is needed to build each ReadOnlyRelationship wrapper.
        this.graphDatabase = graphDatabase;
    }

    @Override
    public IndexHits<Relationship> get(String key, Object valueOrNull, Node startNodeOrNull, Node endNodeOrNull) {
        // A null start or end node is passed through unchanged and left to the index to interpret.
        return readOnlyIndexHits(index.get(key, valueOrNull, startNodeOrNull, endNodeOrNull));
    }

    @Override
    public IndexHits<Relationship> query(String key, Object queryOrQueryObjectOrNull, Node startNodeOrNull, Node endNodeOrNull) {
        return readOnlyIndexHits(index.query(key, queryOrQueryObjectOrNull, startNodeOrNull, endNodeOrNull));
    }

    @Override
    public IndexHits<Relationship> query(Object queryOrQueryObjectOrNull, Node startNodeOrNull, Node endNodeOrNull) {
        return readOnlyIndexHits(index.query(queryOrQueryObjectOrNull, startNodeOrNull, endNodeOrNull));
    }

    /**
     * Hits are converted lazily, one relationship at a time; the null of getSingle with no hit
     * stays null.
     */
    private IndexHits<Relationship> readOnlyIndexHits(IndexHits<Relationship> indexHits) {
        // Every hit gets a new wrapper, built only when that hit is read.
        return new IndexHitsConverter<>(indexHits,
                relationship -> relationship == null ? null : new ReadOnlyRelationship(relationship, graphDatabase));
    }
}
