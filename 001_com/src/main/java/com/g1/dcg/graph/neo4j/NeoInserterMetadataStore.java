package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.metadata.changes.MetadataChanges;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.MetadataException;
import com.g1.dcg.graph.metadata.impl.MetadataStore;

import org.neo4j.graphdb.GraphDatabaseService;

/**
 * A version of {@link NeoMetadataStore} for initial inserts. Until a graph has been set, it returns empty metadata
 * and persists nothing.
 */
class NeoInserterMetadataStore extends NeoMetadataStore {
    /**
     * Stays false until setGraph is called; until then, reads return empty metadata and writes are
     * skipped.
     */
    private boolean initialized = false;

    NeoInserterMetadataStore(String graphName, GraphCounterManager graphCounterManager) {
        super(graphName, graphCounterManager);
    }

    /**
     * Calling this switches the store from inert to delegating to the full NeoMetadataStore
     * behaviour.
     */
    public void setGraph(GraphDatabaseService graphDatabaseService) {
        this.graph = graphDatabaseService;
        this.initialized = true;
    }

    @Override
    public GraphMetadataImpl getMetadata() throws MetadataException {
        // Empty metadata until a graph has been set.
        return initialized ? super.getMetadata() : new GraphMetadataImpl(graphName);
    }

    @Override
    public GraphMetadataImpl getSchema() throws MetadataException {
        // Empty metadata until a graph has been set.
        return initialized ? super.getSchema() : new GraphMetadataImpl(graphName);
    }

    @Override
    public void resetCounts(GraphMetadataImpl graphMetadata) {
        if (initialized) {
            // The metadata node is resolved first, so the superclass reset works on a node that
            // exists.
            getMetadataNodeId(); // Make sure graph metadata node is initialized
            super.resetCounts(graphMetadata);
        }
    }

    @Override
    public void reset(GraphMetadataImpl graphMetadata, boolean schemaChanged, boolean clearHistory) {
        if (initialized) {
            getMetadataNodeId(); // Make sure graph metadata node is initialized
            super.reset(graphMetadata, schemaChanged, clearHistory);
        }
    }

    @Override
    public MetadataStore.ReplaceStoreResult replaceStore(GraphMetadataImpl graphMetadata,
                                                         MetadataChanges metadataChanges) {
        // Short-circuit: before a graph is set, nothing is written and the result reports that
        // nothing was persisted.
        boolean persisted = initialized && super.replaceStore(graphMetadata, metadataChanges).wasPersisted();
        return () -> persisted;
    }

    @Override
    public void replaceStoreComplete(MetadataStore.ReplaceStoreResult replaceStoreResult, MetadataChanges metadataChanges) {
        // Do nothing
    }
}
