/*
 * Tests online backup and restore of models through GraphManagerImpl and, in one case, through the
 * platform MBean server. Each test builds its model with the CreatedModels rule, which deletes it
 * after the test. modelWithNodes also records the name, so the @After method removes any backup
 * left under it. Backups go either to the default backup folder or to a path inside a temporary
 * folder. The restore tests delete or change the model after backing it up, so what they read
 * afterwards shows what came back from the backup. The failure checks match parts of error
 * messages through expectFailure.
 */
package com.g1.dcg.graph;

import static com.g1.dcg.graph.CreatedModels.expectFailure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.graph.monitor.NodeMonitor;
import com.g1.dcg.graph.query.NamedQueryEntity;
import com.g1.dcg.graph.query.model.CustomQueryModel;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Online backup of a model, the backups listed, checked and deleted, and models restored from them.
 */
public class ModelBackupTest {

    /**
     * A fresh folder for each test; JUnit deletes it afterwards, together with any backup written
     * to a path inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public CreatedModels models = new CreatedModels();

    private final GraphManagerImpl graphManager = ModuleContext.bean(GraphManagerImpl.class);
    private final GraphEngineFactory engine = ModuleContext.bean(GraphEngineFactory.class);
    /**
     * Only modelWithNodes fills this list, so a model named through models.name alone gets no
     * cleanup of its backups here.
     */
    private final List<String> backups = new ArrayList<>();

    @After
    public void deleteBackups() {
        for (String backup : backups) {
            // The listing is checked first because deleteModelBackup fails for a name with no
            // backup, and a test may have removed its backup itself or failed before making one.
            if (graphManager.listAvailableBackups().contains(backup)) {
                graphManager.deleteModelBackup(backup);
            }
        }
    }

    @Test
    public void backupIsListedAndConsistent() {
        String name = modelWithNodes("backup", "person:a");
        // The recently-opened mark is cleared first, so the assertFalse after the backup can only
        // fail if backupGraph itself marks the model.
        engine.clearRecentlyOpened(name);

        graphManager.backupGraph(name);

        assertTrue(graphManager.listAvailableBackups().contains(name));
        assertTrue(graphManager.isBackupConsistent(name));
        // a backup does not count as a use of the model
        assertFalse(engine.recentlyOpened(name));
    }

    @Test
    public void restoreBringsBackDeletedModelWithItsQueriesAndMonitors() {
        String name = modelWithNodes("restore", "person:a", "person:b");
        NamedQueryEntity query = new NamedQueryEntity();
        query.customQuery = new CustomQueryModel();
        query.customQuery.gremlin = "g.V()";
        // The query and the monitor are saved before the backup, so their return after the restore
        // shows the backup carries them.
        graphManager.saveNamedQueryObject(name, "q1", query);
        NodeMonitor monitor = new NodeMonitor();
        monitor.monitorName = "m1";
        graphManager.saveMonitor(name, monitor);
        graphManager.backupGraph(name);
        // The model must be gone for a restore without overwrite;
        // restoreOverExistingModelOnlyWithOverwrite shows that one over a live model fails with
        // "already exists".
        graphManager.deleteGraph(name);

        graphManager.restoreGraph(name, false);

        assertTrue(graphManager.nodeExists(name, "person:b"));
        // Two nodes, person:a and person:b, exactly what was backed up.
        assertEquals(2, graphManager.getGraphCounts(name).getNodeCount());
        assertTrue(graphManager.listNamedQueryNames(name).contains("q1"));
        assertTrue(graphManager.listMonitorNames(name).contains("m1"));
    }

    @Test
    public void restoreOverExistingModelOnlyWithOverwrite() {
        String name = modelWithNodes("overwrite", "person:a");
        graphManager.backupGraph(name);
        // This node exists only in the live model and not in the backup, so its presence tells the
        // two apart.
        graphManager.addNode(name, new HashMap<>(), "person:later", null, null);

        expectFailure(() -> graphManager.restoreGraph(name, false), "already exists");
        // The refused restore must leave the live model untouched.
        assertTrue(graphManager.nodeExists(name, "person:later"));

        // With overwrite the backup replaces the model: person:a is there and person:later is
        // gone.
        graphManager.restoreGraph(name, true);
        assertTrue(graphManager.nodeExists(name, "person:a"));
        assertFalse(graphManager.nodeExists(name, "person:later"));
    }

