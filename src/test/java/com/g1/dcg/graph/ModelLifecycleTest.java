/*
 * Tests creating, listing, counting, copying, clearing and deleting models through
 * GraphManagerImpl, and the argument checks of GraphEngineFactory.borrowGraph. Models come from
 * the CreatedModels rule, which deletes every name it handed out that still exists after each
 * test. Data is checked through nodeExists or through the counts of listGraphsWithCounts. Queries
 * and monitors are saved with the private helpers, so copy, clear and delete can be checked for
 * whether they keep them. The failure checks match parts of messages, which differ between
 * methods, such as "doesn't exist" and "does not exist", or "Model exists" and "model exists".
 */
package com.g1.dcg.graph;

import static com.g1.dcg.graph.CreatedModels.expectFailure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.monitor.NodeMonitor;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.query.NamedQueryEntity;
import com.g1.dcg.graph.query.model.CustomQueryModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;

public class ModelLifecycleTest {

    @Rule
    public CreatedModels models = new CreatedModels();

    private final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);
    private final GraphEngineFactory engine = ModuleContext.bean(GraphEngineFactory.class);

    @Test
    public void createListAndDelete() {
        String name = models.name("lifecycle");
        // The name comes from the rule, so the model is still deleted if an assertion fails before
        // deleteGraph.
        graphManager.createGraph(name);

        assertTrue(graphManager.listGraphs().contains(name));
        // findFirst().get() throws if the new model is missing from the listing with counts.
        GraphCounts counts = graphManager.listGraphsWithCounts().stream()
                .filter(c -> c.getGraphName().equals(name)).findFirst().get();
        // A new model starts with zero nodes.
        assertEquals(0, counts.getNodeCount());

        graphManager.deleteGraph(name);
        // After deletion the name is gone from the listing, and the rule finds nothing left to
        // delete.
        assertFalse(graphManager.listGraphs().contains(name));
    }

    @Test
    public void listWithCountsReflectsWrittenNodesAndEdges() {
        String name = modelWithTwoNodesAndAnEdge("counts");

        GraphCounts counts = countsOf(name);
        // Two nodes and one edge, as built by modelWithTwoNodesAndAnEdge.
        assertEquals(2, counts.getNodeCount());
        assertEquals(1, counts.getEdgeCount());

        // a model that is not running is counted from its stored metadata
        engine.returnAndStopGraph(engine.borrowGraph(name, false, false, GraphEngine.AccessMode.READ_ONLY));
        // Shows the stop took effect: the engine no longer lists the model among its graphs, so
        // the counts below cannot come from a running instance.
        assertFalse(engine.listGraphs().stream().anyMatch(g -> g.getName().equals(name)));
        counts = countsOf(name);
        assertEquals(2, counts.getNodeCount());
        assertEquals(1, counts.getEdgeCount());
    }

    @Test
    public void borrowRefusesContradictoryRequests() {
        String name = models.withNodes("borrow", "person:a");
        String missing = models.name("borrow-missing");

        // Each call passes a combination of flags and access mode that borrowGraph refuses, and
        // the message names the rule broken.
        expectFailure(() -> engine.borrowGraph(name, false, true, GraphEngine.AccessMode.SHARED_WRITE), "SHARED_WRITE with clearIfExists");
        expectFailure(() -> engine.borrowGraph(name, false, true, GraphEngine.AccessMode.READ_ONLY), "READ_ONLY with createIfMissing or clearIfExists");
        // INITIAL_LOAD of a missing model is refused when both flags are false.
        expectFailure(() -> engine.borrowGraph(missing, false, false, GraphEngine.AccessMode.INITIAL_LOAD), "only borrow model INITIAL_LOAD with createIfMissing");
        expectFailure(() -> engine.borrowGraph(missing, false, false, GraphEngine.AccessMode.LOCK_WRITE), "Model does not exist");
        // The refused borrows neither change the existing model nor create the missing one.
        assertTrue(graphManager.nodeExists(name, "person:a"));
        assertFalse(graphManager.graphExists(missing));
    }

    @Test
    public void graphStringOfABorrowedModelIsTheModels() {
        String name = models.withNodes("string", "person:a");
        // getGraphString, behind its licence check
        try (AutoReturningGraph graph = engine.borrowGraph(name, false, false, GraphEngine.AccessMode.READ_ONLY)) {
            // The borrowed graph's toString is the model name.
            assertEquals(name, graph.toString());
        }
    }

    @Test
    public void createFromCopiesTypesAndQueriesButNoData() {
        String source = modelWithTwoNodesAndAnEdge("from-source");
        saveQuery(source, "q1");
        String target = models.name("from-target");

        // With these flags the copy takes the node types and the saved queries but no nodes, as
        // the three assertions below check.
        graphManager.createGraphFrom(target, source, true, false);

        assertEquals(0, countsOf(target).getNodeCount());
        assertTrue(graphManager.getDetailedMetadata(target).getNodeTypes().stream()
                .anyMatch(t -> t.getType().equals("person")));
        assertTrue(graphManager.listNamedQueryNames(target).contains("q1"));
    }

    @Test
    public void cloneCopiesDataQueriesAndMonitors() {
        String source = modelWithTwoNodesAndAnEdge("clone-source");
        saveQuery(source, "q1");
        saveMonitor(source, "m1");
        String target = models.name("clone-target");

        // Unlike createGraphFrom, cloning copies the data as well: both nodes, the edge, the query
        // and the monitor.
        graphManager.cloneGraphFrom(target, source, true, true);

        assertTrue(graphManager.nodeExists(target, "person:a"));
        assertEquals(2, countsOf(target).getNodeCount());
        assertEquals(1, countsOf(target).getEdgeCount());
        assertTrue(graphManager.listNamedQueryNames(target).contains("q1"));
        assertTrue(graphManager.listMonitorNames(target).contains("m1"));
        // The source keeps its data after the clone.
        assertTrue(graphManager.nodeExists(source, "person:a"));
    }

    @Test
    public void clearRemovesDataButKeepsTypesQueriesAndMonitors() {
        String name = modelWithTwoNodesAndAnEdge("clear");
        saveQuery(name, "q1");
        saveMonitor(name, "m1");

        graphManager.clearGraph(name);

        assertFalse(graphManager.nodeExists(name, "person:a"));
        assertEquals(0, countsOf(name).getNodeCount());
        assertEquals(0, countsOf(name).getEdgeCount());
        // After clearing, the "person" type stays in the metadata even though no node of it is
        // left.
        assertTrue(graphManager.getDetailedMetadata(name).getNodeTypes().stream()
                .anyMatch(t -> t.getType().equals("person")));
        assertTrue(graphManager.listNamedQueryNames(name).contains("q1"));
        assertTrue(graphManager.listMonitorNames(name).contains("m1"));
    }

    @Test
    public void deleteTakesQueriesAndMonitorsAlong() {
        String name = models.name("delete-all");
        graphManager.createGraph(name);
        saveQuery(name, "q1");
        saveMonitor(name, "m1");

        graphManager.deleteGraph(name);
        // Recreating under the same name shows whether queries and monitors outlived the delete;
        // the empty lists show they were removed with the model.
        graphManager.createGraph(name);

        assertTrue(graphManager.listNamedQueryNames(name).isEmpty());
        assertTrue(graphManager.listMonitorNames(name).isEmpty());
    }

    @Test
    public void createRefusesExistingModelAndBlankName() {
        String name = models.name("exists");
        graphManager.createGraph(name);

        expectFailure(() -> graphManager.createGraph(name), "Model exists");
        // A blank name is refused before any model is made.
        expectFailure(() -> graphManager.createGraph(" "), "blank name");
    }

    @Test
    public void createFromAndCloneRefuseMissingSourceSameNameAndExistingTarget() {
        String source = models.name("refuse-source");
        graphManager.createGraph(source);
        String missing = models.name("refuse-missing");
        String other = models.name("refuse-other");
        graphManager.createGraph(other);

        // Source and target must differ; other + "x" is a name never created or registered with
        // the rule, so nothing is left to clean up.
        expectFailure(() -> graphManager.createGraphFrom(source, source, false, false), "should be different");
        expectFailure(() -> graphManager.createGraphFrom(missing, other + "x", false, false), "doesn't exist");
        expectFailure(() -> graphManager.createGraphFrom(other, source, false, false), "Model exists");
        // Cloning performs the same three checks as createGraphFrom, with its own wording of the
        // messages.
        expectFailure(() -> graphManager.cloneGraphFrom(source, source, false, false), "should be different");
        expectFailure(() -> graphManager.cloneGraphFrom(missing, other + "x", false, false), "does not exist");
        expectFailure(() -> graphManager.cloneGraphFrom(other, source, false, false), "model exists");
        // None of the refused calls created the target.
        assertFalse(graphManager.graphExists(missing));
    }

    @Test
    public void deleteAndClearRefuseMissingModel() {
        String missing = models.name("missing");

        expectFailure(() -> graphManager.deleteGraph(missing), "doesn't exist");
        // Clearing uses "does not exist" where deleting uses "doesn't exist".
        expectFailure(() -> graphManager.clearGraph(missing), "does not exist");
        assertFalse(graphManager.graphExists(missing));
    }

    @Test
    public void deleteAndClearRefusedWhileAWriterHoldsTheModel() throws Exception {
        String name = modelWithTwoNodesAndAnEdge("in-use");
        // borrowed signals that the writer holds the model; done lets the writer return it.
        CountDownLatch borrowed = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        ExecutorService writer = Executors.newSingleThreadExecutor();
        // The borrow runs on another thread, so this thread can try to delete and clear while a
        // SHARED_WRITE borrow is open; try-with-resources returns the graph once done is counted
        // down.
        Future<?> writing = writer.submit(() -> {
            try (AutoReturningGraph graph = engine.borrowGraph(name, false, false, GraphEngine.AccessMode.SHARED_WRITE)) {
                borrowed.countDown();
                done.await();
            }
            // Returning a value makes the lambda a Callable, which may throw the checked
            // InterruptedException of done.await().
            return null;
        });
        try {
            // Without this wait, deleteGraph could run before the borrow and succeed.
            borrowed.await();
            expectFailure(() -> graphManager.deleteGraph(name), "in use for write");
            expectFailure(() -> graphManager.clearGraph(name), "in use for write");
        } finally {
            // Done in finally, so the writer is released even when an expectation fails; otherwise
            // writing.get() would wait forever.
            done.countDown();
            // Waits until the borrow is returned before the rule deletes the model, and rethrows
            // any failure of the writer, wrapped in an ExecutionException.
            writing.get();
            writer.shutdown();
        }
        // The refused delete and clear left the data in place.
        assertTrue(graphManager.nodeExists(name, "person:a"));
    }

    private String modelWithTwoNodesAndAnEdge(String prefix) {
        String name = models.withNodes(prefix, "person:a");
        // Adds person:b with one edge, "knows:1", between person:b and person:a, which gives the 2
        // nodes and 1 edge that the count tests expect.
        graphManager.addNode(name, new HashMap<>(), "person:b", null, Collections.singletonList(
                new EdgeIdentifier("knows:1", new NodeIdentifier("person:b"), new NodeIdentifier("person:a"))));
        return name;
    }

    private void saveQuery(String model, String queryName) {
        NamedQueryEntity query = new NamedQueryEntity();
        query.customQuery = new CustomQueryModel();
        // Only the query's name is checked; any valid query body would do.
        query.customQuery.gremlin = "g.V()";
        graphManager.saveNamedQueryObject(model, queryName, query);
    }

    private void saveMonitor(String model, String monitorName) {
        NodeMonitor monitor = new NodeMonitor();
        monitor.monitorName = monitorName;
        graphManager.saveMonitor(model, monitor);
    }

    private GraphCounts countsOf(String name) {
        // get() throws NoSuchElementException when the model is not in the listing.
        return graphManager.listGraphsWithCounts().stream()
                .filter(c -> c.getGraphName().equals(name)).findFirst().get();
    }
}
