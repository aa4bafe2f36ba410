/*
 * Caches a fixed set of graph-engine configuration values and exposes most of them as JMX
 * attributes under the HubEngineSettings object name. Reads and writes take different routes. Each
 * setter only hands the new value to the SettingsManager, and the cached fields change only inside
 * the two refreshSettings methods. start loads every value through getOrSetDefaultSetting. After
 * that, settingsChanged wraps each reported batch in a GraphEngineFactoryChangeEvent and
 * dispatches it synchronously through the ProductEventManager, and handleEvent applies it back
 * onto the fields. setSettingsManager, and setProductEventManager for change events, must run
 * before start or any setter, because both routes dereference those managers.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.settings.ApachePoolWhenExhaustedActionSettingDataType;
import com.g1.dcg.graph.settings.BooleanSettingDataType;
import com.g1.dcg.graph.settings.IntegerSettingDataType;
import com.g1.dcg.graph.settings.LongSettingDataType;
import com.g1.dcg.graph.settings.Setting;
import com.g1.dcg.graph.settings.SettingType;
import com.g1.dcg.graph.settings.SettingsChangeEvent;
import com.g1.dcg.graph.settings.SettingsChangedListener;
import com.g1.dcg.graph.settings.SettingsManager;
import com.g1.dcg.graph.settings.SplitJobEntityTrackingSettingDataType;
import com.g1.dcg.graph.settings.StringSettingDataType;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.pb.spectrum.api.event.ProductEventException;
import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.api.event.ProductEventManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Handles manipulating simple configuration settings.
 *
 */
@ManagedResource(objectName = "com.pb.spectrum.hub:service=HubEngineSettings", description = "Hub Engine Settings")
public class GraphEngineSettingsManager implements SettingsChangedListener, ProductEventListener {

    /**
     * Setting keys, the public ones for use from other classes. Each key is a compile-time String
     * constant, which is what lets the event switch in refreshSettings use them as case labels.
     */
    public static final String LOG_DATA_ON_EXCEPTION = "logDataOnException";
    public static final String LOG_TX = "logTx";
    public static final String QUERY_TIMEOUT = "queryTimeout";

    private static final String USE_SSL = "useSslForInterServerRestCalls";
    private static final String USE_LOCAL_LOCK_FACTORY = "useLocalLockFactory";
    private static final String LOG_VIRTUAL_QUERIES = "logVirtualQueries";
    private static final String AUTO_TX_LIMIT = "autoTxLimit";
    private static final String MANUAL_TX_LIMIT = "manualTxLimit";
    private static final String JOBS_POOL_SIZE = "jobsPoolSize";
    private static final String CLUSTER_REGISTER_TIMEOUT = "clusterRegisterTimeout";
    private static final String INITIAL_STATE_TIMEOUT = "initialStateTimeout";
    private static final String METADATA_INIT_TIMEOUT = "metadataInitTimeout";
    private static final String METADATA_INIT_POLL_INTERVAL = "metadataInitPollInterval";
    private static final String EVENT_TIMEOUT = "eventTimeout";
    private static final String LIFECYCLE_SLEEP_PERIOD = "lifecycleSleepPeriod";
    private static final String HA_EVENT_HANDLER_THREAD_POOL_SIZE = "haEventHandlerThreadPoolSize";
    private static final String HA_WAIT_FOR_EXCLUSIVE_LOCK_TIMEOUT = "haWaitForExclusiveLockTimeout";
    private static final String HA_WAIT_FOR_MODEL_LOCK_TIMEOUT = "haWaitForModelLockTimeout";
    private static final String SPLIT_JOB_ENTITY_TRACKING = "splitJobEntityTracking";
    /**
     * The five Gremlin engine pool keys. Only min idle is pushed to registered listeners; the
     * other four are read through their getters.
     */
    private static final String GREMLIN_ENGINE_POOL_MAX_ACTIVE = "gremlinEnginePoolMaxActive";
    private static final String GREMLIN_ENGINE_POOL_WHEN_EXHAUSTED_ACTION = "gremlinEnginePoolWhenExhaustedAction";
    private static final String GREMLIN_ENGINE_POOL_MAX_WAIT = "gremlinEnginePoolMaxWait";
    private static final String GREMLIN_ENGINE_POOL_MAX_IDLE = "gremlinEnginePoolMaxIdle";
    private static final String GREMLIN_ENGINE_POOL_MIN_IDLE = "gremlinEnginePoolMinIdle";
    /**
     * The key string, not the constant name, is what the SettingsManager stores and reports, so
     * the event switch matches on "metadataCountsUpdateCron".
     */
    private static final String COUNTS_UPDATE_INTERVAL = "metadataCountsUpdateCron";

