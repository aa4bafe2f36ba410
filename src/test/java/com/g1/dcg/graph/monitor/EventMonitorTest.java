/*
 * Tests event monitors that fire on node and edge writes. A recording service registered once adds
 * "monitor:score" to calls for every data map it gets. Most monitors call it through a service
 * action, and fired drains calls before and after a write to get what that write set off. save and
 * delete go through refreshed, which waits until the model's monitors are reloaded. Each test
 * monitor on the shared model is removed after each test, and the tests that delete or restart a
 * model use a fresh model of their own.
 */
package com.g1.dcg.graph.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.GraphEngine.AccessMode;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphManagerImpl;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.monitor.notification.EmailAction;
import com.g1.dcg.graph.monitor.service.ServiceAction;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.DcgEdgeIdentifier;
import com.g1.dcg.graph.operations.DcgNodeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperations;
import com.g1.dcg.graph.silverlight.GraphManagerSilverlightConfigService;
import com.g1.dcg.graph.silverlight.GraphManagerSilverlightConfigServiceImpl;
import com.g1.dcg.graph.tinkerpop.expression.Condition;
import com.g1.dcg.graph.tinkerpop.expression.argument.Argument;
import com.g1.dcg.graph.tinkerpop.expression.argument.ItemPropertyArgument;
import com.g1.dcg.graph.tinkerpop.expression.argument.LiteralArgument;
import com.g1.dcg.graph.tinkerpop.expression.argument.SourceNodePropertyArgument;
import com.g1.dcg.graph.tinkerpop.expression.operator.Added;
import com.g1.dcg.graph.tinkerpop.expression.operator.Changed;
import com.g1.dcg.graph.tinkerpop.expression.operator.DecreasedBy;
import com.g1.dcg.graph.tinkerpop.expression.operator.DroppedBelow;
import com.g1.dcg.graph.tinkerpop.expression.operator.Equals;
import com.g1.dcg.graph.tinkerpop.expression.operator.Exceeded;
import com.g1.dcg.graph.tinkerpop.expression.operator.IncreasedBy;
import com.g1.dcg.graph.tinkerpop.expression.operator.Operator;
import com.pb.spectrum.api.product.service.ProductServiceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Event monitors on models written through the graph, as the licensed write operations do once
 * past their licence check. Most tests share one model and remove their monitors afterwards.
 */
public class EventMonitorTest {

    /**
     * The name the recording service is registered under; service actions use it to reach it.
     */
    private static final String SERVICE = "EventMonitorTestRecorder";
    /** "monitor:score" for each record the recording service got. */
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private static String shared;

