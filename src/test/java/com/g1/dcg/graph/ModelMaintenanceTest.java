/*
 * Tests settings that change how a model's Neo4j store is opened: reindexing onto a schema index
 * provider, stores marked with an older version, read-only settings, parsing of the auto-start
 * policy and building HA configurations. Most tests stop a model, then edit files in its folder
 * under HUB_DB_DIR: version.data, and a properties file made of the hub's own properties plus
 * extra lines. The next manager call on the model then opens it with those files. Each model given
 * settings is recorded so the @After method removes its properties file before the CreatedModels
 * rule deletes it. The upgrade and HA checks run on plain temporary folders with no running model.
 */
package com.g1.dcg.graph;

import static com.g1.dcg.graph.CreatedModels.expectFailure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.neo4j.config.NeoConfiguration;
import com.g1.dcg.graph.neo4j.registration.ServerDetail;
import com.g1.dcg.graph.neo4j.upgrade.NeoUpgradeChecker;
import com.g1.dcg.graph.neo4j.util.ReindexStatus;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperations;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.neo4j.cluster.ClusterSettings;
import org.neo4j.kernel.ha.HaSettings;

/**
 * Reindexing, upgrade of older stores, read-only models, the auto-start policy rules and the HA
 * configuration of models.
 */
public class ModelMaintenanceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public CreatedModels models = new CreatedModels();

    private final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);
    private final GraphEngineFactory engine = ModuleContext.bean(GraphEngineFactory.class);
    /**
     * A name may appear more than once; deleting an already removed file just returns false.
     */
    private final List<String> withSettings = new ArrayList<>();

    @After
    public void dropModelSettings() {
        // so that the models can be deleted
        for (String model : withSettings) {
            // JUnit runs @After inside the rules, so the file is gone before the CreatedModels
            // rule deletes the model.
            new File(modelDir(model), NeoConfiguration.NEO4J_PROPERTIES).delete();
        }
    }

    @Test
    public void reindexNeedsFormatMigrationAllowed() throws IOException {
        String name = modelWithNode("reindex");
        String missing = models.name("reindex-missing");

        // Without settings of its own the existing model fails as well as the missing one; the
        // results are read in the order the names were passed.
        List<ReindexStatus> refused = new ArrayList<>(graphManager.reindexModels(Arrays.asList(name, missing)));
        assertEquals(ReindexStatus.FAILED, refused.get(0).getStatus());
        assertEquals(ReindexStatus.FAILED, refused.get(1).getStatus());
        assertEquals(missing, refused.get(1).getModelName());

        // With format migration allowed and a provider named, the same model reindexes with the
        // status PASSED.
        reindexWithProvider(name, "lucene+native-1.0");
        assertTrue(graphManager.nodeExists(name, "person:a"));
    }

    @Test
    public void reindexOfIndexedStringPropertyPassesWithShippedSettings() throws IOException {
        String name = modelWithNode("reindex-string");
        try (AutoReturningGraph graph = engine.borrowGraph(name, false, false, GraphEngine.AccessMode.LOCK_WRITE)) {
            // Adds a string property "Name" with an EXACT index to the person type, and then a
            // node with a value for it, so the reindex has an indexed string to rebuild.
            engine.getGraphMetadataManager(name).updateMetadata(Collections.singletonList(new PropertyOperations(
                    new NodeIdentifier("person")).addAddOperation("Name", "string", PropertyIndexType.EXACT)));
        }
        graphManager.addNode(name, new HashMap<>(), "person:b", new HashMap<>(Collections.singletonMap("Name", "Ann")), null);

        // Passes using the hub's shipped properties plus the two lines that reindexWithProvider
        // adds.
        reindexWithProvider(name, "lucene+native-2.0");
    }

    @Test
    public void upgradeRefusedWhileAnIndexedValueIsTooLongForTheNewIndexes() throws IOException {
        String name = modelWithNode("upgrade-too-long");
        // The store's indexes are first moved onto the 1.0 provider, which accepts the long value
        // written next.
        reindexWithProvider(name, "lucene+native-1.0");
        // "person:" plus 5000 x characters is a 5007-character id; addNode accepts it under the
        // 1.0 indexes.
        String longId = "person:" + StringUtils.repeat("x", 5000);
        graphManager.addNode(name, new HashMap<>(), longId, null, null);
        stopModel(name);
        // Written after the stop, so the next open treats the store as 12.2.0 and upgrades it.
        FileUtils.writeStringToFile(new File(modelDir(name), "version.data"), "12.2.0\n", StandardCharsets.UTF_8);
        // Replaces the settings file that reindexWithProvider wrote, keeping only the migration
        // line.
        writeSettings(name, "dbms.allow_format_migration=true");

        // Opening fails on the long value; the failure file stays, and the model still counts as
        // needing an upgrade.
        expectFailure(() -> graphManager.nodeExists(name, "person:a"), "EXCEEDS MAX LENGTH");
        assertTrue(new File(modelDir(name), NeoUpgradeChecker.UPGRADE_FAILED_FILE_NAME).exists());
        assertTrue(engine.requiresUpgrade(name));
    }

    @Test
    public void olderStoreOpensOnlyWhenUpgradeAllowedAndIsUpgraded() throws IOException {
        String name = modelWithNode("upgrade");
        stopModel(name);
        FileUtils.writeStringToFile(new File(modelDir(name), "version.data"), "12.2.0\n", StandardCharsets.UTF_8);
        // requiresUpgrade reads the version file without opening the model.
        assertTrue(engine.requiresUpgrade(name));

        // Without allow_format_migration the older store is refused.
        expectFailure(() -> graphManager.nodeExists(name, "person:a"), "requires upgrade");

        writeSettings(name, "dbms.allow_format_migration=true");
        // This call opens the model and upgrades it; afterwards the flag is cleared and the status
        // file records "passed":true.
        assertTrue(graphManager.nodeExists(name, "person:a"));
        assertFalse(engine.requiresUpgrade(name));
        assertTrue(FileUtils.readFileToString(new File(modelDir(name), NeoUpgradeChecker.UPGRADE_STATUS),
                StandardCharsets.UTF_8).contains("\"passed\":true"));
    }

    @Test
    public void upgradeStepsFollowStoreVersion() throws IOException {
        // Arguments are version, invalid, 12.1 step, 12.2 step; "10.0.0" and "12.1" need both
        // steps, "12.1.1" and "12.2.0" only the 12.2 step, "17.0.0" none, and "9.3.0" is invalid.
        assertUpgradeStatus("10.0.0", false, true, true);
        assertUpgradeStatus("12.1", false, true, true);
        assertUpgradeStatus("12.1.1", false, false, true);
        assertUpgradeStatus("12.2.0", false, false, true);
        assertUpgradeStatus("17.0.0", false, false, false);
        assertUpgradeStatus("9.3.0", true, true, true);
        // a store without a version file counts as 9.3.0, too old to upgrade
        File noVersion = folder.newFolder();
        assertTrue(NeoUpgradeChecker.requiresUpgrade("m", noVersion));
        assertTrue(NeoUpgradeChecker.getPreUpgradeStatus(null, "m", noVersion.getPath(), true).isInvalid());
        // Versions at or past 18.2.0, even the single-part "19", need no upgrade.
        assertFalse(NeoUpgradeChecker.requiresUpgrade("m", storeOfVersion("18.2.0")));
        assertFalse(NeoUpgradeChecker.requiresUpgrade("m", storeOfVersion("19")));
    }

    @Test
    public void readOnlyModelRefusesWritesAndLifecycleChanges() throws IOException {
        String name = modelWithNode("readonly");

        // The model is stopped, then started with read-only settings by the next call.
        restartWithSettings(name, "dbms.read_only=true");

        // Reads still work on the read-only model.
        assertTrue(graphManager.nodeExists(name, "person:a"));
        // The write is refused by the store with its own message.
        expectFailure(() -> graphManager.addNode(name, new HashMap<>(), "person:b", null, null),
                "No write operations are allowed");
        assertFalse(graphManager.nodeExists(name, "person:b"));
        // Delete, clear and backup are refused with a message about the read-only instance, and
        // the model survives all three.
        expectFailure(() -> graphManager.deleteGraph(name), "read-only Neo4j instance");
        expectFailure(() -> graphManager.clearGraph(name), "read-only Neo4j instance");
        expectFailure(() -> graphManager.backupGraph(name), "read-only Neo4j instance");
        assertTrue(graphManager.graphExists(name));
    }

    @Test
    public void autoStartPolicyRules() {
        // Names are separated by commas, trimmed and matched regardless of case: " recent, Always"
        // gives RECENT and ALWAYS.
        assertEquals(EnumSet.of(GraphEngineFactory.AutoStartPolicy.RECENT, GraphEngineFactory.AutoStartPolicy.ALWAYS),
                GraphEngineFactory.AutoStartPolicy.parseSet(" recent, Always"));
        assertEquals(EnumSet.of(GraphEngineFactory.AutoStartPolicy.NEVER),
                GraphEngineFactory.AutoStartPolicy.parseSet("never"));
        // NEVER combined with another policy, an unknown word and the empty string all throw
        // IllegalArgumentException; the AssertionError is not caught, so accepting any of them
        // fails the test.
        for (String invalid : new String[] {"never,always", "sometimes", ""}) {
            try {
                GraphEngineFactory.AutoStartPolicy.parseSet(invalid);
                throw new AssertionError("accepted: " + invalid);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void haConfigurationGivesEachModelItsOwnCoordinationPortsAndItsPeersAsInitialHosts() throws IOException {
        File dir = folder.newFolder();
        // Shared settings: three coordination servers per machine, data port 6001, coordination
        // ports from 5001.
        FileUtils.writeStringToFile(new File(dir, NeoConfiguration.NEO4J_PROPERTIES),
                "ha.host.coordination.servers_per_machine=3\nha.host.data.ports=6001\nha.host.coordination.base_port=5001\n",
                StandardCharsets.UTF_8);
        String first = ModuleContext.newModelName("ha");
        String second = ModuleContext.newModelName("ha");

        NeoConfiguration a = haConfiguration(dir, first);
        NeoConfiguration b = haConfiguration(dir, second);
        try {
            assertEquals(first, a.getProperties().getProperty(ClusterSettings.cluster_name.name()));
            assertEquals("2", a.getProperties().getProperty(ClusterSettings.server_id.name()));
            // The HA server is the host with the data port 6001 from the properties.
            assertEquals("10.0.0.1:6001", a.getProperties().getProperty(HaSettings.ha_server.name()));
            String aPorts = a.getClusterServerName().substring("10.0.0.1:".length());
            String bPorts = b.getClusterServerName().substring("10.0.0.1:".length());
            int aStart = Integer.parseInt(aPorts.split("-")[0]);
            // The coordination range is written "start-end" and spans three ports, one per server
            // per machine: a start of 5001 would end at 5003.
            assertEquals(aStart + 2, Integer.parseInt(aPorts.split("-")[1]));
            // The two models get different ranges.
            assertFalse(aPorts.equals(bPorts));
            assertEquals("10.0.0.1:" + aStart + ",10.0.0.1:" + (aStart + 1) + ",10.0.0.1:" + (aStart + 2),
                    a.getInitialHosts());
            // a model asking again keeps its ports
            assertEquals(a.getClusterServerName(), haConfiguration(dir, first).getClusterServerName());

            // the servers registered for a model become its initial hosts, port ranges spelled out
            Map<String, ServerDetail> registered = new LinkedHashMap<>();
            registered.put("h1:8080", new ServerDetail("1", "h1:6001", "h1:5001-5002", null));
            registered.put("h2:8080", new ServerDetail("2", "h2:6001", "h2:5003", null));
            b.setInitialHosts(registered);
            // "h1:5001-5002" becomes two entries, and h2's single port stays one; the order
            // follows the insertion order of the LinkedHashMap.
            assertEquals("h1:5001,h1:5002,h2:5003", b.getInitialHosts());
            registered.put("h3:8080", new ServerDetail("3", "h3:6001", null, null));
            // A registered server with no coordination range is refused, and the message names its
            // key.
            expectFailure(() -> b.setInitialHosts(registered), "Missing cluster host/port-range server: h3:8080");
        } finally {
            // The ports stay held for each model name, as the repeated request above shows, so
            // they are released even when an assertion fails.
            NeoConfiguration.releasePortForModel(first);
            NeoConfiguration.releasePortForModel(second);
        }
    }

    /**
     * Restarts the model with the given schema index provider and reindexes it onto that provider.
     */
    private void reindexWithProvider(String name, String provider) throws IOException {
        // Both lines go into a new settings file that replaces any earlier one; the model is
        // stopped first so they take effect when it next opens.
        restartWithSettings(name, "dbms.allow_format_migration=true", "dbms.index.default_schema_provider=" + provider);
        ReindexStatus done = graphManager.reindexModels(Collections.singletonList(name)).iterator().next();
        // The status's toString is the message shown when the reindex does not pass.
        assertEquals(done.toString(), ReindexStatus.PASSED, done.getStatus());
        assertEquals(provider, done.getIndexProvider());
    }

    private NeoConfiguration haConfiguration(File propertiesDir, String model) {
        return NeoConfiguration.createHaConfiguration(model, propertiesDir.getPath(),
                new File(propertiesDir, "model." + model).getPath(), "10.0.0.1", 2, true, "10.0.0.1:8080",
                NeoConfiguration.NEO4J_CONFIG_SELECTION_POLICY.USE_MODEL_CONFIG_FIRST);
    }

    private void assertUpgradeStatus(String version, boolean invalid, boolean do121, boolean do122) throws IOException {
        NeoUpgradeChecker.UpgradeStatus status = NeoUpgradeChecker.getPreUpgradeStatus(null, "m",
                storeOfVersion(version).getPath(), true);
        // The version is the assertion message, so a failure shows which row of the table broke.
        assertEquals(version, invalid, status.isInvalid());
        assertEquals(version, do121, status.isDoUpgrade12_1());
        assertEquals(version, do122, status.isDoUpgrade12_2());
    }

    private File storeOfVersion(String version) throws IOException {
        // A fresh folder whose only file is version.data, holding the version and a newline.
        File dir = folder.newFolder();
        FileUtils.writeStringToFile(new File(dir, "version.data"), version + "\n", StandardCharsets.UTF_8);
        return dir;
    }

    private String modelWithNode(String prefix) {
        return models.withNodes(prefix, "person:a");
    }

    /**
     * Stops the model and gives it Neo4j settings of its own: the hub's and the given lines, taken
     * at its next start.
     */
    private void restartWithSettings(String name, String... lines) throws IOException {
        stopModel(name);
        writeSettings(name, lines);
    }

    private void writeSettings(String name, String... lines) throws IOException {
        // Recorded before writing, so the @After method removes the file even when a later step
        // fails.
        withSettings.add(name);
        // The hub's properties are read anew on each call and the given lines are appended after
        // them.
        String settings = FileUtils.readFileToString(new File(GraphEngineFactory.HUB_DB_DIR, NeoConfiguration.NEO4J_PROPERTIES),
                StandardCharsets.UTF_8) + "\n" + String.join("\n", lines) + "\n";
        // Overwrites any settings file the model already had, so only the latest lines apply.
        FileUtils.writeStringToFile(new File(modelDir(name), NeoConfiguration.NEO4J_PROPERTIES), settings, StandardCharsets.UTF_8);
    }

    private void stopModel(String name) {
        // The borrow opens the model read-only; returnAndStopGraph then returns it and stops the
        // instance, so the next call opens it again from disk.
        engine.returnAndStopGraph(engine.borrowGraph(name, false, false, GraphEngine.AccessMode.READ_ONLY));
    }

    private static File modelDir(String name) {
        // Models live in HUB_DB_DIR in a "model." folder named after the model, the same layout
        // the backups use.
        return new File(GraphEngineFactory.HUB_DB_DIR, "model." + name);
    }
}
