/*
 * Manages Neo4j-backed models, each stored as a "model.<name>" directory under one canonical graph
 * directory. It creates, borrows, returns, stops, deletes, clears, clones, backs up and restores
 * them, and imports or exports their metadata, named queries and event monitors. Callers borrow
 * through borrowGraph, which checks security, may clear the model, and then opens a running graph
 * or starts a batch inserter or clone; returnGraph commits the last batch and, after an initial
 * load or clone, stops and reopens the model. Opening, stopping, deleting and importing are
 * dispatched as model events, and each server handles them in handleEventAndReturnResult,
 * recording which servers run a model in a shared, lockable cluster-registration cache. Fair
 * per-model ReentrantLocks serialize these steps within one server; subclasses supply the Neo4j
 * configuration, the wait for cluster registration and the raw event entry point.
 */
package com.g1.dcg.graph.neo4j;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.g1.cdq.util.FileUtil;
import com.g1.cdq.util.StringUtil;
import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.AbstractGraphEngine;
import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.MetadataQueryMonitorWrapper;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.audit.GraphAuditEventManager;
import com.g1.dcg.graph.audit.MetadataEvent;
import com.g1.dcg.graph.audit.MetadataEventFactory;
import com.g1.dcg.graph.cache.CacheProvider;
import com.g1.dcg.graph.dispatch.DeleteModelEvent;
import com.g1.dcg.graph.dispatch.ImportModelEvent;
import com.g1.dcg.graph.dispatch.ModelEvent;
import com.g1.dcg.graph.dispatch.OpenModelEvent;
import com.g1.dcg.graph.dispatch.StopModelEvent;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphImporter;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.MetadataStore;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.PropertiesElementImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.monitor.EventMonitor;
import com.g1.dcg.graph.monitor.PersistentMonitor;
import com.g1.dcg.graph.neo4j.config.NeoConfiguration;
import com.g1.dcg.graph.neo4j.registration.ClusterRegistrations;
import com.g1.dcg.graph.neo4j.registration.ServerDetail;
import com.g1.dcg.graph.neo4j.upgrade.NeoUpgradeChecker;
import com.g1.dcg.graph.neo4j.util.RecreateIndexes;
import com.g1.dcg.graph.neo4j.util.ReindexStatus;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.query.NamedQueryEntity;
import com.g1.dcg.graph.query.PersistentNamedQuery;
import com.g1.dcg.graph.security.IdGenerator;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.FilteringCollection;
import com.g1.dcg.graph.util.LogUtil;
import com.g1.dcg.graph.util.SemaphoreFile;
import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.api.audit.query.AuditQuerySearch;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.fileserver.WildcardFileFilter;
import com.pb.spectrum.api.http.Entity;
import com.pb.spectrum.api.http.HttpClient;
import com.pb.spectrum.api.http.Request;
import com.pb.spectrum.api.http.Response;
import com.pb.spectrum.api.security.AccountInfo;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.iosdk.datasource.DataSourceReaderFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.backup.OnlineBackup;
import org.neo4j.backup.OnlineBackupSettings;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.PropertyContainer;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.TransactionFailureException;
import org.neo4j.graphdb.TransientTransactionFailureException;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.graphdb.factory.GraphDatabaseSettings;

/**
 * Base graph engine for Neo4j backed models.
 */
public abstract class AbstractNeoEngine extends AbstractGraphEngine implements ProductEventListener {

	/**
	 * Product name under which per-user settings are searched and removed by removeModelSettings
	 * when a model is deleted outright.
	 */
	private static final String HUB_VISUALIZATION_PRODUCT_NAME = "DataHubVisualization";

	/**
	 * Backups keep serialized named queries and event monitors in these subfolders, one JSON file
	 * per item with these extensions; restoreGraph deletes the folders from the copied store and
	 * rebuilds queries and monitors through their providers instead.
	 */
	private static final String QUERIES_FOLDER = "queries";
	private static final String QUERIES_EXTENSION = "dhq";
	private static final String MONITORS_FOLDER = "monitors";
	private static final String MONITORS_EXTENSION = "dhm";

	private static final Log log = LogFactory.getLog(AbstractNeoEngine.class);

	/**
	 * Shared map from model name to the servers that registered it, assigned in
	 * setEntityCacheFactory, so that setter must run before any model is opened or stopped. Every
	 * read-modify-write here pairs lockAndGet with putAndUnlock, or with unlock when no entry was
	 * found.
	 */
	EntityCache<String, ClusterRegistrations> clusterRegistrationsCache;

	/**
	 * Assigned by setGraphAuditEventManager; setAuditLogger, setAuditQuerySearch and every audit
	 * log call dereference it, so it must be set before any of them.
	 */
	private GraphAuditEventManager graphAuditEventManager = null;

	/**
	 * Canonical root of all model directories; getPhysicalGraphPath resolves every model below it,
	 * and the canonical form keeps the isWithinDirectory comparisons consistent.
	 */
	private final File graphDir;

	/**
	 * Passed on when borrowGraph creates a missing model in a regular (not initial-load or clone)
	 * mode; opening an existing model passes false instead.
	 */
	private boolean impermanent = false;

	/**
	 * One lock per model name, created on first use. The map itself is guarded by synchronizing on
	 * it, while the lock objects are acquired and released outside that block.
	 */
	private final Map<String, ReentrantLock> localModelLocks = new HashMap<>();

	/**
	 * Names this engine has already flagged with the recent.flag file, so setRecentlyOpened writes
	 * the file once per name until clearRecentlyOpened removes it.
	 */
	private final Set<String> recentlyOpened = new HashSet<>();

	/**
	 * Kept alongside the superclass copy so removeModelSettings can list every user account.
	 */
	private ProductSecurityManager productSecurityManager;

	private GraphCounterManager graphCounterManager;

	private CacheProvider cacheProvider;

	/**
	 * Uses the factory's configured database directory as the graph root.
	 */
	public AbstractNeoEngine() {
		this(new File(GraphEngineFactory.HUB_DB_DIR));
	}

	/**
	 * Creates only the immediate parent with mkdir (not mkdirs), then the graph directory itself;
	 * any creation failure aborts construction with a RuntimeException naming the path.
	 */
	AbstractNeoEngine(File graphDir) {
		// Check that directories exist
		File parent = graphDir.getParentFile();
		// getParentFile is null for a bare relative name with no parent part, such as new
		// File("db").
		if (parent == null) {
			throw new RuntimeException("Unable to find hub directory: " + graphDir.getAbsolutePath());
		}
		if (!parent.exists()) {
			if (!parent.mkdir()) {
				throw new RuntimeException("Unable to create hub directory: " + parent.getAbsolutePath());
			}
		}
		if (!graphDir.exists()) {
			if (!graphDir.mkdir()) {
				throw new RuntimeException("Unable to create hub db directory: " + graphDir.getAbsolutePath());
			}
		}
		// Canonicalizing resolves "." and ".." segments and symbolic links, so later path prefix
		// checks compare like with like; an IOException here is rethrown unchecked.
		try {
			this.graphDir = graphDir.getCanonicalFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Errors are logged and then thrown, so the caller learns that the import failed. A failed
	 * import's transaction is failed, and the graph is always returned.
	 */
	@Override
	public void importMetadata(String targetGraph, MetadataQueryMonitorWrapper metadataQueryMonitorWrapper) {
		// Stays null if borrowGraph throws, in which case the finally block's returnGraph only
		// logs a warning about an empty graph.
		BatchTxGraph graph = null;
		try {
			// createIfMissing true with clearIfExists false: a missing target is created, an
			// existing one keeps its data and receives the imported metadata on top.
			graph = borrowGraph(targetGraph, true, false, GraphEngine.AccessMode.LOCK_WRITE);
			GraphImporter importer = new GraphImporter();
			// The importer turns the wrapper into metadata operations and also exposes the wrapper
			// it read, which is then used for the queries and monitors.
			Collection<GraphOperation> metadataOperations = importer.getGraphOperations(metadataQueryMonitorWrapper);
			GraphMetadataManager gmm = graph.getGraphMetadataManager();
			// Metadata changes are applied through the borrowed graph's own metadata manager, so
			// they belong to its current batch transaction.
			gmm.updateMetadata(metadataOperations);

			// Import queries...
			Map<String, NamedQueryEntity> namedQueryEntityMap = importer.getMetadataQueryMonitorWrapper()
					.getNamedQueryEntityMap();
			// A missing query map is skipped; each query is saved under its map key on the target
			// model.
			if (namedQueryEntityMap != null) {
				for (String qname : namedQueryEntityMap.keySet()) {
					NamedQueryEntity q = importer.getMetadataQueryMonitorWrapper().getNamedQueryEntityMap().get(qname);
					namedQueryProvider.saveQuery(targetGraph, qname, q);
				}
			}

			// Import monitors...
			Map<String, EventMonitor> eventMonitorMap = importer.getMetadataQueryMonitorWrapper().getMonitorMap();
			// Monitors are saved by the target model and the monitor object alone, so the map key
			// itself is not passed on.
			if (eventMonitorMap != null) {
				for (String mname : importer.getMetadataQueryMonitorWrapper().getMonitorMap().keySet()) {
					EventMonitor monitor = importer.getMetadataQueryMonitorWrapper().getMonitorMap().get(mname);
					eventMonitorManager.saveMonitor(targetGraph, monitor);
				}
			}

			// Commits the batch before the finally block hands the graph back.
			graph.finish();
		} catch (Exception e) {
			// The failure is written three ways: full stack trace as an error, then as a warning
			// through LogUtil, then again as an error with the exception.
			StringWriter w = new StringWriter();
			PrintWriter pw = new PrintWriter(w);
			e.printStackTrace(pw);
			log.error(w.toString());
			LogUtil.logExceptionAsWarning(log, "Exception importing JSON for target graph=" + targetGraph, e);
			log.error("exception:", e);
			// The failure is recorded on the graph's transaction before the finally block returns
			// the graph.
			if (graph != null) {
				graph.failTx(e);
			}
			// Unchecked exceptions propagate unchanged; checked ones are wrapped in a
			// GraphException naming the target graph.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new GraphException("Exception importing JSON for target graph=" + targetGraph + ": "
					+ ExceptionUtil.getMessage(e), e);
		} finally {
			// A failure while returning is only logged, so it does not replace the import
			// exception already propagating.
			try {
				returnGraph(graph);
			} catch (RuntimeException e) {
				log.error("Exception returning graph=" + targetGraph, e);
			}
		}
	}

	/**
	 * Metadata is exported without counters; queries and monitors are included only when their
	 * flag is set, otherwise those maps stay unset on the returned wrapper.
	 */
	@Override
	public MetadataQueryMonitorWrapper exportMetadata(String sourceGraph, boolean copyMonitors, boolean copyQueries) {
		MetadataQueryMonitorWrapper w;
		w = new MetadataQueryMonitorWrapper();
		w.setMetadata(getDetailedMetadata(sourceGraph, false));
		if (copyQueries) {
			w.setNamedQueryEntityMap(namedQueryProvider.getNamedQueryMap(sourceGraph, true, true));
		}

		if (copyMonitors) {
			w.setMonitorMap(eventMonitorManager.getNameMonitorMap(sourceGraph));
		}
		return w;
	}

	/**
	 * Copies both the named queries and the visual queries of the source model to the target.
	 */
	@Override
	public void copyQueries(String sourceGraphName, String targetGraphName) {
		namedQueryProvider.copy(sourceGraphName, targetGraphName);
		visualQueryProvider.copy(sourceGraphName, targetGraphName);
	}

	@Override
	public void copyMonitors(String sourceGraphName, String targetGraphName) {
		eventMonitorManager.copy(sourceGraphName, targetGraphName);
	}

	@Override
	public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
	}

	@Override
	public void setDataSourceReaderFactory(DataSourceReaderFactory dataSourceReaderFactory) {
	}