    /**
     * Each SettingType pairs a key with a data type and a default. The default's boxed class
     * should match the cast applied later: Boolean for boolean fields, Integer for plain int
     * literals such as 500, and Long for L-suffixed literals such as 60000L. Without the L, a Long
     * default would box as Integer, and casting that Object with (long) throws ClassCastException.
     */
    private static final SettingType SETTING_LOG_DATA_ON_EXCEPTION = new SettingType(LOG_DATA_ON_EXCEPTION,
            BooleanSettingDataType.getInstance(), false);
    private static final SettingType SETTING_LOG_TX = new SettingType(LOG_TX, BooleanSettingDataType.getInstance(), false);
    private static final SettingType SETTING_QUERY_TIMEOUT = new SettingType(QUERY_TIMEOUT,
            LongSettingDataType.getInstance(), 60000L);
    private static final SettingType SETTING_USE_SSL = new SettingType(USE_SSL,
            BooleanSettingDataType.getInstance(), false);
    private static final SettingType SETTING_USE_LOCAL_LOCK_FACTORY = new SettingType(USE_LOCAL_LOCK_FACTORY,
            BooleanSettingDataType.getInstance(), false);
    private static final SettingType SETTING_LOG_VIRTUAL_QUERIES = new SettingType(LOG_VIRTUAL_QUERIES,
            BooleanSettingDataType.getInstance(), false);
    private static final SettingType SETTING_AUTO_TX_MAX = new SettingType(AUTO_TX_LIMIT,
            IntegerSettingDataType.getInstance(), 500);
    private static final SettingType SETTING_MANUAL_TX_MAX = new SettingType(MANUAL_TX_LIMIT,
            IntegerSettingDataType.getInstance(), 100);
    private static final SettingType SETTING_JOBS_POOL_SIZE = new SettingType(JOBS_POOL_SIZE,
            IntegerSettingDataType.getInstance(), 16);
    /**
     * 188000 ms is 188 seconds, taking the getter's description of this value as milliseconds.
     */
    private static final SettingType SETTING_CLUSTER_REGISTER_TIMEOUT = new SettingType(CLUSTER_REGISTER_TIMEOUT,
            IntegerSettingDataType.getInstance(), 188000);
    /**
     * 3600000 ms = 60 × 60 × 1000, or one hour.
     */
    private static final SettingType SETTING_INITIAL_STATE_TIMEOUT = new SettingType(INITIAL_STATE_TIMEOUT,
            IntegerSettingDataType.getInstance(), 3600000);
    private static final SettingType SETTING_METADATA_INIT_TIMEOUT = new SettingType(METADATA_INIT_TIMEOUT,
            IntegerSettingDataType.getInstance(), 330000);
    private static final SettingType SETTING_METADATA_INIT_POLL_INTERVAL = new SettingType(METADATA_INIT_POLL_INTERVAL,
            IntegerSettingDataType.getInstance(), 6000);
    /**
     * Going by the getter description, setting this to 0 means no timeout rather than an immediate
     * one.
     */
    private static final SettingType SETTING_EVENT_TIMEOUT = new SettingType(EVENT_TIMEOUT,
            LongSettingDataType.getInstance(), 720000L);
    private static final SettingType SETTING_LIFECYCLE_SLEEP_PERIOD = new SettingType(LIFECYCLE_SLEEP_PERIOD,
            IntegerSettingDataType.getInstance(), 0);
    private static final SettingType SETTING_HA_EVENT_HANDLER_THREAD_POOL_SIZE = new SettingType(HA_EVENT_HANDLER_THREAD_POOL_SIZE,
            IntegerSettingDataType.getInstance(), 20);
    /**
     * 10000 ms is 10 seconds; per the getter description, 0 would mean waiting with no limit.
     */
    private static final SettingType SETTING_HA_WAIT_FOR_EXCLUSIVE_LOCK_TIMEOUT = new SettingType(HA_WAIT_FOR_EXCLUSIVE_LOCK_TIMEOUT,
            LongSettingDataType.getInstance(), 10000L);
    /**
     * 60000 ms is one minute; here too, 0 means no timeout per the getter description.
     */
    private static final SettingType SETTING_HA_WAIT_FOR_MODEL_LOCK_TIMEOUT = new SettingType(HA_WAIT_FOR_MODEL_LOCK_TIMEOUT,
            LongSettingDataType.getInstance(), 60000L);
    /**
     * Enum default. The JMX string setter accepts a constant name in any letter case.
     */
    private static final SettingType SETTING_SPLIT_JOB_ENTITY_TRACKING = new SettingType(SPLIT_JOB_ENTITY_TRACKING,
            SplitJobEntityTrackingSettingDataType.getInstance(), SplitJobEntityTrackingSettingDataType.SplitJobEntityTracking.FULL);
    private static final SettingType SETTING_GREMLIN_ENGINE_POOL_MAX_ACTIVE = new SettingType(GREMLIN_ENGINE_POOL_MAX_ACTIVE,
            IntegerSettingDataType.getInstance(), 50);
    private static final SettingType SETTING_GREMLIN_ENGINE_POOL_WHEN_EXHAUSTED_ACTION = new SettingType(GREMLIN_ENGINE_POOL_WHEN_EXHAUSTED_ACTION,
            ApachePoolWhenExhaustedActionSettingDataType.getInstance(), ApachePoolWhenExhaustedActionSettingDataType.ApachePoolWhenExhaustedAction.BLOCK);
    /**
     * 5000 ms. Per the getter description, this wait only applies while the when-exhausted action
     * is BLOCK.
     */
    private static final SettingType SETTING_GREMLIN_ENGINE_POOL_MAX_WAIT = new SettingType(GREMLIN_ENGINE_POOL_MAX_WAIT,
            LongSettingDataType.getInstance(), 5000L);
    private static final SettingType SETTING_GREMLIN_ENGINE_POOL_MAX_IDLE = new SettingType(GREMLIN_ENGINE_POOL_MAX_IDLE,
            IntegerSettingDataType.getInstance(), 20);
    /**
     * The default min idle of 10 sits below the default max idle of 20.
     */
    private static final SettingType SETTING_GREMLIN_ENGINE_POOL_MIN_IDLE = new SettingType(GREMLIN_ENGINE_POOL_MIN_IDLE,
            IntegerSettingDataType.getInstance(), 10);
    /**
     * Stored as a plain string. In the six-field, seconds-first cron form used by Quartz and
     * Spring scheduling, this value fires at second 0 of every fifth minute.
     */
    private static final SettingType SETTING_COUNTS_UPDATE_INTERVAL = new SettingType(COUNTS_UPDATE_INTERVAL,
            StringSettingDataType.getInstance(), "0 0/5 * * * ?");


