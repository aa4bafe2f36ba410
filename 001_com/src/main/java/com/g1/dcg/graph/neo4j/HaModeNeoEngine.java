/*
 * Neo4j engine for HA mode. start launches the settings manager and a fixed-size thread pool; each
 * incoming ModelEvent is queued onto that pool, and pushModelToCluster dispatches an import event
 * for a local model. Before a model starts, waitForRegistration polls the registration cache until
 * enough servers are present or a timeout passes, then hands the registered servers to the
 * configuration as initial hosts. Stopping a graph releases its port, and stop shuts the pool
 * down.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.dispatch.ImportModelEvent;
import com.g1.dcg.graph.dispatch.ModelEvent;
import com.g1.dcg.graph.neo4j.config.NeoConfiguration;
import com.g1.dcg.graph.neo4j.registration.ClusterRegistrations;
import com.pb.spectrum.api.event.ProductEventListener;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HaModeNeoEngine extends AbstractNeoEngine implements ProductEventListener {

    private static final Log log = LogFactory.getLog(HaModeNeoEngine.class);

    /**
     * Created in start; handleEvent and stop dereference it, so start must run before either of
     * them.
     */
    private ExecutorService threadPool;

    @Override
    public void start() {
        graphEngineSettingsManager.start();
        int poolSize = graphEngineSettingsManager.getHaEventHandlerThreadPoolSize();
        log.info("Initializing thread pool: " + poolSize);
        // Events arriving while all poolSize threads are busy wait in the executor's unbounded
        // queue.
        threadPool = Executors.newFixedThreadPool(poolSize);
    }

    @Override
    protected void stoppingGraph(Graph graph) {
        super.stoppingGraph(graph);
        final String name = graph.getName();
        // release the port held by this model; the graph has already been stopped.
        NeoConfiguration.releasePortForModel(name);
    }

    @Override
    public void stop() {
        super.stop();
        // shutdown accepts no new tasks but lets queued and running event tasks finish; it does
        // not wait for them.
        threadPool.shutdown();
    }

    @Override
    protected NeoConfiguration createConfiguration(String graphName, int force, boolean cluster) {
        // Used when creating a model: unlike getConfiguration below, it also passes force, cluster
        // and the platform instance identifier.
        return NeoConfiguration.createHaConfiguration(graphName, getGraphDir(), this.getPhysicalGraphPath(graphName).getAbsolutePath(), serverIp, force, cluster, getPlatformInstanceIdentifier(), NeoConfiguration.NEO4J_CONFIG_SELECTION_POLICY.USE_MODEL_CONFIG_FIRST);
    }

    @Override
    protected NeoConfiguration getConfiguration(String graphName, int force, boolean cluster) {
        return NeoConfiguration.createNeoConfiguration(graphName, getGraphDir(), this.getPhysicalGraphPath(graphName).getAbsolutePath(), serverIp, NeoConfiguration.NEO4J_CONFIG_SELECTION_POLICY.USE_MODEL_CONFIG_FIRST);
    }

    @Override
    protected void waitForRegistration(String graphName, NeoConfiguration config, ClusterRegistrations clusterRegistrations) {
        long start = new Date().getTime();
        // Polls once per second, re-reading the cache entry on each pass so that newly registered
        // servers are seen.
        while (true) {
            clusterRegistrations = (ClusterRegistrations) clusterRegistrationsCache.get(graphName);
            // Stops on the expected count or once the settings timeout has elapsed since the first
            // pass; with a 30000 ms timeout, that is about 30 polls.
            if (clusterRegistrations.serverDetailMap.size() >= GraphEngineFactory.HUB_SERVERS_PER_CLUSTER
                    || new Date().getTime() - start >= graphEngineSettingsManager.getClusterRegisterTimeout()) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag before failing so callers further up the stack can
                // still see the interruption.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while waiting for all servers to register their configuration for model: " + graphName);
            }
        }
        int size = clusterRegistrations.serverDetailMap.size();
        // We have a quorum if there are at least 2 nodes registered in a 3-node cluster.
        // If we have things like a 4-node cluster and 2 nodes are down, the model won't start
        // Regardless of whether we have a quorum, if the configuration
        // GraphEngineFactory.START_MODEL_WITH_MISSING_SERVERS is false then we will throw an exception.
        if (size < GraphEngineFactory.HUB_SERVERS_PER_CLUSTER) {
            // Quorum is count/2 + 1 using integer division; for example, 5 expected servers need 3
            // registered. A short count fails either below that threshold or whenever
            // START_MODEL_WITH_MISSING_SERVERS is false.
            if (size < (GraphEngineFactory.HUB_SERVERS_PER_CLUSTER / 2) + 1 || !GraphEngineFactory.START_MODEL_WITH_MISSING_SERVERS) {
                throw new GraphException("Timed out (" + graphEngineSettingsManager.getClusterRegisterTimeout() + " ms) waiting for all servers to register their configuration for model (" + graphName + "). Expected " + GraphEngineFactory.HUB_SERVERS_PER_CLUSTER + ". Found only " + size + " (" + clusterRegistrations.getRegisteredServers() + ").");
            }
            else {
                log.warn("Timed out (" + graphEngineSettingsManager.getClusterRegisterTimeout() + " ms) waiting for all servers to register their configuration for model (" + graphName + "). Expected " + GraphEngineFactory.HUB_SERVERS_PER_CLUSTER + ". Proceeding with quorum of " + size + ".");
            }
        }
        // Reached only with the full count or an accepted quorum.
        config.setInitialHosts(clusterRegistrations.serverDetailMap);
    }

    @Override
    public void handleEvent(Serializable event) {
        Thread thread = Thread.currentThread();
        // The engine's own loader is set as the context loader while the event is queued, and the
        // caller's loader is restored in finally. Pool threads created during execute are built on
        // this thread, so they inherit this loader as their context loader.
        ClassLoader originalCL = thread.getContextClassLoader();
        ClassLoader myCL = this.getClass().getClassLoader();
        thread.setContextClassLoader(myCL);
        try {
            // only model events are handled
            if (event instanceof ModelEvent) {
                if (log.isDebugEnabled()) {
                    Thread currentThread = Thread.currentThread();
                    log.debug("Thread with id " + currentThread.getId() + " with name: " + currentThread.getName() + " received: " + event);
                }
                // Handling is asynchronous: the caller returns once the task is queued.
                threadPool.execute(new RunnableHubEvent((ModelEvent) event));
            }
            else {
                log.warn("Unrecognized event type received: " + event.getClass().getName());
            }
        } finally {
            thread.setContextClassLoader(originalCL);
        }
    }

    @Override
    public void pushModelToCluster(String modelName) {
        File modelFile = getPhysicalGraphPath(modelName);
        // Packs the model's local path and name with this server's default protocol, IP and HTTP
        // port into the event.
        ImportModelEvent importModelEvent = ImportModelEvent.newImportModelEvent(modelFile, modelName, httpClientFactory.getDefaultProtocol(), serverIp, spectrumHttpPort);
        // Dispatch is bounded by the event timeout from settings.
        eventDispatcher.dispatchModelEvent(importModelEvent, graphEngineSettingsManager.getEventTimeout());
    }

    private class RunnableHubEvent implements Runnable {
        private final ModelEvent event;

        public RunnableHubEvent(ModelEvent modelEvent) {
            this.event = modelEvent;
        }

        @Override
        public void run() {
            if (log.isDebugEnabled()) {
                Thread currentThread = Thread.currentThread();
                log.debug("Thread with id " + currentThread.getId() + " with name: " + currentThread.getName() + " handling: " + event);
            }
            // Any result is discarded; the task only performs the handling on a pool thread.
            handleEventAndReturnResult(event);
        }
    }

}
