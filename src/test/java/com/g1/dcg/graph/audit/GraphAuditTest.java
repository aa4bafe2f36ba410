package com.g1.dcg.graph.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.GraphEngine.AccessMode;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphManagerImpl;
import com.g1.dcg.graph.ModuleContext;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.DcgNodeIdentifier;
import com.g1.dcg.graph.settings.Setting;
import com.g1.dcg.graph.settings.SettingsManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The audit log of models and their metadata, as the configuration services search it.
 */
public class GraphAuditTest {

    private final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);
    private final GraphEngineFactory engine = ModuleContext.bean(GraphEngineFactory.class);

    @Test
    public void modelEventsAreLoggedAndFoundNewestFirst() throws Exception {
        String model = ModuleContext.newModelName("audit");
        graphManager.createGraph(model);
        Thread.sleep(5);
        use(model, AccessMode.SHARED_WRITE);
        Thread.sleep(5);
        graphManager.deleteGraph(model);

        assertEquals(Arrays.asList("Delete", "Update", "Create"), events(graphManager.getGraphAuditLogEntryHistory(model, 0, 10, null, null)));
        assertEquals(3, graphManager.getGraphAuditLogEntryHistoryCount(model, null, null));
        LogEntry entry = graphManager.getGraphAuditLogEntryHistory(model, 0, 1, null, null).get(0);
        assertEquals(model, entry.objectId);
        assertEquals("admin", entry.username);
    }

    @Test
    public void metadataChangesAreLoggedForTheirModel() throws Exception {
        String model = ModuleContext.newModelName("audit");
        graphManager.createGraph(model);
        try (AutoReturningGraph graph = engine.borrowGraph(model, false, false, AccessMode.SHARED_WRITE)) {
            graph.updateGraph(Collections.singletonList(new AddOperation(new DcgNodeIdentifier("Person:ann", Map.of("age", 30)))));
        }

        List<LogEntry> entries = graphManager.getGraphMetadataAuditLogEntryHistory(model, 0, 0, null, null);
        List<String> created = entries.stream().filter(e -> "Create".equals(e.event))
                .map(e -> e.additional.get(GraphAuditField.METADATA_TYPE) + " " + e.additional.get(GraphAuditField.PROPERTY_TYPE))
                .sorted().collect(Collectors.toList());
        assertTrue(created.toString(), created.contains("Entity null"));
        assertTrue(created.toString(), created.stream().anyMatch(c -> c.startsWith("Property ")));
        assertTrue(entries.stream().allMatch(e -> model.equals(e.additional.get(GraphAuditField.MODEL))));
        assertEquals(entries.size(), graphManager.getGraphMetadataAuditLogEntryHistoryCount(model, null, null));
    }

    @Test
    public void readsAreLoggedOnlyWhenAskedAndNothingWhenAuditingIsOff() throws Exception {
        String model = ModuleContext.newModelName("audit");
        graphManager.createGraph(model);
        use(model, AccessMode.READ_ONLY);
        Thread.sleep(5);
        try {
            change(GraphAuditEventManager.INCLUDE_MODEL_READ_EVENTS, true);
            use(model, AccessMode.READ_ONLY);
            change(GraphAuditEventManager.CREATE_MODEL_AUDIT_LOGS, false);
            assertEquals(0, graphManager.getAuditingStatus() & 1);
            use(model, AccessMode.READ_ONLY);
            use(model, AccessMode.SHARED_WRITE);
        } finally {
            change(GraphAuditEventManager.CREATE_MODEL_AUDIT_LOGS, true);
            change(GraphAuditEventManager.INCLUDE_MODEL_READ_EVENTS, false);
        }

        assertEquals(Arrays.asList("Read", "Create"), events(graphManager.getGraphAuditLogEntryHistory(model, 0, 0, null, null)));
    }

    @Test
    public void searchPagesAndKeepsToTheDates() throws Exception {
        String model = ModuleContext.newModelName("audit");
        graphManager.createGraph(model);
        Thread.sleep(5);
        Date between = new Date();
        Thread.sleep(5);
        use(model, AccessMode.SHARED_WRITE);

        assertEquals(Arrays.asList("Create"), events(graphManager.getGraphAuditLogEntryHistory(model, 1, 5, null, null)));
        assertEquals(Arrays.asList("Update"), events(graphManager.getGraphAuditLogEntryHistory(model, 0, 5, between, null)));
        assertEquals(Arrays.asList("Create"), events(graphManager.getGraphAuditLogEntryHistory(model, 0, 5, null, between)));
        assertEquals(1, graphManager.getGraphAuditLogEntryHistoryCount(model, between, new Date()));
    }

    /**
     * Borrows the model in the given mode, which is logged as a read or an update.
     */
    private void use(String model, AccessMode accessMode) {
        engine.returnGraph(engine.borrowGraph(model, false, false, accessMode));
    }

    private static void change(String key, boolean value) {
        ModuleContext.bean("NA.settingsManager", SettingsManager.class)
                .updateSettings(Collections.singletonList(new Setting(key, value, "boolean")));
    }

    private static List<String> events(List<LogEntry> entries) {
        return entries.stream().map(e -> e.event).collect(Collectors.toList());
    }
}