	/**
	 * Passes the manager to the superclass and keeps a local reference for the per-user settings
	 * cleanup.
	 */
	@Override
	public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
		super.setProductSecurityManager(productSecurityManager);
		this.productSecurityManager = productSecurityManager;
	}

	/**
	 * Delegates to the audit event manager, which must already be set.
	 */
	@Override
	public void setAuditLogger(AuditLogger auditLogger) {
		graphAuditEventManager.setAuditLogger(auditLogger);
	}

	@Override
	public void setAuditQuerySearch(AuditQuerySearch auditQuerySearch) {
		graphAuditEventManager.setAuditQuerySearch(auditQuerySearch);
	}

	@Override
	public void setImpermanent(boolean impermanent) {
		this.impermanent = impermanent;
	}

	@Override
	public void setGraphCounterManager(GraphCounterManager graphCounterManager) {
		this.graphCounterManager = graphCounterManager;
	}

	@Override
	public void setCacheProvider(CacheProvider cacheProvider) {
		this.cacheProvider = cacheProvider;
	}

	@Override
	public GraphCounterManager getGraphCounterManager() {
		return graphCounterManager;
	}

	/**
	 * Absolute form of the canonical root, passed to the batch inserter and to the cluster
	 * configuration when joining a model.
	 */
	String getGraphDir() {
		return graphDir.getAbsolutePath();
	}

	/**
	 * The lock is looked up or created while holding the map monitor, then acquired outside it, so
	 * a thread waiting on one model does not block lookups of other models. A configured timeout
	 * of 0 waits indefinitely; any other value bounds the wait in milliseconds, so 30000 gives up
	 * after 30 seconds with a RuntimeException. Because the lock is reentrant, nested calls on the
	 * same model in one thread, such as borrowGraph calling graphExists, each add and later remove
	 * one hold.
	 */
	private void lockModel(String modelName) {
		ReentrantLock lock;
		synchronized (localModelLocks) {
			lock = localModelLocks.get(modelName);
			if (lock == null) {
				// Fair locking grants the model to waiting threads roughly in arrival order.
				localModelLocks.put(modelName, lock = new ReentrantLock(/* fair= */true));
			}
		}
		long lockTimeout = graphEngineSettingsManager.getHaWaitForModelLockTimeout();
		if (lockTimeout == 0) {
			// no timeout
			lock.lock();
		} else {
			// timeout
			try {
				// On timeout the lock is not held, so the caller must not unlock; every caller
				// here calls lockModel before entering its try block.
				if (!lock.tryLock(lockTimeout, TimeUnit.MILLISECONDS)) {
					throw new RuntimeException("Timed out waiting for model lock: " + modelName);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt status before converting the interruption into an
				// unchecked exception.
				Thread.currentThread().interrupt();
				throw new RuntimeException("Interrupted while waiting for model lock", e);
			}
		}
	}

	/**
	 * Fails when the model never had a lock; ReentrantLock.unlock itself throws
	 * IllegalMonitorStateException when the current thread holds no hold, so each unlock must
	 * match a successful lockModel on the same thread.
	 */
	private void unlockModel(String modelName) {
		ReentrantLock lock;
		synchronized (localModelLocks) {
			lock = localModelLocks.get(modelName);
			if (lock == null) {
				throw new IllegalStateException("No lock found for model: " + modelName);
			}
		}
		lock.unlock();
	}

	/**
	 * Existence means the model directory is present; checking under the model lock keeps the
	 * answer consistent with creates and deletes that take the same lock on this server.
	 */
	@Override
	public boolean graphExists(String modelName) {
		lockModel(modelName);
		try {
			return graphExistsUnsafe(modelName);
		} finally {
			unlockModel(modelName);
		}
	}

	/**
	 * Reads the flag file on disk rather than the in-memory set, and reports false for a model
	 * whose directory is gone.
	 */
	@Override
	public boolean recentlyOpened(String modelName) {
		return graphExists(modelName) && getSemaphoreFile(modelName).exists();
	}

	/**
	 * Clears both the in-memory mark and the flag file, so the next successful borrow writes the
	 * flag again.
	 */
	@Override
	public void clearRecentlyOpened(String modelName) {
		recentlyOpened.remove(modelName);
		getSemaphoreFile(modelName).releaseQuietly();
	}

	/**
	 * The on-disk version check runs only for models whose directory exists.
	 */
	@Override
	public boolean requiresUpgrade(String modelName) {
		return graphExists(modelName) && NeoUpgradeChecker.requiresUpgrade(modelName, getPhysicalGraphPath(modelName));
	}

	@Override
	public BatchTxGraph borrowGraph(final String modelName, boolean createIfMissing, boolean clearIfExists,
			GraphEngine.AccessMode accessMode) {
		// The read-only Neo4j configuration is checked before the model lock is taken, and only
		// when the call may create or clear data.
		if (createIfMissing || clearIfExists) {
			checkReadOnlyConfiguration(modelName);
		}
		// The model lock is held for the whole borrow; reentrancy lets the nested graphExists,
		// deleteGraph and getGraph calls lock the same model again.
		lockModel(modelName);
		try {
			boolean graphExists = graphExists(modelName);
			// Remembers whether the model existed on entry, because the clear path below resets
			// graphExists; the audit event at the end uses this value.
			boolean newGraph = !graphExists;

			// Do explicit security checks for input parameters BEFORE actually doing
			// anything
			// Special case: If mode is READ_ONLY, we basically need the Read security
			// roles.
			if (graphExists) {
				// Clearing an existing model needs delete rights on both the model entity and its
				// metadata; recreating it after the clear also needs write and create rights on
				// both.
				if (clearIfExists) {
					// delete the entity
					modelSecurity.checkDelete(modelName);
					// delete the metadata
					modelMetadataSecurity.checkDelete(modelName);

					if (createIfMissing) {
						// re-create the entity
						modelSecurity.checkWrite(modelName);
						modelSecurity.checkCreate(modelName);
						// re-create the metadata
						modelMetadataSecurity.checkWrite(modelName);
						modelMetadataSecurity.checkCreate(modelName);
					}
				}
			} else {
				// A model that does not exist yet needs only create rights, and only when the
				// caller allows creation.
				if (createIfMissing) {
					// create the metadata
					modelMetadataSecurity.checkCreate(modelName);
					// create the entity
					modelSecurity.checkCreate(modelName);
				}
			}

			// checks for access mode
			if (accessMode.isReadOnly()) {
				// check the metadata
				modelMetadataSecurity.checkRead(modelName);
				// check the entity
				modelSecurity.checkRead(modelName);
			}

			// Argument rules are checked after the security checks. Allowed combinations:
			// READ_ONLY never with create or clear, INITIAL_LOAD only with createIfMissing,
			// SHARED_WRITE never with clear; INITIAL_LOAD without clearIfExists proceeds with a
			// warning only.
			if (StringUtil.isBlank(modelName)) {
				throw new IllegalArgumentException("Cannot create model with blank name.");
			}
			if (accessMode.isReadOnly() && (createIfMissing || clearIfExists)) {
				throw new IllegalArgumentException(
						"Cannot borrow model READ_ONLY with createIfMissing or clearIfExists: " + modelName);
			}
			if (accessMode == GraphEngine.AccessMode.INITIAL_LOAD && !createIfMissing) {
				throw new IllegalArgumentException(
						"Can only borrow model INITIAL_LOAD with createIfMissing: " + modelName);
			}
			if (accessMode == GraphEngine.AccessMode.INITIAL_LOAD && !clearIfExists) {
				log.warn("EXPERIMENTAL: Borrowing model INITIAL_LOAD without clearing first: " + modelName);
			}
			if (accessMode == GraphEngine.AccessMode.SHARED_WRITE && clearIfExists) {
				throw new IllegalArgumentException(
						"Cannot borrow model SHARED_WRITE with clearIfExists: " + modelName);
			}
			GraphMetadataImpl graphMetadata = null;
			boolean rebuilding = false;
			// Clearing deletes the model's files across the cluster but keeps its schema in
			// graphMetadata; from here on the model is treated as missing and to be created, while
			// rebuilding stops the creation block below from registering security entities and
			// providers a second time.
			if (graphExists && clearIfExists) {
				rebuilding = true;
				graphMetadata = deleteGraph(modelName, true, createIfMissing);
				graphExists = false;
				createIfMissing = true;
			}
			// Reached with a missing model only when neither creation nor clearing was requested.
			if (!graphExists && !createIfMissing) {
				throw new GraphException("Model does not exist: " + modelName);
			}
			BatchTxGraph graph;

			// Initial loads and clones write through a dedicated batch graph instead of the
			// regular running graph.
			if (accessMode == GraphEngine.AccessMode.INITIAL_LOAD || accessMode == GraphEngine.AccessMode.CLONE) {
				// getBatchTxGraph rejects a running model, so a running, uncleared model is first
				// taken out of service on this server and then stopped on the other servers
				// through a stop event.
				if (isRunning(modelName) && !clearIfExists) {
					// Stop the running model on this server before the initial ingest.
					Graph tempGraph = getGraph(modelName, GraphEngine.AccessMode.LOCK_WRITE);
					returnGraph(tempGraph);
					stoppingGraph(tempGraph);
					graphStopped(modelName);

					// Tell the rest of the cluster to stop the model as well.
					stopGraph(modelName);
				}

				log.info("Performing initial ingest of model " + modelName);
				// Uses the existence flag as updated by a clear, so a cleared model starts the
				// inserter as a new store.
				graph = getBatchTxGraph(modelName, getPhysicalGraphPath(modelName), graphExists, accessMode);
			} else {
				// An existing model is fetched running or opened; a missing one is created with
				// the engine's impermanent setting; either way it is wrapped as a batch graph for
				// the requested mode.
				if (graphExists) {
					graph = getGraph(modelName, accessMode).asBatchTxGraph(accessMode);
				} else {
					graph = getGraph(modelName, getPhysicalGraphPath(modelName), true, accessMode, impermanent)
							.asBatchTxGraph(accessMode);
				}
			}
			// Any failure from here on returns and stops the graph, so a half-prepared model is
			// not left running or borrowed.
			try {
				// The upgrade.failed flag file in the model directory makes every borrow fail with
				// the message below.
				if (upgradeFailedForModel(modelName)) {
					String m = "INDEX PROPERTY EXCEEDS MAX LENGTH OF 4039. The indexed property size check for lucene_native-2.0 indexes failed for model "
							+ modelName;
					log.warn(m);
					throw new RuntimeException(m);
				}
				// Runs only for a model created here for the first time: security entities for the
				// model and its metadata, registration with the query and monitor providers, and
				// the base property entities for nodes and relationships.
				if (!graphExists && !rebuilding) {
					// create the metadata
					modelMetadataSecurity.createEntity(modelName);
					// create the entity
					modelSecurity.createEntity(modelName);
					namedQueryProvider.createdModel(modelName);
					visualQueryProvider.createdModel(modelName);
					eventMonitorManager.createdModel(modelName);
					IdGenerator nodeIdGenerator = IdGenerator.newEntityIdGenerator(modelName);
					IdGenerator edgeIdGenerator = IdGenerator.newRelationshipIdGenerator(modelName);
					modelSecurity.createEntity(nodeIdGenerator.getPropertiesId(), modelName);
					modelSecurity.createEntity(edgeIdGenerator.getPropertiesId(), modelName);
				}
				// A rebuilt model whose previous schema had node types gets that schema back:
				// start timestamps are set, the open batch is committed, the metadata is reset
				// with counts cleared, and a fresh batch is started before index types are set.
				if (graphMetadata != null && graphMetadata.getNodeTypeValues().size() > 0) {
					// persist the metadata into the graph from previous State
					// store start time for the metadata
					graphMetadata.setStartTimeStamp(new Date().getTime());
					graphMetadata.setStartTimeStampNanos(System.nanoTime());
					graph.finish();
					getGraphMetadataManager(modelName).resetMetadata(graphMetadata.clearCounts());
					graph.startBatch();
					graph.setNodeIndexTypes();
				} else if (!graphExists
						|| (graphMetadata != null && graphMetadata.getNodeTypeValues().size() == 0)) {
					// New models, and rebuilt models whose old schema had no node types, only get
					// their index types set; an existing, uncleared model skips this.
					graph.setNodeIndexTypes();
				}
				// The audit event follows the state on entry: Create for a new model, Read for
				// read-only access, otherwise Update, which also covers a clear-and-rebuild.
				if (newGraph) {
					logModelEvent(graph.getName(), "Create");
				} else if (accessMode.isReadOnly()) {
					logModelEvent(graph.getName(), "Read");
				} else {
					logModelEvent(graph.getName(), "Update");
				}
			} catch (RuntimeException e) {
				// A failure while returning and stopping is attached as suppressed, so the
				// original exception is the one thrown.
				try {
					returnAndStopGraph(graph);
				} catch (RuntimeException innerException) {
					e.addSuppressed(innerException);
				}
				throw e;
			}

			// Only a successful borrow marks the model as recently opened.
			setRecentlyOpened(modelName);
			return graph;
		} finally {
			unlockModel(modelName);
		}
	}

	/**
	 * A null graph only logs a warning. Otherwise the last batch is committed, then the model is
	 * released according to the access mode it was borrowed with.
	 */
	@Override
	public void returnGraph(Graph graph) {
		if (graph == null) {
			log.warn("System returned empty graph.");
			return;
		}
		String graphName = graph.getName();
		// NULL means the current thread has no recorded use of the model; that case is logged and
		// the return still proceeds.
		GraphEngine.AccessMode accessMode = getGraphAccessMode(graphName);
		if (accessMode == GraphEngine.AccessMode.NULL) {
			log.warn("Model not in use by current thread: " + graphName);
		}
		GraphException exception = null;
		try {
			// A commit failure is kept and the release in the finally block still runs.
			try {
				if (graph instanceof BatchTxGraph) {
					((BatchTxGraph) graph).finish();
				}
			} catch (RuntimeException e) {
				exception = new GraphException("Exception while committing last batch for model " + graphName + ": "
						+ ExceptionUtil.getMessage(e), e);
			} finally {
				// After an initial load or clone, unless the engine is shutting down, the model is
				// stopped on this server, offered to the cluster, released and cleared from the
				// running structures, so the written store can then be opened as a regular graph.
				if (!stopping && (accessMode == GraphEngine.AccessMode.INITIAL_LOAD
						|| accessMode == GraphEngine.AccessMode.CLONE)) {
					/*
					 * Graph was used for initial load or clone. Stop the model on this server and
					 * then reopen it.
					 */
					try {
						stoppingGraph(graph);
						pushModelToCluster(graph.getName());
					} catch (RuntimeException e) {
						// Each failure is merged into one GraphException, so later steps still run
						// and every error is reported together.
						exception = ExceptionUtil.addGraphException(exception, e);
					} finally {
						try {
							// Stop the model so it can be read/used again.
							super.returnGraph(graphName);
						} catch (RuntimeException e) {
							exception = ExceptionUtil.addGraphException(exception, e);
						} finally {
							// clear the underlying structures
							super.graphStopped(graphName);
						}
					}
					// Reopening happens only when no step failed and the thread was not
					// interrupted; the reopened graph is committed once and released through the
					// superclass, so this method does not repeat itself.
					if (exception == null && !Thread.currentThread().isInterrupted()) {
						// Reopen the model immediately to finalize operations.
						Graph tempGraph = borrowGraph(graphName, /* createIfMissing= */false,
								/* clearIfExists= */false, GraphEngine.AccessMode.LOCK_WRITE);
						try {
							((BatchTxGraph) tempGraph).finish();
						} finally {
							super.returnGraph(graphName);
						}
					}
				} else {
					// Return the lock
					super.returnGraph(graphName);
				}
			}
		} catch (RuntimeException e) {
			// Catches failures from the reopen as well, so the single collected exception is
			// thrown at the end.
			exception = ExceptionUtil.addGraphException(exception, e);
		}
		ExceptionUtil.throwNonNull(exception);
	}

	/**
	 * Whatever returnGraph does, the model is then stopped and cleared under its lock; failures
	 * from every step are merged and thrown together after the lock is released.
	 */
	@Override
	public void returnAndStopGraph(Graph graph) {
		GraphException exception = null;
		try {
			returnGraph(graph);
		} catch (RuntimeException e) {
			exception = ExceptionUtil.toGraphException(e);
		} finally {
			String modelName = graph.getName();
			lockModel(modelName);
			try {
				stoppingGraph(graph);
			} catch (RuntimeException e) {
				exception = ExceptionUtil.addGraphException(exception, e);
			} finally {
				try {
					super.graphStopped(modelName);
				} catch (RuntimeException e) {
					exception = ExceptionUtil.addGraphException(exception, e);
				} finally {
					unlockModel(modelName);
				}
			}
		}
		ExceptionUtil.throwNonNull(exception);
	}

	/**
	 * Returns a read-only view over the running-graph values; the synchronized block covers only
	 * creating that view.
	 */
	@Override
	public Collection<Graph> listGraphs() {
		synchronized (runningGraphs) {
			return Collections.unmodifiableCollection(runningGraphs.values());
		}
	}

	/**
	 * Model names come from subdirectories named with the model prefix, e.g. "model.sales" yields
	 * "sales"; plain files and other directories are ignored.
	 */
	@Override
	public Collection<String> listGraphNames() {
		File[] graphs = graphDir.listFiles(
				pathname -> pathname.isDirectory() && pathname.getName().startsWith("model."));
		Collection<String> graphNames = new ArrayList<>(graphs.length);

		for (File graph : graphs) {
			graphNames.add(graph.getName().substring("model.".length()));
		}
		// verify that user has access for the models
		Collection<String> temp = new FilteringCollection<>(graphNames, s -> {
			return modelSecurity.hasRead(s) && modelMetadataSecurity.hasRead(s);
		});

		// Force materialization on filtered collection
		return new ArrayList<>(temp);

	}

	/**
	 * Counts are read through each model's metadata manager for the names listed above, and the
	 * result is filtered by the same two read rights on the count's graph name.
	 */
	@Override
	public Collection<GraphCounts> listGraphsWithCounts() {
		Collection<GraphCounts> graphCountsList = new ArrayList<>();
		for (String graphName : listGraphNames()) {
			GraphMetadataManager metadataManager = graphMetadataManagerFactory.getInstance(graphDir, graphName,
					modelSecurity, modelMetadataSecurity, entityCacheFactory);
			graphCountsList.add(metadataManager.getGraphCounts());
		}
		// verify that user has access for the models
		Collection<GraphCounts> temp = new FilteringCollection<>(graphCountsList, (graphCounts) -> {
			return modelSecurity.hasRead(graphCounts.getGraphName())
					&& modelMetadataSecurity.hasRead(graphCounts.getGraphName());
		});

		// Force materialization on filtered collection
		return new ArrayList<>(temp);
	}

	/**
	 * Requires read rights on the model's metadata before any metadata is loaded.
	 */
	@Override
	public GraphMetadata getDetailedMetadata(String graphName, boolean getCounters) {
		modelMetadataSecurity.checkRead(graphName);
		return getGraphMetadataManager(graphName).getDetailedMetadata(getCounters);
	}

	@Override
	public GraphMetadataManager getGraphMetadataManager(String name) {
		return graphMetadataManagerFactory.getInstance(graphDir, name, modelSecurity, modelMetadataSecurity,
				entityCacheFactory);
	}

	/**
	 * Produces text such as "Nodes=7,8,9,..., GraphProperties=(k=v)". With five nodes, ids 7, 8
	 * and 9 are appended, the fourth iteration appends "...," and stops, and the trailing comma is
	 * cut. Any RuntimeException turns the rest into "...full summary not available." instead of
	 * propagating.
	 */
	@Override
	public String getGraphSummary(Graph graph) {
		StringBuilder graphSummary = new StringBuilder("Nodes=");
		try {
			try (CloseableIterable<NodeInterface> nodes = graph.listNodes()) {
				int nodeCount = 0;
				for (NodeInterface node : nodes) {
					if (++nodeCount == 4) {
						graphSummary.append("...,");
						break;
					}
					graphSummary.append(node.getStpId()).append(',');
				}
				if (graphSummary.length() > 0) {
					graphSummary.setLength(graphSummary.length() - 1);
				}

				graphSummary.append(", GraphProperties=(");
				MetadataStore metadataStore = graph.getMetadataStore();
				PropertyContainer metadataProperties;
				// Graph properties come from the metadata node of a Neo4j metadata store, or
				// otherwise from the underlying node with id 1.
				if (metadataStore instanceof NeoMetadataStore) {
					metadataProperties = ((NeoMetadataStore) metadataStore).getMetadataNodeInTx();
				} else {
					metadataProperties = ((NeoNode) graph.getNode(Long.valueOf(1L))).getNode();
				}
				for (String property : metadataProperties.getPropertyKeys()) {
					String value = String.valueOf(metadataProperties.getProperty(property));
					graphSummary.append(property).append('=').append(value).append(',');
				}
				if (graphSummary.length() > 0) {
					graphSummary.setLength(graphSummary.length() - 1);
				}
				graphSummary.append(')');
			}
		} catch (RuntimeException e) {
			LogUtil.logExceptionAsWarning(log, "Exception generation summary for model " + graph.getName(), e);
			graphSummary.append("...full summary not available.");
		}
		return graphSummary.toString();
	}

	/**
	 * The resource path is resolved inside the model directory and rejected if its canonical form
	 * escapes it, so "../model.other/x" fails; the file is then streamed to the output through the
	 * event dispatcher.
	 */
	@Override
	public void getModelResource(OutputStream os, String modelName, String resource) {
		File modelDir = getPhysicalGraphPath(modelName);
		File file = new File(modelDir, resource);
		if (!isWithinDirectory(modelDir, file)) {
			throw new GraphException("Invalid resource for model " + modelName + ": " + resource);
		}
		try (InputStream is = new FileInputStream(file)) {
			eventDispatcher.copyStream(modelName, is, os);
		} catch (IOException e) {
			throw new GraphException(
					"IOException obtaining resource (" + file.getAbsolutePath() + "): " + ExceptionUtil.getMessage(e),
					e);
		}
	}

	/**
	 * Records that another server finished processing a model event, with its exception message,
	 * or null on success.
	 */
	@Override
	public void finishModelEvent(final String modelName, String modelEventType, final String finishingServerId,
			String exceptionMessage) {
		log.info("Server " + finishingServerId + " finished " + modelEventType + " event for model " + modelName
				+ ": exceptionMessage=" + exceptionMessage);
		eventDispatcher.serverFinishedModelEvent(modelName, modelEventType, finishingServerId, exceptionMessage);
	}

	@Override
	public Map<String, String> backupAllGraphs() {
		return backupAllGraphs(true, "");
	}

	/**
	 * Each readable model is backed up in turn; one model's failure is recorded as "Failed:
	 * <message>" and does not stop the rest. Success is reported as consistent or not from the
	 * inconsistency-report check.
	 */
	@Override
	public Map<String, String> backupAllGraphs(boolean fullBackup, String backupPath) {
		Map<String, String> statusMap = new HashMap<>();
		Collection<String> graphs = listGraphNames();
		for (String graph : graphs) {
			try {
				// Each model gets its own "model.<name>" folder under the given path, or under the
				// default backup directory when the path is blank.
				String path = getPhysicalGraphBackupPath(graph, backupPath).getPath();
				backupGraph(graph, fullBackup, path);
				statusMap.put(graph,
						isBackupConsistent(graph, path) ? "Successful" : "Successful but inconsistencies found");
			} catch (RuntimeException e) {
				log.error(e);
				statusMap.put(graph, "Failed: " + e.getMessage());
			}
		}
		return statusMap;
	}

	@Override
	public Collection<String> listAvailableBackups() {
		return listAvailableBackups("");
	}

	/**
	 * Blank paths mean the default backup directory; a directory that cannot be listed, for
	 * example because it is missing, yields an empty list.
	 */
	@Override
	public Collection<String> listAvailableBackups(String backupPath) {
		if (StringUtil.isBlank(backupPath)) {
			backupPath = GraphEngineFactory.HUB_BACKUP_DIR;
		}
		File backupDir = new File(backupPath);
		File[] paths = backupDir
				.listFiles(pathname -> pathname.isDirectory() && pathname.getName().startsWith("model."));
		if (paths == null) {
			return Collections.emptyList();
		}
		Collection<String> graphNames = new ArrayList<>(paths.length);
		for (File path : paths) {
			String modelName = path.getName().substring("model.".length());
			// Only folders that the upgrade checker finds a data file in are offered as backups.
			if (NeoUpgradeChecker.hasDataFile(modelName, path.getAbsolutePath())) {
				graphNames.add(modelName);
			}
		}
		return graphNames;
	}

	@Override
	public void deleteModelBackup(String backupName) {
		deleteModelBackup(backupName, "");
	}

	/**
	 * Deleting a backup needs the same read-only check and delete rights as deleting the model of
	 * that name. The directory is removed only if it holds version.data; otherwise the call fails
	 * as if no backup existed.
	 */
	@Override
	public void deleteModelBackup(String backupName, String backupPath) {
		checkReadOnlyConfiguration(backupName);
		modelMetadataSecurity.checkDelete(backupName);
		modelSecurity.checkDelete(backupName);
		if (StringUtil.isBlank(backupPath)) {
			backupPath = getPhysicalGraphBackupPath(backupName).getPath();
		}
		File backupDir = new File(backupPath);
		if (modelExists(backupDir)) {
			FileUtil.deleteDirectory(backupDir);
		} else {
			throw new GraphException("Backup doesn't exist: " + backupName);
		}
	}

	@Override
	public boolean isBackupConsistent(String modelName) {
		return isBackupConsistent(modelName, "");
	}

	/**
	 * A backup counts as consistent when its folder holds no file named like
	 * "inconsistencies*.report"; a missing folder throws.
	 */
	@Override
	public boolean isBackupConsistent(String modelName, String backupPath) {
		if (StringUtil.isBlank(backupPath)) {
			backupPath = getPhysicalGraphBackupPath(modelName).getPath();
		}
		File backupDir = new File(backupPath);
		if (!backupDir.exists()) {
			throw new GraphException("Backup doesn't exist: " + modelName);
		}

		// checks for existing inconsistencies report file
		File[] inconsistencyReportFiles = backupDir
				.listFiles((dir, name) -> name.startsWith("inconsistencies") && name.endsWith(".report"));

		return inconsistencyReportFiles.length == 0;
	}

	@Override
	public void backupGraph(String modelName) {
		backupGraph(modelName, true, "");
	}

	@Override
	public void backupGraph(String modelName, boolean fullBackup, String backupPath) {
		backupGraph(modelName, fullBackup, backupPath, true, true);
	}

	/**
	 * The backup source is a live model: it is borrowed read-only only to learn its online-backup
	 * port, returned, and then backed up over that port from localhost. Queries and monitors are
	 * written beside the store only when their flags are set, which cloneGraph turns off.
	 */
	private void backupGraph(String name, boolean fullBackup, String backupPath, boolean backupQueries,
			boolean backupMonitors) {
		if (!graphExists(name)) {
			throw new GraphException("Model doesn't exist: " + name);
		} else {
			if (StringUtil.isBlank(backupPath)) {
				backupPath = getPhysicalGraphBackupPath(name).getPath();
			}

			checkReadOnlyConfiguration(name);

			Graph graph = null;
			GraphException exception = null;

			// Captured before borrowing, because the borrow marks the model; if it was not marked
			// before, the mark is cleared again afterwards.
			boolean recentlyOpened = recentlyOpened(name);
			try {
				log.warn("Backing up model " + name + " to " + backupPath);
				graph = borrowGraph(name, /* createIfMissing= */false, /* clearIfExists= */false,
						GraphEngine.AccessMode.READ_ONLY);
				OnlineBackup backup;
				Integer onlineBackupPort = ((NeoGraphInterface) graph).getOnlineBackupPort();
				backup = OnlineBackup.from("localhost", onlineBackupPort);
				if (graph != null) {
					// Return the read-only graph before running the online backup
					try {
						// Only the two transaction-failure types are tolerated while returning;
						// the backup then proceeds with a warning.
						returnGraph(graph);
						if (!recentlyOpened) {
							// Don't let this backup mark the model as recently opened.
							clearRecentlyOpened(name);
						}
					} catch (TransactionFailureException | TransientTransactionFailureException e) {
						LogUtil.logExceptionAsWarning(log,
								"Exception returning graph while backing up model " + name + ". Proceeding with backup.",
								e);
					}
				}

				File backupDir = new File(backupPath);
				// A full backup into an existing backup folder empties it first; otherwise the
				// online backup runs against what is already there.
				if (fullBackup && modelExists(backupDir)) {
					FileUtil.deleteDirectoryContents(backupDir);
				}
				File modelDir = getPhysicalGraphPath(name);
				// Fails before copying when the target volume's usable space does not cover the
				// expected growth.
				checkAvailableDiskSpace(modelDir, backupDir);

				// Runs with verification enabled; an inconsistent result is only logged with the
				// last committed transaction id, not thrown.
				backup.backup(new File(backupPath), /* verification= */true);
				if (!backup.isConsistent()) {
					log.warn(name + " backup to " + backupPath
							+ " is not consistent. Last tx id was: " + backup.getLastCommittedTx());
				}
				// Stamps the backup folder with a version under the name suffixed ".backup".
				NeoUpgradeChecker.setNewModelVersion(new File(backupPath), name + ".backup");

				if (backupQueries) {
					backupQueries(name, backupPath);
				}

				if (backupMonitors) {
					backupMonitors(name, backupPath);
				}

				log.warn("Finished backing up model " + name + " to " + backupPath);

			} catch (RuntimeException e) {
				LogUtil.logExceptionAsWarning(log, "Exception backing up model " + name, e);
				exception = ExceptionUtil.toGraphException(e);
			}
			ExceptionUtil.throwNonNull(exception);
		}
	}

	@Override
	public void restoreGraph(String modelName, boolean deleteIfExists) {
		restoreGraph(modelName, deleteIfExists, null);
	}

	/**
	 * Requires create rights and a writable configuration. An existing model is deleted first only
	 * when deleteIfExists is set; otherwise restoring fails.
	 */
	@Override
	public void restoreGraph(String modelName, boolean deleteIfExists, String backupPath) {
		checkReadOnlyConfiguration(modelName);
		modelMetadataSecurity.checkCreate(modelName);
		modelSecurity.checkCreate(modelName);

		if (StringUtil.isBlank(modelName)) {
			throw new GraphException("Name of model to restore should not be null.");
		} else if (graphExists(modelName)) {
			if (!deleteIfExists) {
				throw new GraphException("Model to restore already exists: " + modelName);
			} else {
				deleteGraph(modelName);
			}
		} else {
			modelMetadataSecurity.checkCreate(modelName);
			modelSecurity.checkCreate(modelName);
		}

		File backupDir;
		if (StringUtil.isBlank(backupPath)) {
			backupDir = getPhysicalGraphBackupPath(modelName);
		} else {
			backupDir = new File(backupPath);
		}

		File restoreDir = getPhysicalGraphPath(modelName);
		Graph graph = null;
		GraphException exception = null;

		try {
			log.warn("Restoring backed up model " + modelName);

			// A usable backup is a directory that holds version.data.
			if (backupDir.isDirectory() && modelExists(backupDir)) {
				// Borrowing in CLONE mode creates the target model directory and registers a clone
				// graph, after which the backup files are copied over that directory.
				graph = borrowGraph(modelName, true, false, GraphEngine.AccessMode.CLONE);
				GraphDatabaseService graphDatabaseService = null;
				try {
					FileUtils.copyDirectory(backupDir, restoreDir);
					// deleting query and monitor entries
					File queryDir = new File(restoreDir.getPath() + File.separator + QUERIES_FOLDER);
					if (queryDir.exists()) {
						FileUtils.deleteDirectory(queryDir);
					}

					File monitorDir = new File(restoreDir.getPath() + File.separator + MONITORS_FOLDER);
					if (monitorDir.exists()) {
						FileUtils.deleteDirectory(monitorDir);
					}

					// The restored store is opened directly as an embedded database, with online
					// backup disabled and store upgrade allowed, only to read its schema for the
					// security entities; it is shut down in the finally block.
					graphDatabaseService = new GraphDatabaseFactory().newEmbeddedDatabaseBuilder(restoreDir)
							.setConfig(OnlineBackupSettings.online_backup_enabled, "false")
							.setConfig(GraphDatabaseSettings.allow_store_upgrade, "true").newGraphDatabase();
					NeoMetadataStore metadataStore = new NeoMetadataStore(graphDatabaseService, modelName,
							graphCounterManager);
					GraphMetadataImpl graphMetadata = metadataStore.getSchema();
					// create the metadata
					createSecurityEntities(modelName, graphMetadata);
					log.warn("Finished restoring backed up model " + modelName);

				} catch (RuntimeException | IOException e) {
					exception = ExceptionUtil.toGraphException(e);
				} finally {
					try {
						// Shutdown failures are merged with any earlier error rather than
						// replacing it.
						if (graphDatabaseService != null) {
							graphDatabaseService.shutdown();
						}
					} catch (RuntimeException e) {
						exception = ExceptionUtil.addGraphException(exception, e);
					}
				}
			} else {
				exception = ExceptionUtil
						.toGraphException(new RuntimeException("No backup found in " + backupDir + "."));
			}
		} catch (RuntimeException e) {
			exception = ExceptionUtil.toGraphException(e);
		} finally {
			try {
				// Returning the CLONE graph stops and reopens the model; queries and monitors are
				// restored from the backup folders only when the graph was borrowed.
				if (graph != null) {
					returnGraph(graph);
					restoreQueries(modelName, backupDir.getPath());
					restoreMonitors(modelName, backupDir.getPath());
				}
			} catch (RuntimeException e) {
				LogUtil.logExceptionAsWarning(log, "Exception restoring backed up model " + modelName, e);
				exception = ExceptionUtil.addGraphException(exception, e);
			}
		}
		ExceptionUtil.throwNonNull(exception);
	}

	/**
	 * Borrowing with clearIfExists on an existing model deletes its data and recreates it empty
	 * with the previous schema, since the clear path switches createIfMissing on; returning it
	 * right away commits that state.
	 */
	@Override
	public void clearGraph(String graphName) {
		returnGraph(borrowGraph(graphName, /* createIfMissing= */false, /* clearIfExists= */true,
				GraphEngine.AccessMode.LOCK_WRITE));
	}

	/**
	 * Copies only the schema of the source into a newly created target, then optionally its
	 * queries and monitors; no node or edge data is copied. Both models are checked up front: the
	 * source must exist, the target must not, and their names must differ.
	 */
	@Override
	public void createModelFrom(String targetModelName, String sourceModelName, boolean copyQuery,
			boolean copyMonitor) {
		if (sourceModelName == null) {
			throw new GraphException("Source model should not be null.");
		} else if (targetModelName == null) {
			throw new GraphException("New model should not be null.");
		} else if (targetModelName.equals(sourceModelName)) {
			throw new GraphException("New model (" + targetModelName + ") should be different from source model ("
					+ sourceModelName + ") ");
		}
		if (!graphExists(sourceModelName)) {
			throw new GraphException("Model doesn't exist: " + sourceModelName);
		} else if (graphExists(targetModelName)) {
			throw new GraphException("Model exists: " + targetModelName);
		}
		Graph graph = null;
		GraphMetadataManager sourceGraphMetadataManager = getGraphMetadataManager(sourceModelName);
		GraphMetadataImpl graphMetadata = sourceGraphMetadataManager.getGraphSchema();
		GraphException exception = null;
		try {
			graph = borrowGraph(targetModelName, /* createIfMissing= */true, /* clearIfExists= */false,
					GraphEngine.AccessMode.LOCK_WRITE);
			GraphMetadataManager targetGraphMetadataManager = getGraphMetadataManager(targetModelName);
			targetGraphMetadataManager.setMetadataTypes(graphMetadata);
		} catch (RuntimeException e) {
			LogUtil.logExceptionAsWarning(log, "Exception creating model: " + targetModelName, e);
			exception = ExceptionUtil.addGraphException(exception, e);
		} finally {
			try {
				returnGraph(graph);
			} catch (RuntimeException e) {
				exception = ExceptionUtil.addGraphException(exception, e);
			}
		}
		// copy named queries
		if (copyQuery) {
			namedQueryProvider.copy(sourceModelName, targetModelName);
			visualQueryProvider.copy(sourceModelName, targetModelName);
		}
		// copy event monitors
		if (copyMonitor) {
			eventMonitorManager.copy(sourceModelName, targetModelName);
		}
		ExceptionUtil.throwNonNull(exception);
	}

	/**
	 * Cloning needs read rights on every type and property entity of the source and enough disk
	 * space for a full copy. The target is borrowed in CLONE mode, filled by an online backup of
	 * the source into its directory, and returned, which reopens it; its security entities,
	 * optional queries and monitors, and audit events for every type and property follow.
	 */
	@Override
	public void cloneGraph(String modelName, String newModelName, boolean copyQuery, boolean copyMonitor) {
		checkReadOnlyConfiguration(modelName);
		if (modelName == null) {
			throw new GraphException("Source model should not be null.");
		} else if (newModelName == null) {
			throw new GraphException("New model should not be null.");
		} else if (newModelName.equals(modelName)) {
			throw new GraphException("New model (" + newModelName + ") should be different from source model ("
					+ modelName + ") ");
		}
		if (!graphExists(modelName)) {
			throw new GraphException(modelName + " model does not exist. Cannot clone model "
					+ modelName + " to " + newModelName);
		} else if (graphExists(newModelName)) {
			throw new GraphException(newModelName + " model exists. Cannot clone model "
					+ modelName + " to " + newModelName);
		}

		// The source schema is read once and used for the rights check, for the target's security
		// entities and for the audit events.
		GraphMetadataImpl graphMetadata = getGraphMetadataManager(modelName).getGraphSchema();
		checkSecurityEntities(modelName, graphMetadata, false, // create
				true, // read
				false, // write
				false); // delete
		File newPath = getPhysicalGraphPath(newModelName);
		checkAvailableDiskSpace(getPhysicalGraphPath(modelName), newPath);

		Graph graph;
		GraphException exception;

		try {
			graph = borrowGraph(newModelName,
					/* createIfMissing= */true, /* clearIfExists= */false,
					GraphEngine.AccessMode.CLONE);
			exception = null;
		} catch (RuntimeException e) {
			LogUtil.logExceptionAsWarning(log, "Exception cloning model " + modelName, e);
			throw e;
		}

		try {
			backupGraph(modelName, true, newPath.getAbsolutePath(), false, false);
		} catch (RuntimeException e) {
			exception = ExceptionUtil.toGraphException(e);
		} finally {
			try {
				returnGraph(graph);
			} catch (RuntimeException e) {
				LogUtil.logExceptionAsWarning(log, "Exception returning cloned model " + newModelName, e);
				exception = ExceptionUtil.addGraphException(exception, e);
			}
		}
		// Nothing after this point runs if the copy or the return failed.
		ExceptionUtil.throwNonNull(exception);

		createSecurityEntities(newModelName, graphMetadata);

		// copy named queries
		if (copyQuery) {
			namedQueryProvider.copy(modelName, newModelName);
			visualQueryProvider.copy(modelName, newModelName);
		}
		// copy event monitors
		if (copyMonitor) {
			eventMonitorManager.copy(modelName, newModelName);
		}

		logMetadataChanges(newModelName, getGraphMetadataManager(modelName).getGraphSchema());
	}

	/**
	 * Setting stopping first keeps returnGraph from reopening models during shutdown. The running
	 * graphs are copied under their lock, so stopping each one does not change the map being
	 * iterated; in-use models are forced through returnAndStopGraph, and a failure on one model is
	 * logged without stopping the rest.
	 */
	@Override
	public void stop() {
		stopping = true;
		Map<String, Graph> tempSet;
		synchronized (runningGraphs) {
			tempSet = new HashMap<String, Graph>(runningGraphs);
		}
		for (Map.Entry<String, Graph> entry : tempSet.entrySet()) {
			try {
				Graph graph = entry.getValue();
				String modelName = graph.getName();
				if (inUse(modelName)) {
					// We stop the server without waiting for model use to complete.
					log.warn("Forcing shutdown of in-use model: " + modelName);
					returnAndStopGraph(graph);
				} else {
					stoppingGraph(graph);
					super.graphStopped(modelName);
				}
			} catch (Exception e) {
				LogUtil.logExceptionAsWarning(log, "Exception thrown while shutting down model: " + entry.getKey(), e);
			}
		}
	}

	@Override
	public GraphAuditEventManager getGraphAuditEventManager() {
		return graphAuditEventManager;
	}

	/**
	 * Also registers the manager for graph lifecycle notifications.
	 */
	@Override
	public void setGraphAuditEventManager(GraphAuditEventManager graphAuditEventManager) {
		this.graphAuditEventManager = graphAuditEventManager;
		// add audit event manager as graph lifecycle listener
		addGraphLifeCycleListener(graphAuditEventManager);
	}

	private void logModelEvent(String modelName, String eventType) {
		graphAuditEventManager.log(new LogEvent(modelName, "Model", eventType));
	}

	private void logMetadataEvent(MetadataEvent metadataEvent) {
		graphAuditEventManager.log(metadataEvent.getAsLogEvent());
	}

	/**
	 * Checks the directory without taking the model lock; callers either hold the lock or, for
	 * this server's own open event, skip it on purpose.
	 */
	private boolean graphExistsUnsafe(String modelName) {
		File graphPath = getPhysicalGraphPath(modelName);
		return graphPath.isDirectory();
	}

	/**
	 * Writes the flag file once per name for this engine instance; a later call for a marked name
	 * does nothing until the mark is cleared.
	 */
	private void setRecentlyOpened(String modelName) {
		if (!recentlyOpened.contains(modelName)) {
			// Mark the model as recently opened with a flag file.
			getSemaphoreFile(modelName).acquireQuietly();
			recentlyOpened.add(modelName);
		}
	}

	private SemaphoreFile getSemaphoreFile(String modelName) {
		return new SemaphoreFile(getPhysicalGraphPath(modelName), "recent.flag");
	}

	/**
	 * Sleeps only when a positive period is configured and the configured graph type is "ha"; a
	 * period of 5000 ms logs "Pausing 5 seconds". An interruption ends the pause early and only
	 * restores the interrupt flag.
	 */
	private void pauseForLifeCycleEvent(String modelName) {
		// pause only in HA mode with a configured sleep period
		int sleepPeriod = graphEngineSettingsManager.getLifecycleSleepPeriod();
		if ((sleepPeriod > 0) && GraphEngineFactory.NEO_GRAPH_TYPE.equalsIgnoreCase("ha")) {
			try {
				log.info("Pausing " + (sleepPeriod / 1000) + " seconds for model (" + modelName + ") HA lifecycle event.");
				Thread.sleep(sleepPeriod);
				log.info("Resuming model (" + modelName + ") HA lifecycle event.");
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Package-level hook through which every local stop in this class goes.
	 */
	void stoppingGraph(Graph graph) {
		stopGraphOnThisServer(graph);
	}

	/**
	 * Does nothing in this class; returnGraph calls it after an initial load or clone, between
	 * stopping and releasing the model.
	 */
	public void pushModelToCluster(String graphName) {
	}

	/**
	 * Unregisters this server, stops the graph, pauses for HA, then closes and drops the model's
	 * metadata manager. Each step runs even when an earlier one failed; a close failure is only
	 * logged, and the other failures are merged and thrown at the end.
	 */
	private void stopGraphOnThisServer(Graph graph) {
		String modelName = graph.getName();
		GraphException exception = null;
		try {
			unregisterModel(modelName);
		} catch (RuntimeException e) {
			exception = ExceptionUtil.addGraphException(exception, e);
		} finally {
			try {
				graph.stop();
				pauseForLifeCycleEvent(modelName);
			} catch (RuntimeException e) {
				exception = ExceptionUtil.addGraphException(exception, e);
			} finally {
				try {
					graphMetadataManagerFactory.getInstance(graphDir, modelName, modelSecurity, modelMetadataSecurity,
							entityCacheFactory).close();
				} catch (RuntimeException e) {
					LogUtil.logExceptionAsWarning(log, "Exception caught while closing metadata manager", e);
				}
				graphMetadataManagerFactory.delete(modelName);
			}
		}

		ExceptionUtil.throwNonNull(exception);
	}

	/**
	 * Removes this server instance's entry from the model's registration while the cache entry is
	 * locked, then writes it back; a missing registration or entry is only logged.
	 */
	private void unregisterModel(String modelName) {
		ClusterRegistrations clusterRegistrations = clusterRegistrationsCache.lockAndGet(modelName);
		try {
			if (clusterRegistrations == null) {
				log.warn("Stopping model for which there are no registrations: " + modelName);
			} else {
				ServerDetail serverDetail = clusterRegistrations.serverDetailMap.remove(getPlatformInstanceIdentifier());
				if (serverDetail == null) {
					log.warn("Stopping model that I do not have registered: " + modelName);
				}
			}
		} finally {
			if (clusterRegistrations == null) {
				clusterRegistrationsCache.unlock(modelName);
			} else {
				clusterRegistrationsCache.putAndUnlock(clusterRegistrations);
			}
		}
	}

	/**
	 * A full delete: unlike clearing, it removes the model's security entities, queries, monitors
	 * and user settings as well.
	 */
	@Override
	public void deleteGraph(String graphName) {
		checkReadOnlyConfiguration(graphName);
		deleteGraph(graphName, /* clearing= */false, /* rebuild= */false);
	}

	/**
	 * Subscribes this engine to open, stop, delete and import events; they arrive through
	 * handleEvent.
	 */
	@Override
	public void setProductEventManager(ProductEventManager productEventManager) {
		super.setProductEventManager(productEventManager);
		productEventManager.registerListener(OpenModelEvent.class, this);
		productEventManager.registerListener(StopModelEvent.class, this);
		productEventManager.registerListener(DeleteModelEvent.class, this);
		productEventManager.registerListener(ImportModelEvent.class, this);
	}

	@Override
	public void setEntityCacheFactory(EntityCacheFactory entityCacheFactory) {
		super.setEntityCacheFactory(entityCacheFactory);
		// Cluster registrations are kept in the named shared cache created by the given factory.
		clusterRegistrationsCache = entityCacheFactory.getCache("MDM.ClusterRegistrations", ClusterRegistrations.class);
	}

	/**
	 * Asks every server to stop the model and waits up to the configured event timeout, holding
	 * the model lock meanwhile.
	 */
	private void stopGraph(String modelName) {
		lockModel(modelName);
		try {
			StopModelEvent stopModelEvent = new StopModelEvent(modelName,
					httpClientFactory.getDefaultProtocol(), serverIp, spectrumHttpPort);
			eventDispatcher.dispatchModelEvent(stopModelEvent, graphEngineSettingsManager.getEventTimeout());
		} finally {
			unlockModel(modelName);
		}
	}

	/**
	 * @param modelName
	 * @param clearing
	 *            - if true, indicates that the model is being cleared to be loaded
	 *            anew. if false, indicates that the model referred to will be
	 *            entirely removed and its security entitlements must be deleted
	 * @param rebuild
	 *            - if true, create and write permissions are checked while clearing
	 */
	private GraphMetadataImpl deleteGraph(String modelName, boolean clearing, boolean rebuild) {
		// The model must exist; the check and the rest take the model lock, which is reentrant
		// when called from borrowGraph.
		if (!graphExists(modelName)) {
			throw new GraphException("Model doesn't exist: " + modelName);
		} else {
			lockModel(modelName);
			try {
				GraphMetadataImpl graphMetadata = null;

				// Null when the model is not running here; a running graph is held write-locked
				// during the checks and returned before the delete event is sent.
				Graph graph = getRunningGraph(modelName, GraphEngine.AccessMode.LOCK_WRITE);
				GraphException exception = null;
				try {
					// Clearing checks delete rights, plus create and write rights when rebuilding,
					// on every type and property entity of the current schema; a full delete
					// checks delete rights on the model and its metadata only.
					if (clearing) {
						graphMetadata = getGraphMetadataManager(modelName).getGraphSchema();
						checkSecurityEntities(modelName, graphMetadata,
								/* checkCreate= */rebuild, /* checkRead= */false, /* checkWrite= */rebuild,
								/* checkDelete= */true);
					} else {
						modelMetadataSecurity.checkDelete(modelName);
						modelSecurity.checkDelete(modelName);
					}
				} catch (RuntimeException e) {
					exception = ExceptionUtil.addGraphException(exception, e);
				} finally {
					if (graph != null) {
						try {
							returnGraph(graph);
						} catch (RuntimeException e) {
							exception = ExceptionUtil.addGraphException(exception, e);
						}
					}
				}

				// A failed check stops here, before any server is told to delete files.
				ExceptionUtil.throwNonNull(exception);

				DeleteModelEvent deleteModelEvent = new DeleteModelEvent(modelName,
						httpClientFactory.getDefaultProtocol(), serverIp, spectrumHttpPort, clearing);
				// Each server handling this event stops its copy and removes the model directory;
				// the clearing flag tells handlers whether to keep the base class's records.
				eventDispatcher.dispatchModelEvent(deleteModelEvent, graphEngineSettingsManager.getEventTimeout());

				// Only a full delete removes security entities, query and monitor records and
				// per-user settings, and writes a Delete audit event; a clear keeps them for the
				// rebuild.
				if (!clearing) {
					modelMetadataSecurity.deleteModelEntity(modelName, true);
					modelSecurity.deleteModelEntity(modelName, true);

					namedQueryProvider.deletedModel(modelName);
					visualQueryProvider.deletedModel(modelName);
					eventMonitorManager.deletedModel(modelName);

					removeModelSettings(modelName);

					logModelEvent(modelName, "Delete");
				}
				// The schema is returned only when clearing; a full delete returns null.
				return graphMetadata;
			} finally {
				unlockModel(modelName);
			}
		}
	}

	/**
	 * Each model is processed independently into one status, success or failure, and the graph is
	 * returned whatever happened.
	 */
	@Override
	public Collection<ReindexStatus> reindexModels(final Collection<String> models) {
		Collection<ReindexStatus> statuses = new ArrayList<>();
		String indexProvider = null;
		String migrationOff = "In order to reindex please enable dbms.allow_format_migration";
		String upgradeFailed = "The indexed property size check for lucene_native-2.0 indexes failed for model";

		for (String modelName : models) {
			ReindexStatus status = null;
			BatchTxGraph batchGraph = null;
			try {
				batchGraph = borrowGraph(modelName, /* createIfMissing= */false, /* clearIfExists= */false,
						GraphEngine.AccessMode.LOCK_WRITE);

				// Models whose upgrade failed are refused before any configuration is read.
				if (batchGraph.upgradeToLuceneNative20Failed()) {
					String m = upgradeFailed;
					log.warn(m);
					throw new RuntimeException(m);
				}

				// we can only reindex if allow_format_migration is set to true
				String allowFormatMigration = ((NeoGraphBatchTx) batchGraph).getNeoGraph().getConfiguration()
						.getProperties().getProperty("dbms.allow_format_migration");

				// Reindexing requires the dbms.allow_format_migration setting to be exactly
				// "true"; a missing value or any other text fails with the migration message.
				if ((allowFormatMigration == null) || !"true".equals(allowFormatMigration)) {
					String m = migrationOff;
					log.warn(m);
					throw new RuntimeException(m);
				}
				GraphDatabaseService graph = (GraphDatabaseService) batchGraph.getNativeGraph();

				// The open batch is committed before the indexes are recreated on the native
				// database.
				batchGraph.finish();

				indexProvider = ((NeoGraphBatchTx) batchGraph).getNeoGraph().getConfiguration().getProperties()
						.getProperty("dbms.index.default_schema_provider");

				RecreateIndexes indexer = new RecreateIndexes(graph, modelName, indexProvider, true);

				// When the configuration names no provider, the status reports the default
				// provider name.
				if (indexProvider == null) {
					indexProvider = "lucene+native-2.0";
				}

				indexer.recreate();
				boolean deleteIfExists = true;
				status = new ReindexStatus(modelName, true, indexProvider, "");
			} catch (Exception e) {
				// The failure is classified for the status: migration or upgrade hints give "model
				// requires upgrade.", the upgrade-failed text gives the index-length message, a
				// missing model gives "model doesn't exist", a migration GraphException gives
				// "migration failure", and anything else gives the exception's simple class name.
				log.error("exception reindexing model " + modelName, e);
				String message = null;
				if (e.getMessage().contains(migrationOff) ||
						e.getMessage().contains("Neo4j migration error. Please see log.") ||
						("" + e.getCause()).contains("requires upgrade") ||
						("" + e.getCause()).contains("upgrades are disabled")) {
					message = "model requires upgrade.";
				} else if (e.getMessage().contains(upgradeFailed)) {
					message = "INDEX PROPERTY EXCEEDS MAX LENGTH OF 4039";
				} else if (!graphExists(modelName)) {
					message = "model doesn't exist";
				} else if ((e instanceof GraphException) && e.getMessage().contains("Failure doing migration")) {
					message = "migration failure";
				} else {
					message = e.getClass().getSimpleName();
				}
				status = new ReindexStatus(modelName, false, indexProvider, message);
			} finally {
				try {
					returnGraph(batchGraph);
				} catch (Exception e) {
					log.warn("exception returning model:" + e.getMessage());
				}
			}
			statuses.add(status);
		}

		return statuses;
	}

	/**
	 * For every user, removes visualization settings whose key is the model name followed by a
	 * single dotted part. With model "sales", "sales.layout" is removed because its last '.' sits
	 * at index 5, the name's length; "sales.a.b" (last '.' at 7) and "salesX.layout" (at 6) are
	 * kept.
	 */
	private void removeModelSettings(String modelName) {
		List<SettingManager.Entry> entries;
		for (AccountInfo account : productSecurityManager.listUsers()) {
			entries = settingManager.find(account.getUsername(), HUB_VISUALIZATION_PRODUCT_NAME);
			for (SettingManager.Entry entry : entries) {
				String key = entry.getKey();
				if (key.startsWith(modelName) && (key.lastIndexOf('.') == modelName.length())) {
					settingManager.remove(account.getUsername(), HUB_VISUALIZATION_PRODUCT_NAME, key);
				}
			}
		}
	}

	/**
	 * Rebuilds security entities from the schema of an existing model; failures after the name and
	 * existence checks are logged, not thrown.
	 */
	@Override
	public void createSecurityEntities(String modelName) {
		if ((modelName == null) || "".equals(modelName.trim())) {
			throw new GraphException("Missing modelName: " + modelName);
		}
		if (!graphExists(modelName)) {
			throw new GraphException("Model doesn't exist: " + modelName);
		}
		try {
			BatchTxGraph graph = borrowGraph(modelName, /* createIfMissing= */false,
					/* clearIfExists= */false, GraphEngine.AccessMode.READ_ONLY);
			GraphMetadataImpl metadata = graph.getMetadataStore().getSchema();
			createSecurityEntities(modelName, metadata);
		} catch (Exception e) {
			StringWriter w = new StringWriter();
			PrintWriter pw = new PrintWriter(w);
			e.printStackTrace(pw);
			log.error(w.toString());
			LogUtil.logExceptionAsWarning(log, "Exception creating secured entities for graph: " + modelName, e);
			log.error("exception:", e);
		} finally {
			try {
				returnGraph(modelName);
			} catch (RuntimeException e) {
				log.error("Exception returning graph: " + modelName, e);
			}
		}
	}

	/**
	 * Creates the model and metadata entities, registers the model with the query and monitor
	 * providers, then the entities for every node type and edge label with their properties.
	 */
	private void createSecurityEntities(String modelName, GraphMetadataImpl metadata) {
		// create the metadata
		modelMetadataSecurity.createEntity(modelName);
		// create the entity
		modelSecurity.createEntity(modelName);
		namedQueryProvider.createdModel(modelName);
		visualQueryProvider.createdModel(modelName);
		eventMonitorManager.createdModel(modelName);
		IdGenerator nodeIdGenerator = IdGenerator.newEntityIdGenerator(modelName);
		IdGenerator edgeIdGenerator = IdGenerator.newRelationshipIdGenerator(modelName);
		createSecurityEntitiesForTypes(modelName, nodeIdGenerator, metadata.getNodeTypes().values());
		createSecurityEntitiesForTypes(modelName, edgeIdGenerator, metadata.getEdgeLabels().values());
	}

	/**
	 * Entities form a tree: the shared properties entity under the model; for each type its entity
	 * under the model and its properties entity under that; each property once under the shared
	 * properties entity and once per type under the type's properties entity.
	 */
	private void createSecurityEntitiesForTypes(String modelName, IdGenerator idGenerator,
			Collection<? extends PropertiesElementImpl> containerTypes) {
		String containerPropertiesId = idGenerator.getPropertiesId();
		modelSecurity.createEntity(containerPropertiesId, modelName);
		for (PropertiesElementImpl containerType : containerTypes) {
			String type = containerType.getType();
			String containerTypeEntityId = idGenerator.getTypeId(type);
			String containerTypePropertiesId = idGenerator.getTypePropertiesId(type);
			modelSecurity.createEntity(containerTypeEntityId, modelName);
			modelSecurity.createEntity(containerTypePropertiesId, containerTypeEntityId);
			for (GraphPropertyImpl graphProperty : containerType.getProperties().values()) {
				String propertyId = idGenerator.getPropertyId(graphProperty.getName());
				String typePropertyId = idGenerator.getTypePropertyId(type, graphProperty.getName());
				modelSecurity.createEntity(propertyId, containerPropertiesId);
				modelSecurity.createEntity(typePropertyId, containerTypePropertiesId);
			}
		}
	}

	/**
	 * Applies the selected checks to the type entities and property entities of every node type
	 * and edge label; the properties-container entities are not checked here.
	 */
	private void checkSecurityEntities(String modelName, GraphMetadataImpl metadata, boolean checkCreate,
			boolean checkRead, boolean checkWrite, boolean checkDelete) {
		IdGenerator nodeIdGenerator = IdGenerator.newEntityIdGenerator(modelName);
		IdGenerator edgeIdGenerator = IdGenerator.newRelationshipIdGenerator(modelName);
		checkSecurityEntitiesForTypes(nodeIdGenerator, metadata.getNodeTypes().values(), checkCreate, checkRead,
				checkWrite, checkDelete);
		checkSecurityEntitiesForTypes(edgeIdGenerator, metadata.getEdgeLabels().values(), checkCreate, checkRead,
				checkWrite, checkDelete);
	}

	private void checkSecurityEntitiesForTypes(IdGenerator idGenerator,
			Collection<? extends PropertiesElementImpl> containerTypes, boolean checkCreate, boolean checkRead,
			boolean checkWrite, boolean checkDelete) {
		for (PropertiesElementImpl containerType : containerTypes) {
			String type = containerType.getType();
			String containerId = idGenerator.getTypeId(type);
			checkSecurityEntity(containerId, checkCreate, checkRead, checkWrite, checkDelete);
			for (GraphPropertyImpl graphProperty : containerType.getProperties().values()) {
				String propertyId = idGenerator.getPropertyId(graphProperty.getName());
				String typePropertyId = idGenerator.getTypePropertyId(type, graphProperty.getName());
				checkSecurityEntity(propertyId, checkCreate, checkRead, checkWrite, checkDelete);
				checkSecurityEntity(typePropertyId, checkCreate, checkRead, checkWrite, checkDelete);
			}
		}
	}

	/**
	 * Each flag adds its check independently; a failing check is whatever exception the model
	 * security check raises.
	 */
	private void checkSecurityEntity(String entityId, boolean checkCreate, boolean checkRead, boolean checkWrite,
			boolean checkDelete) {
		if (checkCreate) {
			modelSecurity.checkCreate(entityId);
		}
		if (checkRead) {
			modelSecurity.checkRead(entityId);
		}
		if (checkWrite) {
			modelSecurity.checkWrite(entityId);
		}
		if (checkDelete) {
			modelSecurity.checkDelete(entityId);
		}
	}

	/**
	 * Emits one create event per node type and per edge label, then one per property; the
	 * property's type comes from the graph-wide property map keyed by name, and only node property
	 * events carry an index type.
	 */
	private void logMetadataChanges(String modelName, GraphMetadataImpl graphMetadata) {
		MetadataEventFactory metadataEventFactory = new MetadataEventFactory(modelName);
		Map<String, TypedGraphPropertyImpl> nodeProperties = graphMetadata.getNodeProperties();
		for (NodeTypeImpl nodeType : graphMetadata.getNodeTypes().values()) {
			logMetadataEvent(metadataEventFactory.newCreateEntityEvent(nodeType.getType()));
			for (GraphPropertyImpl property : nodeType.getProperties().values()) {
				TypedGraphPropertyImpl typedProperty = nodeProperties.get(property.getName());
				logMetadataEvent(metadataEventFactory.newEntityCreatePropertyEvent(nodeType.getType(),
						property.getName(), typedProperty.getType(), typedProperty.getIndexType()));
			}
		}
		Map<String, TypedGraphPropertyImpl> edgeProperties = graphMetadata.getEdgeProperties();
		for (EdgeLabelImpl edgeLabel : graphMetadata.getEdgeLabels().values()) {
			logMetadataEvent(metadataEventFactory.newCreateRelationshipEvent(edgeLabel.getLabel()));
			for (GraphPropertyImpl property : edgeLabel.getProperties().values()) {
				TypedGraphPropertyImpl typedProperty = edgeProperties.get(property.getName());
				logMetadataEvent(metadataEventFactory.newRelationshipCreatePropertyEvent(edgeLabel.getLabel(),
						property.getName(), typedProperty.getType()));
			}
		}
	}

	/**
	 * Synchronized on the engine and also under the model lock. CLONE gets a ClonedGraph,
	 * INITIAL_LOAD a NeoInserter; any other mode creates no graph. The model must not already be
	 * running, and the version stamp is written in every case.
	 */
	private synchronized BatchTxGraph getBatchTxGraph(String modelName, File physicalGraphPath, boolean graphExists,
			GraphEngine.AccessMode accessMode) {
		lockModel(modelName);
		GraphException exception = null;
		BatchTxGraph graph = null;
		try {
			if ((modelName == null) || "".equals(modelName.trim())) {
				throw new GraphException("Missing modelName: " + modelName);
			}
			if (isRunning(modelName)) {
				throw new GraphException("Model already exists: " + modelName);
			}
			if (accessMode == GraphEngine.AccessMode.INITIAL_LOAD || accessMode == GraphEngine.AccessMode.CLONE) {
				graph = accessMode == GraphEngine.AccessMode.CLONE
						? new ClonedGraph(modelName, physicalGraphPath.getAbsolutePath(), lockFactory,
								graphEngineSettingsManager)
						: new NeoInserter(modelName, getGraphDir(), physicalGraphPath.getAbsolutePath(), graphExists,
								lockFactory, modelSecurity, graphEngineSettingsManager, graphCounterManager,
								cacheProvider);
				try {
					// Only the initial-load inserter gets a locked metadata manager and the data
					// source manager attached.
					if (accessMode == GraphEngine.AccessMode.INITIAL_LOAD) {
						GraphMetadataManager graphMetadataManager = graphMetadataManagerFactory.getAndLockInstance(graphDir, modelName, graph,
								true, modelSecurity, modelMetadataSecurity, entityCacheFactory);
						// Attach the metadata manager to the graph
						((AbstractGraph) graph).setGraphMetadataManager(graphMetadataManager);
						((AbstractGraph) graph).setDataSourceManager(dataSourceManager);
					}
					// Registering with the access mode is what lets returnGraph later recognise an
					// initial load or clone.
					addGraph(modelName, graph, accessMode);
				} catch (RuntimeException e) {
					// Return and stop the graph so the metadata manager gets released.
					exception = ExceptionUtil.addGraphException(exception, e);
					// Returning and stopping releases the metadata manager locked above.
					try {
						returnAndStopGraph(graph);
					} catch (RuntimeException e2) {
						exception = ExceptionUtil.addGraphException(exception, e2);
					}
				}
			}
			try {
				NeoUpgradeChecker.setNewModelVersion(physicalGraphPath, modelName);
			} catch (RuntimeException e) {
				exception = ExceptionUtil.addGraphException(exception, e);
			}

		} finally {
			try {
				unlockModel(modelName);
			} catch (RuntimeException e) {
				exception = ExceptionUtil.addGraphException(exception, e);
			}
		}
		ExceptionUtil.throwNonNull(exception);
		return graph;
	}

	/**
	 * Synchronized on the engine and under the model lock. It validates the name, refuses a
	 * running model, checks whether an upgrade is needed, records this server in the model's
	 * cluster registration, dispatches the open event, pauses for HA and fetches the running
	 * graph. Errors are collected and thrown after the lock is released, and a graph obtained
	 * before an error is returned and stopped.
	 */
	private synchronized Graph getGraph(String modelName, File physicalGraphPath, boolean createNewGraph,
			GraphEngine.AccessMode accessMode, boolean impermanent) {
		lockModel(modelName);
		GraphException exception = null;
		Graph graph = null;
		try {
			if ((modelName == null) || "".equals(modelName.trim())) {
				throw new GraphException("Missing modelName: " + modelName);
			}
			if (isRunning(modelName)) {
				throw new GraphException("Model already exists: " + modelName);
			}
			boolean requiresUpgrade = requiresUpgrade(modelName);
			if (requiresUpgrade) {
				// Upgrades are refused in HA mode; otherwise the upgrade proceeds and later
				// disables the open-event timeout.
				if (GraphEngineFactory.HA_MODE) {
					throw new GraphException(
							"Cannot upgrade model in High-Availability mode. Please refer to documentation.");
				}
				log.info(
						"Thread " + Thread.currentThread().getId() + " Starting model that requires upgrade: " + modelName);
			}
			boolean clearMetadataStore = createNewGraph;
			String platformInstanceIdentifierStr = getPlatformInstanceIdentifier();
			ClusterRegistrations clusterRegistrations = clusterRegistrationsCache.lockAndGet(modelName);
			NeoConfiguration neoConfiguration;
			try {
				// With no registration the model is opened for the first time: this server gets id
				// 0 and a fresh registration.
				if (clusterRegistrations == null) {
					// first time this model has been opened.
					int defaultServerId = 0;
					neoConfiguration = createConfiguration(modelName, defaultServerId, /* impermanent= */false);
					clusterRegistrations = new ClusterRegistrations(modelName, platformInstanceIdentifierStr,
							neoConfiguration.newServerDetail());
				} else {
					Map<String, ServerDetail> serverDetailMap = clusterRegistrations.serverDetailMap;
					// An empty registration means every server stopped the model, so it restarts
					// like a first open with id 0.
					if (serverDetailMap.isEmpty()) {
						log.info("Thread " + Thread.currentThread().getId() + " Restarting a stopped model: " + modelName);
						int defaultServerId = 0;
						neoConfiguration = createConfiguration(modelName, defaultServerId, /* impermanent= */false);
						clusterRegistrations = new ClusterRegistrations(modelName, platformInstanceIdentifierStr,
								neoConfiguration.newServerDetail());
					} else {
						// there are registrations. I'm joining or reconnecting the cluster.
						clearMetadataStore = false;
						ServerDetail serverDetail = serverDetailMap.get(platformInstanceIdentifierStr);
						if (serverDetail == null) {
							log.info("Joining a model that already exists in the cluster: " + modelName);
							int defaultServerId = 0;
							// The new server id is one above the highest registered id; ids "0"
							// and "2" give 3. Ids are parsed as integers, so a non-numeric id
							// throws.
							for (ServerDetail otherDetail : serverDetailMap.values()) {
								int otherServerId = Integer.valueOf(otherDetail.serverId);
								if (otherServerId >= defaultServerId) {
									defaultServerId = otherServerId + 1;
								}
							}

							neoConfiguration = NeoConfiguration.createHaConfiguration(modelName, getGraphDir(),
									getPhysicalGraphPath(modelName).getAbsolutePath(), serverIp, defaultServerId,
									false, getPlatformInstanceIdentifier(),
									NeoConfiguration.NEO4J_CONFIG_SELECTION_POLICY.USE_MODEL_CONFIG_FIRST);
							// Use the registered servers as initial hosts
							neoConfiguration.setInitialHosts(serverDetailMap);
						} else {
							// An entry already exists for this instance, so its recorded details
							// are reused.
							log.warn("Reconnecting to a model that I didn't properly unload: " + modelName);
							neoConfiguration = NeoConfiguration.createNeoConfiguration(modelName, getGraphDir(),
									getPhysicalGraphPath(modelName).getAbsolutePath(), serverIp,
									NeoConfiguration.NEO4J_CONFIG_SELECTION_POLICY.USE_MODEL_CONFIG_FIRST);
							neoConfiguration.setServerDetails(modelName, serverDetail, false);
						}
						// This instance's entry is replaced with the details of the configuration
						// just built.
						serverDetailMap.put(platformInstanceIdentifierStr, neoConfiguration.newServerDetail());
					}
				}
			} catch (RuntimeException e) {
				exception = ExceptionUtil.addGraphException(exception, e);
			} finally {
				try {
					// The registration is written back, or the cache entry just unlocked, whatever
					// happened above.
					if (clusterRegistrations == null) {
						clusterRegistrationsCache.unlock(modelName);
					} else {
						clusterRegistrationsCache.putAndUnlock(clusterRegistrations);
					}
				} catch (RuntimeException e) {
					exception = ExceptionUtil.addGraphException(exception, e);
				}
			}
			// The open event is sent only when registration succeeded.
			if (exception == null) {
				try {
					// Notify the cluster to open the model.
					dispatchOpenModelEvent(modelName, createNewGraph, clearMetadataStore, impermanent, requiresUpgrade);
					pauseForLifeCycleEvent(modelName);
					graph = getRunningGraph(modelName, accessMode);
				} catch (RuntimeException e) {
					exception = ExceptionUtil.addGraphException(exception, e);
				}
			}
			if (createNewGraph) {
				try {
					NeoUpgradeChecker.setNewModelVersion(physicalGraphPath, modelName);
				} catch (RuntimeException e) {
					exception = ExceptionUtil.addGraphException(exception, e);
				}
			}
		} finally {
			try {
				unlockModel(modelName);
			} catch (RuntimeException e) {
				exception = ExceptionUtil.addGraphException(exception, e);
			}
		}
		// A graph opened before a later failure is returned and stopped so it does not stay
		// running.
		if ((exception != null) && (graph != null)) {
			try {
				returnAndStopGraph(graph);
			} catch (RuntimeException e) {
				exception = ExceptionUtil.addGraphException(exception, e);
			}
		}
		ExceptionUtil.throwNonNull(exception);
		return graph;
	}

	/**
	 * Reads the configuration for server id 0; Boolean.valueOf treats only "true", in any case, as
	 * read-only, so a missing setting allows writes.
	 */
	private void checkReadOnlyConfiguration(String modelName) throws GraphException {
		NeoConfiguration neoConfiguration = getConfiguration(modelName, 0, /* impermanent= */false);
		if (Boolean.valueOf(neoConfiguration.getConfig(GraphDatabaseSettings.read_only))) {
			throw new GraphException("Operation not allowed on this database. This is a read-only Neo4j instance.");
		}
	}

	/**
	 * Dispatches the open event with the configured timeout, or 0 when the timeout is disabled. If
	 * the dispatch fails after the model came up here, it is stopped, released and cleared before
	 * the merged error is thrown.
	 */
	private void dispatchOpenModelEvent(String modelName, boolean createNewGraph, boolean clearMetadataStore,
			boolean impermanent, boolean timeOutDisabled) {
		OpenModelEvent openModelEvent = new OpenModelEvent(modelName, httpClientFactory.getDefaultProtocol(), serverIp,
				spectrumHttpPort, createNewGraph, clearMetadataStore, impermanent /* impermanence */);
		GraphException exception = null;
		try {
			// No timeout if the model requires upgrade.
			long eventTimeout = timeOutDisabled ? 0 : graphEngineSettingsManager.getEventTimeout();
			eventDispatcher.dispatchModelEvent(openModelEvent, eventTimeout);
		} catch (RuntimeException e) {
			exception = ExceptionUtil.toGraphException(e);
			if (isRunning(modelName)) {
				try {
					stoppingGraph(getRunningGraph(modelName, GraphEngine.AccessMode.STOP));
				} catch (RuntimeException e2) {
					exception = ExceptionUtil.addGraphException(exception, e2);
				} finally {
					try {
						super.returnGraph(modelName);
					} catch (RuntimeException e2) {
						exception = ExceptionUtil.addGraphException(exception, e2);
					} finally {
						try {
							super.graphStopped(modelName);
						} catch (RuntimeException e2) {
							exception = ExceptionUtil.addGraphException(exception, e2);
						}
					}
				}
			}
		}
		ExceptionUtil.throwNonNull(exception);
	}

	protected abstract NeoConfiguration createConfiguration(String modelName, int serverId, boolean impermanent);

	protected abstract NeoConfiguration getConfiguration(String modelName, int serverId, boolean impermanent);

	/**
	 * Handles an open event on each server. A model already running here is ignored. Another
	 * server's event makes this one join with id equal to the registration count plus one (two
	 * entries give 3) and never clears metadata; this server's own event must find the entry
	 * getGraph added and uses id 0 with that entry's details.
	 */
	private void openGraph(OpenModelEvent openModelEvent) {
		String modelName = openModelEvent.modelName;
		boolean createNewGraph = openModelEvent.createNewGraph;
		boolean clearMetadataStore = openModelEvent.clearMetadataStore;
		boolean impermanent = openModelEvent.impermanent;
		if ((modelName == null) || "".equals(modelName.trim())) {
			throw new GraphException("Missing modelName: " + modelName);
		}
		if (isRunning(modelName)) {
			log.warn("Ignoring request to open model that is already running: " + openModelEvent);
			return;
		}

		String modelPath = getPhysicalGraphPath(modelName).getAbsolutePath();
		ClusterRegistrations clusterRegistrations = clusterRegistrationsCache.lockAndGet(modelName);
		boolean thisIsMyOwnEvent = false;
		NeoConfiguration neoConfiguration;
		try {
			if (clusterRegistrations == null) {
				throw new GraphException("Model not registered by any server in cluster: " + modelName);
			} else {
				String platformInstanceIdentifierStr = getPlatformInstanceIdentifier();
				Map<String, ServerDetail> serverDetailMap = clusterRegistrations.serverDetailMap;
				ServerDetail serverDetail = serverDetailMap.get(platformInstanceIdentifierStr);

				if (!eventDispatcher.isOriginatorThisInstance(openModelEvent)) {
					// Another server originated this event; join its cluster.
					log.info("Joining cluster for model: " + modelName);
					neoConfiguration = createConfiguration(modelName, serverDetailMap.size() + 1, /* impermanent= */false);
					serverDetailMap.put(platformInstanceIdentifierStr, neoConfiguration.newServerDetail());
					clearMetadataStore = false;
				} else {
					// This is MY own event.
					if (serverDetail == null) {
						throw new IllegalStateException("Missing server detail for my own event: " + openModelEvent);
					}
					thisIsMyOwnEvent = true;
					neoConfiguration = createConfiguration(modelName, /* serverId= */0, /* impermanent= */false);
					neoConfiguration.setServerDetails(modelName, serverDetail, true);
				}
			}
		} catch (RuntimeException e) {
			if ((clusterRegistrations != null) && (clusterRegistrations.serverDetailMap != null)) {
				// remove this server's registration if the open fails
				clusterRegistrations.serverDetailMap.remove(getPlatformInstanceIdentifier());
			}
			throw e;
		} finally {
			if (clusterRegistrations == null) {
				clusterRegistrationsCache.unlock(modelName);
			} else {
				clusterRegistrationsCache.putAndUnlock(clusterRegistrations);
			}
		}
		try {
			// wait for the Neo cluster to complete the registration
			waitForRegistration(modelName, neoConfiguration, clusterRegistrations);

			// This server's own event finishes without taking the model lock here; events from
			// other servers take it.
			if (thisIsMyOwnEvent) {
				finishOpenGraphUnsynchronized(modelName, createNewGraph, impermanent, neoConfiguration, modelPath,
						clearMetadataStore, thisIsMyOwnEvent);
			} else {
				finishOpenGraphSynchronized(modelName, createNewGraph, impermanent, neoConfiguration, modelPath,
						/* clearMetadataStore= */false, /* thisIsMyOwnEvent= */false);
			}
			log.info("Finished opening model: " + modelName);
		} catch (RuntimeException e) {
			// If the registration fails or the open fails, we need to remove its reference,
			clusterRegistrations = clusterRegistrationsCache.lockAndGet(modelName);
			if ((clusterRegistrations == null) || (clusterRegistrations.serverDetailMap == null)
					|| !clusterRegistrations.serverDetailMap.containsKey(getPlatformInstanceIdentifier())) {
				clusterRegistrationsCache.unlock(modelName);
			} else {
				clusterRegistrations.serverDetailMap.remove(getPlatformInstanceIdentifier());
				clusterRegistrationsCache.putAndUnlock(clusterRegistrations);
			}
			throw e;
		}
	}

	/**
	 * Subclasses block here until the cluster registration for the configuration is complete.
	 */
	abstract void waitForRegistration(String modelName, NeoConfiguration neoConfiguration,
			ClusterRegistrations clusterRegistrations);

	private void finishOpenGraphSynchronized(String modelName, boolean createNewGraph, boolean impermanent,
			NeoConfiguration neoConfiguration, String modelPath, boolean clearMetadataStore, boolean thisIsMyOwnEvent) {
		lockModel(modelName);
		try {
			finishOpenGraphUnsynchronized(modelName, createNewGraph, impermanent, neoConfiguration, modelPath,
					clearMetadataStore, thisIsMyOwnEvent);
		} finally {
			unlockModel(modelName);
		}
	}

	/**
	 * Builds the graph, then stamps or checks the on-disk version: new models are stamped,
	 * existing ones are checked and upgraded if the configuration allows, and a missing directory
	 * is stamped as new. Joining servers in HA mode wait for the metadata to replicate before the
	 * metadata manager is locked and attached. On failure the graph is stopped; on success it is
	 * added as running with no access mode.
	 */
	private void finishOpenGraphUnsynchronized(String modelName, boolean createNewGraph, boolean impermanent,
			NeoConfiguration neoConfiguration, String modelPath, boolean clearMetadataStore, boolean thisIsMyOwnEvent) {
		NeoGraph graph = new NeoGraph(modelName, modelPath, createNewGraph, clearMetadataStore,
				neoConfiguration, impermanent, lockFactory, modelSecurity, graphEngineSettingsManager,
				graphCounterManager);
		GraphException exception = null;
		try {
			if (createNewGraph) {
				NeoUpgradeChecker.setNewModelVersion(new File(modelPath), modelName);
			} else {
				// This server's own event checks the directory without the model lock, matching
				// the unlocked path above.
				if (thisIsMyOwnEvent ? graphExistsUnsafe(modelName) : graphExists(modelName)) {
					// check the model version and upgrade if allowed
					boolean upgradeAllowed = neoConfiguration.upgradeAllowed();
					NeoUpgradeChecker.checkAndTryUpdate(graph, modelName, modelPath, namedQueryProvider, upgradeAllowed);
				} else {
					log.info("thisIsMyOwnEvent: " + thisIsMyOwnEvent + " modelName: " + modelName);
					NeoUpgradeChecker.setNewModelVersion(new File(modelPath), modelName);

				}
			}
			if (GraphEngineFactory.HA_MODE && !clearMetadataStore && !thisIsMyOwnEvent) {
				waitForMetadata(graph);
				log.info("Model up to date: " + modelName);
			}
			log.info("Opening model metadata: " + modelName);

			GraphMetadataManager graphMetadataManager = graphMetadataManagerFactory.getAndLockInstance(graphDir, modelName, graph,
					createNewGraph, modelSecurity, modelMetadataSecurity, entityCacheFactory);
			// Attach the metadata manager to the graph
			graph.setGraphMetadataManager(graphMetadataManager);
			graph.setDataSourceManager(dataSourceManager);
		} catch (RuntimeException e) {
			exception = ExceptionUtil.toGraphException(e);
			log.warn("Exception opening model metadata: " + modelName, e);
			try {
				stoppingGraph(graph);
			} catch (RuntimeException e2) {
				exception = ExceptionUtil.addGraphException(exception, e2);
			}
		}
		ExceptionUtil.throwNonNull(exception);
		addGraph(modelName, graph, /* accessMode= */null);
	}

	/**
	 * Polls inside one transaction until the metadata node appears, refreshing the store each
	 * time. With a 60000 ms timeout and a 1000 ms interval it refreshes about sixty times, then
	 * throws a GraphException with the last transaction ids and a graph summary.
	 */
	private void waitForMetadata(NeoGraph graph) {
		/*
		 * Check for metadata Node. If not present, call update.
		 */
		try (Transaction transaction = graph.getNativeGraph().beginTx()) {
			NeoMetadataStore metadataStore = (NeoMetadataStore) graph.getMetadataStore();
			if (metadataStore.isMetadataPresent()) {
				return;
			}
			metadataStore.update();
			long start = new Date().getTime();
			int metadataInitTimeout = graphEngineSettingsManager.getMetadataInitTimeout();
			int metadataInitPollInterval = graphEngineSettingsManager.getMetadataInitPollInterval();
			while (!metadataStore.isMetadataPresent()) {
				if ((new Date().getTime() - start) > metadataInitTimeout) {
					String lastTxIds = graph.getLastTxIds();
					throw new GraphException(graph.getName() + ": Timed out (" + metadataInitTimeout
							+ " ms) waiting for metadata to replicate from cluster. LastTxIds=(" + lastTxIds + "), "
							+ getGraphSummary(graph));
				}
				try {
					Thread.sleep(metadataInitPollInterval);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new RuntimeException(e);
				}
				metadataStore.update();
			}
		}
	}

	/**
	 * A graph that cannot be added to the running set is stopped at once and the error thrown.
	 */
	private void addGraph(String name, Graph graph, GraphEngine.AccessMode accessMode) {
		GraphException exception = null;
		try {
			addRunningGraph(name, graph, accessMode);
		} catch (RuntimeException e) {
			exception = ExceptionUtil.toGraphException(e);
			try {
				stoppingGraph(graph);
			} catch (RuntimeException e2) {
				exception = ExceptionUtil.addGraphException(exception, e2);
			}
		}
		ExceptionUtil.throwNonNull(exception);
	}

	/**
	 * Names are appended to the root unchanged; root /data/db and name "sales" give
	 * /data/db/model.sales.
	 */
	File getPhysicalGraphPath(String name) {
		return new File(graphDir, "model." + name);
	}

	private File getPhysicalGraphBackupPath(String name) {
		return getPhysicalGraphBackupPath(name, "");
	}

	/**
	 * A blank path falls back to the default backup directory; the result is "model.<name>" under
	 * it.
	 */
	private File getPhysicalGraphBackupPath(String name, String backupPath) {
		if (StringUtil.isBlank(backupPath)) {
			backupPath = GraphEngineFactory.HUB_BACKUP_DIR;
		}
		File backupDir = new File(backupPath);
		return new File(backupDir, "model." + name);
	}

	/**
	 * Returns the running graph for the mode, or opens the existing model; a model with no
	 * directory fails.
	 */
	private Graph getGraph(String modelName, GraphEngine.AccessMode accessMode) {
		lockModel(modelName);
		try {
			Graph graph = getRunningGraph(modelName, accessMode);
			if (graph == null) {
				File graphPath = getPhysicalGraphPath(modelName);
				if (graphPath.isDirectory()) {
					boolean createNewGraph = false;
					graph = getGraph(modelName, graphPath, createNewGraph, accessMode, /* impermanent= */false);
				} else {
					throw new GraphException("Model does not exist: " + modelName);
				}
			}
			return graph;
		} finally {
			unlockModel(modelName);
		}
	}

	/**
	 * Subclasses receive every subscribed event here.
	 */
	public abstract void handleEvent(Serializable content);

	/*
	 * Handles a model event and returns its result (or exception message) to the
	 * event dispatcher.
	 */
	void handleEventAndReturnResult(ModelEvent event) {
		// The event is validated, handled by type, and its outcome reported to the dispatcher even
		// when handling failed; a success reports a null message, and a reporting failure is added
		// to the handling error.
		RuntimeException exception = null;

		try {
			eventDispatcher.checkEvent(event);
			if (event instanceof OpenModelEvent) {
				openGraph((OpenModelEvent) event);
			} else if (event instanceof StopModelEvent) {
				handleStopEvent((StopModelEvent) event);
			} else if (event instanceof DeleteModelEvent) {
				handleDeleteEvent((DeleteModelEvent) event);
			} else if (event instanceof ImportModelEvent) {
				handleImportEvent((ImportModelEvent) event);
			} else {
				log.warn("Unrecognized event type received: " + event.getClass().getName());
			}
		} catch (RuntimeException e) {
			exception = e;
		} finally {
			String exceptionMessage = null;
			if (exception != null) {
				exceptionMessage = ExceptionUtil.getMessage(exception);
			}

			try {
				eventDispatcher.returnEventResults(event, getPlatformInstanceIdentifier(), exceptionMessage);
			} catch (RuntimeException e) {
				exception = ExceptionUtil.addRuntimeException(exception, e);
			}
		}
		ExceptionUtil.throwNonNull(exception);
	}

	/**
	 * Stops the model on this server only, if it is running.
	 */
	private void handleStopEvent(StopModelEvent stopModelEvent) {
		if (log.isDebugEnabled()) {
			log.debug("Thread " + Thread.currentThread().getName() + " " + Thread.currentThread().getId()
					+ " is handleStopEvent for: " + stopModelEvent.modelName);
		}
		String modelName = stopModelEvent.modelName;
		stopGraphOnThisServerIfRunning(modelName);
	}

	/**
	 * A model in use on this server is not stopped; the stop event then reports the failure back
	 * to the dispatcher.
	 */
	private void stopGraphOnThisServerIfRunning(String modelName) {
		if (isRunning(modelName)) {
			if (inUse(modelName)) {
				throw new GraphException("Model in use, cannot stop: " + modelName);
			}
			Graph graph = getGraph(modelName, GraphEngine.AccessMode.NULL);
			stoppingGraph(graph);
			graphStopped(modelName);
		}
	}

	/**
	 * The clearing flag from the event decides whether the base class's record of the model is
	 * kept.
	 */
	private void handleDeleteEvent(DeleteModelEvent deleteModelEvent) {
		if (log.isDebugEnabled()) {
			log.debug("Thread " + Thread.currentThread().getName() + " " + Thread.currentThread().getId()
					+ " is handleDeleteEvent for: " + deleteModelEvent.modelName);
		}

		String modelName = deleteModelEvent.modelName;
		boolean clearing = deleteModelEvent.clearing;
		deleteGraphFromThisServer(modelName, clearing);
	}

	/**
	 * Stops a running copy, deletes the model directory, removes the base class's record unless
	 * clearing, and fails if any files remain. A graph that was running is released and cleared in
	 * the finally blocks whatever the earlier steps did.
	 */
	private void deleteGraphFromThisServer(String modelName, boolean clearing) {
		if (log.isDebugEnabled()) {
			log.debug("Thread " + Thread.currentThread().getName() + " " + Thread.currentThread().getId() + " "
					+ (clearing ? " Clearing" : "Deleting") + " model: " + modelName);
		}

		log.info((clearing ? " Clearing" : "Deleting") + " model: " + modelName);

		GraphException exception = null;
		Graph graph = null;

		try {
			graph = getRunningGraph(modelName, GraphEngine.AccessMode.LOCK_WRITE);
			if (graph != null) {
				stoppingGraph(graph);
			}
		} catch (RuntimeException e) {
			exception = ExceptionUtil.toGraphException(e);
		} finally {
			try {
				File physicalGraphPath = getPhysicalGraphPath(modelName);
				// delete the graph
				FileUtil.deleteDirectory(physicalGraphPath);
				if (!clearing) {
					super.deleteGraph(modelName);
				}
				// Leftover files are listed in the error so the failed delete can be traced.
				if (physicalGraphPath.exists()) {
					exception = ExceptionUtil.addGraphException(exception, new GraphException(
							"Unable to delete model " + modelName + ". Files still exist after delete: {"
									+ com.g1.dcg.graph.util.FileUtils.listFiles(physicalGraphPath, ", ") + "}"));
				}
			} catch (RuntimeException e) {
				exception = ExceptionUtil.addGraphException(exception, e);
			} finally {
				if (graph != null) {
					try {
						super.returnGraph(modelName);
					} catch (RuntimeException e) {
						exception = ExceptionUtil.addGraphException(exception, e);
					} finally {
						try {
							super.graphStopped(modelName);
						} catch (RuntimeException e) {
							exception = ExceptionUtil.addGraphException(exception, e);
						}
					}
				}
			}
		}
		ExceptionUtil.throwNonNull(exception);
	}

	/**
	 * The originating server skips its own import. Every other server deletes its local copy,
	 * recreates the model directory and downloads each listed resource from the originator's URL.
	 */
	private void handleImportEvent(ImportModelEvent importModelEvent) {
		String modelName = importModelEvent.modelName;
		if (eventDispatcher.isOriginatorThisInstance(importModelEvent)) {
			if (log.isDebugEnabled()) {
				log.debug("Ignoring event to import model to self: " + modelName);
			}
		} else {
			/*
			 * Import all resources for the model, downloading from the initiating server's
			 * URL.
			 */
			try {
				log.info("Importing model: " + modelName);
				// Clear out any existing copy of the model first.
				if (graphExists(modelName)) {
					deleteGraphFromThisServer(modelName, false);
				}
				// create model directory
				File file = getPhysicalGraphPath(modelName);
				// Passes when the directory already exists or mkdirs creates it; otherwise the
				// import fails.
				if (!(file.isDirectory() || file.mkdirs() && file.isDirectory())) {
					throw new GraphException("Unable to create model directory: " + file.getAbsolutePath());
				}

				String sourceUrl = importModelEvent.getSourceUrl();
				for (String resource : importModelEvent.resources) {
					importResource(sourceUrl, file, resource);
				}
			} catch (RuntimeException e) {
				LogUtil.logExceptionAsWarning(log, "Exception while handling import event (" + importModelEvent + ')', e);
				throw e;
			}
		}
	}

	/**
	 * Each resource must resolve inside the model directory; its parent folders are created, then
	 * the body of a POST to the source URL is streamed into the file. I/O and other failures
	 * become GraphExceptions, and both streams are closed quietly.
	 */
	private void importResource(String sourceUrl, File file, String resource) {
		File resourceFile = new File(file, resource);
		if (!isWithinDirectory(file, resourceFile)) {
			throw new GraphException("Invalid resource: " + resource);
		}
		if (!resourceFile.getParentFile().exists()) {
			if (!resourceFile.getParentFile().mkdirs()) {
				throw new GraphException(
						"Cannot create resource folder: " + resourceFile.getParentFile().getAbsolutePath());
			}
		}
		InputStream responseInput = null;
		OutputStream outputStream = null;
		try {
			Request request = new Request(sourceUrl, resource);
			request.addHeader("content-type", "text/plain; charset=utf-8");

			HttpClient httpClient = httpClientFactory.create();

			Response response = httpClient.post(request);
			Entity entity = response.getEntity();
			if (entity == null) {
				throw new IllegalStateException("Null entity returned from request: " + sourceUrl);
			}
			responseInput = entity.getContent();
			outputStream = new FileOutputStream(resourceFile);
			IOUtils.copyLarge(responseInput, outputStream);
		} catch (IOException e) {
			throw new GraphException(
					"Exception importing resource (" + sourceUrl + "): " + ExceptionUtil.getMessage(e), e);
		} catch (Exception e) {
			throw new GraphException(
					"Exception requesting resource (" + sourceUrl + "): " + ExceptionUtil.getMessage(e), e);
		} finally {
			IOUtils.closeQuietly(responseInput);
			IOUtils.closeQuietly(outputStream);
		}
	}

	/**
	 * The query folder is created only when at least one query exists; each query is written as
	 * pretty-printed JSON in UTF-8 to "<name>.dhq". A failing query is logged and skipped.
	 */
	private void backupQueries(String graphName, String backupPath) {
		Iterator<String> queryIterator = namedQueryProvider.listQueryNames(graphName).iterator();
		File queryDir = new File(backupPath + File.separator + QUERIES_FOLDER + File.separator);

		while (queryIterator.hasNext()) {
			queryDir.mkdir();

			// for every query in set, save in query folder matching queryName.dhq
			String queryName = queryIterator.next();
			PersistentNamedQuery query = new PersistentNamedQuery(graphName, queryName,
					namedQueryProvider.getQuery(graphName, queryName));

			try (Writer writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(queryDir.getPath() + File.separator + queryName + "." + QUERIES_EXTENSION),
					"UTF8"))) {
				ObjectMapper mapper = new ObjectMapper();
				mapper.enable(SerializationFeature.INDENT_OUTPUT);
				writer.write(mapper.writeValueAsString(query));
			} catch (Exception e) {
				LogUtil.logExceptionAsWarning(log, "Exception backing up query " + queryName + " for model " + graphName, e);
			}
		}
	}

	/**
	 * Same layout as the query backup: one pretty-printed UTF-8 JSON file per monitor named
	 * "<monitorName>.dhm", with the folder created only when a monitor exists and failures logged.
	 */
	private void backupMonitors(String graphName, String backupPath) {
		Collection<EventMonitor> monitors = eventMonitorManager.listMonitors(graphName);
		File monitorDir = new File(backupPath + File.separator + MONITORS_FOLDER + File.separator);

		monitors.forEach(monitor -> {
			monitorDir.mkdir();

			// for every monitor in set, save in monitor folder matching monitorName.dhm
			PersistentMonitor persistentMonitor = new PersistentMonitor(graphName, monitor.monitorName, monitor);

			try (Writer writer = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(monitorDir.getPath() + File.separator
							+ monitor.monitorName + "." + MONITORS_EXTENSION), "UTF8"))) {
				ObjectMapper mapper = new ObjectMapper();
				mapper.enable(SerializationFeature.INDENT_OUTPUT);
				writer.write(mapper.writeValueAsString(persistentMonitor));
			} catch (Exception e) {
				LogUtil.logExceptionAsWarning(log, "Exception backing up monitor " + monitor.monitorName + " for model " + graphName, e);
			}
		});
	}

	/**
	 * Every "*.dhq" file in the backup's query folder is read and saved under the query name it
	 * holds; a file that fails is logged and skipped, and a missing folder restores nothing.
	 */
	private void restoreQueries(String graphName, String backupPath) {
		File dir = new File(backupPath + File.separator + QUERIES_FOLDER);
		if (dir.exists()) {
			FileFilter fileFilter = new WildcardFileFilter("*." + QUERIES_EXTENSION);
			final File[] files = dir.listFiles(fileFilter);
			for (final File file : files) {
				ObjectMapper mapper;
				PersistentNamedQuery namedQuery;
				try {
					mapper = new ObjectMapper();
					namedQuery = mapper.readValue(file, PersistentNamedQuery.class);

					namedQueryProvider.saveQuery(graphName, namedQuery.queryName, namedQuery.namedQueryEntity);
				} catch (Exception e) {
					LogUtil.logExceptionAsWarning(log, "Exception restoring query from " + file.getName() + " for model " + graphName, e);
				}
			}
		}
	}

	/**
	 * Every "*.dhm" file in the backup's monitor folder is read and its monitor saved to the
	 * model; failures are logged per file.
	 */
	private void restoreMonitors(String graphName, String backupPath) {
		File dir = new File(backupPath + File.separator + MONITORS_FOLDER);
		if (dir.exists()) {
			FileFilter fileFilter = new WildcardFileFilter("*." + MONITORS_EXTENSION);
			final File[] files = dir.listFiles(fileFilter);
			for (final File file : files) {
				ObjectMapper mapper;
				PersistentMonitor monitor;
				try {
					mapper = new ObjectMapper();
					monitor = mapper.readValue(file, PersistentMonitor.class);

					eventMonitorManager.saveMonitor(graphName, monitor.monitor);
				} catch (Exception e) {
					LogUtil.logExceptionAsWarning(log, "Exception restoring monitor from " + file.getName() + " for model " + graphName, e);
				}
			}
		}
	}

	/**
	 * The space needed is the source size minus what the target already holds; source 10 GB with a
	 * 4 GB target needs 6 GB. Free space is read from the nearest existing ancestor of the target;
	 * with 20 GB usable of 100 GB, 14% is logged as left, and the call fails only when the need
	 * reaches the usable space. A missing source skips the check.
	 */
	private void checkAvailableDiskSpace(File sourceDir, File targetDir) {
		// check space needed
		if (sourceDir.exists()) {
			long sourceSize = FileUtils.sizeOfDirectory(sourceDir);
			long targetSize = targetDir.exists() ? FileUtils.sizeOfDirectory(targetDir) : 0;
			long expectedSizeNeeded = sourceSize - targetSize;

			// check space available
			File parentDir = targetDir.getParentFile();
			while (parentDir != null && !parentDir.exists()) {
				parentDir = parentDir.getParentFile();
			}

			if (parentDir != null && parentDir.exists()) {
				long usableSpace = parentDir.getUsableSpace();
				double totalSpace = parentDir.getTotalSpace();

				double expectedSpaceLeft = usableSpace - expectedSizeNeeded;
				double percentage = expectedSpaceLeft / totalSpace;
				log.warn("Expected disk space left after backup: "
						+ String.format("%.0f%%", percentage * 100));

				// fail if it's not enough
				if (expectedSizeNeeded >= usableSpace) {
					throw new GraphException("Not enough disk space to perform backup.");
				}
			}
		}
	}

	/**
	 * The upgrade.failed flag file in the model directory marks a failed index upgrade.
	 */
	public boolean upgradeFailedForModel(String modelName) {
		return new SemaphoreFile(getPhysicalGraphPath(modelName), "upgrade.failed").exists();
	}

	/**
	 * A directory counts as a model or backup only when it holds version.data.
	 */
	private boolean modelExists(final File dir) {
		return dir.exists() && new File(dir, "version.data").exists();
	}

	/**
	 * Canonical paths are compared element by element, so "/db/model.a2" is not inside
	 * "/db/model.a"; a path that cannot be resolved counts as outside.
	 */
	private static boolean isWithinDirectory(File dir, File file) {
		try {
			return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}

}