    @Test
    public void incrementalBackupToPathRestoresUnderAnotherName() throws IOException {
        String name = modelWithNodes("incremental", "person:a");
        // The target mirrors the default layout of a "model." folder plus the model name; its
        // parent folder is listed at the end of the test.
        String path = new File(folder.newFolder(), "model." + name).getPath();
        // The first backup passes true and the one after person:b is added passes false; the
        // restored copy holds both nodes, so the second backup added the node written between the
        // two.
        graphManager.backupGraph(name, true, path);
        graphManager.addNode(name, new HashMap<>(), "person:b", null, null);
        graphManager.backupGraph(name, false, path);
        // Registered with the rule so the restored copy is deleted after the test.
        String copy = models.name("incremental-copy");

        graphManager.restoreGraph(copy, false, path);

        assertTrue(graphManager.nodeExists(copy, "person:a"));
        assertTrue(graphManager.nodeExists(copy, "person:b"));
        // The node count comes from the listing with counts as well: 2, for person:a and person:b.
        assertEquals(2, graphManager.listGraphsWithCounts().stream()
                .filter(c -> c.getGraphName().equals(copy)).findFirst().get().getNodeCount());
        // Listing the parent folder yields the model name taken from the folder name, and nothing
        // else, because the folder is fresh.
        assertEquals(Collections.singletonList(name), new ArrayList<>(graphManager.listAvailableBackups(new File(path).getParent())));
    }

    @Test
    public void backupsListedAndDeletedThroughJmx() throws Exception {
        String name = modelWithNodes("delete-backup", "person:a");
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName hubEngine = new ObjectName("com.pb.spectrum.hub:service=HubEngine");
        // The signature array gives the parameter types by class name, here one String for the
        // model name.
        server.invoke(hubEngine, "backupGraph", new Object[] {name}, new String[] {String.class.getName()});
        // An operation without parameters takes null for both the arguments and the signature.
        assertTrue(((Collection<?>) server.invoke(hubEngine, "listAvailableBackups", null, null)).contains(name));

        server.invoke(hubEngine, "deleteModelBackup", new Object[] {name}, new String[] {String.class.getName()});

        assertFalse(((Collection<?>) server.invoke(hubEngine, "listAvailableBackups", null, null)).contains(name));
        // The manager refuses a second deletion, which shows that the JMX call removed the backup.
        expectFailure(() -> graphManager.deleteModelBackup(name), "Backup doesn't exist");
    }

    @Test
    public void inconsistencyReportMarksBackupInconsistent() throws IOException {
        String name = modelWithNodes("inconsistent", "person:a");
        graphManager.backupGraph(name);
        // Backups made without a path sit in HUB_BACKUP_DIR, in a "model." folder named after the
        // model.
        File backupDir = new File(GraphEngineFactory.HUB_BACKUP_DIR, "model." + name);

        // An empty file named like an inconsistency report is enough to make the backup count as
        // inconsistent; createNewFile returns true only if the file was new.
        assertTrue(new File(backupDir, "inconsistencies-2024-01-01.report").createNewFile());

        assertFalse(graphManager.isBackupConsistent(name));
    }

    @Test
    public void missingModelOrBackupIsRefused() throws IOException {
        // The name is registered even though no model is ever created; the rule's after() skips it
        // because graphExists is false.
        String missing = models.name("no-backup");
        // a folder without a store's version file is no backup
        File notABackup = new File(GraphEngineFactory.HUB_BACKUP_DIR, "model." + missing);
        // mkdirs returns true only if it made the folder, so nothing was there before.
        assertTrue(notABackup.mkdirs());

        expectFailure(() -> graphManager.backupGraph(missing), "doesn't exist");
        // The bare folder is not listed as a backup.
        assertFalse(graphManager.listAvailableBackups().contains(missing));
        expectFailure(() -> graphManager.restoreGraph(missing, false), "No backup found");
        // A blank name is refused with a message about null.
        expectFailure(() -> graphManager.restoreGraph(" ", false), "should not be null");
        // The failed restore leaves no model behind.
        assertFalse(graphManager.graphExists(missing));
        expectFailure(() -> graphManager.deleteModelBackup(missing), "Backup doesn't exist");
        expectFailure(() -> graphManager.isBackupConsistent(ModuleContext.newModelName("never")), "Backup doesn't exist");
        // Removed here because the name never enters the backups list, and deleteModelBackup
        // refuses it anyway.
        FileUtils.deleteDirectory(notABackup);
    }

    /**
     * Same as models.withNodes, but also records the name so deleteBackups removes its default
     * backup.
     */
    private String modelWithNodes(String prefix, String... ids) {
        String name = models.withNodes(prefix, ids);
        backups.add(name);
        return name;
    }
}
