/*
 * Keeps per-graph metadata counts (node totals per type, edge totals per label, property counts
 * and per from/to node type edge counts) by running Cypher count queries against registered Neo4j
 * databases, and caches them in CountsCache entries keyed by graph name. Callers either copy
 * counts from a cached or serialized metadata object into a new one, or ask for a live recount,
 * which runs on a thread pool through ProcessCounts. A cron-scheduled callback recounts only
 * graphs whose Neo4j id-in-use counters differ from the ones stored with their cache entry. Each
 * full recount dispatches a CountsChangeEvent; handleEvent swaps the new entry into the cache and
 * saves it to the graph's SerializedStore. A per-entry running flag, checked and set under the
 * instance lock, keeps at most one background recount per graph.
 */
package com.g1.dcg.graph.neo4j.util;

import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.SerializedStore;
import com.g1.dcg.graph.metadata.impl.ToNodesImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.neo4j.NeoUtils;
import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.api.scheduling.ScheduleCallback;
import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.jmx.Kernel;
import org.neo4j.jmx.impl.JmxKernelExtension;
import org.neo4j.kernel.internal.GraphDatabaseAPI;
import org.neo4j.management.Neo4jManager;

public class GraphCounterManagerImpl implements GraphCounterManager,
        ScheduleCallback, ProductEventListener {

    private static final Log log = LogFactory
            .getLog(GraphCounterManagerImpl.class);

    /**
     * Delays the first scheduled callback run after start, so the cron job does not fire before
     * graphs have had time to register.
     */
    private final int UPDATE_DELAY_MINUTES = 2;

    /**
     * Timeout passed to GraphDatabaseService.isAvailable; a graph not ready within it is skipped
     * silently, leaving all counts unchanged.
     */
    private final int WAIT_FOR_GRAPH = 500; //in milliseconds


    private GraphEngineSettingsManager graphEngineSettingsManager;

    private ProductScheduleManager productScheduleManager;

    private ProductEventManager productEventManager;


    public void setProductScheduleManager(
            ProductScheduleManager productScheduleManager) {
        this.productScheduleManager = productScheduleManager;
    }

    public void setGraphEngineSettingsManager(
            GraphEngineSettingsManager graphEngineSettingsManager) {
        this.graphEngineSettingsManager = graphEngineSettingsManager;
    }

    /**
     * Registering here means events for CountsChangeEvent reach handleEvent as soon as the manager
     * is wired, including the events this class dispatches itself from update.
     */
    public void setProductEventManager(ProductEventManager productEventManager) {
        this.productEventManager = productEventManager;
        this.productEventManager.registerListener(CountsChangeEvent.class, this);
    }

    /**
     * Graph name to CountsCache, which bundles the metadata whose counts are kept, the running
     * flag for background recounts and the id-in-use counters used by isChanged.
     */
    private ConcurrentHashMap<String, CountsCache> graphMetadataImplCache = new ConcurrentHashMap<>();

    /**
     * Only graphs registered here are ever queried; every counting path returns early or skips
     * work when the name is missing.
     */
    private ConcurrentHashMap<String, GraphDatabaseService> graphCache = new ConcurrentHashMap<>();

    /**
     * Persisted metadata per graph: addToCache reads counts from it for a first-time graph, and
     * handleEvent overwrites and saves it after each recount.
     */
    private ConcurrentHashMap<String, SerializedStore> serializedStoreCache ;

    /**
     * Future of the background recount per graph, kept so closeGraph can cancel it; ProcessCounts
     * removes its own entry when done.
     */
    private ConcurrentHashMap<String, Future<String>> updateThreads = new ConcurrentHashMap<>();

    private ExecutorService executorService;

    public void setGraph(String graphName, GraphDatabaseService graph) {
        graphCache.put(graphName, graph);
    }

    @Override
    public void setSerializedStore(String graphName,
                                   SerializedStore serializedStore) {
        serializedStoreCache.put(graphName, serializedStore);
    }

    public GraphCounterManagerImpl() {
        serializedStoreCache = new ConcurrentHashMap<>();
        // A cached pool creates threads on demand; the running flag limits it to one recount task
        // per graph at a time.
        executorService = Executors.newCachedThreadPool();
    }

    /**
     * Needs graphEngineSettingsManager and productScheduleManager set beforehand, since both are
     * dereferenced without null checks.
     */
    public void start() {
        // stop the executor on JVM termination
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));

        // The schedule starts UPDATE_DELAY_MINUTES from now, e.g. a start at 10:00 gives a first
        // possible run at 10:02, and then repeats on the cron expression from the engine settings.
        ScheduleCondition schedule = new ScheduleCondition();
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, UPDATE_DELAY_MINUTES);
        schedule.setStartDate(now.getTime());
        schedule.setCronExpression(graphEngineSettingsManager
                .getMetadataCountsUpdateCron());

        try {
            // The scheduler calls back into callback with the given context; a scheduling failure
            // is only logged, so the manager still works without periodic recounts.
            productScheduleManager.scheduleCallback(
                    "NA.counterManager", schedule, "");
        } catch (ScheduleException e) {
            log.warn("Exception while scheduling counts updates backup: ", e);
        }
    }

    /**
     * Runs from the shutdown hook and may also be called directly; a second call just repeats
     * shutdown and the wait.
     */
    public void stop() {
        // Gracefully shut down the executor, forcing it after a timeout
        if (executorService != null) {
            executorService.shutdown();
            try {
                // Running recounts get up to five seconds to finish; after that, shutdownNow
                // interrupts them.
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status so the caller can still see that the wait was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * For a cached graph, copies counts from the cached metadata into the given object, refreshes
     * node and edge totals live and makes that object the cached metadata; for a new graph,
     * addToCache seeds it instead.
     */
    @Override
    public void updateCounters(String graphName,
                               GraphMetadataImpl graphMetadata) {
        if (graphMetadataImplCache.containsKey(graphName)) {
            update(graphName, graphMetadataImplCache.get(graphName).getMetadata(), graphMetadata, true);
        } else {
            // Unlike the cached branch, this does not query the database unless serialized
            // metadata exists for the graph.
            addToCache(graphName, graphMetadata);
        }
    }

    /**
     * Copies counts from the cache only, with notify false: no live query runs and the cache keeps
     * its old metadata object; an uncached graph leaves the given metadata untouched.
     */
    @Override
    public void updateCashedCounters(String graphName,
                                     GraphMetadataImpl graphMetadata) {
        if (graphMetadataImplCache.containsKey(graphName)) {
            update(graphName, graphMetadataImplCache.get(graphName).getMetadata(), graphMetadata, false);
        }
    }

    /**
     * Runs the full recount on the caller's thread, bypassing the running flag, and dispatches a
     * CountsChangeEvent if the recount completes.
     */
    @Override
    public void updateDatabaseCounters(String graphName, GraphMetadataImpl graphMetadata) {
        update(graphName, graphMetadata);
    }

    /**
     * Refreshes only node and edge totals live on the given metadata, leaving property and pair
     * counts as they are, then reports those two totals.
     */
    @Override
    public GraphCounts getCounters(String graphName,
                                   GraphMetadataImpl graphMetadata) {
        GraphCounts counts = new GraphCounts();
        updateCounts(graphName, graphMetadata);
        // The name in the result comes from the metadata object, not from the graphName argument.
        counts.setGraphName(graphMetadata.getGraphName());
        // getting node and edge counts first
        counts.setNodeCount(graphMetadata.getNodeCount());
        counts.setEdgeCount(graphMetadata.getEdgeCount());
        // cache the metadata if it is not cached yet
        if (!graphMetadataImplCache.containsKey(graphName)) {
            graphMetadataImplCache.put(graphName, new CountsCache(graphName, graphMetadata));
        }
        return counts;
    }

    /**
     * Cancelling with interruption stops a recount still queued or blocked; afterwards, no map
     * refers to the graph, so later recounts and callbacks skip it.
     */
    @Override
    public void closeGraph(String graphName) {
        Future<String> future = updateThreads.remove(graphName);
        if (future != null) {
            future.cancel(true);
        }
        graphCache.remove(graphName);
        graphMetadataImplCache.remove(graphName);
        serializedStoreCache.remove(graphName);
    }

    /**
     * Synchronized so the check of the running flag and its setting cannot interleave with
     * callback, handleEvent or the flag clearing in ProcessCounts.
     */
    @Override
    public synchronized void refreshCounters(String graphName,
                                             GraphMetadataImpl graphMetadata) {
        if (!graphMetadataImplCache.containsKey(graphName)) {
            graphMetadataImplCache.put(graphName, new CountsCache(graphName, graphMetadata));
        }
        // A recount already in progress will update the cached metadata, so a second request is
        // dropped rather than queued.
        if (graphMetadataImplCache.get(graphName).isUpdateRunning()) {
            return;
        }

        // A recount is submitted whenever the graph is registered through setGraph: the writing
        // stages call this after a write, and a delete need not change the id-usage counters.
        if (graphCache.containsKey(graphName)) {
            graphMetadataImplCache.get(graphName).setUpdateRunning(true);
            // Recounts the cached metadata object; the graphMetadata argument is only used when it
            // had to be added to the cache just above.
            ProcessCounts processCounts = new ProcessCounts(this,
                    graphMetadataImplCache.get(graphName).getMetadata(), graphName);
            updateThreads.put(graphName, executorService.submit(processCounts));
        }
    }

    /**
     * Scheduled entry point: recounts only entries that are idle, belong to a registered graph and
     * whose id-in-use counters changed since the entry was built.
     */
    public synchronized void callback(Serializable context) {
        log.debug("Update all metadata counters");
        try {
            Map<String, ProcessCounts> processCounts = new HashMap<>();
            for (Map.Entry<String, CountsCache> metadata : graphMetadataImplCache
                    .entrySet()) {
                if (!metadata.getValue().isUpdateRunning()) {
                    // check graph existence
                    if (graphCache.containsKey(metadata.getKey())) {
                        // For an entry built without a registered graph, the stored counters were
                        // never set from the database, so the outcome depends on CountsCache's
                        // initial values.
                        if (isChanged(metadata.getKey())) {
                            metadata.getValue().setUpdateRunning(true);
                            processCounts.put(metadata.getKey(), new ProcessCounts(this,
                                    metadata.getValue().getMetadata(), metadata.getKey()));
                        }
                    }
                }
            }
            // Tasks are submitted only after the scan, and each running flag was set during the
            // scan, so a second callback cannot pick the same graph.
            for (Map.Entry<String, ProcessCounts> task : processCounts.entrySet()) {
                updateThreads.put(task.getKey(), executorService.submit(task.getValue()));
            }
        } catch (Exception e) {
            log.warn("Error update all metadata counters" + e);
        }
        log.debug("Finish update all metadata counters");
    }

    @Override
    public synchronized void handleEvent(Serializable event) {
        try {
            // Other event types reach this listener only if registered elsewhere; they are
            // ignored.
            if (!(event instanceof CountsChangeEvent)) return;
            CountsChangeEvent changeEvent = (CountsChangeEvent) event;
            String modelName = changeEvent.getModelName();
            log.debug("Handle Counts Change Event for model: " + modelName);
            if (graphMetadataImplCache.containsKey(modelName)) {
                if (graphMetadataImplCache.get(modelName).isUpdateRunning()) {
                    log.debug("Count upgrade for model : " + modelName + " still running");
                    // The flag moves to the new entry; ProcessCounts.call clears it when done.
                    changeEvent.getCountsCache().setUpdateRunning(true);
                }
            }
            // The entry from the event replaces the old one outright, so the id-in-use counters it
            // carries become the baseline for the next isChanged check.
            graphMetadataImplCache.put(changeEvent.getModelName(),
                    changeEvent.getCountsCache());

            // Persists the recounted metadata only for graphs that registered a SerializedStore;
            // others keep their counts in memory only.
            if (serializedStoreCache.containsKey(changeEvent.getModelName())) {
                serializedStoreCache.get(changeEvent.getModelName()).setGraphMetadata(changeEvent.getCountsCache().getMetadata());
                serializedStoreCache.get(changeEvent.getModelName()).save();
            }
        } catch (Exception e) {
            log.warn("Error to handler CountsChangeEvent " + e.getLocalizedMessage());
        }
    }

    /**
     * Background recount task: runs the full update on the cached metadata, then clears the
     * graph's running flag and drops its future, which lets callback or refreshCounters start a
     * new recount.
     */
    static class ProcessCounts implements Callable<String> {

        private GraphCounterManagerImpl graphCounterManager;
        private GraphMetadataImpl graphMetadata;
        private String graphName;

        ProcessCounts(
                GraphCounterManagerImpl graphCounterManager,
                GraphMetadataImpl graphMetadata,
                String graphName) {
            this.graphCounterManager = graphCounterManager;
            this.graphMetadata = graphMetadata;
            this.graphName = graphName;
        }

        @Override
        public String call() {
            Date start = new Date();
            log.debug("Start updating all metadata counters for model " + graphName);
            // update may dispatch a CountsChangeEvent, so handleEvent can replace the cache entry
            // before the flag below is cleared.
            graphCounterManager.update(graphName, graphMetadata);
            // Elapsed time is whole seconds by integer division, e.g. 125400 ms reports 125 s.
            log.debug("Finish updating all metadata counters for model "
                    + graphName + ". Time to update " + ((new Date().getTime() - start.getTime()) / 1000) + " s");
            // The cache entry for this graph must still exist here: closeGraph cancels the task
            // and removes the entry, so a task that completes after closeGraph would throw on the
            // null entry and leave the updateThreads removal below unrun.
            // Under the lock handleEvent holds, so a change event checked while the flag was set
            // cannot put back an entry marked running after the flag is cleared.
            synchronized (graphCounterManager) {
                graphCounterManager.graphMetadataImplCache.get(graphName).setUpdateRunning(false);
            }
            graphCounterManager.updateThreads.remove(graphName);
            return graphName;
        }
    }

    // full set of counters
    private void update(String graphName, GraphMetadataImpl graphMetadata) {
        // Full recount of every count in the metadata object, written in place; an unregistered or
        // unavailable graph leaves everything unchanged and no event is sent.
        GraphDatabaseService graph = getGraph(graphName);
        if (graph == null) {
            return;
        }
        // wait for the graph to become available
        if (!graph.isAvailable(WAIT_FOR_GRAPH)) {
            return;
        }
        // Totals are built only from the per-type and per-label counts that returned a row.
        long nodeCount = 0;
        long edgeCount = 0;
        try {
            // node types
            Map<String, Long> totalPropertyCounts = new HashMap<>();

            // Each count query runs in its own short transaction, so one slow type does not hold a
            // transaction open across the whole recount.
            for (Map.Entry<String, NodeTypeImpl> type : graphMetadata.getNodeTypes().entrySet()) {
                try (Transaction transaction = graph.beginTx()) {
                    // node count
                    String query = "MATCH (n:" + NeoUtils.quoteIdentifier(type.getValue().getType()) + ") RETURN count(n) as count";

                    // The identifier is backtick-quoted by NeoUtils, so a type name with spaces or
                    // reserved words still forms a valid label.
                    try (Result result = graph.execute(query)) {
                        if (result.hasNext()) {
                            type.getValue().setCount((Long) result.next().get("count"));
                            nodeCount += type.getValue().getCount();
                        }
                    }
                    transaction.success();
                }
                // properties
                for (Map.Entry<String, GraphPropertyImpl> property : type.getValue().getProperties().entrySet()) {
                    // Counts nodes of this type having the property; the same property name may
                    // appear under several types.
                    try (Transaction transaction = graph.beginTx()) {
                        // count of nodes having the property
                        String query = "MATCH (n:" + NeoUtils.quoteIdentifier(type.getValue().getType()) + ") WHERE exists(n." + NeoUtils.quoteIdentifier(property.getValue().getName()) + ") RETURN count(n) as count";
                        try (Result result = graph.execute(query)) {
                            if (result.hasNext()) {
                                long count = ((Long) result.next().get("count"));
                                // The per-type count is stored on the type's property, while the
                                // merge below builds the graph-wide sum, e.g. a property counted 3
                                // on type A and 5 on type B gives a global 8.
                                property.getValue().setCount(count);
                                // update global property count
                                totalPropertyCounts.merge(property.getValue().getName(), count, Long::sum);
                            }
                        }
                        transaction.success();
                    }
                }
            }
            // Every per-type count has been written before the graph-wide node total is stored.
            graphMetadata.setNodeCount(nodeCount);
            // update global node properties
            totalPropertyCounts.forEach((name, total) -> {
                ((TypedGraphPropertyImpl) graphMetadata.getNodeProperties().get(name)).setCount(total);
            });

            // Reset so edge property totals do not include node property sums.
            totalPropertyCounts = new HashMap<>();
            // edge labels
            for (Map.Entry<String, EdgeLabelImpl> label : graphMetadata
                    .getEdgeLabels().entrySet()) {
                try (Transaction transaction = graph.beginTx()) {
                    // Counts every relationship with this label regardless of the node types at
                    // either end.
                    String query = "MATCH ()-[r:" + NeoUtils.quoteIdentifier(label.getValue().getLabel()) + "]->() RETURN count(*) as count";
                    try (Result result = graph.execute(query)) {
                        if (result.hasNext()) {
                            label.getValue().setCount((Long) result.next()
                                    .get("count"));
                            edgeCount += label.getValue().getCount();
                        }
                    }
                    transaction.success();
                }
                // Recounts only the from/to node type pairs already present in the label's count
                // maps; pairs not listed there are never discovered here.
                for (Map.Entry<String, ToNodesImpl> nt :
                        label.getValue().getToNodesMap().entrySet()) {
                    for (Map.Entry<String, Long> toNt :
                            nt.getValue().getCountMap().entrySet()) {
                        try (Transaction transaction = graph.beginTx()) {
                            // As in the other queries, the node types here are
                            // backtick-quoted.
                            String query = "MATCH (:" + NeoUtils.quoteIdentifier(nt.getKey()) + ")-[r:" + NeoUtils.quoteIdentifier(label.getValue().getLabel()) + "]->(:" + NeoUtils.quoteIdentifier(toNt.getKey()) + ") RETURN count(*) as count";
                            try (Result result = graph.execute(query)) {
                                if (result.hasNext()) {
                                    // Replaces the value held by the map entry, so the label's
                                    // count map itself carries the new pair count.
                                    toNt.setValue(((Long) result.next().get("count")));
                                }
                            }
                            transaction.success();
                        }
                    }
                }
                for (Map.Entry<String, GraphPropertyImpl> property : label
                        .getValue().getProperties().entrySet()) {
                    try (Transaction transaction = graph.beginTx()) {
                        // Counts relationships of this label having the property, using the same
                        // per-label plus global-sum scheme as node properties.
                        String query = "MATCH ()-[r:" + NeoUtils.quoteIdentifier(label.getValue().getLabel()) + "]->() WHERE exists(r." + NeoUtils.quoteIdentifier(property.getValue().getName()) + ") RETURN count(*) as count";
                        try (Result result = graph.execute(query)) {
                            if (result.hasNext()) {
                                long count = ((Long) result.next().get("count"));
                                property.getValue().setCount(count);
                                // update global property count
                                totalPropertyCounts.merge(property.getValue().getName(), count, Long::sum);
                            }
                        }
                        transaction.success();
                    }
                }

            }
            // The edge total is the sum of per-label counts, so relationships with a label missing
            // from the metadata are not counted.
            graphMetadata.setEdgeCount(edgeCount);
            // update global edge properties
            totalPropertyCounts.forEach((name, total) -> {
                ((TypedGraphPropertyImpl) graphMetadata.getEdgeProperties().get(name)).setCount(total);
            });

            // The event carries a new CountsCache with the current id-in-use counters, which
            // handleEvent installs as the graph's cache entry.
            if (productEventManager != null) {
                // notify listeners of the changed counts
                CountsChangeEvent changeEvent = new CountsChangeEvent(graphName,
                        createCountCache(graphName, graphMetadata));
                productEventManager.dispatch(changeEvent);
            }

        } catch (Exception e) {
            // Any failure stops the recount and skips the event; counts already written before the
            // failure stay in the metadata.
            log.warn("Error query metadata counters " + e.getMessage());
        }
    }

    // copy counters from cached metadata
    private void update(String graphName, GraphMetadataImpl graphMetadataCached,
                        GraphMetadataImpl graphMetadata, boolean notify) {
        // Copies counts from graphMetadataCached into graphMetadata by matching keys; only entries
        // found in both take cached values.
        long nodeCount = 0;
        long edgeCount = 0;
        // A node type missing from the cached metadata keeps its current count but is left out of
        // the node total.
        for (Map.Entry<String, NodeTypeImpl> type : graphMetadata.getNodeTypes().entrySet()) {
            if (graphMetadataCached.getNodeTypes().containsKey(type.getKey())) {
                long count = graphMetadataCached.getNodeTypes().get(type.getKey()).getCount();
                nodeCount += count;
                graphMetadata.getNodeTypes().get(type.getKey()).setCount(count);
                for (Map.Entry<String, GraphPropertyImpl> property : type.getValue().getProperties().entrySet()) {
                    if (graphMetadataCached.getNodeTypes().get(type.getKey()).getProperties().containsKey(property.getKey())) {
                        // The graph-wide property count is read from the cached node properties by
                        // property name, not summed across types as in the full recount.
                        count = graphMetadataCached.getNodeProperties().get(property.getValue().getName()).getCount();
                        graphMetadata.getNodeProperties().get(property.getValue().getName()).setCount(count);

                        // The per-type property count is copied separately, from the matching type
                        // in the cached metadata.
                        count = graphMetadataCached.getNodeTypes().get(type.getKey()).getProperties().get(property.getKey()).getCount();
                        graphMetadata.getNodeTypes().get(type.getKey()).getProperties().get(property.getKey()).setCount(count);
                    }
                }
            }
        }
        // Sum of copied counts only, e.g. cached types A=10 and B=4 with a new type C give 14.
        graphMetadata.setNodeCount(nodeCount);
        // Graph-wide edge property counts are rebuilt as sums over labels, e.g. a property counted
        // 4 on label X and 6 on label Y gives 10.
        Map<String, Long> edgePropertyTotals = new HashMap<>();
        for (Map.Entry<String, EdgeLabelImpl> label : graphMetadata.getEdgeLabels().entrySet()) {
            if (graphMetadataCached.getEdgeLabels().containsKey(label.getKey())) {
                long count = graphMetadataCached.getEdgeLabels().get(label.getKey()).getCount();
                edgeCount += count;
                graphMetadata.getEdgeLabels().get(label.getKey()).setCount(count);
                for (Map.Entry<String, ToNodesImpl> nt : label.getValue().getToNodesMap().entrySet()) {
                    if (graphMetadataCached.getEdgeLabels().get(label.getKey()).getToNodesMap().containsKey(nt.getKey())) {
                        // Only pairs present in both the new and the cached count maps take the
                        // cached value; new pairs keep theirs.
                        for (Map.Entry<String, Long> toNt : nt.getValue().getCountMap().entrySet()) {
                            if (graphMetadataCached.getEdgeLabels().get(label.getKey()).getToNodesMap().get(nt.getKey())
                                    .getCountMap().containsKey(toNt.getKey())) {
                                count = graphMetadataCached.getEdgeLabels().get(label.getKey()).getToNodesMap().get(nt.getKey())
                                        .getCountMap().get(toNt.getKey());
                                // Writes into the entry of the new metadata's count map, not the
                                // cached one.
                                toNt.setValue(count);
                            }
                        }
                    }
                }
                for (Map.Entry<String, GraphPropertyImpl> property : label.getValue().getProperties().entrySet()) {
                    // Counts only properties present under the same label in both metadata objects
                    // feed the global sum; other global edge properties keep their values.
                    if (graphMetadataCached.getEdgeLabels().get(label.getKey()).getProperties().containsKey(property.getKey())) {
                        count = graphMetadataCached.getEdgeLabels().get(label.getKey()).getProperties().get(property.getKey()).getCount();
                        // Global edge property counts are summed across labels, as in the full
                        // recount.
                        edgePropertyTotals.merge(property.getValue().getName(), count, Long::sum);
                        graphMetadata.getEdgeLabels().get(label.getKey()).getProperties().
                                get(property.getKey()).setCount(count);
                    }
                }
            }
        }
        edgePropertyTotals.forEach((name, total) -> graphMetadata.getEdgeProperties().get(name).setCount(total));
        graphMetadata.setEdgeCount(edgeCount);
        // Only with notify: node and edge totals are refreshed live from the database, then this
        // metadata object becomes the one the cache holds and future recounts update.
        if (notify) {
            updateCounts(graphName, graphMetadata);
            if (graphMetadataImplCache.containsKey(graphName)) {
                CountsCache cache = graphMetadataImplCache.get(graphName);
                // Swapping the metadata into the existing entry keeps its running flag and stored
                // id-in-use counters.
                cache.setMetadata(graphMetadata);
                graphMetadataImplCache.put(graphName, cache);
            } else {
                graphMetadataImplCache.put(graphName, new CountsCache(graphName, graphMetadata));
            }
        }
    }

    /**
     * Returns null for an unregistered or closed graph; callers treat that as nothing to count.
     */
    private GraphDatabaseService getGraph(String graphName) {
        return graphCache.get(graphName);
    }


    // cache metadata together with the Neo4j id usage counters
    private CountsCache createCountCache(
            String graphName, GraphMetadataImpl graphMetadata) {
        // Without a registered graph, the entry carries only the metadata and its id-in-use
        // counters stay unset.
        CountsCache result = new CountsCache(graphName, graphMetadata);
        GraphDatabaseService graph = getGraph(graphName);
        if (graph != null) {
            GraphDatabaseAPI nativeGraph = (GraphDatabaseAPI) graph;
            // Reads the Kernel management bean through the database's dependency resolver, then
            // builds a Neo4jManager to reach the primitives bean.
            Kernel kernel = nativeGraph.getDependencyResolver()
                    .resolveDependency(JmxKernelExtension.class)
                    .getSingleManagementBean(Kernel.class);
            Neo4jManager manager = new Neo4jManager(kernel);
            // These four id-in-use counters are the snapshot that isChanged later compares
            // against.
            result.setNumberOfNodeIdsInUse(manager.getPrimitivesBean()
                    .getNumberOfNodeIdsInUse());
            result.setNumberOfRelationshipIdsInUse(manager.getPrimitivesBean()
                    .getNumberOfRelationshipIdsInUse());
            result.setNumberOfPropertyIdsInUse(manager.getPrimitivesBean()
                    .getNumberOfPropertyIdsInUse());
            result.setNumberOfRelationshipTypeIdsInUse(manager.getPrimitivesBean().
                    getNumberOfRelationshipTypeIdsInUse());
        }
        return result;
    }

    // change detection based on the Neo4j id usage counters
    private boolean isChanged(String graphName) {
        // Any differing id-in-use counter counts as a change; the counters can stay equal across
        // edits that reuse ids.
        GraphDatabaseService graph = getGraph(graphName);
        if (graph != null) {
            // Callers check the cache entry exists first; callback iterates the cache itself.
            CountsCache cache = graphMetadataImplCache.get(graphName);
            GraphDatabaseAPI nativeGraph = (GraphDatabaseAPI) graph;
            Kernel kernel = nativeGraph.getDependencyResolver()
                    .resolveDependency(JmxKernelExtension.class)
                    .getSingleManagementBean(Kernel.class);
            Neo4jManager manager = new Neo4jManager(kernel);
            // Compares the four stored counters with the live ones, e.g. stored node ids 1200
            // against a live 1205 gives true.
            return cache.getNumberOfNodeIdsInUse() != manager.getPrimitivesBean().
                    getNumberOfNodeIdsInUse() ||
                    cache.getNumberOfRelationshipIdsInUse() !=
                            manager.getPrimitivesBean().getNumberOfRelationshipIdsInUse()
                    || cache.getNumberOfPropertyIdsInUse() !=
                    manager.getPrimitivesBean().getNumberOfPropertyIdsInUse() ||
                    cache.getNumberOfRelationshipTypeIdsInUse() != manager.getPrimitivesBean()
                            .getNumberOfRelationshipTypeIdsInUse();
        }
        // An unregistered graph never reports a change, so callback never recounts it.
        return false;
    }


    // node and edge stats
    private void updateCounts(String graphName, GraphMetadataImpl graphMetadata) {
        // Lighter recount of only per-type node counts and per-label edge counts with their
        // totals; property and pair counts stay untouched.
        GraphDatabaseService graph = getGraph(graphName);
        if (graph == null) {
            return;
        }
        // wait for the graph to become available
        if (!graph.isAvailable(WAIT_FOR_GRAPH)) {
            return;
        }
        // Same per-query transaction scheme as the full recount; a type whose query returns no row
        // keeps its old count and adds nothing to the total.
        long nodeCount = 0;
        long edgeCount = 0;
        try {
            // node types
            for (Map.Entry<String, NodeTypeImpl> type : graphMetadata.getNodeTypes().entrySet()) {
                try (Transaction transaction = graph.beginTx()) {
                    // node count
                    String query = "MATCH (n:" + NeoUtils.quoteIdentifier(type.getValue().getType()) + ") RETURN count(n) as count";

                    try (Result result = graph.execute(query)) {
                        if (result.hasNext()) {
                            type.getValue().setCount((Long) result.next().get("count"));
                            nodeCount += type.getValue().getCount();
                        }
                    }
                    transaction.success();
                }

            }
            // The node total is stored before the edge queries run, so a failure among edge labels
            // keeps the new node total.
            graphMetadata.setNodeCount(nodeCount);

            // edge labels
            for (Map.Entry<String, EdgeLabelImpl> label : graphMetadata.getEdgeLabels().entrySet()) {
                try (Transaction transaction = graph.beginTx()) {
                    String query = "MATCH ()-[r:" + NeoUtils.quoteIdentifier(label.getValue().getLabel()) + "]->() RETURN count(*) as count";
                    try (Result result = graph.execute(query)) {
                        if (result.hasNext()) {
                            label.getValue().setCount((Long) result.next()
                                    .get("count"));
                            edgeCount += label.getValue().getCount();
                        }
                    }
                    transaction.success();
                }
            }
            // Reached only if all edge queries succeed; otherwise the previous edge total remains.
            graphMetadata.setEdgeCount(edgeCount);
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers such as getCounters still return
            // whatever counts the metadata holds.
            log.error("Error update node/edge counters " + e.getMessage());
        }
    }

    // initial update for cached metadata
    private void addToCache(String graphName, GraphMetadataImpl graphMetadata) {
        // With a serialized store, the copy path runs with notify, which also refreshes totals
        // live and puts the metadata into the cache.
        if (serializedStoreCache.containsKey(graphName)) {
            // take counters from the serialized metadata
            update(graphName, serializedStoreCache.get(graphName).getGraphMetadata(),
                    graphMetadata, true);
        } else {
            // Without a serialized store, the metadata is cached as given, with no counts copied
            // or queried.
            graphMetadataImplCache.put(graphName, new CountsCache(graphName, graphMetadata));
        }

    }
}