    /**
     * The full list of types this instance subscribes to in setSettingsManager. A new setting
     * needs three things: an entry here, a case in the event switch and a read in
     * refreshSettings(). Without the entry it is left out of the subscription; without the other
     * two its field is never filled.
     */
    private static final SettingType[] SETTING_TYPES = {
            SETTING_LOG_DATA_ON_EXCEPTION,
            SETTING_LOG_TX,
            SETTING_QUERY_TIMEOUT,
            SETTING_USE_SSL,
            SETTING_USE_LOCAL_LOCK_FACTORY,
            SETTING_LOG_VIRTUAL_QUERIES,
            SETTING_AUTO_TX_MAX,
            SETTING_MANUAL_TX_MAX,
            SETTING_JOBS_POOL_SIZE,
            SETTING_CLUSTER_REGISTER_TIMEOUT,
            SETTING_INITIAL_STATE_TIMEOUT,
            SETTING_METADATA_INIT_TIMEOUT,
            SETTING_METADATA_INIT_POLL_INTERVAL,
            SETTING_EVENT_TIMEOUT,
            SETTING_LIFECYCLE_SLEEP_PERIOD,
            SETTING_HA_EVENT_HANDLER_THREAD_POOL_SIZE,
            SETTING_HA_WAIT_FOR_EXCLUSIVE_LOCK_TIMEOUT,
            SETTING_HA_WAIT_FOR_MODEL_LOCK_TIMEOUT,
            SETTING_SPLIT_JOB_ENTITY_TRACKING,
            SETTING_GREMLIN_ENGINE_POOL_MAX_ACTIVE,
            SETTING_GREMLIN_ENGINE_POOL_WHEN_EXHAUSTED_ACTION,
            SETTING_GREMLIN_ENGINE_POOL_MAX_WAIT,
            SETTING_GREMLIN_ENGINE_POOL_MAX_IDLE,
            SETTING_GREMLIN_ENGINE_POOL_MIN_IDLE,
            SETTING_COUNTS_UPDATE_INTERVAL
    };

    /**
     * Cached values. Only the refreshSettings methods and refreshUseSslForInterServerRestCalls
     * write them, never the public setters. A getter therefore shows a new value only after the
     * change event has come back through handleEvent.
     */
    private SettingsManager settingsManager;
    private ProductEventManager productEventManager;
    private boolean logTransactions;
    private boolean logDataOnException;
    /**
     * Boxed, so it stays null until start runs, while the primitive fields hold false or 0 until
     * then.
     */
    private Long    queryTimeout;
    private boolean useSslForInterServerRestCalls;
    private boolean logVirtualQueries;
    private boolean useLocalLockFactory;
    private int     autoTxLimit;
    private int     manualTxLimit;
    private int     jobsPoolSize;
    private int     clusterRegisterTimeout;
    private int     initialStateTimeout;
    private int     metadataInitTimeout;
    private int     metadataInitPollInterval;
    private long    eventTimeout;
    private int     lifecycleSleepPeriod;
    private int     haEventHandlerThreadPoolSize;
    private long    haWaitForExclusiveLockTimeout;
    private long    haWaitForModelLockTimeout;
    private SplitJobEntityTrackingSettingDataType.SplitJobEntityTracking splitJobEntityTracking;
    private int     gremlinEnginePoolMaxActive;
    private ApachePoolWhenExhaustedActionSettingDataType.ApachePoolWhenExhaustedAction gremlinEnginePoolWhenExhaustedAction;
    private long    gremlinEnginePoolMaxWait;
    private int     gremlinEnginePoolMaxIdle;
    private int     gremlinEnginePoolMinIdle;
    private String  metadataCountsUpdateCron;

    private static final Log log = LogFactory.getLog(GraphEngineSettingsManager.class);

    /**
     * Receivers of min-idle changes. Filled by registerGremlinEnginePoolSettingsListener and
     * called only from the event switch.
     */
    private List<GremlinEnginePoolSettingsListener> gremlinEnginePoolSettingsListeners = new ArrayList<>();

