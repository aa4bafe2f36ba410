/*
 * Graph whose constructor creates a new directory at the given physical path and throws
 * GraphException when File.mkdir returns false, for example because the directory already exists
 * or its parent is missing. It takes a write lock from the factory keyed by the graph name and
 * installs a metadata manager that ignores listener registration. Counter access and closing by
 * name throw UnsupportedOperationException, while finish, stop and setNodeIndexTypes do nothing.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.audit.MetadataEventListener;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.util.lock.AutoDestroyingLockFactory;

import java.io.File;

/**
 * Graph backed by a freshly created clone directory; most lifecycle operations are no-ops.
 */
class ClonedGraph extends AbstractGraph implements BatchTxGraph {

    ClonedGraph(String name, String physicalModelPath, AutoDestroyingLockFactory lockFactory, GraphEngineSettingsManager settingsManager) {
        // Lock key is "HUB/" + name + "/writeLock/"; for example, the name "sales" gives
        // "HUB/sales/writeLock/".
        super(name, lockFactory.createReadWriteLock("HUB/" + name + "/writeLock/", true), settingsManager);
        File cloneDir = new File(physicalModelPath);
        if (!cloneDir.mkdir()) {
            throw new GraphException("Unable to create cloned directory for model: " + physicalModelPath);
        }
        super.setGraphMetadataManager(new ClonedGraphMetadataManager());
    }

    @Override
    public void finish() {
        //noop
    }

    @Override
    public GraphCounterManager getCounterManager() {
        throw new UnsupportedOperationException("getCounterManager unsupported");
    }

    @Override
    public void stop() {
        //noop
    }

    @Override
    public void closeGraph(String graphName) {
        throw new UnsupportedOperationException("closeGraph unsupported");
    }

    @Override
    public void setNodeIndexTypes() {
        //noop
    }

    /**
     * Its only override drops whatever listener it is given.
     */
    private static class ClonedGraphMetadataManager implements GraphMetadataManager {

        @Override
        public void setMetadataEventListener(MetadataEventListener listener) {
            // nop
        }
    }
}
