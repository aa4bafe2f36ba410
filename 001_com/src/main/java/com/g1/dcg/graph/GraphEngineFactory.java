/*
 * Builds the graph engine that the decorator base delegates to: a Neo engine class is chosen from
 * hub properties (the HA engine or the default, unless "hub.engine" overrides it), created by
 * reflection and wrapped in a CompositeEngine. The static fields read their configuration once,
 * when the class loads. The dependency setters forward to the base but record any RuntimeException
 * instead of throwing it. start() then rethrows that failure, checks the properties file and the
 * HA cluster size, hands the base one of two lock factories, and finally starts the wrapped
 * engine, so every setter must run before start(). Borrowed graphs come back wrapped as
 * auto-returning graphs, and the JMX operations only delegate.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.cache.CacheProvider;
import com.g1.dcg.graph.datafederation.DataSourceManager;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManagerFactory;
import com.g1.dcg.graph.monitor.EventMonitorManager;
import com.g1.dcg.graph.neo4j.AbstractNeoEngine;
import com.g1.dcg.graph.neo4j.NeoEngine;
import com.g1.dcg.graph.query.NamedQueryProvider;
import com.g1.dcg.graph.report.EntityProfileReportSettingsProvider;
import com.g1.dcg.graph.util.GraphPropertiesUtil;
import com.g1.dcg.graph.util.lock.AutoDestroyingLockFactory;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.api.security.ProductSecurityManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.factory.GraphDatabaseSettings;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Factory used to define overall behavior for graph persistence and modeling
 */
@ManagedResource(objectName = "com.pb.spectrum.hub:service=HubEngine", description = "Hub Engine")
public class GraphEngineFactory extends AbstractGraphEngineDecorator implements AutoReturningGraphEngine {

    /**
     * Same "model." prefix that the backup and restore operation descriptions require of a backup
     * directory name.
     */
    public static final String HUB_DIR_PREFIX = "model.";
    private static final String HUB_DIR = GraphPropertiesUtil.HUB_DIR;

    public static final String DATABASE_TYPE_PROPERTY_NAME = "hub.neo4j.database.type";
    /**
     * Defaults to "embedded" when the property is absent. The flags below compare it ignoring
     * case, so a value such as "cluster" leaves both EMBEDDED_MODE and HA_MODE false.
     */
    public static final String NEO_GRAPH_TYPE = GraphPropertiesUtil.getProperty(DATABASE_TYPE_PROPERTY_NAME, "embedded");

    public static final boolean EMBEDDED_MODE = NEO_GRAPH_TYPE.equalsIgnoreCase("embedded");
    public static final boolean HA_MODE = NEO_GRAPH_TYPE.equalsIgnoreCase("ha");
    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so a value such as "yes" or
     * "1" reads as false.
     */
    public static final boolean TRACE_MODE = Boolean.valueOf(GraphPropertiesUtil.getProperty("hub.neo4j.database.tracemode", "false"));
    public static final boolean START_MODEL_WITH_MISSING_SERVERS = Boolean.valueOf(GraphPropertiesUtil.getProperty("ha.start.with.missing.servers", "false"));

    static final String SERVER_IP_OVERRIDE = GraphPropertiesUtil.getProperty("server.ip.override");
    static final String SPECTRUM_HTTP_PORT_OVERRIDE = GraphPropertiesUtil.getProperty("spectrum.http.port.override");

    private static final String HUB_AUTO_START_POLICY_KEY = "hub.model.autostart.policy";
    /**
     * Parsed once at class load. An unknown policy name, or "never" combined with another policy,
     * throws from parseSet and so fails initialization of this class.
     */
    static final Set<AutoStartPolicy> HUB_AUTO_START_POLICIES = AutoStartPolicy.parseSet(GraphPropertiesUtil.getProperty("hub.model.autostart.policy", "never"));

    private static final String HUB_DB_DIR_DEFAULT = HUB_DIR + "/db";
    /**
     * The backup default below is built from the resolved models path, so overriding only
     * "hub.models.path.base" also moves the default backup directory to <that path>/backups.
     */
    public static final String HUB_DB_DIR = GraphPropertiesUtil.getProperty("hub.models.path.base", HUB_DB_DIR_DEFAULT);
    public static final String HUB_BACKUP_DIR = GraphPropertiesUtil.getProperty("hub.backup.path.base", HUB_DB_DIR + "/backups");
    private static final String HUB_ENGINE_DEFAULT = "com.g1.dcg.graph.neo4j.NeoEngine";
    private static final String HUB_HA_MODE_ENGINE = "com.g1.dcg.graph.neo4j.HaModeNeoEngine";

