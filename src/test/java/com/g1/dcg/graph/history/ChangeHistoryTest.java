package com.g1.dcg.graph.history;

import static org.junit.Assert.assertEquals;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.GraphEngine.AccessMode;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphManagerImpl;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.audit.GraphAuditEventManager;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.DcgEdgeIdentifier;
import com.g1.dcg.graph.operations.DcgNodeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperations;
import com.g1.dcg.graph.operations.RemoveOperation;
import com.g1.dcg.graph.settings.Setting;
import com.g1.dcg.graph.settings.SettingsManager;
import com.g1.dcg.graph.stream.AuditRestService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The change history (news feed) of entities, kept while history tracking is on.
 */
public class ChangeHistoryTest {

    private final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);
    private final GraphEngineFactory engine = ModuleContext.bean(GraphEngineFactory.class);

    @BeforeClass
    public static void trackHistory() {
        trackHistory(true);
    }

    @AfterClass
    public static void stopTrackingHistory() {
        trackHistory(false);
    }

    @Test
    public void historyListsTheChangesOfAnEntityNewestFirst() {
        String model = ModuleContext.newModelName("history");
        graphManager.createGraph(model);
        write(model, new AddOperation(new DcgNodeIdentifier("Person:ann", Map.of("score", 1, "city", "Oslo"))));
        write(model, new PropertyOperations(new NodeIdentifier("Person:ann")).addModifyOperation("score", 5).addRemoveOperation("city"));

        List<NodeChange> changes = graphManager.getNodeChanges(model, "Person:ann");

        assertEquals(Arrays.asList("Update [Delete city=Oslo, Update score: 1->5]", "Create [Create city=Oslo, Create score=1]"),
                describe(changes));
        assertEquals("admin", changes.get(0).username);
        assertEquals(Boolean.TRUE, ModuleContext.bean(AuditRestService.class).historyEnabled().getEntity());
    }

    @Test
    public void edgeChangesAreListedAndItsEndsShowInTheNewsFeed() {
        String model = ModuleContext.newModelName("history");
        graphManager.createGraph(model);
        write(model, new AddOperation(new DcgNodeIdentifier("Person:bo", Map.of("score", 1))));
        write(model, new AddOperation(new DcgNodeIdentifier("Person:cy", Map.of("score", 2))));
        write(model, new AddOperation(new DcgEdgeIdentifier(new NodeIdentifier("Person:bo"), new NodeIdentifier("Person:cy"), "knows",
                Map.of("since", 2020))));
        write(model, new PropertyOperations(new DcgEdgeIdentifier("Person:bo", "Person:cy", "knows", null)).addModifyOperation("since", 2021));
        write(model, new RemoveOperation(new DcgEdgeIdentifier("Person:bo", "Person:cy", "knows", null)));

        List<EdgeChange> edgeChanges = graphManager.getEdgeChanges(model, "Person:bo", "Person:cy", "knows", null);
        assertEquals(Arrays.asList("Delete []", "Update [Update since: 2020->2021]", "Create [Create since=2020]"),
                edgeChanges.stream().map(c -> c.eventType + " " + c.changes).collect(Collectors.toList()));
        List<String> feed = new ArrayList<>();
        graphManager.getNewsFeed(model, Collections.singletonList("Person:bo"), 10, null, null)
                .forEach(e -> feed.add(e.getChangeType() + " " + e.getStpId()));
        assertEquals(feed.toString(), "WatchedNode Person:bo", feed.get(0));
    }

    @Test
    public void keyedEdgeChangesKeepTheEdgeId() {
        String model = ModuleContext.newModelName("history");
        graphManager.createGraph(model);
        write(model, new AddOperation(new DcgNodeIdentifier("Person:di", Map.of("score", 1))));
        write(model, new AddOperation(new DcgNodeIdentifier("Person:ed", Map.of("score", 2))));
        write(model, new AddOperation(new DcgEdgeIdentifier(new NodeIdentifier("Person:di"), new NodeIdentifier("Person:ed"), "knows:k1",
                Map.of("since", 2020))));
        write(model, new PropertyOperations(new DcgEdgeIdentifier("Person:di", "Person:ed", "knows", "k1")).addModifyOperation("since", 2021));
        write(model, new PropertyOperations(new DcgEdgeIdentifier("Person:di", "Person:ed", "knows", "k1")).addModifyOperation("since", 2022));

        List<EdgeChange> edgeChanges = graphManager.getEdgeChanges(model, "Person:di", "Person:ed", "knows", "k1");
        assertEquals(Arrays.asList("knows:k1", "knows:k1", "knows:k1"),
                edgeChanges.stream().map(c -> c.stpId).collect(Collectors.toList()));
    }

    private static List<String> describe(List<NodeChange> changes) {
        return changes.stream().map(c -> c.eventType + " " + c.properties).collect(Collectors.toList());
    }

    private void write(String model, GraphOperation operation) {
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, AccessMode.SHARED_WRITE)) {
            graph.updateGraph(Collections.singletonList(operation));
        }
    }

    private static void trackHistory(boolean on) {
        ModuleContext.bean("NA.settingsManager", SettingsManager.class)
                .updateSettings(Collections.singletonList(new Setting(GraphAuditEventManager.TRACK_HISTORY, on, "boolean")));
    }
}
