/*
 * Reads and writes engine settings through the /settings REST service. Each change is posted as a
 * settings list that Jackson parses from JSON, the way a client would send it. The settings are
 * global, so each test that changes one reads the current value first and posts it back in a
 * finally block. get and post unwrap the response entity, and valueOf picks one setting's value by
 * key.
 */
package com.g1.dcg.graph.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.GraphEngine.AccessMode;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.GraphManagerImpl;
import com.g1.dcg.graph.ModuleContext;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Settings through the /settings REST service, with their values given as a JSON client sends
 * them.
 */
public class SettingsTest {

    private final SettingsRestService rest = ModuleContext.bean(SettingsRestService.class);
    private final GraphEngineSettingsManager engineSettings = ModuleContext.bean(GraphEngineSettingsManager.class);

    @Test
    public void changedQueryTimeoutIsReadBackAndStopsSlowQueries() throws Exception {
        String model = ModuleContext.newModelName("settings");
        ModuleContext.bean(GraphManagerImpl.class).createGraph(model);
        // Saved so the finally block can restore it. It is spliced raw into JSON, so it must print
        // as a JSON number.
        Object before = valueOf(get(), "queryTimeout");
        try {
            // The answer lists the settings after the change, with the value read back as the Long
            // 1.
            List<Setting> answer = post("[{\"key\":\"queryTimeout\",\"value\":1,\"dataType\":\"long\"}]");

            assertEquals(1L, valueOf(answer, "queryTimeout"));
            assertEquals(1L, valueOf(get(), "queryTimeout"));
            // The engine's settings manager sees the new value at once, not only the REST listing.
            assertEquals(Long.valueOf(1), engineSettings.getQueryTimeout());
            try (AutoReturningGraph graph = ModuleContext.bean(GraphEngineFactory.class).borrowGraph(model, false, false,
                    AccessMode.READ_ONLY)) {
                // The script sleeps 50 before returning, longer than a timeout of 1, so iterating
                // throws a RuntimeException whose text contains "Timed out". fail throws an
                // AssertionError, which is not a RuntimeException, so this catch does not swallow
                // it.
                graph.queryGraph("sleep(50); [1, 2, 3]", Collections.emptyMap(), null).iterator().next();
                fail("query not timed out");
            } catch (RuntimeException e) {
                assertTrue(String.valueOf(e), String.valueOf(e).contains("Timed out"));
            }
        } finally {
            post("[{\"key\":\"queryTimeout\",\"value\":" + before + ",\"dataType\":\"long\"}]");
        }
    }

    @Test
    public void settingsReadCanBeWrittenBackUnchanged() throws Exception {
        List<Setting> settings = get();

        // Posting back the exact list read must give identical JSON, so every setting's value and
        // dataType survive the round trip.
        List<Setting> answer = post(json(settings));

        assertEquals(json(settings), json(answer));
    }

    @Test
    public void enumSettingsTakeAnyCaseAndInvalidSettingsAreRefused() throws Exception {
        Object timeout = valueOf(get(), "queryTimeout");
        Object tracking = valueOf(get(), "splitJobEntityTracking");
        try {
            // The lowercase value master is stored as MASTER, both in the engine and in the
            // listing.
            post("[{\"key\":\"splitJobEntityTracking\",\"value\":\"master\",\"dataType\":\"splitjobentitytracking\"}]");
            assertEquals("MASTER", engineSettings.getSplitJobEntityTrackingAsString());
            assertEquals("MASTER", String.valueOf(valueOf(get(), "splitJobEntityTracking")));

            // An unknown enum value and queryTimeout posted as a duration must each throw
            // IllegalArgumentException. Afterwards neither setting has changed.
            for (String invalid : new String[] {
                    "[{\"key\":\"splitJobEntityTracking\",\"value\":\"sometimes\",\"dataType\":\"splitjobentitytracking\"}]",
                    "[{\"key\":\"queryTimeout\",\"value\":5,\"dataType\":\"duration\"}]"}) {
                try {
                    post(invalid);
                    fail("accepted " + invalid);
                } catch (IllegalArgumentException expected) {
                    // refused
                }
            }
            assertEquals("MASTER", engineSettings.getSplitJobEntityTrackingAsString());
            assertEquals(timeout, valueOf(get(), "queryTimeout"));
        } finally {
            // Only tracking is restored, since the refused posts left the timeout as it was.
            post("[{\"key\":\"splitJobEntityTracking\",\"value\":\"" + tracking + "\",\"dataType\":\"splitjobentitytracking\"}]");
        }
    }

    /**
     * Unchecked cast: the response entity is taken to be the list of settings.
     */
    private List<Setting> get() {
        @SuppressWarnings("unchecked")
        List<Setting> settings = (List<Setting>) rest.getSettings().getEntity();
        return settings;
    }

    private List<Setting> post(String json) throws Exception {
        @SuppressWarnings("unchecked")
        List<Setting> answer = (List<Setting>) rest.updateSettings(
                new ObjectMapper().readValue(json, new TypeReference<List<Setting>>() { })).getEntity();
        return answer;
    }

    private static String json(List<Setting> settings) throws Exception {
        return new ObjectMapper().writeValueAsString(settings);
    }

    private static Object valueOf(List<Setting> settings, String key) {
        // findFirst().get() throws NoSuchElementException when no setting has the key.
        return settings.stream().filter(s -> s.key.equals(key)).findFirst().get().value;
    }
}