    private static final String HUB_SERVERS_PER_CLUSTER_KEY = "hub.servers.per.cluster";
    private static final String HUB_SERVERS_PER_CLUSTER_DEFAULT = "0";
    /**
     * Outside HA mode this is always 1. In HA mode the default "0" is rejected later by start(),
     * and a non-numeric value throws NumberFormatException while the class loads.
     */
    public static final int HUB_SERVERS_PER_CLUSTER = HA_MODE ? Integer.valueOf(GraphPropertiesUtil.getProperty(HUB_SERVERS_PER_CLUSTER_KEY, HUB_SERVERS_PER_CLUSTER_DEFAULT)) : 1;

    private static final Log log = LogFactory.getLog(GraphEngineFactory.class);

    /**
     * Holds the first failure caught by a dependency setter, with the context message recorded for
     * it. start() rethrows it before doing anything else.
     */
    private RuntimeException startupException = null;
    private String startupExceptionMessage = null;

    /**
     * Filled by the overridden setLockFactory and by setLocalLockFactory; start() later passes
     * exactly one of the two to the base.
     */
    private AutoDestroyingLockFactory patchedLockFactory;
    private AutoDestroyingLockFactory localLockFactory;

    /**
     * Chooses and builds the engine through constructEngine. Class lookup and instantiation
     * failures propagate as the declared checked exceptions.
     */
    public GraphEngineFactory() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        super(constructEngine());
    }

    /**
     * A "hub.engine" property wins, with a warning, over the mode-based choice. The named class
     * needs an accessible no-argument constructor, and a class that is not an AbstractNeoEngine
     * fails with ClassCastException.
     */
    private static GraphEngine constructEngine() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        String engineClassName = GraphPropertiesUtil.getProperty("hub.engine");
        if (engineClassName == null) {
            if (HA_MODE) {
                engineClassName = HUB_HA_MODE_ENGINE;
            } else {
                engineClassName = HUB_ENGINE_DEFAULT;
            }
        } else {
            log.warn("Using hub engine defined in hub.properties: " + engineClassName);
        }
        Class<?> clazz = Class.forName(engineClassName);
        AbstractNeoEngine neoEngine = (AbstractNeoEngine) clazz.newInstance();
        // Whichever engine class is chosen, the base decorator always sees it through a
        // CompositeEngine.
        GraphEngine engine = new CompositeEngine(neoEngine);
        return engine;
    }

    /**
     * Takes a ready-made engine and skips all property lookup; it is still wrapped in a
     * CompositeEngine.
     */
    public GraphEngineFactory(NeoEngine neoEngine) {
        super(new CompositeEngine(neoEngine));
    }

    @Override
    public void start() {
        // A deferred setter failure is raised here, first, so the engine never starts with a
        // dependency that failed to install.
        if (startupException != null) {
            throw new RuntimeException(startupExceptionMessage, startupException);
        }
        if (!GraphPropertiesUtil.propertiesFileExists()) {
            throw new RuntimeException("hub.properties file missing at location: " + HUB_DIR);
        }

        log.info("Hub base path: " + HUB_DB_DIR);

        if (HA_MODE) {
            log.info("High-availability mode: " +
                    "server.ip=" + this.getServerIp() + ", " +
                    "spectrum.http.port=" + this.getSpectrumHttpPort());
            // Only zero is rejected here; a negative count passes this check.
            if (HUB_SERVERS_PER_CLUSTER == 0) {
                String message = "In HA mode, must have positive, non-zero value for " + HUB_SERVERS_PER_CLUSTER_KEY;
                log.error(message);
                throw new IllegalArgumentException(message);
            }
        }

        // The overridden setLockFactory only stores its argument, so this is the one point where
        // the base receives a lock factory, decided by the wrapped engine's own setting.
        if (graphEngine.isUseLocalLockFactory()) {
            super.setLockFactory(localLockFactory);
            log.warn("\n===============================================================================\n" +
                    "Using Local-Only locking strategy.\nMust set " +
                    GraphDatabaseSettings.read_only + "=true in neo4j.properties on all servers except master.\n" +
                    "===============================================================================");
        } else {
            super.setLockFactory(patchedLockFactory);
        }

        // The wrapped engine starts last, after every check has passed and the lock factory is in
        // place.
        graphEngine.start();
    }

    @Override
    public void setGraphMetadataManagerFactory(GraphMetadataManagerFactory graphMetadataManagerFactory) {
        // Same pattern in each setter below: record the failure and return normally, so the
        // remaining dependencies still get injected and the error only surfaces when start() is
        // called.
        try {
            super.setGraphMetadataManagerFactory(graphMetadataManagerFactory);
        } catch (RuntimeException e) {
            setStartupException("Exception while setting GraphMetadataManagerFactory", e);
        }
    }

    @Override
    public void setDataSourceManager(DataSourceManager dataSourceManager) {
        try {
            super.setDataSourceManager(dataSourceManager);
        } catch (RuntimeException e) {
            setStartupException("Exception while setting DataSourceManager", e);
        }
    }

    @Override
    public void setEventMonitorManager(EventMonitorManager eventMonitorManager) {
        try {
            super.setEventMonitorManager(eventMonitorManager);
        } catch (RuntimeException e) {
            setStartupException("Exception while setting EventMonitorManager", e);
        }
    }

    @Override
    public void setEntityProfileReportSettingsProvider(EntityProfileReportSettingsProvider entityProfileReportSettingsProvider) {
        try {
            super.setEntityProfileReportSettingsProvider(entityProfileReportSettingsProvider);
        } catch (RuntimeException e) {
            setStartupException("Exception while setting EntityProfileReportSettingsProvider", e);
        }
    }

    @Override
    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        try {
            super.setProductSecurityManager(productSecurityManager);
        } catch (RuntimeException e) {
            setStartupException("Exception while setting ProductSecurityManager", e);
        }
    }

    @Override
    public void setNamedQueryProvider(NamedQueryProvider namedQueryProvider) {
        try {
            super.setNamedQueryProvider(namedQueryProvider);
        } catch (RuntimeException e) {
            setStartupException("Exception while setting NamedQueryManager", e);
        }
    }

    @Override
    public void setProductEventManager(ProductEventManager productEventManager) {
        try {
            super.setProductEventManager(productEventManager);
        } catch (RuntimeException e) {
            setStartupException("Exception while setting ProductEventManager", e);
        }
    }

    @Override
    public void setPlatformInfo(PlatformInfo platformInfo) {
        try {
            super.setPlatformInfo(platformInfo);
        } catch (RuntimeException e) {
            setStartupException("Exception while setting PlatformInfo", e);
        }
    }

    @Override
    public void setEntityCacheFactory(EntityCacheFactory entityCacheFactory) {
        try {
            super.setEntityCacheFactory(entityCacheFactory);
        } catch (RuntimeException e) {
            setStartupException("Exception while setting EntityCacheFactory", e);
        }
    }

    @Override
    public void setLockFactory(AutoDestroyingLockFactory lockFactory) {
        // Stored instead of forwarded to the base, so that start() can choose between this factory
        // and the local one.
        this.patchedLockFactory = lockFactory;
    }

    /**
     * Fallback used by start() when the wrapped engine asks for local-only locking.
     */
    public void setLocalLockFactory(AutoDestroyingLockFactory lockFactory) {
        this.localLockFactory = lockFactory;
    }

    @Override
    public void setGraphCounterManager(GraphCounterManager graphCounterManager) {
        try {
            super.setGraphCounterManager(graphCounterManager);
        } catch (RuntimeException e) {
            setStartupException("Exception while setting GraphCounterManager", e);
        }
    }

    @Override
    public void setCacheProvider(CacheProvider cacheProvider) {
        // Goes straight to the wrapped engine rather than to the base setter, and any failure here
        // is not deferred to start().
        graphEngine.setCacheProvider(cacheProvider);
    }

    @Override
    public AutoReturningGraph borrowGraph(String modelName, boolean createIfMissing, boolean clearIfExists, GraphEngine.AccessMode accessMode) {
        // The inner graph is paired with this factory so that the wrapper can hand itself back
        // through it.
        return new AutoReturningGraphImpl(this, super.borrowGraph(modelName, createIfMissing, clearIfExists, accessMode));
    }

    /**
     * The JMX operation overrides from here on add only management annotations and pass their
     * arguments unchanged to the base.
     */
    @Override
    @ManagedOperation(description = "Backup the model with the name provided")
    @ManagedOperationParameter(name = "modelName", description = "The name of the model to be backed up")
    public void backupGraph(String modelName) {
        super.backupGraph(modelName);
    }

    @Override
    @ManagedOperation(description = "Backup a model with the given logical name to the path provided")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "The name of the model to be backed up"),
            @ManagedOperationParameter(name = "fullBackup", description = "Perform a full (initial) backup if true or an incremental to an existing backup if false"),
            @ManagedOperationParameter(name = "backupPath", description = "Target path for backup. Must be empty for full backup and must contain a full backup if incremental. Directory must have 'model.' prefix to be recognized by Spectrum.")
    })
    public void backupGraph(String modelName, boolean fullBackup, String backupPath) {
        super.backupGraph(modelName, fullBackup, backupPath);
    }

    @Override
    @ManagedOperation(description = "Restore a model from the backups folder")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "The name of the model to be restored"),
            @ManagedOperationParameter(name = "deleteIfExists", description = "Whether to allow restoring on top of an existing model (automatically deleting it first)")
    })
    public void restoreGraph(String modelName, boolean deleteIfExists) {
        super.restoreGraph(modelName, deleteIfExists);
    }

    @Override
    @ManagedOperation(description = "Restore a model from a provided path")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "The name of the model to be restored"),
            @ManagedOperationParameter(name = "deleteIfExists", description = "Whether to allow restoring on top of an existing model (automatically deleting it first)"),
            @ManagedOperationParameter(name = "backupPath", description = "The path of the backup. Directory must have 'model.' prefix to be recognized by Spectrum.")
    })
    public void restoreGraph(String modelName, boolean deleteIfExists, String backupPath) {
        super.restoreGraph(modelName, deleteIfExists, backupPath);
    }

    @Override
    @ManagedOperation(description = "Backup all models")
    public Map<String, String> backupAllGraphs(){
        return super.backupAllGraphs();
    }

    @Override
    @ManagedOperation(description = "List all backups that are available for restoring")
    public Collection<String> listAvailableBackups(){
        return super.listAvailableBackups();
    }

    @Override
    @ManagedOperation(description = "Delete a backup for the model with the provided name")
    @ManagedOperationParameters(
            @ManagedOperationParameter(name = "modelName",
            description = "The name of the model backup to be deleted")
    )
    public void deleteModelBackup(String backupName){
        // The JMX parameter is labelled "modelName", but the value is passed on as the backup
        // name.
        super.deleteModelBackup(backupName);
    }

    /**
     * This path-taking variant carries no ManagedOperation annotation, so JMX does not expose it.
     */
    @Override
    public void deleteModelBackup(String backupName, String backupPath){
        super.deleteModelBackup(backupName, backupPath);
    }

    @Override
    @ManagedOperation(description = "Clone a model with the given logical name to a new model with the new name")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "The name of the model to be cloned"),
            @ManagedOperationParameter(name = "newModelName", description = "The name for the new model"),
            @ManagedOperationParameter(name = "copyQuery", description = "Whether to copy queries"),
            @ManagedOperationParameter(name = "copyMonitor", description = "Whether to copy Monitors")
    })
    public void cloneGraph(String modelName, String newModelName, boolean copyQuery, boolean copyMonitor) {
        super.cloneGraph(modelName, newModelName, copyQuery, copyMonitor);
    }

    @Override
    @ManagedOperation(description = "Create secured entities for a model")
    @ManagedOperationParameters(
            @ManagedOperationParameter(name = "modelName",
                    description = "The name of the model whose secured entities are to be created")
    )
    public void createSecurityEntities(String modelName) {
        super.createSecurityEntities(modelName);
    }

    @Override
    @ManagedOperation(description = "Do not use. Stops all graphs on this server.")
    public void stop() {
        super.stop();
    }

    /**
     * The first failure wins, and each later one is attached to it as a suppressed exception. For
     * example, if the DataSourceManager setter fails and then the PlatformInfo setter fails,
     * start() throws with the DataSourceManager message, and the PlatformInfo error is found in
     * getSuppressed().
     */
    private void setStartupException(String message, RuntimeException e) {
        if (startupException == null) {
            startupException = e;
            startupExceptionMessage = message;
        } else {
            startupException.addSuppressed(e);
        }
    }

    /**
     * Names accepted in the comma-separated "hub.model.autostart.policy" value, matched ignoring
     * case and surrounding spaces.
     */
    enum AutoStartPolicy {
        NEVER,
        ALWAYS,
        NOMETADATA,
        NEEDSUPGRADE,
        RECENT,
        ;

        /**
         * For example, " always , Recent " becomes {ALWAYS, RECENT}. An unrecognized or empty
         * element makes valueOf throw IllegalArgumentException, and duplicate names collapse in
         * the set.
         */
        public static Set<AutoStartPolicy> parseSet(final String policiesString) {
            Set<AutoStartPolicy> policies = new HashSet<>();
            for (String policyString : policiesString.split(",")) {
                policies.add(valueOf(policyString.trim().toUpperCase()));
            }
            if (policies.contains(NEVER) && policies.size() > 1) {
                throw new IllegalArgumentException(HUB_AUTO_START_POLICY_KEY + " cannot combine policy \"never\" with any other policy");
            }
            // This is reached only when split returns no elements, as for a string made only of
            // commas, such as ",". In that case the policy falls back to NEVER.
            if (policies.isEmpty()) {
                policies.add(NEVER);
            }
            return policies;
        }
    }
}