    /**
     * Stores the manager and at once subscribes this object for every type in SETTING_TYPES. A
     * null argument is stored first and then fails with NullPointerException on the subscribe
     * call.
     */
    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
        settingsManager.addSettingsChangeListener(this, SETTING_TYPES);
    }

    /**
     * Registers this object for GraphEngineFactoryChangeEvent only when a manager is given.
     * Passing null stores null and skips registration, so no event can reach handleEvent through
     * it.
     */
    public void setProductEventManager(ProductEventManager productEventManager) {
        this.productEventManager = productEventManager;
        if (this.productEventManager!=null) {
            this.productEventManager.registerListener(GraphEngineFactoryChangeEvent.class, this);
        }
    }

    /*
     * Lifecycle Methods
     */
    public void start() {
        // Loads every cached value once and needs setSettingsManager to have run. Gremlin pool
        // listeners are not told of this load, only of later change events.
        refreshSettings();
    }

    /*
     * Getters and Setters
     */

    public Long getQueryTimeout() {
        // Callers that unbox the result before start get NullPointerException, since the field is
        // still null.
        return queryTimeout;
    }

    public boolean isLogDataOnException() {
        return logDataOnException;
    }

    public boolean isLogTransactions() {
        return logTransactions;
    }

    /**
     * Called by the SettingsManager with the changed settings. Instead of writing fields here, it
     * sends them out as an event, so the fields change only when that event comes back to
     * handleEvent.
     */
    @Override
    public void settingsChanged(List<Setting> settings) {
        dispatchChangeEvent(new GraphEngineFactoryChangeEvent(settings));
    }

    /**
     * Like every setter here, this only stores the value in the SettingsManager; getQueryTimeout
     * keeps returning the old value until the change event is handled.
     */
    public void setQueryTimeout(Long queryTimeout) {
        settingsManager.setSetting(SETTING_QUERY_TIMEOUT, queryTimeout);
    }

    @ManagedAttribute(description = "Whether to use HTTPS when communicating via REST between servers in a cluster.")
    public boolean getUseSslForInterServerRestCalls() { return useSslForInterServerRestCalls; }

    /**
     * Only cached here; refreshSettings logs a restart warning when the value actually changes.
     */
    @ManagedAttribute(description ="Whether to use the LocalLockManager, which locks entities and relationships locally rather than across entire cluster. Must have " +
            "guarantees that mirrors are read-only. Server/Cluster restart required.")
    public boolean getUseLocalLockFactory() { return useLocalLockFactory; }

    /**
     * The annotation on the setter makes the attribute writable over JMX, and such a write reaches
     * the SettingsManager, not the field.
     */
    @ManagedAttribute
    public void setUseSslForInterServerRestCalls(boolean useSslForInterServerRestCalls) {
        settingsManager.setSetting(SETTING_USE_SSL, useSslForInterServerRestCalls);
    }

    @ManagedAttribute
    public void setUseLocalLockFactory(boolean useLocalLockFactory) {
        settingsManager.setSetting(SETTING_USE_LOCAL_LOCK_FACTORY, useLocalLockFactory);
    }

    @ManagedAttribute(description = "Log virtual queries. Will degrade performance.")
    public boolean getLogVirtualQueries() { return logVirtualQueries; }

    @ManagedAttribute
    public void setLogVirtualQueries(boolean logVirtualQueries) {
        settingsManager.setSetting(SETTING_LOG_VIRTUAL_QUERIES, logVirtualQueries);
    }

    @ManagedAttribute(description = "Number of write operations to batch per transaction in exclusive lock mode.")
    public int getAutoTxLimit() { return autoTxLimit; }

    @ManagedAttribute
    public void setAutoTxLimit(int autoTxLimit) {
        // The key AUTO_TX_LIMIT goes with the type SETTING_AUTO_TX_MAX; the two names differ but
        // refer to one setting, and the same holds for the manual limit.
        settingsManager.setSetting(SETTING_AUTO_TX_MAX, autoTxLimit);
    }

    @ManagedAttribute(description = "Number of write operations to batch per transaction in concurrent write mode.")
    public int getManualTxLimit() { return manualTxLimit; }

    @ManagedAttribute
    public void setManualTxLimit(int manualTxLimit) {
        settingsManager.setSetting(SETTING_MANUAL_TX_MAX, manualTxLimit);
    }

    @ManagedAttribute(description = "Number of threads to allocate for running model modification " +
            "(algorithm and schema change) jobs.")
    public int getJobsPoolSize() {
        return jobsPoolSize;
    }

    @ManagedAttribute
    public void setJobsPoolSize(int jobsPoolSize) {
        settingsManager.setSetting(SETTING_JOBS_POOL_SIZE, jobsPoolSize);
    }

    @ManagedAttribute(description = "Timeout for servers to register their configuration information, in " +
            "milliseconds.")
    public int getClusterRegisterTimeout() {
        return clusterRegisterTimeout;
    }

    @ManagedAttribute
    public void setClusterRegisterTimeout(int clusterRegisterTimeout) {
        settingsManager.setSetting(SETTING_CLUSTER_REGISTER_TIMEOUT, clusterRegisterTimeout);
    }

    @ManagedAttribute(description = "Timeout for waiting for new instance to become available, in milliseconds.")
    public int getInitialStateTimeout() {
        return initialStateTimeout;
    }

    @ManagedAttribute
    public void setInitialStateTimeout(int initialStateTimeout) {
        settingsManager.setSetting(SETTING_INITIAL_STATE_TIMEOUT, initialStateTimeout);
    }

    @ManagedAttribute(description = "Timeout for mirrors to synchronize metadata with master.")
    public int getMetadataInitTimeout() {
        return metadataInitTimeout;
    }

    @ManagedAttribute
    public void setMetadataInitTimeout(int metadataInitTimeout) {
        settingsManager.setSetting(SETTING_METADATA_INIT_TIMEOUT, metadataInitTimeout);
    }

    @ManagedAttribute(description = "Poll interval for mirrors to synchronize metadata with master.")
    public int getMetadataInitPollInterval() {
        return metadataInitPollInterval;
    }

    @ManagedAttribute
    public void setMetadataInitPollInterval(int metadataInitPollInterval) {
        settingsManager.setSetting(SETTING_METADATA_INIT_POLL_INTERVAL, metadataInitPollInterval);
    }

    @ManagedAttribute(description = "Timeout to abandon model open/delete events. Use 0 for no timeout (infinite " +
            "wait).")
    public long getEventTimeout() {
        return eventTimeout;
    }

    @ManagedAttribute
    public void setEventTimeout(long eventTimeout) {
        settingsManager.setSetting(SETTING_EVENT_TIMEOUT, eventTimeout);
    }

    @ManagedAttribute(description = "Time to pause between life cycle events to allow cluster time to synchronize, " +
            "in milliseconds.")
    public int getLifecycleSleepPeriod() {
        return lifecycleSleepPeriod;
    }

    @ManagedAttribute
    public void setLifecycleSleepPeriod(int lifecycleSleepPeriod) {
        settingsManager.setSetting(SETTING_LIFECYCLE_SLEEP_PERIOD, lifecycleSleepPeriod);
    }

    @ManagedAttribute(description = "Event handler thread pool size.")
    public int getHaEventHandlerThreadPoolSize() {
        return haEventHandlerThreadPoolSize;
    }

    @ManagedAttribute
    public void setHaEventHandlerThreadPoolSize(int haEventHandlerThreadPoolSize) {
        settingsManager.setSetting(SETTING_HA_EVENT_HANDLER_THREAD_POOL_SIZE, haEventHandlerThreadPoolSize);
    }

    @ManagedAttribute(description = "Time to wait for access (in milliseconds) before failing when accessing a model " +
            "that is in exclusive write mode. Use 0 for no timeout (infinite wait).")
    public long getHaWaitForExclusiveLockTimeout() {
        return haWaitForExclusiveLockTimeout;
    }

    @ManagedAttribute
    public void setHaWaitForExclusiveLockTimeout(long haWaitForExclusiveLockTimeout) {
        settingsManager.setSetting(SETTING_HA_WAIT_FOR_EXCLUSIVE_LOCK_TIMEOUT, haWaitForExclusiveLockTimeout);
    }

    @ManagedAttribute(description = "Time to wait for a model lock to lock (in milliseconds) before failing. Use 0 " +
            "for no timeout (infinite wait).")
    public long getHaWaitForModelLockTimeout() {
        return haWaitForModelLockTimeout;
    }

    @ManagedAttribute
    public void setHaWaitForModelLockTimeout(long haWaitForModelLockTimeout) {
        settingsManager.setSetting(SETTING_HA_WAIT_FOR_MODEL_LOCK_TIMEOUT, haWaitForModelLockTimeout);
    }

    /**
     * Returns the enum's toString. Before start the field is null and this getter throws
     * NullPointerException.
     */
    @ManagedAttribute(description = "How to treat entities that are split multiple times within a single transaction: NONE, MASTER, FULL")
    public String getSplitJobEntityTrackingAsString() {
        return getSplitJobEntityTracking().toString();
    }

    @ManagedAttribute
    public void setSplitJobEntityTrackingAsString(String splitJobEntityTracking) {
        // Upper-cases the input, then maps it by constant name, so "full" yields FULL. A name that
        // matches no constant throws IllegalArgumentException from valueOf and nothing is stored;
        // a null string fails at toUpperCase.
        setSplitJobEntityTracking(SplitJobEntityTrackingSettingDataType.SplitJobEntityTracking.valueOf(splitJobEntityTracking.toUpperCase()));
    }

    public SplitJobEntityTrackingSettingDataType.SplitJobEntityTracking getSplitJobEntityTracking() {
        return splitJobEntityTracking;
    }

    /**
     * Shares the write path of the string form; the field itself changes only when the event
     * returns.
     */
    public void setSplitJobEntityTracking(SplitJobEntityTrackingSettingDataType.SplitJobEntityTracking splitJobEntityTracking) {
        settingsManager.setSetting(SETTING_SPLIT_JOB_ENTITY_TRACKING, splitJobEntityTracking);
    }

    @ManagedAttribute(description = "Max number of in use Gremlin script engine instances to allow in Apache commons pool.")
    public int getGremlinEnginePoolMaxActive() {
        return gremlinEnginePoolMaxActive;
    }

    @ManagedAttribute
    public void setGremlinEnginePoolMaxActive(int gremlinEnginePoolMaxActive) {
        settingsManager.setSetting(SETTING_GREMLIN_ENGINE_POOL_MAX_ACTIVE, gremlinEnginePoolMaxActive);
    }

    @ManagedAttribute(description = "Action to take when borrowing Gremlin script engine instances and active instance count is at max. Available options are FAIL, BLOCK, GROW.")
    public String getGremlinEnginePoolWhenExhaustedActionAsString() {
        // Same null-before-start case as the split-tracking string getter.
        return gremlinEnginePoolWhenExhaustedAction.toString();
    }

    @ManagedAttribute
    public void setGremlinEnginePoolWhenExhaustedActionAsString(String gremlinEnginePoolWhenExhaustedAction) {
        // For example, "grow" maps to GROW. An unknown name throws IllegalArgumentException before
        // the SettingsManager is touched.
        ApachePoolWhenExhaustedActionSettingDataType.ApachePoolWhenExhaustedAction action =
                ApachePoolWhenExhaustedActionSettingDataType.ApachePoolWhenExhaustedAction.valueOf(gremlinEnginePoolWhenExhaustedAction.toUpperCase());
        settingsManager.setSetting(SETTING_GREMLIN_ENGINE_POOL_WHEN_EXHAUSTED_ACTION, action);
    }

    @ManagedAttribute(description = "How long to BLOCK (in milliseconds) when borrowing Gremlin script engine " +
            "instances and active instance count is at max. GremlinEnginePoolWhenExhaustedAction must be set to " +
            "BLOCK.")
    public long getGremlinEnginePoolMaxWait() {
        return gremlinEnginePoolMaxWait;
    }

    @ManagedAttribute
    public void setGremlinEnginePoolMaxWait(long gremlinEnginePoolMaxWait) {
        settingsManager.setSetting(SETTING_GREMLIN_ENGINE_POOL_MAX_WAIT, gremlinEnginePoolMaxWait);
    }

    @ManagedAttribute(description = "Max number of idle Gremlin script engine instances to allow in Apache commons pool.")
    public int getGremlinEnginePoolMaxIdle() {
        return gremlinEnginePoolMaxIdle;
    }

    @ManagedAttribute
    public void setGremlinEnginePoolMaxIdle(int gremlinEnginePoolMaxIdle) {
        settingsManager.setSetting(SETTING_GREMLIN_ENGINE_POOL_MAX_IDLE, gremlinEnginePoolMaxIdle);
    }

    @ManagedAttribute(description = "Minimum number of idle Gremlin script engine instances to keep in reserve in Apache commons pool.")
    public int getGremlinEnginePoolMinIdle() {
        return gremlinEnginePoolMinIdle;
    }

    @ManagedAttribute
    public void setGremlinEnginePoolMinIdle(int gremlinEnginePoolMinIdle) {
        settingsManager.setSetting(SETTING_GREMLIN_ENGINE_POOL_MIN_IDLE, gremlinEnginePoolMinIdle);
    }

    @ManagedAttribute(description = "Cron entry for scheduler counts update.")
    public String getMetadataCountsUpdateCron() {
        return metadataCountsUpdateCron;
    }

    @ManagedAttribute
    public void setMetadataCountsUpdateCron(String metadataCountsUpdateCron) {
        // Stored as given; the string is neither parsed nor checked as a cron expression in this
        // class.
        settingsManager.setSetting(SETTING_COUNTS_UPDATE_INTERVAL, metadataCountsUpdateCron);
    }

    /**
     * Dispatches through the synchronous call. A ProductEventException is printed to standard
     * error and not rethrown, so the caller returns normally. Any RuntimeException is rethrown,
     * wrapped with the event text and ExceptionUtil's message. productEventManager must be set
     * here, or the resulting NullPointerException is wrapped the same way.
     */
    private void dispatchChangeEvent(SettingsChangeEvent event) {
        try {
            try {
                productEventManager.dispatchSynch(event);
            } catch (ProductEventException e) {
                e.printStackTrace();
            }
        } catch (RuntimeException e) {
            throw new RuntimeException("Failed dispatching event: " + event.toString() + ": " + ExceptionUtil.getMessage(e), e);
        }
    }

    /*
     * Event Handling
     */
    @Override
    public void handleEvent(Serializable event) {
        // Other event types are ignored; the cast happens only after the instanceof check.
        if(event instanceof GraphEngineFactoryChangeEvent) {
            refreshSettings((GraphEngineFactoryChangeEvent) event);
        }
    }

    /**
     * Applies each setting in list order, matched by key, and casts its Object value to the
     * field's type; keys with no case are skipped. Example: a batch of autoTxLimit=1000 then
     * gremlinEnginePoolMinIdle=5 sets autoTxLimit to 1000, then sets min idle to 5 and calls each
     * pool listener with 5. A value of the wrong boxed class throws ClassCastException, and the
     * settings after it in the batch stay unapplied.
     */
    private void refreshSettings(SettingsChangeEvent event) {
        for (Setting setting : event.getSettings()) {
            switch (setting.key) {
                case LOG_TX:
                    logTransactions = (boolean) setting.value;
                    break;
                case LOG_DATA_ON_EXCEPTION:
                    logDataOnException = (boolean) setting.value;
                    break;
                case QUERY_TIMEOUT:
                    queryTimeout = (long) setting.value;
                    break;
                case USE_SSL:
                    // Goes through the helper so the SSL warnings are logged for events as well as
                    // at start.
                    refreshUseSslForInterServerRestCalls((boolean) setting.value);
                    break;
                case USE_LOCAL_LOCK_FACTORY:
                    // Compares against the old field value before overwriting it, so the warning
                    // fires only on a real flip. For example, false to true logs "Local-Only",
                    // while a repeated true logs nothing.
                    if((boolean) setting.value != useLocalLockFactory)
                        log.warn("Switching to " +(((boolean) setting.value)? "Local-Only" : "distributed")+ " locking strategy. SERVER/CLUSTER RESTART REQUIRED.");
                    useLocalLockFactory = (boolean) setting.value;
                    break;
                case LOG_VIRTUAL_QUERIES:
                    logVirtualQueries = (boolean) setting.value;
                    break;
                case AUTO_TX_LIMIT:
                    autoTxLimit = (int) setting.value;
                    break;
                case MANUAL_TX_LIMIT:
                    manualTxLimit = (int) setting.value;
                    break;
                case JOBS_POOL_SIZE:
                    jobsPoolSize = (int) setting.value;
                    break;
                case CLUSTER_REGISTER_TIMEOUT:
                    clusterRegisterTimeout = (int) setting.value;
                    break;
                case INITIAL_STATE_TIMEOUT:
                    initialStateTimeout = (int) setting.value;
                    break;
                case METADATA_INIT_TIMEOUT:
                    metadataInitTimeout = (int) setting.value;
                    break;
                case METADATA_INIT_POLL_INTERVAL:
                    metadataInitPollInterval = (int) setting.value;
                    break;
                case EVENT_TIMEOUT:
                    eventTimeout = (long) setting.value;
                    break;
                case LIFECYCLE_SLEEP_PERIOD:
                    lifecycleSleepPeriod = (int) setting.value;
                    break;
                case HA_EVENT_HANDLER_THREAD_POOL_SIZE:
                    haEventHandlerThreadPoolSize = (int) setting.value;
                    break;
                case HA_WAIT_FOR_EXCLUSIVE_LOCK_TIMEOUT:
                    haWaitForExclusiveLockTimeout = (long) setting.value;
                    break;
                case HA_WAIT_FOR_MODEL_LOCK_TIMEOUT:
                    haWaitForModelLockTimeout = (long) setting.value;
                    break;
                case SPLIT_JOB_ENTITY_TRACKING:
                    splitJobEntityTracking = (SplitJobEntityTrackingSettingDataType.SplitJobEntityTracking)setting.value;
                    break;
                case GREMLIN_ENGINE_POOL_MAX_ACTIVE:
                    gremlinEnginePoolMaxActive = (int) setting.value;
                    break;
                case GREMLIN_ENGINE_POOL_WHEN_EXHAUSTED_ACTION:
                    gremlinEnginePoolWhenExhaustedAction = (ApachePoolWhenExhaustedActionSettingDataType.ApachePoolWhenExhaustedAction) setting.value;
                    break;
                case GREMLIN_ENGINE_POOL_MAX_WAIT:
                    gremlinEnginePoolMaxWait = (long) setting.value;
                    break;
                case GREMLIN_ENGINE_POOL_MAX_IDLE:
                    gremlinEnginePoolMaxIdle = (int) setting.value;
                    break;
                case GREMLIN_ENGINE_POOL_MIN_IDLE:
                    gremlinEnginePoolMinIdle = (int) setting.value;
                    // Listeners run after the field is stored, in registration order. If one
                    // throws, the remaining listeners and the rest of the batch are not reached.
                    gremlinEnginePoolSettingsListeners.forEach(listener -> listener.minIdleChanged(gremlinEnginePoolMinIdle));
                    break;
                case COUNTS_UPDATE_INTERVAL:
                    metadataCountsUpdateCron = (String) setting.value;
                    break;
            }
        }
    }
    /**
     * Reads each of the 25 setting types in a fixed order and overwrites its field. It logs no
     * lock-factory warning and notifies no pool listener. A null value cast to a primitive field
     * throws NullPointerException; queryTimeout, the two enums and the cron string accept null.
     */
    private void refreshSettings() {
        logDataOnException = (Boolean)settingsManager.getOrSetDefaultSetting(SETTING_LOG_DATA_ON_EXCEPTION).value;
        logTransactions = (Boolean) settingsManager.getOrSetDefaultSetting(SETTING_LOG_TX).value;
        queryTimeout = (Long) settingsManager.getOrSetDefaultSetting(SETTING_QUERY_TIMEOUT).value;
        // Through the helper, so a stored true logs the SSL-enabled warning during start.
        refreshUseSslForInterServerRestCalls((boolean) settingsManager.getOrSetDefaultSetting(SETTING_USE_SSL).value);
        logVirtualQueries = (boolean) settingsManager.getOrSetDefaultSetting(SETTING_LOG_VIRTUAL_QUERIES).value;
        useLocalLockFactory = (boolean) settingsManager.getOrSetDefaultSetting(SETTING_USE_LOCAL_LOCK_FACTORY).value;
        autoTxLimit = (int) settingsManager.getOrSetDefaultSetting(SETTING_AUTO_TX_MAX).value;
        manualTxLimit = (int) settingsManager.getOrSetDefaultSetting(SETTING_MANUAL_TX_MAX).value;
        jobsPoolSize = (int) settingsManager.getOrSetDefaultSetting(SETTING_JOBS_POOL_SIZE).value;
        clusterRegisterTimeout = (int) settingsManager.getOrSetDefaultSetting(SETTING_CLUSTER_REGISTER_TIMEOUT).value;
        initialStateTimeout = (int) settingsManager.getOrSetDefaultSetting(SETTING_INITIAL_STATE_TIMEOUT).value;
        metadataInitTimeout = (int) settingsManager.getOrSetDefaultSetting(SETTING_METADATA_INIT_TIMEOUT).value;
        metadataInitPollInterval = (int) settingsManager.getOrSetDefaultSetting(SETTING_METADATA_INIT_POLL_INTERVAL).value;
        eventTimeout = (long) settingsManager.getOrSetDefaultSetting(SETTING_EVENT_TIMEOUT).value;
        lifecycleSleepPeriod = (int) settingsManager.getOrSetDefaultSetting(SETTING_LIFECYCLE_SLEEP_PERIOD).value;
        haEventHandlerThreadPoolSize = (int) settingsManager.getOrSetDefaultSetting(SETTING_HA_EVENT_HANDLER_THREAD_POOL_SIZE).value;
        haWaitForExclusiveLockTimeout = (long) settingsManager.getOrSetDefaultSetting(SETTING_HA_WAIT_FOR_EXCLUSIVE_LOCK_TIMEOUT).value;
        haWaitForModelLockTimeout = (long) settingsManager.getOrSetDefaultSetting(SETTING_HA_WAIT_FOR_MODEL_LOCK_TIMEOUT).value;
        splitJobEntityTracking = (SplitJobEntityTrackingSettingDataType.SplitJobEntityTracking)settingsManager.getOrSetDefaultSetting(SETTING_SPLIT_JOB_ENTITY_TRACKING).value;
        gremlinEnginePoolMaxActive = (int) settingsManager.getOrSetDefaultSetting(SETTING_GREMLIN_ENGINE_POOL_MAX_ACTIVE).value;
        gremlinEnginePoolWhenExhaustedAction = (ApachePoolWhenExhaustedActionSettingDataType.ApachePoolWhenExhaustedAction) settingsManager.getOrSetDefaultSetting(SETTING_GREMLIN_ENGINE_POOL_WHEN_EXHAUSTED_ACTION).value;
        gremlinEnginePoolMaxWait = (long) settingsManager.getOrSetDefaultSetting(SETTING_GREMLIN_ENGINE_POOL_MAX_WAIT).value;
        gremlinEnginePoolMaxIdle = (int) settingsManager.getOrSetDefaultSetting(SETTING_GREMLIN_ENGINE_POOL_MAX_IDLE).value;
        gremlinEnginePoolMinIdle = (int) settingsManager.getOrSetDefaultSetting(SETTING_GREMLIN_ENGINE_POOL_MIN_IDLE).value;
        metadataCountsUpdateCron = (String) settingsManager.getOrSetDefaultSetting(SETTING_COUNTS_UPDATE_INTERVAL).value;
    }

    /**
     * Logs the disabling warning only on a true-to-false change, and the enabled warning on every
     * call with true, repeats included, then stores the value. Example: true followed by true logs
     * the enabled line twice; true followed by false logs only the disabling line.
     */
    private void refreshUseSslForInterServerRestCalls(boolean useSslForInterServerRestCalls) {
        if(!useSslForInterServerRestCalls && this.useSslForInterServerRestCalls == true) {
            log.warn("Disabling SSL for inter-server REST communication.");
        }

        if(useSslForInterServerRestCalls) {
            log.warn("Using SSL for inter-server REST communication. Visit jmx-console to disable.");
        }

        this.useSslForInterServerRestCalls = useSslForInterServerRestCalls;
    }

    /**
     * Callback for pool settings that are pushed rather than read through getters; only min idle
     * is pushed, from the event switch.
     */
    public interface GremlinEnginePoolSettingsListener {
        void minIdleChanged(int minIdle);
    }

    /**
     * Appends without a duplicate check, so a listener registered twice is called twice per
     * change. Registering does not deliver the current value; a new listener first hears of min
     * idle on the next change event.
     */
    public void registerGremlinEnginePoolSettingsListener(GremlinEnginePoolSettingsListener gremlinEnginePoolSettingsListener) {
        gremlinEnginePoolSettingsListeners.add(gremlinEnginePoolSettingsListener);
    }
}