    private final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);
    private final GraphEngineFactory engine = ModuleContext.bean(GraphEngineFactory.class);

    @BeforeClass
    public static void registerServiceAndModel() {
        // Records each data map it is given and returns the maps unchanged.
        ModuleContext.bean(ProductServiceManager.class).registerService(SERVICE, (dataMaps, options) -> {
            dataMaps.forEach(d -> calls.add(d.get("monitor") + ":" + d.get("score")));
            return dataMaps;
        });
        // One model for most tests; the after-test cleanup keeps its monitor list empty between
        // them.
        shared = ModuleContext.newModelName("monitor");
        ModuleContext.bean(GraphManagerImpl.class).createGraph(shared);
    }

    @After
    public void removeSharedModelMonitors() {
        // Each delete waits for the reload too, so the next test starts with no monitors firing.
        for (String name : graphManager.listMonitorNames(shared)) {
            delete(shared, name);
        }
    }

    @Test
    public void changeSendsNotification() throws Exception {
        // This monitor has only an email action; the subject and body templates use the changed
        // node and the model name.
        NodeMonitor monitor = monitor("scoreChanged", condition(Condition.CONNECTOR_NULL, "score", new Changed(), null));
        monitor.actions.add(new EmailAction(Arrays.asList("ops@example.com"), "Score of ${itemAfter.getName()}",
                "now ${itemAfter.getProperty('score')} in ${modelName}"));
        save(shared, monitor);
        // The node starts at score 1, so setting 5 is a change that fires the monitor.
        addNode(shared, "Person:ann", 1);
        setProperty(shared, "Person:ann", "score", 5);

        // Email notifications are written to notifications.log in the directory named by the
        // hub.dir system property, and the test reads them back from there.
        String log = new String(Files.readAllBytes(new File(System.getProperty("hub.dir"), "notifications.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log, log.contains("To: ops@example.com"));
        assertTrue(log, log.contains("Subject: Score of ann"));
        assertTrue(log, log.contains("now 5 in " + shared));
    }

    @Test
    public void serviceActionCallsServiceWithMappedFields() {
        save(shared, recording("added", condition(Condition.CONNECTOR_NULL, "score", new Added(), null)));

        // Creating the node with score 7 fires Added and records the monitor's name with the new
        // score.
        assertEquals(set("added:7"), fired(() -> addNode(shared, "Person:bob", 7)));
    }

    @Test
    public void changeOperatorsFireOnTheirChangeOnly() {
        save(shared, recording("added", condition(Condition.CONNECTOR_NULL, "score", new Added(), null)));
        save(shared, recording("changed", condition(Condition.CONNECTOR_NULL, "score", new Changed(), null)));
        save(shared, recording("increasedBy3", condition(Condition.CONNECTOR_NULL, "score", new IncreasedBy(), "3")));
        save(shared, recording("decreasedBy3", condition(Condition.CONNECTOR_NULL, "score", new DecreasedBy(), "3")));
        save(shared, recording("exceeded10", condition(Condition.CONNECTOR_NULL, "score", new Exceeded(), "10")));
        save(shared, recording("droppedBelow0", condition(Condition.CONNECTOR_NULL, "score", new DroppedBelow(), "0")));

        // Creating the node fires only added; no other operator fires on a property that is new.
        assertEquals(set("added:5"), fired(() -> addNode(shared, "Person:cy", 5)));
        // 5 to 12 is a change, a rise of 7 (at least 3), and crosses 10.
        assertEquals(set("changed:12", "increasedBy3:12", "exceeded10:12"), fired(() -> setProperty(shared, "Person:cy", "score", 12)));
        // 12 to 13 rises by only 1 and was already above 10, so only changed fires.
        assertEquals(set("changed:13"), fired(() -> setProperty(shared, "Person:cy", "score", 13)));
        // 13 to -1 falls by 14 and crosses below 0.
        assertEquals(set("changed:-1", "decreasedBy3:-1", "droppedBelow0:-1"), fired(() -> setProperty(shared, "Person:cy", "score", -1)));
    }

    @Test
    public void conditionsJoinByTheirConnectorsAndRunOnlyWhenTheirPropertiesChange() {
        // both needs score changed and tier gold; either needs score to exceed 10 or tier to be
        // gold.
        save(shared, recording("both", condition(Condition.CONNECTOR_NULL, "score", new Changed(), null),
                condition(Condition.CONNECTOR_AND, "tier", new Equals(), "gold")));
        save(shared, recording("either", condition(Condition.CONNECTOR_NULL, "score", new Exceeded(), "10"),
                condition(Condition.CONNECTOR_OR, "tier", new Equals(), "gold")));
        addNode(shared, "Person:di", 1);

        // Only tier changes: both's score condition fails, and either fires through tier gold,
        // recording the current score of 1.
        assertEquals(set("either:1"), fired(() -> setProperty(shared, "Person:di", "tier", "gold")));
        // score 1 to 2 with tier gold: both now holds, and either holds through its OR branch
        // although 2 is not above 10.
        assertEquals(set("both:2", "either:2"), fired(() -> setProperty(shared, "Person:di", "score", 2)));
        // tier is still gold, yet neither fires, because the note change touches no property in
        // their conditions.
        assertEquals(set(), fired(() -> setProperty(shared, "Person:di", "note", "unrelated")));
        // Both properties change in one operation: tier is no longer gold, so both fails; either
        // fires because 2 to 20 exceeds 10.
        assertEquals(set("either:20"), fired(() -> setProperty(shared, "Person:di", "tier", "silver", "score", 20)));
    }

    @Test
    public void disabledOrDeletedMonitorDoesNotFire() {
        NodeMonitor disabled = recording("disabled", condition(Condition.CONNECTOR_NULL, "score", new Changed(), null));
        // A disabled monitor is still saved and listed, but it does not fire.
        disabled.enabled = false;
        save(shared, disabled);
        save(shared, recording("deleted", condition(Condition.CONNECTOR_NULL, "score", new Changed(), null)));
        save(shared, recording("kept", condition(Condition.CONNECTOR_NULL, "score", new Changed(), null)));
        delete(shared, "deleted");
        addNode(shared, "Person:ed", 1);

        assertEquals(set("kept:2"), fired(() -> setProperty(shared, "Person:ed", "score", 2)));
        // The deleted monitor is gone from the list, and the disabled one stays in it.
        assertEquals(set("disabled", "kept"), new TreeSet<>(graphManager.listMonitorNames(shared)));
    }

    @Test
    public void monitorIsStoredAndServedWithItsConditionsActionsAndPermissions() {
        // Saving and reading go through the config service, which wraps results in success flags
        // and return values.
        GraphManagerSilverlightConfigService service = ModuleContext.bean(GraphManagerSilverlightConfigServiceImpl.class);
        NodeMonitor monitor = recording("stored", condition(Condition.CONNECTOR_NULL, "score", new IncreasedBy(), "3"));
        monitor.runAsynchronously = true;
        // isSuccess is asserted inside the change so that refreshed still waits for the reload.
        refreshed(shared, () -> assertTrue(service.saveMonitor(shared, monitor).isSuccess()));

        assertEquals(Collections.singletonList("stored"), new ArrayList<>(service.listMonitorNames(shared).getReturnValues()));
        NodeMonitor stored = (NodeMonitor) service.listMonitors(shared).getEventMonitors().iterator().next();
        // The stored monitor gives back the same condition expression it was saved with.
        assertEquals(monitor.getConditionExpression(), stored.getConditionExpression());
        assertTrue(stored.runAsynchronously);
        ServiceAction action = (ServiceAction) stored.actions.iterator().next();
        assertEquals(SERVICE, action.serviceName);
        assertEquals(set("monitor", "score"), new TreeSet<>(action.fieldMappings.keySet()));
        MonitorPermissions permissions = service.getMonitorPermissions(shared).getReturnValue();
        assertEquals(Integer.valueOf(4), permissions.flag);
        MonitorFlag flag = permissions.monitorFlags.iterator().next();
        assertEquals("stored 15", flag.monitorName + " " + flag.flag);
    }

    @Test
    public void actionsRunAfterCommitOrOnAnotherThreadWhenAsked() throws Exception {
        NodeMonitor afterCommit = recording("afterCommit", condition(Condition.CONNECTOR_NULL, "score", new Changed(), null));
        // afterCommit runs its actions once the transaction completes; async runs them on another
        // thread.
        afterCommit.runAfterTransactionComplete = true;
        NodeMonitor async = recording("async", condition(Condition.CONNECTOR_NULL, "score", new Changed(), null));
        async.runAsynchronously = true;
        save(shared, afterCommit);
        save(shared, async);
        addNode(shared, "Person:hal", 1);

        // The records of these monitors may arrive after the write returns, so the loop polls
        // every 20 ms for up to 5 seconds until both are in.
        TreeSet<String> fired = fired(() -> setProperty(shared, "Person:hal", "score", 2));
        long end = System.currentTimeMillis() + 5000;
        while (fired.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            fired.addAll(drain());
        }
        assertEquals(set("afterCommit:2", "async:2"), fired);
    }

    @Test
    public void edgeMonitorSeesTheChangedEdgeAndItsSourceNode() {
        // The edge condition watches since on the relationship; the action sends since as monitor
        // and the source node's score as score.
        EdgeMonitor monitor = new EdgeMonitor();
        monitor.monitorName = "edge";
        EdgeCondition condition = new EdgeCondition();
        condition.connector = Condition.CONNECTOR_NULL;
        condition.argument1 = new ItemPropertyArgument("since");
        condition.conditionOperator = new Changed();
        monitor.edgeConditions.add(condition);
        Map<String, Argument> fields = new LinkedHashMap<>();
        fields.put("monitor", new ItemPropertyArgument("since"));
        fields.put("score", new SourceNodePropertyArgument("score"));
        monitor.actions.add(new ServiceAction(SERVICE, new LinkedHashMap<>(), fields));
        save(shared, monitor);
        addNode(shared, "Person:ida", 3);
        addNode(shared, "Person:jo", 4);
        // Ida knows Jo since 2020; ida, the source, has score 3.
        write(shared, new AddOperation(new DcgEdgeIdentifier(new NodeIdentifier("Person:ida"), new NodeIdentifier("Person:jo"),
                "knows", Map.of("since", 2020))));

        // since changes from 2020 to 2021, and the record joins that value with ida's score:
        // "2021:3".
        assertEquals(set("2021:3"), fired(() -> write(shared, new PropertyOperations(
                new DcgEdgeIdentifier("Person:ida", "Person:jo", "knows", null)).addModifyOperation("since", 2021))));
    }

    @Test
    public void failingActionFailsTheWrite() {
        NodeMonitor monitor = monitor("broken", condition(Condition.CONNECTOR_NULL, "score", new Changed(), null));
        // No service has this name, so running the action throws.
        monitor.actions.add(new ServiceAction("NoSuchService", new LinkedHashMap<>(), new LinkedHashMap<>()));
        save(shared, monitor);
        addNode(shared, "Person:kim", 1);
        try {
            // setProperty has to throw, and the exception names the missing service.
            setProperty(shared, "Person:kim", "score", 2);
            fail("write succeeded");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e), String.valueOf(e).contains("No service named NoSuchService"));
        }
    }

    @Test
    public void monitorsOfADeletedModelDoNotFireOnItsSuccessor() {
        // The model is deleted and then created again under the same name, with the monitor saved
        // only on the first one.
        String model = ModuleContext.newModelName("monitor");
        graphManager.createGraph(model);
        save(model, recording("gone", condition(Condition.CONNECTOR_NULL, "score", new Changed(), null)));
        graphManager.deleteGraph(model);
        graphManager.createGraph(model);
        addNode(model, "Person:fay", 1);

        // Nothing fires, because the monitor went with the deleted model.
        assertEquals(set(), fired(() -> setProperty(model, "Person:fay", "score", 2)));
    }

    @Test
    public void monitorsFireAgainAfterModelRestart() {
        String model = ModuleContext.newModelName("monitor");
        graphManager.createGraph(model);
        save(model, recording("restarted", condition(Condition.CONNECTOR_NULL, "score", new Changed(), null)));
        addNode(model, "Person:gus", 1);
        // Borrowing and then returnAndStopGraph stops the model; the next write borrows it again.
        engine.returnAndStopGraph(engine.borrowGraph(model, false, false, AccessMode.READ_ONLY));

        assertEquals(set("restarted:2"), fired(() -> setProperty(model, "Person:gus", "score", 2)));
    }

    private void save(String model, EventMonitor monitor) {
        refreshed(model, () -> graphManager.saveMonitor(model, monitor));
    }

    private void delete(String model, String name) {
        refreshed(model, () -> graphManager.deleteMonitor(model, name));
    }

    /**
     * Makes the change and waits until the model's listener has reloaded every monitor: the
     * refresh event that does it is delivered on another thread.
     */
    private void refreshed(String model, Runnable change) {
        // Keeps the monitor objects from before the change, so that == can tell when getMonitor
        // gives a reloaded object.
        Map<String, EventMonitor> before = new HashMap<>();
        graphManager.listMonitorNames(model).forEach(name -> before.put(name, graphManager.getMonitor(model, name)));
        change.run();
        // Covers names that were added as well as removed: a new name waits to move off null, and
        // a deleted name waits to move off its old object.
        Set<String> names = new HashSet<>(before.keySet());
        names.addAll(graphManager.listMonitorNames(model));
        // One 5 second deadline covers every name; the assertion fails the test once it passes.
        long end = System.currentTimeMillis() + 5000;
        for (String name : names) {
            while (graphManager.getMonitor(model, name) == before.get(name)) {
                assertTrue("monitor " + name + " not refreshed", System.currentTimeMillis() < end);
                Thread.yield();
            }
        }
    }

    private static TreeSet<String> set(String... values) {
        return new TreeSet<>(Arrays.asList(values));
    }

    /**
     * The calls of the recording service during the write.
     */
    private static TreeSet<String> fired(Runnable write) {
        // The first drain drops records left by earlier writes or by late asynchronous actions.
        drain();
        write.run();
        return drain();
    }

    private static TreeSet<String> drain() {
        // Copying a synchronized list iterates it, which needs its lock; the lock also keeps the
        // copy and clear together, so no record is lost between them.
        synchronized (calls) {
            TreeSet<String> result = new TreeSet<>(calls);
            calls.clear();
            return result;
        }
    }

    private static NodeMonitor monitor(String name, NodeCondition... conditions) {
        NodeMonitor monitor = new NodeMonitor();
        monitor.monitorName = name;
        monitor.nodeConditions.addAll(Arrays.asList(conditions));
        return monitor;
    }

    /**
     * A monitor whose action calls the recording service with its name and the score.
     */
    private static NodeMonitor recording(String name, NodeCondition... conditions) {
        NodeMonitor monitor = monitor(name, conditions);
        Map<String, Argument> fields = new LinkedHashMap<>();
        // The literal name gives each record its monitor's name, and score comes from the item
        // that changed.
        fields.put("monitor", new LiteralArgument(name));
        fields.put("score", new ItemPropertyArgument("score"));
        monitor.actions.add(new ServiceAction(SERVICE, new LinkedHashMap<>(), fields));
        return monitor;
    }

    private static NodeCondition condition(String connector, String property, Operator operator, String value) {
        NodeCondition condition = new NodeCondition();
        condition.connector = connector;
        condition.argument1 = new ItemPropertyArgument(property);
        condition.conditionOperator = operator;
        // Operators such as Changed and Added take no second argument, so a null value leaves it
        // unset.
        condition.argument2 = value == null ? null : new LiteralArgument(value);
        return condition;
    }

    private void addNode(String model, String stpId, Object score) {
        write(model, new AddOperation(new DcgNodeIdentifier(stpId, Map.of("score", score))));
    }

    /**
     * Adds or modifies the given properties of the node in one operation.
     */
    private void setProperty(String model, String stpId, Object... keysAndValues) {
        PropertyOperations operations = new PropertyOperations(new NodeIdentifier(stpId));
        // A read-only borrow tells whether each key already exists, and it ends before write
        // borrows again.
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, AccessMode.READ_ONLY)) {
            // Keys and values come in pairs: "tier", "silver", "score", 20 becomes two operations
            // on the one node.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                String key = (String) keysAndValues[i];
                if (graph.getNode(stpId, false).containsKey(key)) {
                    operations.addModifyOperation(key, keysAndValues[i + 1]);
                } else {
                    operations.addAddOperation(key, keysAndValues[i + 1]);
                }
            }
        }
        write(model, operations);
    }

    private void write(String model, GraphOperation operation) {
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, AccessMode.SHARED_WRITE)) {
            // Each call writes one operation in its own shared-write borrow.
            graph.updateGraph(Collections.singletonList(operation));
        }
    }
}
