/*
 * Wraps an IndexManager so that only legacy indexes that already exist can be opened, each inside
 * a read-only wrapper carrying the given graph database. Every forNodes and forRelationships
 * overload checks existence first, because the underlying calls with these names return an index
 * or create it when missing. A missing name therefore throws ReadOnlyGraphException instead. Name
 * listings, configuration access and the auto indexers pass through to the underlying manager.
 */
package com.g1.dcg.graph.neo4j.readonly;

import java.util.Map;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.PropertyContainer;
import org.neo4j.graphdb.index.AutoIndexer;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexManager;
import org.neo4j.graphdb.index.RelationshipAutoIndexer;
import org.neo4j.graphdb.index.RelationshipIndex;

class ReadOnlyIndexManager implements IndexManager {

    /**
     * The underlying manager; the configuration methods refer to it as this.index because their
     * parameter has the same name.
     */
    private final IndexManager index;
    private GraphDatabaseService graphDatabase;

    ReadOnlyIndexManager(IndexManager index, GraphDatabaseService graphDatabase) {
        this.index = index;
        this.graphDatabase = graphDatabase;
    }

    @Override
    public boolean existsForNodes(String indexName) {
        return index.existsForNodes(indexName);
    }

    @Override
    public Index<Node> forNodes(String indexName) {
        // The existence check comes before delegation. For example, forNodes on a missing name
        // throws here, and the underlying forNodes is never called.
        if (!existsForNodes(indexName)) {
            ReadOnlyGraph.throwReadOnlyException();
        }
        return new ReadOnlyIndex<>(index.forNodes(indexName), graphDatabase);
    }

    @Override
    public Index<Node> forNodes(String indexName, Map<String, String> customConfiguration) {
        if (!existsForNodes(indexName)) {
            ReadOnlyGraph.throwReadOnlyException();
        }
        // The custom configuration reaches the underlying manager only for an index that already
        // exists.
        return new ReadOnlyIndex<>(index.forNodes(indexName, customConfiguration), graphDatabase);
    }

    @Override
    public String[] nodeIndexNames() {
        return index.nodeIndexNames();
    }

    @Override
    public boolean existsForRelationships(String indexName) {
        return index.existsForRelationships(indexName);
    }

    @Override
    public RelationshipIndex forRelationships(String indexName) {
        // The same guard applies to relationship indexes, so a missing name throws before the
        // underlying manager is asked.
        if (!existsForRelationships(indexName)) {
            ReadOnlyGraph.throwReadOnlyException();
        }
        // Relationship indexes are wrapped as ReadOnlyRelationshipIndex rather than ReadOnlyIndex,
        // since the return type is RelationshipIndex.
        return new ReadOnlyRelationshipIndex(index.forRelationships(indexName), graphDatabase);
    }

    @Override
    public RelationshipIndex forRelationships(String indexName, Map<String, String> customConfiguration) {
        if (!existsForRelationships(indexName)) {
            ReadOnlyGraph.throwReadOnlyException();
        }
        return new ReadOnlyRelationshipIndex(index.forRelationships(indexName, customConfiguration), graphDatabase);
    }

    @Override
    public String[] relationshipIndexNames() {
        return index.relationshipIndexNames();
    }

    @Override
    public Map<String, String> getConfiguration(Index<? extends PropertyContainer> index) {
        // The parameter shadows the field; configuration reads and updates are passed through
        // without a read-only check.
        return this.index.getConfiguration(index);
    }

    @Override
    public String setConfiguration(Index<? extends PropertyContainer> index, String key, String value) {
        return this.index.setConfiguration(index, key, value);
    }

    @Override
    public String removeConfiguration(Index<? extends PropertyContainer> index, String key) {
        return this.index.removeConfiguration(index, key);
    }

    @Override
    @Deprecated
    public AutoIndexer<Node> getNodeAutoIndexer() {
        // Auto indexers are returned from the underlying manager as they are, without a wrapper.
        return index.getNodeAutoIndexer();
    }

    @Override
    @Deprecated
    public RelationshipAutoIndexer getRelationshipAutoIndexer() {
        return index.getRelationshipAutoIndexer();
    }
}
