package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.cache.CacheProvider;
import com.g1.dcg.graph.event.GraphEventManager;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.neo4j.config.NeoConfiguration;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.lock.AutoDestroyingLockFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.neo4j.backup.OnlineBackupSettings;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.unsafe.batchinsert.BatchInserter;
import org.neo4j.unsafe.batchinsert.BatchInserters;

/**
 * Graph of a model borrowed for an initial load. The store is held by a Neo4j batch inserter,
 * through which the loader writes nodes and relationships directly, without transactions. The
 * metadata store stays empty while the inserter holds the store; on stop the inserter is shut down
 * and, for a new or cleared store, the metadata is written into the store, so that the model then
 * opens as a normal graph.
 */
class NeoInserter extends AbstractGraph implements BatchTxGraph {

    /**
     * Writes straight into the store; read by the import stage.
     */
    final BatchInserter batchInserter;

    /**
     * True when the store existed and was not cleared, so it already holds the model's metadata.
     */
    private final boolean graphExists;

    private final NeoInserterMetadataStore inserterMetadataStore;

    private final GraphEventManager graphEventManager = new GraphEventManager();

    /**
     * The metadata read from the existing model before it was stopped for the load.
     */
    private GraphMetadataImpl initialMetadata;

    /**
     * True between startBatch and finish, while a metadata transaction is open.
     */
    private boolean inBatch = false;

    private boolean stopped = false;

    NeoInserter(String name, String graphDir, String physicalPath, boolean graphExists, AutoDestroyingLockFactory lockFactory,
            GraphSecurity modelSecurity, GraphEngineSettingsManager graphEngineSettingsManager, GraphCounterManager graphCounterManager,
            CacheProvider<String, Long> cacheProvider) {
        super(name, lockFactory.createReadWriteLock("HUB/" + name + "/writeLock/", true), graphEngineSettingsManager);
        this.graphExists = graphExists;
        NeoConfiguration neoConfiguration = NeoConfiguration.createNeoConfiguration(name, graphDir, physicalPath, null,
                NeoConfiguration.NEO4J_CONFIG_SELECTION_POLICY.USE_MODEL_CONFIG_FIRST);
        setConfiguration(neoConfiguration);
        Map<String, String> config = new HashMap<>();
        for (String key : neoConfiguration.getProperties().stringPropertyNames()) {
            config.put(key, neoConfiguration.getProperties().getProperty(key));
        }
        try {
            batchInserter = BatchInserters.inserter(new File(physicalPath), config);
        } catch (IOException | RuntimeException e) {
            throw new GraphException("Problem opening Neo4j model for initial load: " + physicalPath + " (" + ExceptionUtil.getMessage(e) + ')', e);
        }
        inserterMetadataStore = new NeoInserterMetadataStore(name, graphCounterManager);
        metadataStore = inserterMetadataStore;
    }

    void setInitialMetadata(GraphMetadataImpl initialMetadata) {
        this.initialMetadata = initialMetadata;
    }

    /**
     * The metadata the load starts from: that of the existing model when appending, since the store
     * cannot be read while the inserter holds it; otherwise the metadata manager's schema, which is
     * empty for a new model and the previous schema without counts for a cleared one.
     */
    GraphMetadataImpl getStartingMetadata() {
        if (graphExists && initialMetadata != null) {
            return initialMetadata;
        }
        return graphMetadataManager.getGraphSchema();
    }

    @Override
    public GraphEventManager getGraphEventManager() {
        return graphEventManager;
    }

    /**
     * Opens a metadata transaction, finishing any open one first; the metadata manager records
     * schema changes in it.
     */
    @Override
    public void startBatch() {
        finish();
        graphEventManager.transactionStart();
        inBatch = true;
    }

    /**
     * Commits the open metadata transaction, if any, into the metadata manager's cache.
     */
    @Override
    public void finish() {
        if (!inBatch) {
            return;
        }
        inBatch = false;
        RuntimeException exception = null;
        try {
            graphEventManager.transactionSuccess();
            graphEventManager.beforeCommit();
        } catch (RuntimeException e) {
            exception = e;
            try {
                graphEventManager.transactionFailure();
            } catch (RuntimeException e2) {
                exception.addSuppressed(e2);
            }
        } finally {
            try {
                graphEventManager.transactionFinish();
            } catch (RuntimeException e) {
                exception = ExceptionUtil.addRuntimeException(exception, e);
            }
        }
        ExceptionUtil.throwNonNull(exception);
    }

    private void failBatch() {
        inBatch = false;
        try {
            graphEventManager.transactionFailure();
        } finally {
            graphEventManager.transactionFinish();
        }
    }

    @Override
    public void setNodeIndexTypes() {
        if (!inBatch) {
            startBatch();
        }
        try {
            graphMetadataManager.setNodeIndexTypes();
        } catch (RuntimeException e) {
            try {
                failBatch();
            } catch (RuntimeException e2) {
                e.addSuppressed(e2);
            }
            throw e;
        }
        finish();
    }

    /**
     * Shuts the batch inserter down, which writes the store. A new or cleared store then gets its
     * metadata from the metadata manager. Stopping again does nothing.
     */
    @Override
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        if (inBatch) {
            // An unfinished metadata transaction is dropped.
            failBatch();
        }
        try {
            batchInserter.shutdown();
        } catch (RuntimeException e) {
            throw new GraphException("Problem closing Neo4j model after initial load: " + getName() + " (" + ExceptionUtil.getMessage(e) + ')', e);
        }
        if (!graphExists) {
            persistMetadata();
        }
    }

    private void persistMetadata() {
        GraphDatabaseService database = getConfiguration().configureGraphDatabaseBuilder(new GraphDatabaseFactory())
                .setConfig(OnlineBackupSettings.online_backup_enabled, "false").newGraphDatabase();
        try {
            inserterMetadataStore.setGraph(database);
            inserterMetadataStore.initializeNewStore();
            if (graphMetadataManager != null) {
                inserterMetadataStore.reset(graphMetadataManager.getGraphSchema(), true, false);
            }
        } catch (RuntimeException e) {
            throw new GraphException("Problem writing metadata after initial load: " + getName() + " (" + ExceptionUtil.getMessage(e) + ')', e);
        } finally {
            database.shutdown();
        }
    }

    @Override
    public GraphCounterManager getCounterManager() {
        return inserterMetadataStore;
    }

    @Override
    public void closeGraph(String graphName) {
        inserterMetadataStore.closeGraph(graphName);
    }
}
