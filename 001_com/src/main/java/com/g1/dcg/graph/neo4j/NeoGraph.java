package com.g1.dcg.graph.neo4j;
import apoc.convert.Convert;
import apoc.meta.Meta;
import apoc.text.Strings;
import com.g1.cdq.util.StringUtil;
import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.AlterSchemaResult;
import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.CannotLockException;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.DuplicateNodeException;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.LockableTransaction;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.SplitTargetMapping;
import com.g1.dcg.graph.TinkerGraph;
import com.g1.dcg.graph.audit.GraphAuditEventManager;
import com.g1.dcg.graph.event.GraphEventManager;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.GraphSchema;
import com.g1.dcg.graph.metadata.impl.MetadataStore;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.PropertiesElementImpl;
import com.g1.dcg.graph.metadata.impl.ToNodesImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.VirtualNodeTypeImpl;
import com.g1.dcg.graph.monitor.ReadonlyCompositeEdge;
import com.g1.dcg.graph.monitor.ReadonlyCompositeNode;
import com.g1.dcg.graph.neo4j.config.NeoConfiguration;
import com.g1.dcg.graph.neo4j.readonly.ReadOnlyGraph;
import com.g1.dcg.graph.neo4j.upgrade.NeoUpgradeChecker;
import com.g1.dcg.graph.neo4j.util.ClosableIterableResourceIteratorAdaptor;
import com.g1.dcg.graph.neo4j.util.EmptyResourceIterator;
import com.g1.dcg.graph.neo4j.util.FilteringResourceIterable;
import com.g1.dcg.graph.neo4j.util.FilteringResourceIterator;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.GraphSecurityChecker;
import com.g1.dcg.graph.settings.SplitJobEntityTrackingSettingDataType;
import com.g1.dcg.graph.tinkerpop.CloseableIteratorImpl;
import com.g1.dcg.graph.tinkerpop.DcgEdgeWrapper;
import com.g1.dcg.graph.tinkerpop.DcgNodeWrapper;
import com.g1.dcg.graph.tinkerpop.TinkerEdge;
import com.g1.dcg.graph.tinkerpop.TinkerNode;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CloseableIterableAdapter;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.CompositeIterable;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.Filter;
import com.g1.dcg.graph.util.FilteringIterable;
import com.g1.dcg.graph.util.ObjectSet;
import com.g1.dcg.graph.util.lock.AutoDestroyingLockFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tinkerpop.gremlin.process.traversal.Compare;
import org.apache.tinkerpop.gremlin.process.traversal.Contains;
import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.process.traversal.util.ConnectiveP;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;
import org.neo4j.backup.OnlineBackupKernelExtension;
import org.neo4j.com.Server;
import org.neo4j.graphdb.ConstraintViolationException;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.MultipleFoundException;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.PropertyContainer;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.ResourceIterable;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.TransactionFailureException;
import org.neo4j.graphdb.TransientTransactionFailureException;
import org.neo4j.graphdb.factory.EnterpriseGraphDatabaseFactory;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.graphdb.factory.GraphDatabaseSettings;
import org.neo4j.graphdb.factory.HighlyAvailableGraphDatabaseFactory;
import org.neo4j.graphdb.schema.IndexDefinition;
import org.neo4j.helpers.collection.Iterators;
import org.neo4j.internal.kernel.api.exceptions.KernelException;
import org.neo4j.kernel.ha.HaSettings;
import org.neo4j.kernel.ha.HighlyAvailableGraphDatabase;
import org.neo4j.kernel.ha.cluster.HighAvailabilityMemberState;
import org.neo4j.kernel.impl.proc.Procedures;
import org.neo4j.kernel.internal.GraphDatabaseAPI;
import org.parboiled.common.StringUtils;

import util.DcgCompare;

/**
 * Per-instance state is the database handle (possibly wrapped), the transaction manager, the event
 * manager and the lock-name prefixes. The prefixes embed the model name, so named locks for models
 * with different names stay apart even when they share a lock factory.
 */
@XmlType(name = "NeoGraph")
public class NeoGraph extends AbstractGraph implements NeoGraphInterface {

	private static final Log log = LogFactory.getLog(NeoGraph.class);

	/**
	 * Not final, so code in the same package can switch two-node path searches between the
	 * bidirectional finder and the plain shortest-path finder; searches over more than two node
	 * ids use the multi-node finder whatever this is set to.
	 */
	static boolean USE_BIDIRECTIONAL_SEARCH = true;

	private static final boolean CREATE_HISTORIC_EDGES_FOR_UNMODIFIED_MERGE = false;
	private static final boolean CREATE_HISTORIC_NODES_FOR_UNMODIFIED_MERGE = true;

	/**
	 * Internal property names used for history bookkeeping. _stp_parent_id on a historic node or
	 * edge holds the stpId of the element it was copied from. Many methods below write the literal
	 * strings instead of these constants, so a renamed constant must be matched by the literals as
	 * well.
	 */
	static final String PARENT_INDEX_KEY = "_stp_parent_id";
	/**
	 * Set to the master stpId on a node merged away (its historic copy) and on split targets and a
	 * surviving split master, so the history shows which master an entity came from or went to.
	 */
	static final String HISTORIC_NODE_MASTER_KEY = "_stp_master_id";
	/**
	 * The three master keys on an edge name the edge it was derived from: its edge stpId and the
	 * stpIds of its source and target nodes. Split and merge code writes them on edges created
	 * from another edge.
	 */
	static final String HISTORIC_EDGE_MASTER_INDEX_KEY = "_stp_master_index";
	static final String HISTORIC_EDGE_MASTER_SOURCE_KEY = "_stp_master_source";
	static final String HISTORIC_EDGE_MASTER_TARGET_KEY = "_stp_master_target";
	/**
	 * The three split keys are parallel String arrays kept in step by addStringToArray. Position i
	 * in each array describes one derived edge, giving its index, source and target respectively.
	 */
	static final String HISTORIC_EDGE_NON_MASTER_INDEXES_KEY = "_stp_split_indexes";
	static final String HISTORIC_EDGE_NON_MASTER_SOURCES_KEY = "_stp_split_sources";
	static final String HISTORIC_EDGE_NON_MASTER_TARGETS_KEY = "_stp_split_targets";
	/**
	 * Start and end stamps come from the current transaction: milliseconds plus a separate nanos
	 * value. Current elements carry only a start; an end is written when a version is superseded,
	 * so a missing end means the version is still current.
	 */
	static final String HISTORIC_TIMESTAMP_START_KEY = "_stp_timestamp_start";
	static final String HISTORIC_TIMESTAMP_NANOS_START_KEY = "_stp_timestamp_nanos_start";
	static final String HISTORIC_TIMESTAMP_END_KEY = "_stp_timestamp_end";
	static final String HISTORIC_TIMESTAMP_NANOS_END_KEY = "_stp_timestamp_nanos_end";
	/**
	 * _stp_user is the user who wrote a version; _stp_superseded_by_user is the user whose change
	 * ended it.
	 */
	static final String USER_KEY = "_stp_user";
	static final String SUPERSEDED_BY_USER_KEY = "_stp_superseded_by_user";
	/**
	 * Prefix of derived properties that hold index values for a property, for example
	 * _stp_index_name next to name; the lookup code builds the same prefix from a literal.
	 */
	static final String INDEX_PREFIX = "_stp_index_";

	/**
	 * Marks historic nodes. A uniqueness constraint on _stp_historic_id for this label is created
	 * with new models on an HA master, and getHistoricNeoNode finds deleted nodes through it.
	 */
	static final Label HISTORIC_LABEL = Label.label("_stp_historic");
	/**
	 * Relationship type of historic edge copies; the copy joins the same two nodes as the edge it
	 * replaced.
	 */
	static final RelationshipType HISTORIC_EDGE_TYPE = RelationshipFactory.newRelationshipType("_stp_historic_edge");
	/**
	 * Links a current node, as start, to an older version of itself or of a node merged into or
	 * split from it; the _stp_delete_event property on the link names the event.
	 */
	static final RelationshipType HISTORIC_VERSION_TYPE = RelationshipFactory.newRelationshipType("_stp_historic_version");

	/**
	 * Both filters keep only non-historic relationships and types, so the current-graph traversals
	 * built on getRelationships never return history links.
	 */
	private static final Filter<Relationship> HISTORIC_RELATIONSHIP_FILTER = relationship -> !isHistoricRelationshipType(relationship.getType());
	private static final Filter<RelationshipType> HISTORIC_RELATIONSHIP_TYPE_FILTER = relationshipType -> !isHistoricRelationshipType(relationshipType);

	// Newest first: by end timestamp, then by end nanos; a missing end counts as the latest
	private static final Comparator<EdgeInterface> EDGE_HISTORY_SORT_COMPARATOR = (o1, o2) -> {
		// A missing end counts as Long.MAX_VALUE, the latest possible. Example: edge A ended at
		// 1000, edge B has no end; B maps to MAX_VALUE and sorts first. Two edges both ending at
		// 1000 are then ordered by end nanos, larger first.
		Long timestamp1 = getLongProperty(o1, HISTORIC_TIMESTAMP_END_KEY, Long.MAX_VALUE);
		Long timestamp2 = getLongProperty(o2, HISTORIC_TIMESTAMP_END_KEY, Long.MAX_VALUE);
		// Comparing the second argument to the first gives descending order.
		int compareTo = timestamp2.compareTo(timestamp1);
		if (compareTo == 0) {
			Long timestamp1n = getLongProperty(o1, HISTORIC_TIMESTAMP_NANOS_END_KEY, 0L);
			Long timestamp2n = getLongProperty(o2, HISTORIC_TIMESTAMP_NANOS_END_KEY, 0L);
			compareTo = timestamp2n.compareTo(timestamp1n);
		}
		return compareTo;
	};

    /**
     * Sentinel passed as oldNode to newNeoNodeInTx meaning the caller knows no node with this
     * stpId exists. It is compared by identity, so only this instance triggers the skip of the
     * stpId lookup; its id of -2 is never a stored node id.
     */
    static final DcgNode NODE_ABSENT = new DcgNode(-2L) {
    };

	/**
	 * Package-visible so batch-transaction code in this package can use it; it is created at the
	 * end of the constructor, after the database and metadata store.
	 */
	TransactionManager transactionManager;

	/**
	 * Model-wide permission checker. Methods wrap it in a fresh CachingSecurity per operation, and
	 * fall back to it directly where a null checker is passed.
	 */
	private final GraphSecurity modelSecurity;

	/**
	 * Port part of the configured online backup server, or null when none is configured;
	 * getOnlineBackupPort tries to parse it before asking the running extension.
	 */
	private final String onlineBackupPortString;

	/**
	 * Not final because the constructor can replace the opened database with tracing and read-only
	 * decorators; getBaseGraphDatabase unwraps a decorator when the HA-specific instance is
	 * needed.
	 */
	private GraphDatabaseAPI graph;

	private final GraphEventManager graphEventManager;

	/**
	 * Named-lock prefixes: node locks are the prefix plus the entity stpId, edge locks add the
	 * edge stpId and both endpoint stpIds.
	 */
	private final String nodeLockPrefix;
	private final String edgeLockPrefix;

	/**
	 * Static and never reset, so every traced model opened in this JVM gets a higher number in its
	 * trace file name.
	 */
	private static final AtomicInteger useCount = new AtomicInteger(0);

	/**
	 * Opens or creates the database at physicalPath and fails fast. A failure while opening shuts
	 * the database down if it was already created, then rethrows as GraphException, and the later
	 * constraint and metadata steps do the same. Steps run in this order: pick a factory, open the
	 * database, register functions, add tracing and read-only wrappers, wait for HA availability,
	 * add the historic-id constraint for new models, then build the metadata store and transaction
	 * manager.
	 */
	NeoGraph(String name, String physicalPath, boolean createNewGraph, boolean clearMetadataStore, NeoConfiguration neoConfiguration,
			boolean impermanent, AutoDestroyingLockFactory lockFactory, GraphSecurity modelSecurity,
			GraphEngineSettingsManager graphEngineSettingsManager, GraphCounterManager graphCounterManager) {
		// The model-wide read/write lock is created from the lock factory under the name
		// HUB/<name>/writeLock/ and handed to the base class together with the settings manager.
		super(name, lockFactory.createReadWriteLock("HUB/" + name + "/writeLock/", true), graphEngineSettingsManager);
		this.modelSecurity = modelSecurity;
		this.graphEventManager = new GraphEventManager();
		this.nodeLockPrefix = "HUB/" + name + "/node/";
		this.edgeLockPrefix = "HUB/" + name + "/edge/";

		// The configuration is stored before the database is opened, so it is already in place if
		// opening fails.
		setConfiguration(neoConfiguration);

		File file = new File(physicalPath);
		GraphDatabaseFactory graphDatabaseFactory;
		try {
			// An impermanent database still needs its directory. It is created when missing, and a
			// failed mkdirs, or a path that is still not a directory afterwards, aborts
			// construction.
			if (impermanent) {
				graphDatabaseFactory = new ImpermanentGraphDatabaseFactory();
				if (!file.isDirectory()) {
					if (!file.mkdirs() || !file.isDirectory()) {
						throw new GraphException("Unable to create model directory: " + physicalPath);
					}
				}
			} else {
				// An existing store path is validated first. In embedded mode an invalid path is a
				// hard error. In other modes it is treated as a new model: createNewGraph is
				// forced on, so the constraint and the model version are set up below.
				if (!createNewGraph) {
					try {
						NeoUtils.checkValidModelPath(file);
					} catch (IllegalArgumentException e) {
						if (GraphEngineFactory.EMBEDDED_MODE) {
							throw e;
						}
						createNewGraph = true;
					}
				}
				// Only embedded and HA database types are supported for persistent models; any
				// other configured type ends construction with IllegalArgumentException, which the
				// outer catch wraps.
				if (GraphEngineFactory.EMBEDDED_MODE) {
					graphDatabaseFactory = new EnterpriseGraphDatabaseFactory();
				} else if (GraphEngineFactory.HA_MODE) {
					String clusterServer = neoConfiguration.getClusterServerName();
					String initialHosts = neoConfiguration.getInitialHosts();
					log.info("Opening model in HA mode" + " (ha.cluster_server=" + clusterServer + ", ha.initial_hosts=" + initialHosts + "): " + getName());
					graphDatabaseFactory = new HighlyAvailableGraphDatabaseFactory();
				} else {
					throw new IllegalArgumentException("Unsupported hub.neo4j.database.type: " + GraphEngineFactory.NEO_GRAPH_TYPE);
				}
			}

			// Example: a backup server of "host:6362" stores "6362"; "host:" or a value without a
			// colon stores null.
			onlineBackupPortString = getOnlineBackupString(neoConfiguration.getOnlineBackServer());

			// slave_only and read_only must be read before setConfig overwrites read_only; both
			// feed the HA master check further down.
			Boolean slave_only = Boolean.valueOf(neoConfiguration.getConfig(HaSettings.slave_only));
			Boolean read_only = Boolean.valueOf(neoConfiguration.getConfig(GraphDatabaseSettings.read_only));
			// The database itself is opened writable; read-only access is enforced by the wrapper below
			neoConfiguration.setConfig(GraphDatabaseSettings.read_only, "false");
			// Kept as GraphDatabaseAPI because registerProcedures and getOnlineBackupPort need its
			// dependency resolver.
			graph = (GraphDatabaseAPI) neoConfiguration.configureGraphDatabaseBuilder(graphDatabaseFactory).newGraphDatabase();

			// Functions are registered on the unwrapped database, before the tracing and read-only
			// decorators replace the graph field.
			registerProcedures();
			if (GraphEngineFactory.TRACE_MODE) {
				// Example: the first traced model named m writes m.trace1.txt and the next one
				// m.trace2.txt in the working directory.
				File traceFile = new File(getName() + ".trace" + (useCount.incrementAndGet()) + ".txt");
				log.warn("Trace mode enabled. Writing to " + traceFile.getAbsolutePath());
				PrintOperationWriter printWriter = new PrintOperationWriter(traceFile);
				graph = new TracingGraphDatabaseService(graph, printWriter);
			}
			// Applied after tracing, so when both are enabled the read-only wrapper sits
			// outermost.
			if (read_only) {
				graph = new ReadOnlyGraph(graph);
			}

			if (GraphEngineFactory.HA_MODE) {
				// A timeout of zero or less skips the wait. Otherwise the member state is polled
				// every 5 seconds until access is allowed, with the timeout measured in
				// milliseconds: 60000 allows about twelve polls before a GraphException. State
				// changes are logged as they are seen.
				int initialStateTimeout = graphEngineSettingsManager.getInitialStateTimeout();
				if (initialStateTimeout > 0) {
					log.info("Waiting for model availability: " + getName());
					long startTime = new Date().getTime();
					// getBaseGraphDatabase unwraps a GraphDatabaseApiDecorator, so this HA cast
					// works on the underlying database even when a decorator was applied above.
					HighAvailabilityMemberState state = ((HighlyAvailableGraphDatabase) getBaseGraphDatabase()).getInstanceState();
					HighAvailabilityMemberState lastState = state;
					while (!state.isAccessAllowed()) {
						if (!state.equals(lastState)) {
							log.info("High availability state changed from " + lastState + " to " + state);
							lastState = state;
						}
						if (new Date().getTime() - startTime > initialStateTimeout) {
							throw new GraphException("Timeout (" + initialStateTimeout + " ms) reached while in state " + state
									+ ", waiting for model"
									+ " availability: " + getName());
						}
						Thread.sleep(5000);
						state = ((HighlyAvailableGraphDatabase) getBaseGraphDatabase()).getInstanceState();
					}
				}

				// Make sure we can start a transaction
				log.info("Waiting for model to accept transactions: " + getName());
				// An empty transaction that commits shows the instance accepts work, so a model
				// that cannot take transactions fails during construction rather than on first
				// use.
				try (Transaction tx = graph.beginTx()) {
					tx.success();
				}
				log.info("Model now accepting transactions: " + getName());

				// Only the master role is logged without further checks; a non-master is checked
				// against the lock configuration below.
				boolean isMaster = ((HighlyAvailableGraphDatabase) getBaseGraphDatabase()).isMaster();
				if (isMaster) {
					log.info(getName() + ": This server has the role of master");
				} else {
					// With local locks in a cluster, a server that is not master is only accepted
					// when both slave_only and read_only are true; either flag false makes
					// construction fail with the current values in the message.
					if (graphEngineSettingsManager.getUseLocalLockFactory()) {
						if (!slave_only || !read_only) {
							throw new GraphException(getName() + ": Data Hub is configured to use local locks in a cluster, this server was NOT elected as master, so both " + HaSettings.slave_only.name() + " and " + GraphDatabaseSettings.read_only.name() + " must be set to true in neo4j.properties (" + HaSettings.slave_only.name() + "=" + slave_only + ", " + GraphDatabaseSettings.read_only.name() + "=" + read_only + ").");
						}
					}
					log.info(getName() + ": This server is a " + (read_only ? "read-only" : "read/write") + " mirror");
				}
			}
		} catch (Exception e) {
			// graph is still null when the factory itself failed, so shutdown is only attempted
			// once a database was opened.
			if (graph != null) {
				graph.shutdown();
			}
			// A store-migration cause found up to five levels deep gives its own message, so
			// upgrade problems are reported directly instead of inside the generic open failure.
			Exception storeMigrationException = getStoreMigrationException(e);
			if (storeMigrationException != null) {
				throw new GraphException(ExceptionUtil.getMessage(storeMigrationException), e);
			} else {
				throw new GraphException("Problem opening Neo4j model of type " + GraphEngineFactory.NEO_GRAPH_TYPE + ": " + physicalPath + " (" + ExceptionUtil.getMessage(e) + ')', e);
			}
		}

		// For new models the uniqueness constraint on _stp_historic_id is created only when the
		// graph field is an HA database that is master; other modes skip it. The model version is
		// stamped on disk inside the same try, so a failure there also shuts the database down.
		if (createNewGraph) {
			try (Transaction tx = graph.beginTx()) {
				if (graph instanceof HighlyAvailableGraphDatabase && ((HighlyAvailableGraphDatabase) graph).isMaster()) {
					graph.schema().constraintFor(HISTORIC_LABEL).assertPropertyIsUnique("_stp_historic_id").create();
				}
				tx.success();
				NeoUpgradeChecker.setNewModelVersion(file, name);
			} catch (Exception e) {
				graph.shutdown();
				throw new GraphException("Problem initializing model index: " + getName() + " (" + ExceptionUtil.getMessage(e) + ')', e);
			}
		}

		try {
			// The metadata store and the transaction manager are built last, on the final and
			// possibly wrapped graph. clearMetadataStore resets the store for a fresh model before
			// any transaction can run.
			metadataStore = new NeoMetadataStore(graph, name, graphCounterManager);
			if (clearMetadataStore) {
				metadataStore.initializeNewStore();
			}
			// Transactions use the same lock factory as the model write lock and report to this
			// model's event manager.
			transactionManager = new TransactionManager(new NativeTransactionFactory(lockFactory, graph), graphEventManager);
		} catch (Exception e) {
			graph.shutdown();
			throw new GraphException("Problem initializing model metadata: " + getName() + " (" + ExceptionUtil.getMessage(e) + ')', e);
		}
	}

	// Let's try to find a store migration exception by following up to 5 levels of causes
	private Exception getStoreMigrationException(Exception exception) {
		Exception cause = exception;
		// Walks at most five causes. It stops with null on a missing cause, a self-referencing
		// cause or a Throwable that is not an Exception. Example: a GraphException caused by a
		// RuntimeException caused by an exception from org.neo4j.kernel.impl.storemigration
		// returns that third exception.
		for (int i = 0; i < 5; i++) {
			Throwable throwable = cause.getCause();
			if (throwable == null || throwable == cause) {
				return null;
			}
			if (!(throwable instanceof Exception)) {
				return null;
			}
			cause = (Exception) throwable;
			if (cause.getClass().getPackage().equals(Package.getPackage("org.neo4j.kernel.impl.storemigration"))) {
				return cause;
			}
		}
		return null;
	}

	/**
	 * Batch transaction support.
	 */
	@Override
	public BatchTxGraph asBatchTxGraph(GraphEngine.AccessMode accessMode) {
		// Each call builds a new batch view on this graph; the settings decide transaction logging
		// and the automatic and manual transaction size limits.
		return new NeoGraphBatchTx(this, accessMode, graphEngineSettingsManager.isLogTransactions(), graphEngineSettingsManager.getAutoTxLimit(),
				graphEngineSettingsManager.getManualTxLimit());
	}

	@Override
	public void lockForExclusiveWrite() {
		super.lockForExclusiveWrite();
		// The base lock is taken first and the transaction manager is told afterwards, so the flag
		// is only set while the lock is held.
		transactionManager.setLockedForExclusiveWrite();
	}

	@Override
	public synchronized void unlockForExclusiveWrite() {
		// Cleared before the lock is released, so it cannot undo the flag of the next holder.
		transactionManager.setUnlockedForExclusiveWrite();
		super.unlockForExclusiveWrite();
	}

	@Override
	public MetadataStore getMetadataStore(long startTimestamp, long startTimestampNanos) {
		// The base field is typed as MetadataStore; the constructor always assigns a
		// NeoMetadataStore, which makes this cast and the one in getCounterManager hold.
		return ((NeoMetadataStore) metadataStore).getMetadataStore(startTimestamp, startTimestampNanos);
	}

	@Override
	public boolean deleteNodeProperty(String propertyName, String type) {
		// The schema-change overloads below all pass the automatic transaction limit as batchSize,
		// the number of elements changed per committed transaction.
		return deleteNodeProperty(propertyName, type, graphEngineSettingsManager.getAutoTxLimit());
	}

	@Override
	public boolean deleteEdgeProperty(String propertyName, String label, String sourceEntityType, String targetEntityType) {
		return deleteEdgeProperty(propertyName, label, sourceEntityType, targetEntityType, graphEngineSettingsManager.getAutoTxLimit());
	}

	@Override
	public boolean deleteNodeType(String type) {
		return deleteNodeType(type, graphEngineSettingsManager.getAutoTxLimit());
	}

	@Override
	public boolean deleteEdgeType(String label, String sourceEntityType, String targetEntityType) {
		return deleteEdgeType(label, sourceEntityType, targetEntityType, graphEngineSettingsManager.getAutoTxLimit());
	}

	@Override
	public boolean renameNodeProperty(String type, String oldPropertyName, String newPropertyName) {
		return renameNodeProperty(type, oldPropertyName, newPropertyName, graphEngineSettingsManager.getAutoTxLimit());
	}

	@Override
	public boolean renameEdgeProperty(String label, String oldPropertyName, String newPropertyName, String sourceEntityType, String targetEntityType) {
		return renameEdgeProperty(label, oldPropertyName, newPropertyName, sourceEntityType, targetEntityType,
				graphEngineSettingsManager.getAutoTxLimit());
	}

	@Override
	public boolean renameEntityType(String oldType, String newType) {
		return renameEntityType(oldType, newType, graphEngineSettingsManager.getAutoTxLimit());
	}

	@Override
	public boolean renameRelationshipLabel(String oldLabel, String newLabel, String sourceEntityType, String targetEntityType) {
		return renameRelationshipLabel(oldLabel, newLabel, sourceEntityType, targetEntityType, graphEngineSettingsManager.getAutoTxLimit());
	}

	@Override
	public AlterSchemaResult deletePropertyFromAllNode(String propertyName) {
		return deletePropertyFromAllNode(propertyName, graphEngineSettingsManager.getAutoTxLimit());
	}

	@Override
	public AlterSchemaResult deletePropertyFromAllEdge(String propertyName, String sourceEntityType, String targetEntityType) {
		return deletePropertyFromAllEdge(propertyName, sourceEntityType, targetEntityType, graphEngineSettingsManager.getAutoTxLimit());
	}

	@Override
	public AlterSchemaResult modifyPropertyIndex(String propertyName, PropertyIndexType newPropertyIndexType) {
		return modifyPropertyIndex(propertyName, newPropertyIndexType, graphEngineSettingsManager.getAutoTxLimit());
	}

	@Override
	public AlterSchemaResult renamePropertyForAllNodes(String oldPropertyName, String newPropertyName) {
		return renamePropertyForAllNodes(oldPropertyName, newPropertyName, graphEngineSettingsManager.getAutoTxLimit());
	}

	@Override
	public AlterSchemaResult renamePropertyForAllEdges(String oldPropertyName, String newPropertyName, String sourceEntityType, String targetEntityType) {
		return renamePropertyForAllEdges(oldPropertyName, newPropertyName, sourceEntityType, targetEntityType, graphEngineSettingsManager.getAutoTxLimit());
	}

	/**
	 * Builds the version list of one entity: the current or deleted node first, then the historic
	 * versions reached by its outgoing _stp_historic_version links, sorted newest first. Only
	 * versions whose original stpId equals the requested one are kept, so nodes merged into this
	 * one do not appear in its history.
	 */
	@Override
	public List<NodeInterface> getNodeHistory(String stpId) {
		try {
			List<NodeInterface> history = new ArrayList<>();

			// One CachingSecurity per call, so repeated permission checks during the lookup are
			// answered from its cache.
			CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
			// Falls back to the deleted historic node when no current node has this stpId, so the
			// history of a deleted entity can still be read.
			Node node = getLatestNode(stpId, cachingSecurity);
			if (node != null) {
				history.add(toDcgOrHistoricNode(node));

				Iterable<Relationship> relationships = node.getRelationships(Direction.OUTGOING, HISTORIC_VERSION_TYPE);
				for (Relationship r : relationships) {
					Node historic = r.getEndNode();

					String deleteEvent = (String) r.getProperty("_stp_delete_event", null);

					// Merging B into A links A to B's historic node, whose _stp_parent_id is B's
					// stpId, so that version is excluded from A's history.
					if (stpId.equals(getOriginalStpId(historic))) {
						history.add(toDcgOrHistoricNode(historic, r));
					}
				}
			}

			if (history.size() > 1) {
				// Ordered by end time descending, then end nanos, then start time and start nanos,
				// also descending. The current node has no end and counts as Long.MAX_VALUE, so it
				// comes first. Example: versions ending at 500 and 900 give current, 900, 500.
				Collections.sort(history, (o1, o2) -> {
					Long timestamp1 = getLongProperty(o1, HISTORIC_TIMESTAMP_END_KEY, Long.MAX_VALUE);
					Long timestamp2 = getLongProperty(o2, HISTORIC_TIMESTAMP_END_KEY, Long.MAX_VALUE);
					int compareTo = timestamp2.compareTo(timestamp1);
					if (compareTo == 0) {
						Long timestamp1n = getLongProperty(o1, HISTORIC_TIMESTAMP_NANOS_END_KEY, 0L);
						Long timestamp2n = getLongProperty(o2, HISTORIC_TIMESTAMP_NANOS_END_KEY, 0L);
						compareTo = timestamp2n.compareTo(timestamp1n);
					}
					if (compareTo == 0) {
						Long timestamp3 = getLongProperty(o1, HISTORIC_TIMESTAMP_START_KEY, 0L);
						Long timestamp4 = getLongProperty(o2, HISTORIC_TIMESTAMP_START_KEY, 0L);
						compareTo = timestamp4.compareTo(timestamp3);
					}
					if (compareTo == 0) {
						Long timestamp3n = getLongProperty(o1, HISTORIC_TIMESTAMP_NANOS_START_KEY, 0L);
						Long timestamp4n = getLongProperty(o2, HISTORIC_TIMESTAMP_NANOS_START_KEY, 0L);
						compareTo = timestamp4n.compareTo(timestamp3n);
					}
					return compareTo;
				});
			}
			return history;
		} catch (NotFoundException e) {
			// Neo4j's NotFoundException is translated to the engine's ElementNotFoundException,
			// the same translation used throughout this class.
			throw new ElementNotFoundException(e);
		}
	}

	/**
	 * Reads a history timestamp through the engine's property container. A null value gives
	 * defaultValue; any other value must be a Long, otherwise the cast throws ClassCastException.
	 */
	private static Long getLongProperty(DcgPropertyContainer container, String propertyName, long defaultValue) {
		try {
			Object value = container.getProperty(propertyName);
			return value == null ? defaultValue : (Long) value;
		} catch (NotFoundException e) {
			throw new ElementNotFoundException(e);
		}
	}

	/**
	 * Lists the current and historic edges touching an entity in either direction, skipping the
	 * version links between node versions. Each edge is returned only when the edge type, this
	 * entity's type and the far node's type are all readable.
	 */
	@Override
	public List<EdgeInterface> getEdgeHistoryForNode(String stpId) {
		try {
			List<EdgeInterface> history = new ArrayList<>();
			CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
			Node sourceNode = getLatestNode(stpId, cachingSecurity);
			if (sourceNode != null) {
				Iterable<Relationship> relationshipIterator = sourceNode.getRelationships();
				for (Relationship r : relationshipIterator) {
					RelationshipType type = r.getType();
					if (!HISTORIC_VERSION_TYPE.equals(type)) {
						final String label;
						// A historic edge's own type is _stp_historic_edge, so its label is taken
						// from the text before the first colon of its _stp_parent_id.
						if (HISTORIC_EDGE_TYPE.equals(type)) {
							label = parseType((String) r.getProperty(PARENT_INDEX_KEY));
						} else {
							label = type.name();
						}
						// The entity type is the text of the stpId before its first colon; it is
						// used as the start type even for incoming relationships.
						final String sourceNodeType = parseType(stpId);
						Node destNode = r.getOtherNode(sourceNode);
						if (hasRead(label, sourceNodeType, destNode, cachingSecurity)) {
							history.add(toDcgOrHistoricEdge(r));
						}
					}
				}
			}
			return history;
		} catch (NotFoundException e) {
			throw new ElementNotFoundException(e);
		}
	}

    /**
     * Returns the current edge with this label and key between the two entities, if both are
     * current, followed by the historic copies of that edge, sorted newest first. An empty result
     * comes back when either entity has neither a current nor a deleted node.
     */
    @Override
    public List<EdgeInterface> getEdgeHistory(String sourceStpId, String targetStpId, String label, String key) {
        try {
            CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
            final List<EdgeInterface> history = new ArrayList<>();
            final Node source = getLatestNode(sourceStpId, cachingSecurity);
            final Node target = getLatestNode(targetStpId, cachingSecurity);
            if (source == null || target == null) {
                return history;
            }
            // An empty key is normalized to null, which matches only edges without an _stp_id key.
            if (key != null && key.isEmpty()) key = null;
            // Current edges can only exist between current nodes; when either end is a historic
            // node only historic copies are collected.
            if (isCurrentNode(source) && isCurrentNode(target)) {
                final Relationship relationship = getSingeRelationship(toDcgNode(source), toDcgNode(target), label, key, cachingSecurity);
                if (relationship != null) {
                    history.add(toDcgOrHistoricEdge(relationship));
                }
            }
            // Historic copies are matched by their _stp_parent_id against the stpId computed from
            // label and key, since their own type is _stp_historic_edge.
            final String stpId = DcgEdge.calculateStpId(label, key);
            for (final Relationship r : source.getRelationships(Direction.OUTGOING, HISTORIC_EDGE_TYPE)) {
                if (r.getEndNode().equals(target)) {
                    if (stpId.equals(r.getProperty("_stp_parent_id"))) {
                        history.add(toDcgOrHistoricEdge(r));
                    }
                }
            }
            Collections.sort(history, EDGE_HISTORY_SORT_COMPARATOR);
            return history;
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    @Override
    protected boolean wasDeletedOnMerge(NodeInterface node) {
        // A node counts as deleted on merge only when it is a historic node whose delete event is
        // Merge; current nodes and other events give false.
        HistoricNeoNode historicNeoNode = node instanceof HistoricNeoNode ? (HistoricNeoNode) node : null;
        return historicNeoNode != null && "Merge".equals(historicNeoNode.getDeleteEvent());
    }

    @Override
    protected boolean wasDeletedOnSplit(NodeInterface node) {
        HistoricNeoNode historicNeoNode = node instanceof HistoricNeoNode ? (HistoricNeoNode) node : null;
        return historicNeoNode != null && "Split".equals(historicNeoNode.getDeleteEvent());
    }

    /**
     * Example: "backup.local:6362" gives "6362". A missing colon or a colon as the last character
     * gives null.
     */
    private String getOnlineBackupString(String onlineBackupServer) {
        if (onlineBackupServer != null) {
            int i = onlineBackupServer.indexOf(':');
            if (i > -1 && i < onlineBackupServer.length() - 1) {
                return onlineBackupServer.substring(i + 1);
            }
        }
        return null;
    }

    @Override
    public Long addNode(NodeInterface node) {
        return addNode(node, null);
    }

    @Override
    public Long addNode(NodeInterface node, CachingSecurity cachingSecurity) {
        return newNeoNode(node, null, false, null).getId();
    }

    @Override
    public Long addNodeUnsafe(NodeInterface node) {
        return addNodeUnsafe(node, null);
    }

    @Override
    public Long addNodeUnsafe(NodeInterface node, CachingSecurity cachingSecurity) {
        // NODE_ABSENT skips the lookup by stpId, so a new node is created even when one with the
        // same stpId already exists.
        return newNeoNode(node, NODE_ABSENT, false, cachingSecurity).getId();
    }

    @Override
    public Long upsertNode(NodeInterface node) {
        return upsertNode(node, (CachingSecurity) null);
    }

    @Override
    public Long upsertNode(NodeInterface node, CachingSecurity cachingSecurity) {
        // A null oldNode makes newNeoNodeInTx look the node up by stpId and update it if found.
        return newNeoNode(node, null, true, cachingSecurity).getId();
    }

    @Override
    public Long upsertNode(NodeInterface newNode, NodeInterface oldNode) {
        return upsertNode(newNode, oldNode, null);
    }

    @Override
    public Long upsertNode(NodeInterface newNode, NodeInterface oldNode, CachingSecurity cachingSecurity) {
        // The given oldNode is used as the existing node without a lookup; it must be a
        // NeoNodeInterface for newNeoNodeInTx to use it.
        return newNeoNode(newNode, oldNode, true, cachingSecurity).getId();
    }

    @Override
    public void addEdge(EdgeInterface edge) {
        // Plain add fails with GraphException if the edge already exists; the upsert overloads
        // below update it instead, and their oldEdge, when given, spares the relationship lookup.
        addEdge(edge, null, false, null);
    }

    @Override
    public void addEdge(EdgeInterface edge, CachingSecurity cachingSecurity) {
        addEdge(edge, null, false, cachingSecurity);
    }

    @Override
    public void upsertEdge(EdgeInterface edge) {
        addEdge(edge, null, true, null);
    }

    @Override
    public void upsertEdge(EdgeInterface edge, CachingSecurity cachingSecurity) {
        addEdge(edge, null, true, cachingSecurity);
    }

    @Override
    public void upsertEdge(EdgeInterface edge, EdgeInterface oldEdge) {
        addEdge(edge, oldEdge, true, null);
    }

    @Override
    public void upsertEdge(EdgeInterface edge, EdgeInterface oldEdge, CachingSecurity cachingSecurity) {
        addEdge(edge, oldEdge, true, cachingSecurity);
    }

    @Override
    public Long mergeNode(NodeInterface masterNode, List<NodeInterface> nodesToBeMerged) {
        // Runs the merge in one transaction and retries when the body throws CannotLockException.
        // The next attempt first takes the named lock reported by that exception, then reruns the
        // whole merge. A retry is the only way the loop repeats; every other failure ends it by
        // throwing.
        for (String lockName = null; ; ) {
            try {
                try (final LockableTransaction tx = beginTx()) {
                    if (lockName != null) {
                        tx.lockNamedLock(lockName);
                    }
                    final long masterId = mergeNodeInTx(masterNode, nodesToBeMerged);
                    tx.success();
                    return masterId;
                }
            } catch (CannotLockException e) {
                // The transaction closes without success, so all work of the failed attempt is
                // rolled back before the retry.
                lockName = e.getNamedLock();
            } catch (ElementNotFoundException e) {
                // Not-found errors keep their type with the merge context added; other runtime
                // failures become GraphException.
                throw new ElementNotFoundException("Exception while merging " + nodesToBeMerged + " into master entity " + masterNode + ". " + ExceptionUtil.getMessage(e));
            } catch (final RuntimeException e) {
                throw new GraphException("Failure merging entities: " + ExceptionUtil.getMessage(e), e);
            }
        }
    }

    @Override
    public List<NodeInterface> splitNode(NodeInterface masterNode, List<SplitTargetMapping> nodesToBeSplit, boolean removeOrphanNodes, ObjectSet entitiesToTreatAsMasterType) {
        // Same retry scheme as mergeNode: a lock conflict rolls the split back and reruns it after
        // first taking the reported named lock.
        for (String lockName = null; ; ) {
            try {
                try (final LockableTransaction tx = beginTx()) {
                    if (lockName != null) {
                        tx.lockNamedLock(lockName);
                    }
                    final List<NodeInterface> splitNodes = splitNodeInTx(masterNode, nodesToBeSplit, removeOrphanNodes, entitiesToTreatAsMasterType);
                    tx.success();
                    return splitNodes;
                }
            } catch (CannotLockException e) {
                lockName = e.getNamedLock();
            } catch (ElementNotFoundException e) {
                throw new ElementNotFoundException("Exception while splitting master entity " + masterNode + " into " + nodesToBeSplit + ". " + ExceptionUtil.getMessage(e));
            } catch (final RuntimeException e) {
                throw new GraphException("Failure splitting entity: " + ExceptionUtil.getMessage(e), e);
            }
        }
    }

    @Override
    @Deprecated
    public void stop() {
        // Shuts down the database handle held by this instance, including any wrappers around it.
        graph.shutdown();
    }

    @Override
    public NeoNode getNode(Object id) {
        // getNodeById throws NotFoundException for an unknown id; a node without _stp_label is
        // historic and is reported as not found.
        final Node node = graph.getNodeById(getLongId(id));
        if (!isCurrentNode(node)) {
            throw new ElementNotFoundException("Node " + id + " not found");
        }
        return toDcgNode(node);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(Object id) {
        return getNodeOrDeletedNode(id, null);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(Object id, CachingSecurity cachingSecurity) {
        // An id of a historic node is resolved through its _stp_parent_id to the latest version of
        // that entity, current or deleted.
        final Node node = graph.getNodeById(getLongId(id));
        if (!isCurrentNode(node)) {
            final String stpId = (String) getProperty(node, "_stp_parent_id");
            return toDcgOrHistoricNode(getLatestNode(stpId, cachingSecurity));
        }
        return toDcgNode(node);
    }

    @Override
    public NeoNode getNode(String stpId, boolean lockForWrite) {
        // Locking requires a current transaction from the transaction manager, since the lock is
        // taken on it.
        if (lockForWrite) {
            lockNode(stpId);
        }
        return toDcgNode(getNodeByStpId(stpId));
    }

    @Override
    public NeoNode getNode(String type, String name) {
        // The type and name are passed on so the returned node does not need to read them back.
        final String stpId = DcgNode.calculateStpId(type, name);
        return toDcgNode(type, name, stpId, getNodeByStpId(stpId));
    }

    @Override
    public NeoNode getNode(NodeInterface node) {
        return getNode(node.getType(), node.getName());
    }

    @Override
    public void deleteNode(Object id, boolean allowAutomaticEdgeDelete, CachingSecurity cachingSecurity) {
        // The id must be a Long or Integer. Edges are not deleted automatically, so a node with
        // current relationships makes this fail.
        try (LockableTransaction tx = beginTx()) {
            deleteNodeInTx(getLongId(id), allowAutomaticEdgeDelete, cachingSecurity);
            tx.success();
        } catch (final RuntimeException e) {
            throw new GraphException("Failure deleting node with ID: " + id + " (" + ExceptionUtil.getMessage(e) + ")", e);
        }
    }

    @Override
    public void deleteNode(Object id, boolean allowAutomaticEdgeDelete) {
        deleteNode(id, allowAutomaticEdgeDelete, null);
    }

    @Override
    public void deleteNode(NodeInterface node) {
        deleteNode(node, null);
    }

    @Override
    public void deleteNode(NodeInterface node, CachingSecurity cachingSecurity) {
        // A negative id marks a node not yet resolved to a stored node; it is looked up by type
        // and name and the stored id used instead.
        Object id = node.getId();
        if (id instanceof Long) {
            Long neoId = (Long) id;
            if (neoId < 0) {
                NeoNode node1 = getNode(node);
                if (node1 == null) throw new GraphException("Cannot find node for deletion" + node);
                neoId = node1.getId();
            }
            deleteNode(neoId, false, cachingSecurity);
        }
    }

    @Override
    public void deleteEdge(EdgeInterface edge) {
        deleteEdge(edge, null);
    }

    @Override
    public void deleteEdge(EdgeInterface edge, CachingSecurity cachingSecurity) {
        try (final LockableTransaction tx = beginTx()) {
            deleteEdgeInTx(edge, cachingSecurity);
            tx.success();
        } catch (final RuntimeException e) {
            throw new GraphException("Failure deleting edge: " + edge + " (" + ExceptionUtil.getMessage(e) + ")", e);
        }
    }

    @Override
    public EdgeInterface getEdge(Object id) {
        // History relationships are hidden from id lookups the same way historic nodes are.
        final Relationship relationship = graph.getRelationshipById(getLongId(id));
        if (isHistoricRelationship(relationship)) {
            throw new ElementNotFoundException("Relationship " + id + " not found");
        }
        return toDcgEdge(relationship);
    }

    @Override
    public NeoEdge getEdge(EdgeInterface edge) {
        return toDcgEdge(getSingeRelationship(edge));
    }

    @Override
    public EdgeInterface getEdgeOrNull(EdgeInterface edge) {
        return getEdgeOrNull(edge, null);
    }

    @Override
    public EdgeInterface getEdgeOrNull(EdgeInterface edge, CachingSecurity cachingSecurity) {
        // With orNull set, a missing subject or object gives null instead of
        // ElementNotFoundException.
        return toDcgEdge(getSingeRelationship(edge, true, cachingSecurity));
    }

    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship) {
        return getEdge(subject, object, relationship, null, null);
    }

    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship, CachingSecurity cachingSecurity) {
        return getEdge(subject, object, relationship, null, cachingSecurity);
    }

    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship, String key) {
        return getEdge(subject, object, relationship, key, null);
    }

    @Override
    public EdgeInterface getEdge(NodeInterface subject, NodeInterface object, String relationship, String key, CachingSecurity cachingSecurity) {
        return toDcgEdge(getSingeRelationship(subject, object, relationship, key, cachingSecurity));
    }

    @Override
    public GraphEventManager getGraphEventManager() {
        return graphEventManager;
    }

    @Override
    public void setNodeIndexTypes() {
        graphMetadataManager.setNodeIndexTypes();
    }

    @Override
    public CloseableIterable<NodeInterface> getNodesByProperty(String propertyName, Object propertyValue) {
        // The returned iterable wraps a resource iterator and must be closed by the caller.
        final ResourceIterator<Node> nodes = getNodesResourceIteratorByProperty(propertyName, propertyValue);
        return new NodeIteratorNodeInterfacesCloseableIterableAdaptor(this, nodes);
    }

    private CloseableIterable<Node> getRawNodesByProperty(String propertyName, Object propertyValue) {
        final ResourceIterator<Node> nodes = getNodesResourceIteratorByProperty(propertyName, propertyValue);
        return new ResourceIteratorCloseableIterableAdaptor(nodes);
    }

    /**
     * _stp_id lookups split the stpId at the first colon into a node label and an _stp_label
     * value; _stp_type lists all nodes with that label. Any other property is searched only on
     * labels that have an index on exactly that key, so properties without such an index yield an
     * empty result.
     */
    private ResourceIterator<Node> getNodesResourceIteratorByProperty(String propertyName, Object propertyValue) {
        switch (propertyName) {
            case "_stp_id":
                final String stpId = (String) propertyValue;
                int d = stpId.indexOf(':');
                // Example: "Person:42" searches label Person for _stp_label "42". An stpId without
                // a colon cannot name a node and gives an empty iterator.
                if (d != -1) {
                    final Label type = Label.label(stpId.substring(0, d));
                    final String label = stpId.substring(d + 1);
                    // with assertions enabled, only look up types that have a label index
                    if (this.getClass().desiredAssertionStatus()) {
                        final Collection<Label> types = getTypesByPropertyKey("_stp_label");
                        if (!types.contains(type)) return EmptyResourceIterator.emptyResourceIterator();
                    }
                    return graph.findNodes(type, "_stp_label", label);
                }
                return EmptyResourceIterator.emptyResourceIterator();
            case "_stp_type":
                return graph.findNodes(Label.label((String) propertyValue));
            default:
                // When an index value can be derived, for example for a case-insensitive index,
                // the search uses _stp_index_<name> and that value; when none can be derived, the
                // raw name and value are used.
                final Object primitiveValue = NeoUtils.convertPropertyValueToPrimitiveType(propertyName, propertyValue);
                final Object value = NeoUtils.newNodeIndexValue(graphMetadataManager, propertyName, primitiveValue);
                final String indexName = value == null ? propertyName : "_stp_index_" + propertyName;
                final Object indexValue = value == null ? propertyValue : value;
                final Collection<Label> types = getTypesByPropertyKey(indexName);
                if (types.isEmpty()) {
                    return EmptyResourceIterator.emptyResourceIterator();
                } else if (types.size() == 1) {
                    final Label type = types.iterator().next();
                    return findNodes(type, propertyName, indexName, primitiveValue, indexValue);
                } else {
                    // Several indexed labels are searched lazily one after another, and closing
                    // the combined iterator closes the per-label ones.
                    final CloseableIterable<Iterable<Node>> iterables = new CloseableIterableAdapter<>(types,
                            label -> new ResourceIteratorCloseableIterableAdaptor(findNodes(label, propertyName, indexName, primitiveValue, indexValue)));
                    final CloseableIterable<Node> compositeIterable = CompositeIterable.newCompositeIterable(iterables);
                    return new ClosableIterableResourceIteratorAdaptor<Node>(compositeIterable);
                }
        }
    }

    private ResourceIterator<Node> findNodes(Label type, String propertyName, String indexName, Object primitiveValue, Object indexValue) {
        final ResourceIterator<Node> nodes = graph.findNodes(type, indexName, indexValue);
        // char[] values are rechecked against the stored property with Arrays.equals, so an index
        // hit counts only when the array content matches exactly.
        return primitiveValue instanceof char[] ? new FilteringResourceIterator<>(nodes, node ->
                Arrays.equals((char[]) primitiveValue, (char[]) node.getProperty(propertyName, null))) : nodes;
    }

    private Collection<Label> getTypesByPropertyKey(String key) {
        // Collects the labels of schema indexes whose only key is the given one; composite indexes
        // that include it are ignored.
        return StreamSupport.stream(graph.schema().getIndexes().spliterator(), false)
                .filter(indexDefinition -> hasOnly(indexDefinition.getPropertyKeys().iterator(), key))
                .map(IndexDefinition::getLabel)
                .collect(Collectors.toList());
    }

    private boolean hasOnly(final Iterator<String> keys, final String key) {
        // Example: keys [name] with key name gives true; [name, age] and an empty list give false.
        return keys.hasNext() && keys.next().equals(key) && !keys.hasNext();
    }

    private Node newNeoNode(NodeInterface node, NodeInterface oldNode, boolean upsert, CachingSecurity cachingSecurity) {
        // Wraps newNeoNodeInTx in its own transaction; any runtime failure rolls it back and is
        // reported as GraphException with the node in the message.
        try (final LockableTransaction tx = beginTx()) {
            final Node neoNode = newNeoNodeInTx(node, oldNode, upsert, cachingSecurity);
            tx.success();
            return neoNode;
        } catch (RuntimeException e) {
            throw new GraphException("Failure creating new node (" + node + "): " + ExceptionUtil.getMessage(e), e);
        }
    }

    protected LockableTransaction beginTx() {
        return transactionManager.beginTx();
    }

    private long getCurrentTransactionTimestamp() {
        // Both timestamp getters read the current transaction, so they must only be called inside
        // one; all versions written in one transaction share the same stamp.
        return transactionManager.getCurrentTransaction().getTimestamp();
    }

    private long getCurrentTransactionTimestampNanos() {
        return transactionManager.getCurrentTransaction().getTimestampNanos();
    }

    Node newNeoNodeInTx(NodeInterface node, boolean upsert, CachingSecurity cachingSecurity) {
        return newNeoNodeInTx(node, null, upsert, cachingSecurity);
    }

    Node newNeoNodeInTx(NodeInterface node, NodeInterface oldNode, boolean upsert, CachingSecurity cachingSecurity) {
        return newNeoNodeInTx(node, oldNode, upsert, null, false, cachingSecurity);
    }

    /**
     * Tries to create the new node if oldNode is not found, in this case it returns the new Node.
     * If a duplicate node is detected then
     *  - a DuplicateNodeException is thrown if upsert=false
     *  - if upsert=true then the node is merged with attributes that may have changed ("upsert" node).
     *
     * @param node new node to insert
     * @param oldNode existing node, NODE_ABSENT if known to be missing, or null to look it up by stpId
     * @param upsert if true then duplicates are merged
     * @param eventType the eventType for tracking node history
     * @param returnHistoricNode if true then historic node is returned
     * @param cachingSecurity the security
     * @return possibly null historic node if returnHistoricNode==true, otherwise returns the node
     */
    private Node newNeoNodeInTx(NodeInterface node, NodeInterface oldNode, final boolean upsert,
							   final String eventType, final boolean returnHistoricNode,
							   CachingSecurity cachingSecurity){
        // The node's named lock is taken before the existence check, so two concurrent creates of
        // the same stpId cannot both see it as missing.
        lockNode(node.getStpId());
    	Node neoNode = null;
        final String nodeStpId = node.getStpId();
    	boolean nodeIsNew = false;
        try {
            // A null checker gets a fresh CachingSecurity over the model security.
            if(cachingSecurity == null){
                cachingSecurity = new CachingSecurity(modelSecurity);
            }
    		if(oldNode == NODE_ABSENT){
    			nodeIsNew = true;
    		}else{
    			if(oldNode == null){
                    // find existing node
                    neoNode = getNodeByStpId(nodeStpId);
    			    nodeIsNew = (neoNode == null);
    			}else{
    				// A supplied old node is trusted as the stored version without a lookup.
    				neoNode = ((NeoNodeInterface)oldNode).getNode();
    			}
    		}
    		if (!nodeIsNew) {
    		    // examine state to see if specified update has differences
    		    if(!upsert){ // non upsert detected existing node so fail
                    throw new DuplicateNodeException(node);
    		    }
    			// "upsert"
                // examine updates to see if the request has differences (if no changes return unmodified)
    			boolean writeRequired = false;
    			// Stops at the first key that needs a write. Example: request {a:"x", b:""}
    			// against stored {a:"x", b:"y"}: a is equal and skipped, b is empty while stored,
    			// so a write is needed.
    			for(String key : node.keySet()){
    				final Object value = node.get(key);
    				if(!neoNode.hasProperty(key)){
    					if(isEmpty(value)){
    						continue;
    					}else{
                            writeRequired = true;
    					}
    				}
    				else if(isEmpty(value)){
    					// an empty value removes the existing property
                        writeRequired = true;
    				}
    				else{
    					final Object currentValue = neoNode.getProperty(key);
    					if(currentValue.equals(value)){
    						continue;
    					}else{
                            writeRequired = true;
    					}
    				}
    				// Reached only when a key needs a write; the loop ends at the first such key.
    				break;
    			}
    			// An unchanged upsert writes nothing, fires no event and creates no history
    			// version; with returnHistoricNode the caller gets null.
    			if(!writeRequired){
    				return returnHistoricNode ? null : neoNode;
    			}
    		}
    		Node historicNode = null;
    		if(nodeIsNew){
                // Creating needs create permission on the node type before anything is written.
                cachingSecurity.checkCreate(nodeIdGenerator.getTypeId(node.getType()));
    			// add new node
    			String nodeType = node.getType();
                // The node label is the entity type and _stp_label holds the name; isCurrentNode
                // relies on _stp_label being present.
                neoNode = graph.createNode(Label.label(nodeType));
                if(GraphAuditEventManager.maintainingHistory()) {
                    neoNode.setProperty("_stp_create_event", eventType == null ? "Create" : eventType);
                    setHistoricTimestampStartKey(neoNode);
                    neoNode.setProperty("_stp_user", cachingSecurity.getCurrentLoggedInUsername());
                }
                neoNode.setProperty("_stp_label", node.getName());
    			graphEventManager.nodeAdded(node);
                if(GraphAuditEventManager.maintainingHistory()){
                    // If a deleted node with the same stpId exists, its relationships and history
                    // are attached to this new node.
                    linkToHistoricNodes(node, eventType, cachingSecurity);
                }
    		}else{
    			// updated existing node
                DcgNode nodeBefore = toDcgNode(neoNode);
                // The event receives the node as it was before this change and a composite of that
                // node with the request as the after state.
                final DcgNodeWrapper nodeWrapper = new DcgNodeWrapper(this, nodeBefore, cachingSecurity);
                final TinkerNode tinkerNode = new TinkerNode(nodeWrapper);
    			graphEventManager.nodeModified(tinkerNode, new ReadonlyCompositeNode(tinkerNode, node));
                if(GraphAuditEventManager.maintainingHistory()){
                    // The historic copy is made before the property loop, so it holds the values
                    // being replaced.
                    historicNode = createHistoricNode(tinkerNode, eventType, cachingSecurity).getNode();
                }
    		}
			// process node properties
    		for(String key : node.keySet()){
    			final Object value = node.get(key);
    			// Values are converted to types Neo4j can store before comparing, since the stored
    			// values are in that form.
    			final Object primitiveValue = NeoUtils.convertPropertyValueToPrimitiveType(key, value);
    			// Missing properties are added only when non-empty; an empty value for a missing
    			// property is ignored.
    			if(nodeIsNew || !neoNode.hasProperty(key)){
					// add to state
                    if(!isEmpty(primitiveValue)){
                        cachingSecurity.checkCreate(nodeIdGenerator.getPropertyId(key));
                        cachingSecurity.checkCreate(nodeIdGenerator.getTypePropertyId(node.getType(), key));
                        neoNode.setProperty(key, primitiveValue);
                        setNodePropertyIndex(neoNode, key, primitiveValue);
                        graphEventManager.nodePropertyAdded(node, key, value);
                    }
					continue;
    			}
    			else {
    				final Object currentValue = neoNode.getProperty(key);
    				// An empty value deletes the stored property and its case-insensitive index
    				// key, and needs delete permission.
    				if(isEmpty(primitiveValue)){
                        cachingSecurity.checkDelete(nodeIdGenerator.getPropertyId(key));
                        cachingSecurity.checkDelete(nodeIdGenerator.getTypePropertyId(node.getType(), key));
        				// delete from state
    					neoNode.removeProperty(key);
                        removeNodePropertyIndex(neoNode, key);
    					graphEventManager.nodePropertyRemoved(node, key);
    				}
    				else if(currentValue.equals(primitiveValue)){
    					continue;
    				}
    				else{
                        // A changed value needs write permission on the property and on the
                        // type-specific property.
                        cachingSecurity.checkWrite(nodeIdGenerator.getPropertyId(key));
                        cachingSecurity.checkWrite(nodeIdGenerator.getTypePropertyId(node.getType(), key));
        			    neoNode.setProperty(key, primitiveValue);
                        setNodePropertyIndex(neoNode, key, primitiveValue);
                        graphEventManager.nodePropertyModified(node, key, value);
    				}
    			}
    		}
            return returnHistoricNode ? historicNode : neoNode;
        }catch(DuplicateNodeException | TransientTransactionFailureException | TransactionFailureException e){
			throw e;
        }catch (ConstraintViolationException e) {
            // Only when the failure came after the node was created or found is that node deleted;
            // the violation is rethrown so a caller can retry.
            if (neoNode != null) {
                neoNode.delete();
                log.warn("Constraint violation detected on " + nodeStpId + ". Cleaning up and retrying.");
            }
            throw e;
        }catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }catch(RuntimeException e){
			String mode = nodeIsNew ? "creating" : "modifying";
            throw  new GraphException("Failure " + mode + " node: " + node + '(' + ExceptionUtil.getMessage(e) + ')', e);
        }
    }

    /**
     * Create new Neo4j historic node as a copy of the current node and give the
     * current node a relationship to it.
     *
     * @param oldNode represents current node to copy
     */
    private HistoricNeoNode createHistoricNode(NodeInterface oldNode, String eventType, CachingSecurity cachingSecurity) {
        try {
			// The copy is created without labels; it gets HISTORIC_LABEL below and no _stp_label,
			// so it is never taken for a current node.
			Node historicNode = graph.createNode();
        	// The current node must exist, otherwise ElementNotFoundException is thrown before
        	// anything else is changed.
        	Node current = getNeoNodeInTx(oldNode, false);

        	// Properties are copied after _stp_parent_id is set, so a _stp_parent_id already on
        	// the current node overwrites it.
        	historicNode.setProperty("_stp_parent_id", oldNode.getStpId());
        	for (String k : current.getPropertyKeys()) {
        		if (!"_stp_label".equals(k)) {
	        		historicNode.setProperty(k, current.getProperty(k));
        		}
        	}

            eventType = eventType == null ? "Update" : eventType;

        	historicNode.addLabel(HISTORIC_LABEL);

        	// The current node gets a new start stamp equal to the copy's end stamp, since both
        	// come from the same transaction, which leaves no gap in the timeline.
        	current.setProperty("_stp_user", cachingSecurity.getCurrentLoggedInUsername());
            setHistoricTimestampStartKey(current);
            // identify that this is an update
            current.setProperty("_stp_create_event", eventType);
            // The master marker describes an older version only, so it stays on the copy and is
            // removed from the current node.
            current.removeProperty("_stp_master_id");

            setHistoricTimestampEndKey(historicNode);
            historicNode.setProperty("_stp_delete_event", eventType);

            Relationship historicVersion = linkToHistoricNode(current, historicNode, eventType);
        	return new HistoricNeoNode(historicNode, historicVersion, graphMetadataManager, modelSecurity, getName());
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
   }

	/**
	 * Turns the node being deleted into its own historic version in place. It gets HISTORIC_LABEL
	 * and _stp_historic_id, and loses its type label and _stp_label, so label and stpId lookups no
	 * longer find it.
	 */
	private void makeNodeHistoric(Node oldNeoNode, DcgNode dcgNode, GraphSecurityChecker cachingSecurity) {
		try {
            String stpId = dcgNode.getStpId();

            // Note that _stp_master_[index/source/target] are kept in place.
        	oldNeoNode.setProperty("_stp_parent_id", stpId);
			oldNeoNode.removeProperty("_stp_label");
            oldNeoNode.removeLabel(Label.label(dcgNode.getType()));
            // getHistoricNeoNode finds deleted entities through this property; for new HA models a
            // uniqueness constraint covers it.
            oldNeoNode.setProperty("_stp_historic_id", stpId);

            oldNeoNode.addLabel(HISTORIC_LABEL);
            // The end stamp and superseding user close the version now being deleted.
            setHistoricTimestampEndKey(oldNeoNode);
            oldNeoNode.setProperty("_stp_superseded_by_user", cachingSecurity.getCurrentLoggedInUsername());
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    /**
     * Reattaches history when an entity is re-created with the stpId of a deleted one: the
     * relationships of the deleted node move to the new node, which then links to it as its
     * previous version.
     */
    private void linkToHistoricNodes(final NodeInterface node, final String eventType, final GraphSecurityChecker cachingSecurity) {
		Node deletedNode = getDeletedNode(node.getStpId(), node.getType(), cachingSecurity);
		if (deletedNode != null) {
            // Removing _stp_historic_id means later lookups of deleted nodes no longer find this
            // one, and the stpId can be deleted again without breaking uniqueness.
            deletedNode.removeProperty("_stp_historic_id");
            final Node current = getNeoNodeInTx(node, false);
			moveRelationshipsToCurrentNode(deletedNode, current);
			// A deleted node that was made historic by deleteNodeInTx may lack a delete event;
			// Delete is the default.
			if (!deletedNode.hasProperty("_stp_delete_event")) {
                // Default delete event in absence of explicit delete operation
                deletedNode.setProperty("_stp_delete_event", "Delete");
			}
			linkToHistoricNode(current, deletedNode, eventType == null ? "Create" : eventType);
		}
	}

    /**
     * Links two nodes with a HISTORIC_VERSION_TYPE relationship.
     *
     * @param currentNode Node is always the start
     * @param historicNode Node is always the end
     * @return the newly created relationship
     */
	static private Relationship linkToHistoricNode(final Node currentNode, final Node historicNode,
                                                   final String historicVersionEvent) {
        try {
            // The current node is always the start and the historic node the end, which is what
            // the history readers expect.
            Relationship historicVersion = currentNode.createRelationshipTo(historicNode, HISTORIC_VERSION_TYPE);
            historicVersion.setProperty("_stp_delete_event", historicVersionEvent);
            return historicVersion;
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
	}

	/**
	 * Recreates each relationship of the old version on the new version with the same type,
	 * direction and properties, and deletes the original. Incoming version links stay on the old
	 * node. Outgoing version links move only when their target has the same original stpId, so
	 * links to merged-in entities stay put.
	 */
	static private void moveRelationshipsToCurrentNode(Node lastVersion, Node newVersion) {
        try {
            for (Relationship relationship : lastVersion.getRelationships()) {
                final RelationshipType relationshipType = relationship.getType();
                final Node otherNode = relationship.getOtherNode(lastVersion);
                final Relationship copy;
                // The other node is the start, so the relationship is incoming and is recreated
                // pointing at the new version.
                if (otherNode.equals(relationship.getStartNode())) {
                    if (HISTORIC_VERSION_TYPE.equals(relationshipType)) {
                        continue;
                    }
                    copy = otherNode.createRelationshipTo(newVersion, relationshipType);
                } else {
                    if (HISTORIC_VERSION_TYPE.equals(relationshipType)) {
                        // don't mess with old version relationships
                        if (!getOriginalStpId(newVersion).equals(getOriginalStpId(otherNode))) {
                            continue;
                        }
                    }
                    copy = newVersion.createRelationshipTo(otherNode, relationshipType);
                }
                for (String k : relationship.getPropertyKeys()) {
                    copy.setProperty(k, relationship.getProperty(k));
                }
                relationship.delete();
            }
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
	}

    /**
     * Creates a historic copy of the edge, then stamps the current edge with a new
     * start timestamp and the current user.
     *
     * @param dcgEdge the edge to make historic
     * @param cachingSecurity the security
     * @return the historic edge created
     */
    private NeoEdge createHistoricEdge(EdgeInterface dcgEdge, CachingSecurity cachingSecurity) {
        try {
            // The current relationship is resolved from the edge; a NeoEdge supplies it directly
            // without a lookup.
            final Relationship current = getSingeRelationship(dcgEdge);

            final NeoEdge historicEdge = cloneEdge(dcgEdge, current, cachingSecurity);
            // The current edge restarts at this transaction's stamp, matching the end stamp just
            // written on the copy.
            setHistoricTimestampStartKey(current);
            current.setProperty("_stp_user", cachingSecurity.getCurrentLoggedInUsername());
            return historicEdge;
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    /**
     * Copies the edge into a historic edge and deletes the original Neo4j edge.
     *
     * @param oldEdge the DCG form of the edge to be made historic
     * @param oldNativeEdge the Neo4j form of the same edge
     * @param cachingSecurity the security
     * @return the created historic edge
     */
    private EdgeInterface makeEdgeHistoric(EdgeInterface oldEdge, Relationship oldNativeEdge, GraphSecurityChecker cachingSecurity) {
        // The clone is made before the delete because cloneEdge reads and moves properties from
        // the old relationship.
        final EdgeInterface historicEdge = cloneEdge(oldEdge, oldNativeEdge, cachingSecurity);
        oldNativeEdge.delete();
        return historicEdge;
    }

    /**
     * Create a historic clone edge between the same endpoints, copying the attributes
     * and the history properties; the master and split properties are moved to the clone.
     *
     * @param oldEdge the edge being cloned
     * @param oldNativeEdge the Neo4j form of the edge
     * @param cachingSecurity the security
     * @return the clone edge
     */
	private NeoEdge cloneEdge(EdgeInterface oldEdge, Relationship oldNativeEdge, GraphSecurityChecker cachingSecurity) {
        try {
            // Both end nodes must exist; the historic edge joins the same two nodes under the
            // historic type.
            Node oldNodeSubject = getNeoNodeInTx(oldEdge.getSubject(), false);
            Node oldNodeObject = getNeoNodeInTx(oldEdge.getObject(), false);
            Relationship neoEdge = oldNodeSubject.createRelationshipTo(oldNodeObject, HISTORIC_EDGE_TYPE);
            // The clone stores the edge's attributes converted to storable types; the history keys
            // below come from the native relationship.
            for(Map.Entry<String, Object> entry : oldEdge.attributes().entrySet()){
                final String propertyName = entry.getKey();
                Object value = entry.getValue();
                final Object primitiveValue = NeoUtils.convertPropertyValueToPrimitiveType(propertyName, value);
                neoEdge.setProperty(propertyName, primitiveValue);
            }

            neoEdge.setProperty("_stp_parent_id", oldEdge.getStpId());
            // The key, user, start stamps and create event are copied so the clone records when
            // and by whom that version was made.
            copyNonNullProperty("_stp_id", oldNativeEdge, neoEdge);
            copyNonNullProperty("_stp_user", oldNativeEdge, neoEdge);
            copyNonNullProperty("_stp_timestamp_start", oldNativeEdge, neoEdge);
            copyNonNullProperty("_stp_timestamp_nanos_start", oldNativeEdge, neoEdge);
            copyNonNullProperty("_stp_create_event", oldNativeEdge, neoEdge);
            // Master and split markers are moved, not copied, so after this they belong to the
            // historic version and the current edge no longer has them.
            moveNonNullProperty("_stp_master_index", oldNativeEdge, neoEdge);
            moveNonNullProperty("_stp_master_source", oldNativeEdge, neoEdge);
            moveNonNullProperty("_stp_master_target", oldNativeEdge, neoEdge);
            moveNonNullProperty("_stp_split_indexes", oldNativeEdge, neoEdge);
            moveNonNullProperty("_stp_split_sources", oldNativeEdge, neoEdge);
            moveNonNullProperty("_stp_split_targets", oldNativeEdge, neoEdge);
            setHistoricTimestampEndKey(neoEdge);
            neoEdge.setProperty("_stp_superseded_by_user", cachingSecurity.getCurrentLoggedInUsername());

            return toDcgEdge(neoEdge);
    
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    private void copyNonNullProperty(String key, Relationship source, Relationship target) {
        final Object value = source.getProperty(key, null);
        if (value != null) {
            target.setProperty(key, value);
        }
    }

    private void moveNonNullProperty(String key, Relationship source, Relationship target) {
        // Neo4j's removeProperty returns the removed value, or null when the key was absent, so
        // absent keys are not written on the target.
        final Object value = source.removeProperty(key);
        if (value != null) {
            target.setProperty(key, value);
        }
    }

    /**
     * Check if indexing is needed for this property, if so set it.
     * @param neoNode the node being modified
     * @param propertyName the property name being added
     * @param primitiveValue the value being added
     */
    private void setNodePropertyIndex(final Node neoNode, final String propertyName, final Object primitiveValue){
        // A null indexed key means no index is configured for this property and nothing extra is
        // stored.
        final String indexedKey = NeoUtils.getIndexedKey(graphMetadataManager, propertyName, null);
        if(indexedKey != null){
            final Object indexValue = NeoUtils.newNodeIndexValue(graphMetadataManager, propertyName, primitiveValue);
            neoNode.setProperty(indexedKey, indexValue);
        }
    }

    private void removeNodePropertyIndex(final Node neoNode, final String propertyName) {
        // Only case-insensitive indexes are removed here, by removing the derived indexed key.
        if(NeoUtils.getNodePropertyIndexType(graphMetadataManager, propertyName) == PropertyIndexType.CASEINSENSITIVE) {
            final String indexedKey = NeoUtils.getIndexedKey(graphMetadataManager, propertyName, null);
            if (indexedKey != null) {
                neoNode.removeProperty(indexedKey);
            }
        }
    }

    /**
     * "" values are interpreted and stored as nulls.
     * @param value to check
     */
    private static boolean isEmpty(final Object value){
        // Example: null and "" are empty; " " and 0 are not.
        return value == null || "".equals(value);
    }

	private void addEdge(final EdgeInterface edge, EdgeInterface oldEdge,
						 final boolean upsert, final CachingSecurity cachingSecurity) {
        try (LockableTransaction tx = beginTx()) {
            // One transaction per edge write; failures roll back and are wrapped with the edge in
            // the message.
            addEdgeInTx(edge, oldEdge, upsert, cachingSecurity);
            tx.success();
        } catch (RuntimeException e) {
            throw new GraphException("Failure creating new edge: " + edge + " (" + ExceptionUtil.getMessage(e) + ")", e);
        }
    }

    void addEdgeInTx(final EdgeInterface edge, final EdgeInterface oldEdge, final boolean upsert,
                             final CachingSecurity cachingSecurity){
        addEdgeInTx(edge, oldEdge, upsert, null, false, cachingSecurity);
    }

    /**
     * Creates the edge if it does not exist yet.
     * If the edge already exists then
     *  - if upsert=false a GraphException is thrown
     *  - if upsert=true then its properties are updated and, when history is maintained
     *    and something changed, a historic copy of the previous state is created.
     *
     * @param edge the edge to add
     * @param oldEdge old Neo4j edge, can be null if not available
     * @param upsert if true an existing edge is updated, otherwise an existing edge fails
     * @param eventType optional eventType for model history audit trail
     * @param returnHistoricEdge if true then historic edge is returned
     * @param cachingSecurity optional caching security
     * @return the possibly null historic edge if returnHistoricEdge==true, otherwise the edge
     */
    private Relationship addEdgeInTx(final EdgeInterface edge, EdgeInterface oldEdge, final boolean upsert,
                                     String eventType, final boolean returnHistoricEdge, CachingSecurity cachingSecurity){
        // The three-argument getNeoNodeInTx path throws when an endpoint is missing, so edges are
        // never created to entities that do not exist.
        if(cachingSecurity == null) cachingSecurity = new CachingSecurity(modelSecurity);

        final NodeInterface subject = edge.getSubject();
        final NodeInterface object = edge.getObject();

        // need to lock edge key AND subject and object
        lockEdge(edge, subject, object);

        // Locks are taken before the endpoints are resolved, so a concurrent delete of either
        // endpoint cannot slip in between.
        Node neoNodeSubject = getNeoNodeInTx(subject, false);
        Node neoNodeObject = getNeoNodeInTx(object, false);

        final RelationshipType relationshipType = RelationshipFactory.newRelationshipType(edge.getLabel());
        final String edgeKey = edge.getKey();
        // A known oldEdge is used directly; otherwise the edge is found by endpoints, type and
        // key.
        Relationship relationship = getNeoEdge(oldEdge, neoNodeSubject, neoNodeObject, relationshipType, edgeKey);
        boolean edgeIsNew = relationship == null;
        final String relationshipTypeName = relationshipType.name();
        // The create-permission check sits outside the try, so a security failure reaches the
        // caller unwrapped.
        if(edgeIsNew) {
            cachingSecurity.checkCreate(edgeIdGenerator.getTypeId(relationshipTypeName));
        }
        try {

        	if (edgeIsNew) {
                // Rejected only on creation; an existing edge is never checked for this.
                if(neoNodeSubject.equals(neoNodeObject)){
                    throw new GraphException("Self-referencing relationship are unsupported: " + edge);
                }
                relationship = neoNodeSubject.createRelationshipTo(neoNodeObject, relationshipType);
                if(GraphAuditEventManager.maintainingHistory()) {
                    setHistoricTimestampStartKey(relationship);
                    relationship.setProperty("_stp_user", cachingSecurity.getCurrentLoggedInUsername());
                    relationship.setProperty("_stp_create_event", eventType == null ? "Create" : eventType);
                }
                // A blank key is not stored, so the edge matches lookups with a null or empty key.
                if(!StringUtil.isBlank(edgeKey)) {
                    relationship.setProperty("_stp_id", edgeKey);
                }
        	} else if (!upsert) {
                throw new GraphException("Edge already exists in model: " + edge);
        	}

        	// Snapshot of the existing edge for the modified event and the historic copy; null for
        	// new edges.
        	TinkerEdge edgeBeforeCopy = null;
            if(edgeIsNew){
                graphEventManager.edgeAdded(edge);
            }else{
                DcgEdge edgeBefore = toDcgEdge(relationship);
                final DcgEdgeWrapper edgeWrapper = new DcgEdgeWrapper(this, edgeBefore, cachingSecurity);
                edgeBeforeCopy = new TinkerEdge(edgeWrapper);
            }
			boolean edgeModified = false;
			// copy properties to the neoRelationship
			for(String key : edge.keySet()) {
    			final Object edgeValue = edge.get(key);
				// Keys starting with _stp_ are reserved for bookkeeping and are never taken from
				// the request.
				if (key.startsWith("_stp_")) {
					continue; // internal properties are not copied
				}
    			final Object primitiveValue = NeoUtils.convertPropertyValueToPrimitiveType(key, edgeValue);
    			// Same rules as for nodes: a missing property is added when non-empty, an empty
    			// value removes a stored one, and a different value overwrites it.
    			if(edgeIsNew || !relationship.hasProperty(key)){
                    if(!isEmpty(primitiveValue)) {
                        cachingSecurity.checkCreate(edgeIdGenerator.getPropertyId(key));
                        cachingSecurity.checkCreate(edgeIdGenerator.getTypePropertyId(relationshipTypeName, key));
    				    relationship.setProperty(key, primitiveValue);
                        edgeModified = true;
                        graphEventManager.edgePropertyAdded(edge, key, edgeValue);
                    }
    			}
    			else if(isEmpty(primitiveValue)){
                    cachingSecurity.checkDelete(edgeIdGenerator.getPropertyId(key));
                    cachingSecurity.checkDelete(edgeIdGenerator.getTypePropertyId(relationshipTypeName, key));
    				relationship.removeProperty(key);
                    edgeModified = true;
                    graphEventManager.edgePropertyRemoved(edge,  key);
    			}
    			else{
    				final Object edgePropValue = relationship.getProperty(key);
    				if(!edgePropValue.equals(primitiveValue)){
                        cachingSecurity.checkWrite(edgeIdGenerator.getPropertyId(key));
                        cachingSecurity.checkWrite(edgeIdGenerator.getTypePropertyId(relationshipTypeName, key));
    				    relationship.setProperty(key, primitiveValue);
                        edgeModified = true;
                        graphEventManager.edgePropertyModified(edge, key, edgeValue);
                    }
    			}
    		}
            Relationship historicEdge = null;
			// Only an existing edge whose properties changed fires the modified event and gets a
			// historic copy; an unchanged upsert leaves history alone.
			if (edgeModified && !edgeIsNew) {
                final ReadonlyCompositeEdge edgeAfter = new ReadonlyCompositeEdge(edgeBeforeCopy, edge);
				graphEventManager.edgeModified(edgeBeforeCopy, edgeAfter); 
                if(GraphAuditEventManager.maintainingHistory()){
                    historicEdge = createHistoricEdge(edgeBeforeCopy, cachingSecurity).getNativeEdge();
                    eventType = eventType == null ? "Update" : eventType;
                    relationship.setProperty("_stp_create_event", eventType);
                }
            }
			// With returnHistoricEdge the caller gets null for new or unchanged edges.
			return returnHistoricEdge ? historicEdge : relationship;
        } catch (TransientTransactionFailureException | TransactionFailureException e) {
            throw e;
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
		} catch (RuntimeException e) {
			String mode = edgeIsNew ? "creating" : "modifying";
            throw new GraphException("Failure " + mode + " edge: " + edge + '(' + ExceptionUtil.getMessage(e) + ')', e);
        }
    }

    /**
     * Target edge of a merge together with the non-master edges merged into it
     */
    private static class MergedEdge
    {
        /**
         * Either a new DcgEdge or the existing NeoEdge between master and the other node that
         * merged edges are folded into.
         */
        DcgEdge targetEdge;
        /**
         * Historic copies of the edges folded into the target; their keys are recorded on the
         * target's split arrays.
         */
        List<EdgeInterface> edgeInterfaces = new ArrayList<>();

        private MergedEdge(DcgEdge targetEdge)
        {
            this.targetEdge = targetEdge;
        }

        void addNonMaster(EdgeInterface edgeInterface)
        {
            edgeInterfaces.add(edgeInterface);
        }

        Collection<EdgeInterface> getNonMasterEdges()
        {
            return edgeInterfaces;
        }
    }

	/**
	 * Used inside lambdas and filters, where the checked NotFoundException translation keeps the
	 * engine's exception type.
	 */
	private static boolean hasProperty(PropertyContainer propertyContainer, String key) {
		try {
			return propertyContainer.hasProperty(key);
		} catch (NotFoundException e) {
			throw new ElementNotFoundException(e);
		}
	}

	private void setHistoricTimestampStartKey(PropertyContainer propertyContainer) {
		// Start and end stamps use the same two transaction values, so a version's end equals its
		// successor's start when both are written in one transaction.
		propertyContainer.setProperty("_stp_timestamp_start", getCurrentTransactionTimestamp());
		propertyContainer.setProperty("_stp_timestamp_nanos_start", getCurrentTransactionTimestampNanos());
	}

	private void setHistoricTimestampEndKey(PropertyContainer propertyContainer) {
		propertyContainer.setProperty("_stp_timestamp_end", getCurrentTransactionTimestamp());
		propertyContainer.setProperty("_stp_timestamp_nanos_end", getCurrentTransactionTimestampNanos());
	}

	private void lockNode(String stpId) {
		// A lock name looks like HUB/model/node/Person:42; locks belong to the current
		// transaction.
		transactionManager.getCurrentTransaction().tryLockNamedLock(nodeLockPrefix + stpId);
	}

	private void lockEdge(EdgeInterface edge, NodeInterface subject, NodeInterface object) {
		String subjectStpId = subject.getStpId();
		String objectStpId = object.getStpId();
		// Node locks come before the edge lock, the same order as the node lock taken first by
		// newNeoNodeInTx. Example edge lock: HUB/model/edge/<edge stpId>/Person:1/Company:2.
		lockNode(subjectStpId);
		lockNode(objectStpId);
		String edgeStpId = edge.getStpId();
		// Lock the edge
		transactionManager.getCurrentTransaction().tryLockNamedLock(edgeLockPrefix + edgeStpId + '/' + subjectStpId + '/' + objectStpId);
	}

	/*
	 * Relationship ============
	 */

	private Relationship getNeoEdge(EdgeInterface oldEdge, Node neoNodeSubject,
			Node neoNodeObject, RelationshipType relationshipType, String edgeKey) {
		if (oldEdge == null) {
			return getSingeRelationship(neoNodeSubject, neoNodeObject, relationshipType, edgeKey);
		}

		// A NeoEdge already holds its relationship; another edge with a Long id is fetched by id;
		// anything else is found by endpoints.
		if (oldEdge instanceof NeoEdge) {
			return ((NeoEdge) oldEdge).getNativeEdge();
		}

		Object id = oldEdge.getId();
		if (id instanceof Long) {
			return graph.getRelationshipById((Long) id);
		}
		return getNeoEdge(null, neoNodeSubject, neoNodeObject, relationshipType,
				edgeKey);
	}

	private Relationship getSingeRelationship(EdgeInterface edge) {
		return getSingeRelationship(edge, false, null);
	}

	private Relationship getSingeRelationship(EdgeInterface edge, boolean orNull, CachingSecurity cachingSecurity) {
		if (edge instanceof NeoEdge) {
			return ((NeoEdge) edge).getNativeEdge();
		}

		return getSingeRelationship(edge.getSubject(), edge.getObject(), edge.getLabel(), edge.getKey(), orNull, cachingSecurity);
	}

	private Relationship getSingeRelationship(NodeInterface subject,
			NodeInterface object, String relationship, String key, CachingSecurity cachingSecurity) {
		return getSingeRelationship(subject, object, relationship, key, false, cachingSecurity);
	}

	private Relationship getSingeRelationship(NodeInterface subject,
			NodeInterface object, String relationship, String key, boolean orNull, CachingSecurity cachingSecurity) {
		Node subjectNode = getNeoNodeInTx(subject, false, orNull, cachingSecurity);
		Node objectNode = getNeoNodeInTx(object, false, orNull, cachingSecurity);

		// Either endpoint missing with orNull set gives null without a relationship search.
		return subjectNode == null || objectNode == null ? null :
				getSingeRelationship(subjectNode, objectNode, RelationshipFactory.newRelationshipType(relationship), key);
	}

	private Relationship getSingeRelationship(Node subject, Node object,
			RelationshipType relationshipType, String key) {
		try {
			// null and "" both become null, which matches only edges that have no _stp_id.
			key = key == null ? null : "".equals(key) ? null : key;
			Iterable<Relationship> relationships;
			if (relationshipType == null) {
				relationships = getRelationships(subject, Direction.OUTGOING);
			} else {
				relationships = getRelationships(subject, relationshipType, Direction.OUTGOING);
			}

			// Only outgoing relationships from subject to object are checked and the first match
			// wins. With a key, the _stp_id must equal it.
			for (Relationship relationship : relationships) {
				if (relationship.getEndNode().equals(object)) {
					if (key == null) {
						if (!relationship.hasProperty("_stp_id")) {
							return relationship;
						}
					} else if (key.equals(relationship.getProperty("_stp_id", null))) {
						return relationship;
					}
				}
			}

			return null;
		} catch (NotFoundException e) {
			throw new ElementNotFoundException(e);
		}
	}

	private CloseableIterable<Relationship> getMultipleRelationships(
			Node startNode, RelationshipType relationshipType, String key,
			Direction direction) {

		// getRelationships drops historic relationships, so merges and splits only see current
		// edges.
		CloseableIterable<Relationship> relationships = relationshipType == null
				? getRelationships(startNode, direction)
				: getRelationships(startNode, relationshipType, direction);

		return key == null ? relationships :
				FilteringIterable.newFilteringIterable(relationships, relationship -> key.equals(getProperty(relationship, key, null)));
	}

	/*
	 * Update
	 */
	private long mergeNodeInTx(NodeInterface masterNode, List<NodeInterface> nodesToBeMergedList) {
		// Merges every listed node into the master inside the caller's transaction. Each merged
		// node's missing attributes fill the master, its edges to third nodes are re-pointed at
		// the master, and it is deleted (made historic when history is on). Finally the master is
		// upserted. Locks on the master, every merged node and every affected edge are taken
		// before changes.
		if (nodesToBeMergedList == null) {
			throw new IllegalArgumentException("Null nodes list passed to merge node method");
		}

		// special case where no node passed
		if (masterNode == null && !nodesToBeMergedList.isEmpty()) {
			// With no master, the first list element is removed from the caller's list and becomes
			// the master.
			masterNode = nodesToBeMergedList.remove(0);
		}

		// A LinkedHashSet drops duplicates while keeping order, which decides whose attributes win
		// below.
		Set<NodeInterface> nodesToBeMerged = new LinkedHashSet<>(nodesToBeMergedList);

		if (masterNode == null) {
			throw new IllegalArgumentException("No master node passed to merge node method");
		} else if (nodesToBeMerged.isEmpty()) {
			throw new IllegalArgumentException("No nodes passed to merge node method");
		}

		// The master may also appear in the list; it is removed so it is never merged into itself.
		nodesToBeMerged.remove(masterNode);

		String masterStpId = masterNode.getStpId();

		lockNode(masterStpId);
		for (NodeInterface ni : nodesToBeMerged) {
			lockNode(ni.getStpId());
		}

		try {
			CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
			Node masterNeoNode = getNodeByStpId(masterStpId);

			// create master node if it doesn't already exist
			final long originalMasterNodeId;
			// A missing master is created here with create event Merge; -1 marks that it did not
			// exist before.
			if (masterNeoNode == null) {
				masterNeoNode = getNeoNodeInTx(masterNode, true);
				masterNeoNode.setProperty("_stp_create_event", "Merge");
				originalMasterNodeId = -1;
			} else {
				// An existing master is replaced by a detached copy of its stored state, so
				// attributes merged in below are written back by the final upsert.
				masterNode = DcgNode.newNode(toDcgNode(masterNeoNode), cachingSecurity);
				originalMasterNodeId = masterNeoNode.getId();
			}

			// Keyed by target edge, so edges from several merged nodes to the same third node
			// collapse into one target.
			Map<DcgEdge, MergedEdge> mergedEdgeMap = new HashMap<>();
			// lock master edges
			Iterable<Relationship> masterRelationships = getMultipleRelationships(masterNeoNode, null, null, Direction.BOTH);
			// Locks on the master's current edges are taken before any change, since target edges
			// may be those same edges.
			for (Relationship rel : masterRelationships) {
				DcgEdge dcgEdge = toDcgEdge(rel);
				lockEdge(dcgEdge, dcgEdge.getSubject(), dcgEdge.getObject());
			}

			// loop through each of the merging nodes
			for (NodeInterface ni : nodesToBeMerged) {
				// Example: master {a:1}, merged {a:2, b:3} gives master {a:1, b:3}. Existing
				// values always win, so earlier merged nodes win over later ones.
				appendAttributes(masterNode, ni);

				Node mergingNeoNode = getNeoNodeInTx(ni, false);
				Iterable<Relationship> mergingNodeRelationships = getMultipleRelationships(mergingNeoNode, null, null, Direction.BOTH);
				for (Relationship mergingNodeRel : mergingNodeRelationships) {
					DcgEdge mergingDcgEdge = toDcgEdge(mergingNodeRel);
					lockEdge(mergingDcgEdge, mergingDcgEdge.getSubject(), mergingDcgEdge.getObject());
					Node otherNodeForMergeNodeAsNeo = mergingNodeRel.getOtherNode(mergingNeoNode);
					DcgNode otherNodeForMergeAsDcg = toDcgNode(otherNodeForMergeNodeAsNeo);

					MergedEdge mergedEdge = null;
					DcgEdge targetEdge = null;
					// Edges to the master or to another merged node are deleted, not re-pointed,
					// since they would become self references or point at deleted nodes.
					if (!masterNode.equals(otherNodeForMergeAsDcg) && !nodesToBeMerged.contains(otherNodeForMergeAsDcg)) {
						mergedEdge = getOrCreateTargetEdge(mergedEdgeMap, masterNode,
								otherNodeForMergeAsDcg.getStpId(), mergingDcgEdge);
						targetEdge = mergedEdge.targetEdge;
						// Since merged edge is new or recycled, add the properties
						appendAttributes(targetEdge, mergingDcgEdge);
					}

					// Every edge of the merged node is deleted; when a target was chosen its
					// historic copy is tied to it.
					deleteMergedEdgeInTx(mergingDcgEdge, mergedEdge, targetEdge, cachingSecurity);
				}

				// All current edges of the merged node were deleted above, so deleting it without
				// automatic edge deletion succeeds.
				Node historicNode = deleteNodeInTx(mergingNeoNode.getId(), false, cachingSecurity);
				if (GraphAuditEventManager.maintainingHistory()) {
					historicNode.setProperty("_stp_delete_event", "Merge");
					historicNode.setProperty("_stp_master_id", masterStpId);
					linkToHistoricNode(masterNeoNode, historicNode, "Merge");
				}
			}

			// Target edges are written after all merged nodes are gone, so each is upserted once
			// with its combined attributes.
			for (MergedEdge mergedEdge : mergedEdgeMap.values()) {
				addMergedEdge(mergedEdge, cachingSecurity);
			}

			// store the merged master node, keeping its previous version
			Node historicNode = newNeoNodeInTx(masterNode, toDcgNode(masterNeoNode), true, "Merge", true, cachingSecurity);
			masterNeoNode = getNeoNodeInTx(masterNode, false);

			// When the master existed before and the upsert made no history (nothing changed), a
			// Merge version is still created so the merge shows up in its history.
			if (GraphAuditEventManager.maintainingHistory() &&  originalMasterNodeId == masterNeoNode.getId() &&
					(historicNode == null || historicNode.getId() == masterNeoNode.getId())) {
				createHistoricNode(masterNode, "Merge", cachingSecurity);
			}

			return masterNeoNode.getId();
		} catch (NotFoundException e) {
			throw new ElementNotFoundException(e);
		}
	}

	private void deleteMergedEdgeInTx(DcgEdge mergingDcgEdge, MergedEdge mergedEdge, DcgEdge targetEdge, CachingSecurity cachingSecurity) {
		// With history off deleteEdgeInTx returns null and nothing further is recorded.
		EdgeInterface historicEdge = deleteEdgeInTx(mergingDcgEdge, cachingSecurity);

		if (historicEdge != null) {
			try {
				Relationship historicRelationship = ((NeoEdge) historicEdge).getNativeEdge();
				historicRelationship.setProperty("_stp_delete_event", "Merge");
				// The historic copy points to the target edge that replaced it, and the target
				// later records it in its split arrays.
				if (targetEdge != null) {
					historicRelationship.setProperty("_stp_master_index", targetEdge.getStpId());
					historicRelationship.setProperty("_stp_master_source", targetEdge.getSubject().getStpId());
					historicRelationship.setProperty("_stp_master_target", targetEdge.getObject().getStpId());
					mergedEdge.addNonMaster(historicEdge);
				}
			} catch (NotFoundException e) {
				throw new ElementNotFoundException(e);
			}
		}
	}

	private void addMergedEdge(MergedEdge mergedEdge, CachingSecurity cachingSecurity) {
		DcgEdge masterEdge = mergedEdge.targetEdge;

		// Upserted with event Merge; with history on the historic version of an existing target
		// comes back, otherwise null.
		Relationship historicRelationship = addEdgeInTx(masterEdge, null, true, "Merge", true, cachingSecurity);

		if (GraphAuditEventManager.maintainingHistory()) {
			try {
				Relationship newRelationship = getSingeRelationship(masterEdge);
				boolean edgeModified = historicRelationship == null || historicRelationship.getId() != newRelationship.getId();
				if (edgeModified) {
					for (EdgeInterface historicEdge : mergedEdge.getNonMasterEdges()) {
						// The three arrays grow together, so position i in each describes the same
						// merged edge.
						addStringToArray(newRelationship, "_stp_split_indexes", historicEdge.getParentRelationship());
						addStringToArray(newRelationship, "_stp_split_sources", historicEdge.getSubject().getStpId());
						addStringToArray(newRelationship, "_stp_split_targets", historicEdge.getObject().getStpId());
					}
				}
			} catch (NotFoundException e) {
				throw new ElementNotFoundException(e);
			}
		}
	}

	private void appendAttributes(DcgPropertyContainer target, DcgPropertyContainer source) {
		// Copies only keys the target lacks, so existing values on the target are never
		// overwritten.
		source.attributes().entrySet().stream()
				.filter(entry -> !target.containsKey(entry.getKey()))
				.forEach(entry -> target.setProperty(entry.getKey(), entry.getValue()));
	}

	// mergingEdge points from merging Node to another node. This method formats the target edge that points from master node to that other node.
	private MergedEdge getOrCreateTargetEdge(Map<DcgEdge, MergedEdge> targetEdgeMap, NodeInterface masterNode, String otherNodeStpId, DcgEdge mergingEdge) {
		// Example: merged node B has edge B→X; with master A and other node X, the target becomes
		// A→X. When X is the subject, as in X→B, the target is X→A.
		NodeInterface subject = mergingEdge.getSubject();
		NodeInterface object = mergingEdge.getObject();
		String mergingEdgeStpId = mergingEdge.getStpId();
		if (subject.getStpId().equals(otherNodeStpId)) {
			object = masterNode;
		} else if (object.getStpId().equals(otherNodeStpId)) {
			subject = masterNode;
		} else {
			throw new IllegalArgumentException("Merging edge does not contain expected entity id: " +
					otherNodeStpId + " not in " + mergingEdge);
		}

		DcgEdge dcgEdge = DcgEdge.newEdge(mergingEdgeStpId, subject, object);

		// The first merged edge for a target decides whether an existing master edge is reused or
		// a new one is made.
		MergedEdge mergedEdge = targetEdgeMap.get(dcgEdge);
		if (mergedEdge == null) {
			NeoEdge neoEdge = getEdge(dcgEdge);
			if (neoEdge == null) {
				mergedEdge = new MergedEdge(dcgEdge);
			} else {
				mergedEdge = new MergedEdge(neoEdge);
			}
			targetEdgeMap.put(dcgEdge, mergedEdge);
		}

		return mergedEdge;
	}

	/*
	 * Update - split, merge, remove link, delete
	 */

	private List<NodeInterface> splitNodeInTx(NodeInterface masterNode,
			List<SplitTargetMapping> nodesToBeSplit, boolean removeOrphanNodes,
			ObjectSet entitiesToTreatAsMasterType) {
		// Splits one master entity into target entities inside the caller's transaction. Targets
		// get the master properties their type declares and the master edges their edge mappings
		// select. The master survives only if it is itself a target with at least one mapped edge;
		// otherwise it is deleted, and targets with nothing to keep can be dropped when
		// removeOrphanNodes is set.
		if (nodesToBeSplit == null || nodesToBeSplit.isEmpty()) {
			throw new IllegalArgumentException("No target nodes passed to split node method");
		} else if (masterNode == null) {
			throw new IllegalArgumentException("No source node passed to split node method");
		}

		lockNode(masterNode.getStpId());

		boolean masterWillSurvive = false;

		CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
		Node masterNeoNode = getNeoNodeInTx(masterNode, false);
		try {
			// First pass: a target equal to the master marks it as surviving and, with history on,
			// snapshots it as a Split version; other targets are locked.
			for (SplitTargetMapping splitTargetMapping : nodesToBeSplit) {
				NodeInterface ni = splitTargetMapping.target;
				if (masterNode.equals(ni)) {
					masterWillSurvive = true;
					if (GraphAuditEventManager.maintainingHistory()) {
						createHistoricNode(masterNode, "Split", cachingSecurity);
						masterNeoNode.setProperty("_stp_master_id", masterNode.getStpId());
					}
				} else {
					lockNode(ni.getStpId());
				}
			}


			// a list rather than a set lets the same edge be mapped to different split targets
			List<Relationship> relationships = new ArrayList<>(CollectionUtils.toList(getRelationships(masterNeoNode, Direction.BOTH)));

			// track edges that map to something
			Set<EdgeInterface> unmappedEdges = new HashSet<>();
			// Edges moved to other targets and edges the surviving master keeps no mapping for;
			// both are handled after all targets are processed.
			Set<EdgeInterface> mappedEdges = new HashSet<>();

			// nodes to be deleted once the edges are handled
			List<Long> nodesToBeDeleted = new ArrayList<>();

			// A copy of the master's attributes, taken before targets are written, is the source
			// for every target's properties.
			Map<String, Object> properties = getPropertiesAsMap(toDcgNode(masterNeoNode).attributes());

			GraphMetadataImpl graphMetadata = getGraphMetadataManager().getGraphSchema();

			List<NodeInterface> targetNodes = new ArrayList<>(nodesToBeSplit.size());
			String masterType = masterNode.getType();
			for (SplitTargetMapping splitTargetMapping : nodesToBeSplit) {
				NodeInterface ni = splitTargetMapping.target;
				List<SplitTargetMapping.EdgeMapping> edgeMappings = splitTargetMapping.edgeMappings;

				// With removeOrphanNodes, a target that would keep no edges is skipped; an
				// existing such target is queued for deletion in nodeWillSurvive.
				if (!removeOrphanNodes || nodeWillSurvive(ni, masterNeoNode, relationships, edgeMappings, nodesToBeDeleted, entitiesToTreatAsMasterType, masterType)) {
					String splitType = ni.getType();
					// Only properties declared on the target's node type are copied, so a target
					// of another type does not receive foreign attributes.
					splitProperties(properties, ni, (PropertiesElementImpl) graphMetadata.getNodeTypes().get(splitType));

					// Upserted with event Split; an existing target keeps its values except where
					// master properties overwrite them.
					Node splitNeoNode = newNeoNodeInTx(ni, null, true, "Split", false, cachingSecurity);
					// A target other than the master links to the master as a previous version and
					// records the master stpId.
					if (GraphAuditEventManager.maintainingHistory() && !splitNeoNode.equals(masterNeoNode)) {
						linkToHistoricNode(splitNeoNode, masterNeoNode, "Split");
						splitNeoNode.setProperty("_stp_master_id", masterNode.getStpId());
					}
					targetNodes.add(toDcgNode(splitNeoNode));

					for (Relationship relationship : relationships) {
						if (edgeListContains(edgeMappings, masterNeoNode, splitNeoNode, relationship, entitiesToTreatAsMasterType, masterType)) {
							// Only edges moved to another target are recreated; edges the master
							// keeps need no copy.
							if (!masterNeoNode.equals(splitNeoNode)) {
								splitNodeRelationship(masterNeoNode, graphMetadata, splitNeoNode, relationship, cachingSecurity);
								mappedEdges.add(toDcgEdge(relationship));
							}
						} else if (masterNeoNode.equals(splitNeoNode) &&
								!HISTORIC_VERSION_TYPE.equals(relationship.getType()) ) {
							unmappedEdges.add(toDcgEdge(relationship));
						}
					}
				}
			}

			// Unmapped edges are deleted after all copies are made, so every target could still
			// see them above.
			for (EdgeInterface edgeInterface : unmappedEdges) {
				EdgeInterface historicEdge = deleteEdgeInTx(edgeInterface, cachingSecurity);

				if (historicEdge != null) {
					Relationship historicRelationship = ((NeoEdge) historicEdge).getNativeEdge();
					historicRelationship.setProperty("_stp_delete_event", "Split");
				}
			}

			// delete nodes after edges
			long masterNeoNodeId = masterNeoNode.getId();
			for (Long nodeId : nodesToBeDeleted) {
				// If the master itself was queued as an orphan it is not deleted here; it is
				// handled with the master branch below.
				if (nodeId == masterNeoNodeId) {
					masterWillSurvive = false;
				} else {
					Node historicNode = deleteNodeInTx(nodeId, false, cachingSecurity);
					if (historicNode != null) {
						historicNode.setProperty("_stp_delete_event", "Split");
					}
				}
			}

			// add info to new edges

			if (masterWillSurvive) {
				// For edges moved off a surviving master, the master edge gets a historic Split
				// copy, and the two are tied together through the master and split keys.
				if (GraphAuditEventManager.maintainingHistory()) {
					for (EdgeInterface masterEdge : mappedEdges) {
						if (!unmappedEdges.contains(masterEdge)) {
							Relationship newRelationship = getSingeRelationship(masterEdge);

							EdgeInterface historicEdge = createHistoricEdge(masterEdge, cachingSecurity);
							Relationship relationship = getSingeRelationship(historicEdge);

							// mark delete and create events
							relationship.setProperty("_stp_delete_event", "Split");
							newRelationship.setProperty("_stp_create_event", "Split");

							String stpId = masterEdge.getStpId();
							String subjectStpId = masterEdge.getSubject().getStpId();
							String objectStpId = masterEdge.getObject().getStpId();

							// link edge to each other
							newRelationship.setProperty("_stp_master_index", stpId);
							newRelationship.setProperty("_stp_master_source", subjectStpId);
							newRelationship.setProperty("_stp_master_target", objectStpId);

							// link edge to each other
							addStringToArray(relationship, "_stp_split_indexes", stpId);
							addStringToArray(relationship, "_stp_split_sources", subjectStpId);
							addStringToArray(relationship, "_stp_split_targets", objectStpId);
						}
					}
				}
			} else {
				// A master that does not survive loses its remaining current edges, each historic
				// copy marked Split, then is deleted itself.
				for (Relationship next : getRelationships(masterNeoNode, Direction.BOTH)) {
					DcgEdge dcgEdge = toDcgEdge(next);
					EdgeInterface historicEdge = deleteEdgeInTx(dcgEdge, cachingSecurity);
					if (historicEdge != null) {
						Relationship historicRelationship = ((NeoEdge) historicEdge).getNativeEdge();
						historicRelationship.setProperty("_stp_delete_event", "Split");
					}
				}

				Node historicNode = deleteNodeInTx(masterNeoNodeId, false, cachingSecurity);
				if (historicNode != null) {
					historicNode.setProperty("_stp_delete_event", "Split");
				}
			}

			return targetNodes;
		} catch (NotFoundException e) {
			throw new ElementNotFoundException(e);
		}
	}

    private boolean nodeWillSurvive(NodeInterface ni, Node masterNeoNode, List<Relationship> relationships,
                                    List<SplitTargetMapping.EdgeMapping> edgeMappings, List<Long> nodesToBeDeleted,
                                    ObjectSet entitiesToTreatAsMasterType, String masterType) {
        // Existing targets are judged by their own edges; targets that do not exist yet by the
        // master edges that would move to them.
        Node splitNeoNode = getNodeByStpId(ni.getStpId());
        if (splitNeoNode != null) {
            // The master as a target survives only if one of its own edges is selected by its
            // mappings.
            if (masterNeoNode.equals(splitNeoNode)) {
                for (Relationship relationship : getRelationships(splitNeoNode, Direction.BOTH)) {
                    if (edgeListContains(edgeMappings, masterNeoNode, splitNeoNode, relationship, entitiesToTreatAsMasterType, masterType)) {
                        return true;
                    }
                }
            } else {
                // An existing other target survives when it has any current relationship, even
                // ones unrelated to the split.
                if (hasCurrentRelationships(splitNeoNode)) {
                    return true;
                }
            }
            // A target that would keep nothing is queued for deletion by node id.
            nodesToBeDeleted.add(splitNeoNode.getId());
            return false;
        } else {
            for (Relationship relationship : relationships) {
                if (edgeListContains(edgeMappings, masterNeoNode, null, relationship, entitiesToTreatAsMasterType, masterType)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasCurrentRelationships(Node node) {
        return getRelationships(node, Direction.BOTH).iterator().hasNext();
    }

    private boolean edgeListContains(List<SplitTargetMapping.EdgeMapping> edgeMappings, Node masterNeoNode, Node splitNeoNode,
                                     Relationship relationship, ObjectSet entitiesToTreatAsMasterType, String masterType) {
        // An edge matches a mapping when labels are equal and, for outgoing mappings, the master
        // is the start and the end node has the mapped other type; incoming mappings mirror this.
        // Example: mapping worksAt outgoing Company matches master→company1 with type Company.
        String label = relationship.getType().name();
        Node startNode = relationship.getStartNode();
        Node endNode = relationship.getEndNode();
        boolean splitNodeIsMaster = masterNeoNode.equals(splitNeoNode);
        for (SplitTargetMapping.EdgeMapping edgeMapping : edgeMappings) {
            if (label.equals(edgeMapping.label)) {
                if (edgeMapping.isOutgoing) {
                    String splitNodeType = getSplitNodeType(endNode, splitNodeIsMaster, entitiesToTreatAsMasterType, masterType);
                    if ((startNode.equals(masterNeoNode) && splitNodeType.equals(edgeMapping.otherType))) {
                        return true;
                    }
                } else {
                    String splitNodeType = getSplitNodeType(startNode, splitNodeIsMaster, entitiesToTreatAsMasterType, masterType);
                    if ((endNode.equals(masterNeoNode) && splitNodeType.equals(edgeMapping.otherType))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private String getSplitNodeType(Node splitNode, boolean splitNodeIsMaster, ObjectSet entitiesToTreatAsMasterType, String masterType) {
        ObjectSet objectSet;
        // With tracking NONE nothing is substituted. With FULL, or whenever the target is the
        // master, nodes listed in entitiesToTreatAsMasterType count as the master type. Otherwise
        // nothing is substituted.
        SplitJobEntityTrackingSettingDataType.SplitJobEntityTracking splitJobEntityTracking = graphEngineSettingsManager.getSplitJobEntityTracking();
        if (splitJobEntityTracking == SplitJobEntityTrackingSettingDataType.SplitJobEntityTracking.NONE) {
            objectSet = ObjectSet.EMPTY_SET;
        } else if (splitNodeIsMaster || splitJobEntityTracking == SplitJobEntityTrackingSettingDataType.SplitJobEntityTracking.FULL) {
            objectSet = entitiesToTreatAsMasterType;
        } else {
            objectSet = ObjectSet.EMPTY_SET;
        }
        if (objectSet.contains(splitNode.getId())) {
            return masterType;
        }
        return getNodeType(splitNode);
    }

    private static String getNodeType(Node node) {
        // A current node's type is its single label. A historic node takes the text before the
        // first colon of its _stp_parent_id, and gives null when that property is missing.
        Label label = CollectionUtils.getSingle(node.getLabels().iterator());
        if (HISTORIC_LABEL.equals(label)) {
            String stpId = (String) node.getProperty("_stp_parent_id", null);
            return stpId == null ? null : stpId.substring(0, stpId.indexOf(':'));
        } else {
            return label == null ? null : label.name();
        }
    }

    private static String getNodeStpId(Node neoNode) {
        // Historic nodes have no _stp_label, so this only works on current nodes; getOriginalStpId
        // covers both.
        String type = getNodeType(neoNode);
        String label = (String) neoNode.getProperty("_stp_label");
        return type + ':' + label;
    }

    static Object getProperty(PropertyContainer propertyContainer, String key) {
        try {
            return propertyContainer.getProperty(key);
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    static Object getProperty(PropertyContainer propertyContainer, String key, Object defaultValue) {
        return propertyContainer.getProperty(key, defaultValue);
    }

    private Map<String, Object> getPropertiesAsMap(Map<String, Object> attributes) {
        // A detached copy, so setting properties on targets never changes the map's source.
        Map<String, Object> properties = new HashMap<String, Object>();
        for (String key : attributes.keySet()) {
            properties.put(key, attributes.get(key));
        }
        return properties;
    }

    private void splitProperties(Map<String, Object> properties, DcgPropertyContainer propertyContainer,
                                 PropertiesElementImpl propertiesElement) {
        for (Map.Entry<String, Object> stringObjectEntry : properties.entrySet()) {
            String key = stringObjectEntry.getKey();
            if (propertiesElement.hasProperty(key)) {
                propertyContainer.setProperty(key, stringObjectEntry.getValue());
            }
        }
    }

    private void splitNodeRelationship(Node masterNeoNode, GraphMetadataImpl graphMetadata, Node newNeoNode, Relationship relationship,
                                       CachingSecurity cachingSecurity) {
        Node fromNode;
        Node toNode;
        // The new relationship keeps the original direction with the master end replaced by the
        // split target.
        if (relationship.getStartNode().equals(masterNeoNode)) {
            fromNode = newNeoNode;
            toNode = relationship.getEndNode();
        } else if (relationship.getEndNode().equals(masterNeoNode)) {
            fromNode = relationship.getStartNode();
            toNode = newNeoNode;
        } else {
            throw new IllegalArgumentException("Master entity (" + toDcgNode(masterNeoNode) +
                    ") is not a source or target of relationship: " + toDcgEdge(relationship));
        }
        // An edge between the master and the split target itself would become a self reference, so
        // it is not recreated.
        if (!fromNode.equals(toNode)) {
            String labelName = relationship.getType().name();
            String key = (String) relationship.getProperty("_stp_id", null);
            EdgeLabelImpl edgeLabel = (EdgeLabelImpl) graphMetadata.getEdgeLabels().get(labelName);
            DcgNode subject = toDcgNode(fromNode);
            DcgNode object = toDcgNode(toNode);
            DcgEdge edge = DcgEdge.newEdge(labelName, key, subject, object);
            // Only properties declared on the edge label are carried over to the new edge.
            splitProperties(getPropertiesAsMap(toDcgEdge(relationship).attributes()), edge, edgeLabel);
            Relationship newRelationship = addEdgeInTx(edge, null, true, "Split", false, cachingSecurity);
            if (GraphAuditEventManager.maintainingHistory()) {
                String stpId = DcgEdge.calculateStpId(labelName, key);
                // The new edge points back to the master edge by its stpId and original endpoints,
                // and the master edge lists the new one in its split arrays.
                newRelationship.setProperty("_stp_master_index", stpId);
                newRelationship.setProperty("_stp_master_source", getOriginalStpId(relationship.getStartNode()));
                newRelationship.setProperty("_stp_master_target", getOriginalStpId(relationship.getEndNode()));
                addStringToArray(relationship, "_stp_split_indexes", stpId);
                addStringToArray(relationship, "_stp_split_sources", subject.getStpId());
                addStringToArray(relationship, "_stp_split_targets", object.getStpId());
            }
        }
    }

    private static int addStringToArray(PropertyContainer propertyContainer, String propertyName,
                                        String value) {
        int index;
        if (propertyContainer.hasProperty(propertyName)) {
            String[] temp;
            String[] values = (String[]) (String[]) propertyContainer.getProperty(propertyName);
            index = values.length;
            temp = new String[index + 1];
            System.arraycopy(values, 0, temp, 0, index);
            temp[index] = value;
            propertyContainer.setProperty(propertyName, temp);
        } else {
            propertyContainer.setProperty(propertyName, new String[]{value});
            index = 0;
        }
        return index;
    }

    @Override
    public GraphDatabaseService getNativeGraph() {
        return this.graph;
    }

    private GraphDatabaseAPI getBaseGraphDatabase() {
        // Decorators expose the wrapped database; a plain database is returned as is.
        return graph instanceof GraphDatabaseApiDecorator ? ((GraphDatabaseApiDecorator) graph).getBaseGraphDatabase() : graph;
    }

    @Override
    public PathFinder getPathFinder(List<Object> nodeIds, Collection<String> relationshipLabels, int maxPaths, int maxPathLength, long timeout) {
        // More than two ids always use the multi-node finder, whatever the bidirectional switch
        // says.
        if (nodeIds.size() > 2) {
            return NeoPathFinderMultiNode.getPathFinder(this, nodeIds, relationshipLabels, maxPaths, maxPathLength, timeout);
        }
        if (USE_BIDIRECTIONAL_SEARCH) {
            return NeoPathFinderBiDirectional.getPathFinder(this, nodeIds, relationshipLabels, maxPaths, maxPathLength, timeout);
        }
        return NeoPathFinder.getShortestPaths(this, nodeIds, relationshipLabels, maxPaths, maxPathLength, timeout);
    }

    /**
     * Uses the configured port if it parses as a number, otherwise reads it from the
     * private server field of the online backup extension.
     *
     * @return the backup port, or null if it cannot be read
     */
    @Override
    public Integer getOnlineBackupPort() {
        // A configured port that is not a number falls back to the running backup extension.
        if (onlineBackupPortString != null) {
            try {
                return Integer.valueOf(onlineBackupPortString);
            } catch (NumberFormatException ignore) {
            }
        }
        OnlineBackupKernelExtension one = graph.getDependencyResolver().resolveDependency(OnlineBackupKernelExtension.class);
        try {
            // The port is read from the extension's private server field by reflection; if that
            // field is missing or inaccessible the result is null.
            Field privateStringField = one.getClass().getDeclaredField("server");
            privateStringField.setAccessible(true);
            Server<?, ?> server = (Server<?, ?>) privateStringField.get(one);
            return server.getSocketAddress().getPort();
        } catch (NoSuchFieldException | IllegalAccessException ignore) {
        }
        return null;
    }

    @Override
    public CloseableIterable<Node> getAllNodesInTx() {
        // Only current nodes pass the filter, and each is wrapped in HistoricNodeWrapper on the
        // way out.
        CloseableIterable<Node> iterable = FilteringIterable.<Node>newFilteringIterable(this.graph.getAllNodes(), NeoGraph::isCurrentNode);
        return new CloseableIterableAdapter<Node, Node>(iterable, HistoricNodeWrapper::new);
    }

    @Override
    public String getLastTxIds() {
        return "";
    }

    @Override
    public NodeInterface toNodeInterface(Node neoNode) {
        return toDcgNode(neoNode);
    }

    /**
     * Conversion failures are rethrown with the node's stpId when it can be computed, otherwise
     * with the raw node.
     */
    NeoNode toDcgNode(Node neoNode) {
        if (neoNode == null) {
            return null;
        } else {
            try {
                return new NeoNode(neoNode, graphMetadataManager, modelSecurity, getName());
            } catch (RuntimeException e) {
                String stpId = null;
                try {
                    stpId = getNodeStpId(neoNode);
                } catch (Exception ignore) {
                    // Ignore, we'll throw the exception about this later
                }
                throw new RuntimeException("Exception thrown while converting node " + (stpId == null ? neoNode : stpId) + ": " + ExceptionUtil.getMessage(e), e);
            }
        }
    }

    private NeoNode toDcgNode(String type, String name, String stpId, Node neoNode) {
        // Skips reading type and name from the node since the caller already has them.
        return neoNode == null ? null : new NeoNode(type, name, stpId, neoNode, modelSecurity, getName());
    }

    NeoEdge toDcgEdge(Relationship neoRelationship) {
        return toDcgOrHistoricEdge(neoRelationship, false);
    }

    private NeoEdge toDcgOrHistoricEdge(Relationship neoRelationship) {
        return toDcgOrHistoricEdge(neoRelationship, true);
    }

    private NeoEdge toDcgOrHistoricEdge(Relationship neoRelationship, boolean returnHistoricNeoEdge) {
        if (neoRelationship == null) {
            return null;
        } else {
            try {
                long id = neoRelationship.getId();
                NodeInterface subject;
                NodeInterface object;
                Node startNode = neoRelationship.getStartNode();
                Node endNode = neoRelationship.getEndNode();
                // Historic relationships may end at historic nodes, so their ends are converted
                // with the historic-aware method.
                if (isHistoricRelationship(neoRelationship)) {
                    subject = toDcgOrHistoricNode(startNode);
                    object = toDcgOrHistoricNode(endNode);
                } else {
                    subject = this.toDcgNode(startNode);
                    object = this.toDcgNode(endNode);
                }
                String label = neoRelationship.getType().name();
                String key = neoRelationship.hasProperty("_stp_id") ? (String) neoRelationship.getProperty("_stp_id") : null;
                // Only the history-aware entry point returns HistoricNeoEdge; toDcgEdge always
                // gives a plain NeoEdge, also for historic relationships.
                if (returnHistoricNeoEdge && HISTORIC_EDGE_TYPE.equals(neoRelationship.getType())) {
                    return new HistoricNeoEdge(id, subject, object, key, neoRelationship, graphMetadataManager, modelSecurity, getName());
                }
                return new NeoEdge(id, subject, object, label, key, neoRelationship, graphMetadataManager, modelSecurity, getName());
            } catch (NotFoundException e) {
                throw new ElementNotFoundException(e);
            }
        }
    }

    /**
     * @param node the value to convert
     * @return the created node or historic node
     */
    private NodeInterface toDcgOrHistoricNode(Node node) {
        // Historic nodes become HistoricNeoNode, current nodes NeoNode; null stays null.
        if (node == null) {
            return null;
        }
        else if (isHistoricNode(node)) {
            return new HistoricNeoNode(node, graphMetadataManager, modelSecurity, getName());
        }
        else {
            return toDcgNode(node);
        }
    }

    private NodeInterface toDcgOrHistoricNode(Node node, Relationship incomingHistoricVersionRelationship) {
        // The incoming version link gives the historic node its delete event.
        if (isHistoricNode(node)) {
            return new HistoricNeoNode(node, incomingHistoricVersionRelationship, graphMetadataManager, modelSecurity, getName());
        }
        else {
            return toDcgNode(node);
        }
    }

    private Node getNeoNodeInTx(NodeInterface node, boolean createIfMissing) {
        return getNeoNodeInTx(node, createIfMissing, false, null);
    }

    private Node getNeoNodeInTx(NodeInterface node, boolean createIfMissing, boolean orNull, CachingSecurity cachingSecurity) {
        // A TinkerPop vertex wrapping an engine node is unwrapped first, so a wrapped NeoNode
        // keeps its direct node reference.
        if (node instanceof TinkerNode) {
            Vertex vertex = ((TinkerNode) node).getVertex();
            if (vertex instanceof DcgNodeWrapper) {
                node = ((DcgNodeWrapper) vertex).getBaseNode();
            }
        }

        if (node instanceof NeoNodeInterface) {
            return ((NeoNodeInterface) node).getNode();
        } else {
            // Other node kinds are found by stpId. A missing node is created, returned as null, or
            // reported as ElementNotFoundException, depending on the flags.
            Node neoNode = getNodeByStpId(node.getStpId());
            if (neoNode != null) {
                return neoNode;
            } else if (!createIfMissing) {
                if (orNull) {
                    return null;
                } else {
                    throw new ElementNotFoundException("Entity does not exist in model database: " + node.toString());
                }
            } else {
                return newNeoNodeInTx(node, null, false, cachingSecurity);
            }
        }
    }

    private Node getNodeByStpId(String stpId) {
        // getSingle chooses the one node; with no match the result is null.
        CloseableIterable<Node> nodesByProperty = getRawNodesByProperty("_stp_id", stpId);
        return CollectionUtils.getSingle(nodesByProperty);
    }

    private Node getHistoricNeoNode(String stpId) {
        try {
            // More than one historic node with the same id is reported as not found, naming the
            // id.
            return graph.findNode(HISTORIC_LABEL, "_stp_historic_id", stpId);
        } catch (MultipleFoundException ignore) {
            throw new ElementNotFoundException("More than one node had _stp_historic_id of " + stpId);
        }
    }

    @Override
    public CloseableIterable<NodeInterface> get(String key, Object value, boolean isQueriable) {
        return getNodesByProperty(key, value);
    }

    private Filter<NodeInterface> getReadNodeTypeFilter() {
        CachingSecurity cachingSecurity = new CachingSecurity(this.modelSecurity);
        // The checker is created once per filter, so one listing shares its permission cache.
        return t -> cachingSecurity.hasRead(nodeIdGenerator.getTypeId(t.getType()));
    }

    @Override
    public CloseableIterable<NodeInterface> query(String cypherQuery) {
        log.debug("CYPHER: " + cypherQuery);
        // The first result column must hold nodes; rows are converted and filtered by read
        // permission on the node type.
        Result result = this.graph.execute(cypherQuery);
        String column = result.columns().get(0);
        ResourceIterator<Node> nodes = result.columnAs(column);
        CloseableIterable<NodeInterface> nodeInterfaces = new NodeIteratorNodeInterfacesCloseableIterableAdaptor(this, nodes);
        return FilteringIterable.newFilteringIterable(nodeInterfaces, getReadNodeTypeFilter());
    }

    @Override
    public CloseableIterable<NodeInterface> query(String cypherQuery, Map<String, Object> params) {
        log.debug("CYPHER: " + cypherQuery);
        Result result = this.graph.execute(cypherQuery, params);
        String column = result.columns().get(0);
        ResourceIterator<Node> nodes = result.columnAs(column);
        CloseableIterable<NodeInterface> nodeInterfaces = new NodeIteratorNodeInterfacesCloseableIterableAdaptor(this, nodes);
        return FilteringIterable.newFilteringIterable(nodeInterfaces, getReadNodeTypeFilter());
    }

    @Override
    public Result executeQueryInTx(String cypherQuery) {
        Result result = null;
        log.debug("CYPHER: " + cypherQuery);
        if (graph != null) {
            // A failed query is logged and its transaction rolled back; the method then returns
            // null. A null graph also gives null.
            final Transaction transaction = graph.beginTx();
            try {
                long startTime = System.currentTimeMillis();
                result = graph.execute(cypherQuery);
                log.debug("Cypher query took [" + TimeUnit.MILLISECONDS.toSeconds((System.currentTimeMillis() - startTime)) + "] seconds and query statistics is: " + result.getQueryStatistics());
                transaction.success();
            } catch (Exception e) {
                transaction.failure();
                log.error("Error in query : " + e.getMessage());
                return result;
            } finally {
                transaction.close();
            }
        }
        return result;
    }

    public CloseableIterable<NodeInterface> find(Set<String> nodeLabels, HasContainer hasContainers) {
        List<CloseableIterable<NodeInterface>> iterables = new ArrayList<>(nodeLabels.size());
        Object value = NeoUtils.convertPropertyValueToPrimitiveType(hasContainers.getKey(), hasContainers.getValue());
        // The value is converted once and searched under each label; results are concatenated and
        // filtered by read permission.
        for (String label: nodeLabels) {
            ResourceIterator<Node> nodes = graph.findNodes(Label.label(label), hasContainers.getKey(), value);
            iterables.add(new NodeIteratorNodeInterfacesCloseableIterableAdaptor(this, nodes));
        }
        return FilteringIterable.newFilteringIterable(CompositeIterable.<NodeInterface>newCompositeIterable(iterables), getReadNodeTypeFilter());
    }

    @Override
    public CloseableIterator<Vertex> lookupVertices(List<HasContainer> hasContainers, Function<NodeInterface, Vertex> nodeToBlueprintsConverter) {
        return lookupVertices(hasContainers, false, 0, nodeToBlueprintsConverter);
    }

    @Override
    public CloseableIterator<Vertex> lookupVertices(
            final List<HasContainer> originalHasContainers,
            final boolean tradeCorrectnessForSpeed, final int maxResults,
            final Function<NodeInterface, Vertex> nodeToBlueprintsConverter) {
        // Copied because extractNodeLabels removes and rewrites containers, and consumed lookups
        // clear the list.
        final List<HasContainer> hasContainers = new ArrayList<HasContainer>(
                originalHasContainers);
        final Set<String> nodeLabels = extractNodeLabels(hasContainers);
        // If originalHasContainers didn't specify a label like
        // g.V.has("prop",TEST) we still want to infer the appropriate node
        // label
        if (nodeLabels.isEmpty() && !originalHasContainers.isEmpty()) {
            final GraphSchema graphSchema = graphMetadataManager
                    .getGraphSchema(Long.MAX_VALUE, 0L);
            originalHasContainers.forEach(hasContainer -> {
                graphSchema.getNodeTypesWithProperty(hasContainer.getKey())
                        .forEach(nodeType -> nodeLabels.add(nodeType.getType()));
            });
        }
        final CloseableIterable<NodeInterface> nodeInterfaces = lookupNodeInterfaces(
                nodeLabels, hasContainers, maxResults);

        final CloseableIterable<Vertex> closeableIterable = new CloseableIterableAdapter<>(
                nodeInterfaces, nodeToBlueprintsConverter);
        // When every container was consumed, results are returned as is; otherwise the remaining
        // containers are tested on each vertex.
        if (hasContainers.isEmpty()) {
            return new CloseableIteratorImpl<>(closeableIterable);
        } else {
            final Iterator<Vertex> iterator = closeableIterable.iterator();
            final Predicate<Vertex> vertexPredicate = (vertex -> HasContainer
                    .testAll(vertex, hasContainers));
            return new CloseableIteratorImpl<>(closeableIterable, IteratorUtils
                    .filter(iterator, vertexPredicate::test));
        }
    }

    /**
     * Extract any hasContainers related to node labels. If any hasContainers
     * are extracted, they are deleted from the specified list.
     */
    private static Set<String> extractNodeLabels(
            final List<HasContainer> hasContainers) {
        // Label containers give node labels and are removed. _stp_id containers give a label and
        // are rewritten to _stp_label tests but stay in the list. Other keys are left alone. Only
        // equality and within predicates are accepted for labels and _stp_id.
        final Set<String> nodeLabels = new HashSet<>();
        for (final Iterator<HasContainer> iterator = hasContainers
                .iterator(); iterator.hasNext();) {
            final HasContainer hasContainer = iterator.next();
            if (!hasContainer.getKey().equals("_stp_type")
                    && !hasContainer.getKey().equals(T.label.getAccessor())) {
                if (hasContainer.getKey().equals("_stp_id")) {
                    final BiPredicate<?, ?> biPredicate = hasContainer
                            .getBiPredicate();
                    final Object value = hasContainer.getValue();
                    if (biPredicate == Compare.eq
                            || biPredicate == DcgCompare.equals) {
                        final String stpId = (String) value;
                        addNodeLabelAndSetHasContainerKey(nodeLabels,
                                hasContainer, stpId);
                    } else if (biPredicate == Contains.within
                            || biPredicate == DcgCompare.within) {
                        ((Collection<?>) value).forEach(v -> {
                            final String stpId = (String) v;
                            addNodeLabelAndSetHasContainerKey(nodeLabels,
                                    hasContainer, stpId);
                        });
                    } else {
                        throw newUnsupportedHasBipredicateException(
                                hasContainer);
                    }
                }
                // Non-label containers are kept for filtering or Cypher translation.
                continue;
            }
            final BiPredicate<?, ?> biPredicate = hasContainer.getBiPredicate();
            if (biPredicate == Compare.eq
                    || biPredicate == DcgCompare.equals) {
                nodeLabels.add((String) hasContainer.getValue());
                iterator.remove();
            } else if (biPredicate == Contains.within
                    || biPredicate == DcgCompare.within) {
                ((Collection<?>) hasContainer.getValue()).forEach(label -> {
                    nodeLabels.add((String) label);
                });
                iterator.remove();
            } else {
                throw newUnsupportedHasBipredicateException(hasContainer);
            }
        }
        return nodeLabels;
    }

    private static UnsupportedOperationException newUnsupportedHasBipredicateException(
            final HasContainer hasContainer) {
        return new UnsupportedOperationException("has() not supported with "
                + hasContainer.getKey() + "." + hasContainer.getBiPredicate()
                + "()");
    }

    private static void addNodeLabelAndSetHasContainerKey(
            final Set<String> nodeLabels, final HasContainer hasContainer,
            final String stpId) {
        // Splits composite _stp_id, e.g. "Tenant:4"->[Tenant,4]
        final int i = stpId.indexOf(':');
        // Each stpId must contain a colon; without one, substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        nodeLabels.add(stpId.substring(0, i));
        // Replaces has("_stp_id","Tenant:4") with has("_stp_label","4").
        hasContainer.setKey("_stp_label");
        ((P) hasContainer.getPredicate()).setValue(stpId.substring(i + 1));
    }

    private CloseableIterable<NodeInterface> lookupNodeInterfaces(
            final Set<String> nodeLabels, final List<HasContainer> hasContainers,
            final int maxResults) {
        if (!nodeLabels.isEmpty() || !hasContainers.isEmpty()) {
            // A single equality test becomes an index lookup on the indexed key, and clearing the
            // list marks it as fully handled.
            if (isSimpleLookUp(hasContainers)) {
                String propertyName = hasContainers.get(0).getKey();
                if (propertyName.startsWith("_stp__")) {
                    // Lookups on internal properties are not supported.
                    throw new IllegalArgumentException(
                            "has(" + propertyName + ") not supported");
                }
                String indexedKey = NeoUtils.getIndexedKey(graphMetadataManager,
                        propertyName, propertyName);
                // The predicate is cloned so the caller's containers keep their user-facing
                // values.
                P<?> clonedPredicate = hasContainers.get(0).getPredicate()
                        .clone();
                convertQueryArgumentToNodeLookupValue(propertyName,
                        clonedPredicate, false);
                HasContainer clonedHasContainer = new HasContainer(indexedKey,
                        clonedPredicate);
                CloseableIterable<NodeInterface> result = find(nodeLabels,
                        clonedHasContainer);
                hasContainers.clear();
                return result;
            }
            // Several tests go through Cypher when they can be expressed; on success the list is
            // cleared.
            final Map<String, Object> params = new HashMap<>();
            final String cypherQuery = extractCypherQuery(nodeLabels,
                    hasContainers, maxResults, params);
            if (cypherQuery != null) {
                return query(cypherQuery, params);
            }
        }
        // Otherwise every readable node is scanned and preloaded, and the remaining containers
        // filter the vertices.
        final CachingSecurity cachingSecurity = new CachingSecurity(
                modelSecurity);
        return FilteringIterable.newFilteringIterable(listNodes(),
                node -> TinkerGraph.preloadNodeAttributes(node,
                        cachingSecurity));
    }

    private boolean isSimpleLookUp(List<HasContainer> hasContainers) {
        // Only exactly one container with an equality predicate counts; within or range tests go
        // through Cypher.
        if (hasContainers.size() == 1) {
            final BiPredicate<?, ?> biPredicate = hasContainers.get(0)
                    .getBiPredicate();
            return (biPredicate == Compare.eq
                    || biPredicate == DcgCompare.equals);
        }
        return false;
    }

    private String extractCypherQuery(final Set<String> nodeLabels,
            final List<HasContainer> hasContainers, final int maxResults,
            final Map<String, Object> params) {
        List<HasContainer> clonedHasContainers = new ArrayList<>();
        for (HasContainer hasContainer : hasContainers) {
            String propertyName = hasContainer.getKey();
            // Keys beginning with _stp__ are refused, while single-underscore _stp_ keys pass.
            if (propertyName.startsWith("_stp__")) {
                // Lookups on internal properties are not supported.
                throw new IllegalArgumentException(
                        "has(" + propertyName + ") not supported");
            }
            String indexedKey = NeoUtils.getIndexedKey(graphMetadataManager,
                    propertyName, propertyName);
            P<?> clonedPredicate = hasContainer.getPredicate().clone();
            convertQueryArgumentToNodeLookupValue(propertyName,
                    clonedPredicate, false);
            HasContainer clonedHasContainer = new HasContainer(indexedKey,
                    clonedPredicate);
            clonedHasContainers.add(clonedHasContainer);
        }
        try {
            // The Cypher text goes into the return value and the values into params; a predicate
            // that cannot be expressed leaves the containers untouched.
            final String cypherQuery = NeoUtils.hasContainersToCypherQuery(
                    nodeLabels, clonedHasContainers, maxResults, params);
            hasContainers.clear();
            return cypherQuery;
        } catch (final IllegalArgumentException | UnsupportedOperationException ignore) {
            // Assume that the query can't be represented as a cypher query
            return null;
        }
    }

    /**
     * If possible, converts predicate from a user-facing value to an index
     * value.
     *
     * @return true if indexable, otherwise false.
     */
    private boolean convertQueryArgumentToNodeLookupValue(String propertyName,
            P<?> predicate, boolean foundIndexable) {
        // Connective predicates such as and/or are converted part by part; the result is true if
        // any part is indexable.
        if (predicate instanceof ConnectiveP) {
            for (P<?> p : ((ConnectiveP<?>) predicate).getPredicates()) {
                foundIndexable = convertQueryArgumentToNodeLookupValue(
                        propertyName, p, foundIndexable) || foundIndexable;
            }
        }
        final Object queryArgument = predicate.getValue();
        // Array and list arguments, as used by within, are converted element by element and count
        // as indexable.
        if (queryArgument instanceof Object[]) {
            final Object[] results = new Object[((Object[]) queryArgument).length];
            int i = 0;
            for (final Object object : (Object[]) queryArgument) {
                results[i++] = getIndexValue(propertyName, predicate, object);
            }
            ((P) predicate).setValue(results);
            return true;
        } else if (queryArgument instanceof List) {
            final List<Object> results = new ArrayList<>(
                    ((List<?>) queryArgument).size());
            for (final Object object : (List<?>) queryArgument) {
                results.add(getIndexValue(propertyName, predicate, object));
            }
            ((P) predicate).setValue(results);
            return true;
        } else {
            final Object indexValue = getIndexValue(propertyName, predicate,
                    queryArgument);
            ((P) predicate).setValue(indexValue);
            return foundIndexable || indexValue != null;
        }
    }

    private Object getIndexValue(String propertyName, P<?> predicate,
            Object queryArgument) {
        // We don't pass primitives to DcgCompare.wildcard
        final boolean parseQueryArgument = predicate
                .getBiPredicate() != DcgCompare.wildcard;
        if (parseQueryArgument) {
            queryArgument = NeoUtils.getPrimitiveFromQueryArgument(
                    getGraphMetadataManager(), propertyName, queryArgument);
        }
        final Object lookupValue = NeoUtils.newNodeIndexValue(
                graphMetadataManager, propertyName, queryArgument);
        // Without an index value, the parsed argument itself is returned.
        final Object result = lookupValue == null ? queryArgument : lookupValue;
        return result;
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdges(
            final NodeInterface subject, final String relationshipName,
            final String stpType) {
        return getOutEdgesInTx(subject, relationshipName, stpType);
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdges(
            final NodeInterface subject, final String relationshipName,
            final String stpType, final CachingSecurity cachingSecurity) {
        return getOutEdgesInTx(subject, relationshipName, stpType,
                cachingSecurity);
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdgesInTx(
            final NodeInterface subject, final String relationshipName,
            final String stpType) {
        return getEdgesInTx(subject, relationshipName, stpType, false);
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdgesInTx(
            NodeInterface subject, String relationshipName, String stpType,
            CachingSecurity cachingSecurity) {
        return getEdgesInTx(subject, relationshipName, stpType, false,
                cachingSecurity);
    }

    @Override
    public CloseableIterable<EdgeInterface> getInEdgesInTx(NodeInterface object,
            String relationshipName, String stpType) {
        // Incoming relationships of the object node, with historic ones excluded; no permission
        // filter is applied in this overload.
        final RelationshipType relationshipType = (relationshipName == null)
                ? null
                : RelationshipFactory.newRelationshipType(relationshipName);
        return new RelationshipToEdgeIterable(this, (getMultipleRelationships(
                getNeoNodeInTx(object, false), relationshipType, stpType,
                Direction.INCOMING)));
    }

    @Override
    public CloseableIterable<EdgeInterface> getInEdgesInTx(NodeInterface object,
            String relationshipName, String stpType,
            CachingSecurity cachingSecurity) {
        final RelationshipType relationshipType = (relationshipName == null)
                ? null
                : RelationshipFactory.newRelationshipType(relationshipName);
        return new RelationshipToEdgeIterable(this, (getMultipleRelationships(
                getNeoNodeInTx(object, false), relationshipType, stpType,
                Direction.INCOMING)));
    }

    @Override
    public CloseableIterable<EdgeInterface> getEdgesInTx(
            final NodeInterface startNode, final String relationshipName,
            final String type, final boolean currentVersion) {
        final CachingSecurity cachingSecurity = new CachingSecurity(
                modelSecurity);
        return getEdgesInTx(startNode, relationshipName, type, currentVersion,
                cachingSecurity);
    }

    @Override
    public CloseableIterable<EdgeInterface> getEdgesInTx(
            final NodeInterface startNode, final String relationshipName,
            final String type, final boolean currentVersion,
            CachingSecurity cachingSecurity) {
        final RelationshipType relationshipType = (relationshipName == null)
                ? null
                : RelationshipFactory.newRelationshipType(relationshipName);
        // currentVersion selects incoming relationships and makes the start node the far node
        // checked for read; otherwise outgoing ones are used with the end node checked.
        Filter<Relationship> currentAndPermittedFilter = (relationship -> isCurrentAndPermitted(
                relationship, startNode::getType, currentVersion,
                cachingSecurity));
        Direction direction = currentVersion ? Direction.INCOMING
                : Direction.OUTGOING;
        CloseableIterable<Relationship> filteredRelationships = getMultipleRelationships(
                getNeoNodeInTx(startNode, false), relationshipType, type,
                direction);
        final CloseableIterable<Relationship> relationships = FilteringIterable
                .newFilteringIterable(filteredRelationships,
                        currentAndPermittedFilter);
        return new RelationshipToEdgeIterable(this, relationships);
    }

    CloseableIterable<EdgeInterface> getEdgesInTx(
            final NodeInterface startNodeInterface, final Direction direction,
            final RelationshipType... relationshipTypes) {
        final Node startNode = getNeoNodeInTx(startNodeInterface, false);
        final boolean currentVersion = (direction == Direction.INCOMING);
        final CachingSecurity cachingSecurity = new CachingSecurity(
                modelSecurity);
        // With BOTH, the far node is decided per relationship: when the start node is the end of
        // the relationship, the relationship's start is checked.
        final Filter<Relationship> permittedFilter = direction == Direction.BOTH
                ? (relationship -> {
                    try {
                        return hasRead(relationship, startNodeInterface::getType,
                                relationship.getEndNode().equals(startNode),
                                cachingSecurity);
                    } catch (final NotFoundException e) {
                        throw new ElementNotFoundException(e);
                    }
                })
                : (relationship -> {
                    try {
                        return hasRead(relationship, startNodeInterface::getType,
                                currentVersion, cachingSecurity);
                    } catch (final NotFoundException e) {
                        throw new ElementNotFoundException(e);
                    }
                });
        // Relationships are taken as the caller's types select them, with no historic filter
        // beyond what those types give.
        Iterable<Relationship> relationships0 = startNode.getRelationships(direction, relationshipTypes);
        CloseableIterable<Relationship> relationships = FilteringIterable.newFilteringIterable(relationships0,
                permittedFilter);
        return new RelationshipToEdgeIterable(this, relationships);
    }

    @Override
    public CloseableIterable<EdgeInterface> getInterEdgesInTx(
            final Collection<NodeInterface> startNodes, final String relationName,
            final Collection<NodeInterface> others,
            final CachingSecurity cachingSecurity) {
        final Set<Long> otherIds = new LinkedHashSet<>();
        // Only Long ids are collected; nodes with other ids cannot match any relationship.
        others.forEach(node -> {
            final Object id = node.getId();
            if (id instanceof Long) {
                otherIds.add((Long) id);
            }
        });
        // Example: starts {A, B} and others {A, B}; OUTGOING finds edge A→B once from A, where
        // BOTH would also find it from B.
        final Direction direction = startNodes.containsAll(others)
                ? Direction.OUTGOING
                : Direction.BOTH;
        final List<Iterable<Relationship>> iterables = new ArrayList<>(
                otherIds.size());
        final RelationshipType relationshipType = (relationName == null) ? null
                : RelationshipFactory.newRelationshipType(relationName);
        for (NodeInterface nodeInterface : startNodes) {
            // Virtual nodes have no stored node and are skipped.
            if (!nodeInterface.isVirtual()) {
                final Node startNode = getNeoNodeInTx(nodeInterface, false);
                final CloseableIterable<Relationship> filteredRelationships;
                if (relationshipType == null) {
                    filteredRelationships = getRelationships(startNode,
                            direction);
                } else {
                    filteredRelationships = getRelationships(startNode,
                            relationshipType, direction);
                }

                final Filter<Relationship> currentAndPermittedFilter = relationshipHasOtherNodeAndNodeInterfaceIsPermitted(
                        otherIds, nodeInterface, startNode, cachingSecurity);
                final CloseableIterable<Relationship> relationships = FilteringIterable
                        .newFilteringIterable(filteredRelationships,
                                currentAndPermittedFilter);
                iterables.add(relationships);
            }
        }
        return new RelationshipToEdgeIterable(this,
                CompositeIterable.newCompositeIterable(iterables));
    }

    private Filter<Relationship> relationshipHasOtherNodeAndNodeInterfaceIsPermitted(
            final Set<Long> otherIds, final NodeInterface nodeInterface,
            final Node startNode, final CachingSecurity cachingSecurity) {
        return (relationship -> {
            try {
                return otherIds
                        .contains(relationship.getOtherNode(startNode).getId())
                        && isCurrentAndPermitted(relationship,
                                nodeInterface::getType, false, cachingSecurity);
            } catch (final NotFoundException e) {
                throw new ElementNotFoundException(e);
            }
        });
    }

    private boolean isCurrentAndPermitted(final Relationship relationship,
            final Supplier<String> sourceNodeTypeSupplier,
            final boolean currentVersion,
            final CachingSecurity cachingSecurity) {
        // Historic relationships are excluded before permissions are checked.
        return !isHistoricRelationship(relationship) && hasRead(relationship,
                sourceNodeTypeSupplier, currentVersion, cachingSecurity);
    }

    private boolean hasRead(final Relationship relationship,
            final Supplier<String> sourceNodeTypeSupplier,
            final boolean currentVersion, GraphSecurityChecker cachingSecurity) {
        // Make sure we have read permission on all pieces of what we are
        // returning:
        // the relationship type,
        // the type of the source node
        // and the type of the dest node
        try {
            // Read is needed on the edge type, the source type and the far node's type; a null
            // checker falls back to the model security.
            if (cachingSecurity == null) {
                cachingSecurity = modelSecurity;
            }
            String id = edgeIdGenerator
                    .getTypeId(relationship.getType().name());
            if (!cachingSecurity.hasRead(id)) {
                return false;
            }
            id = nodeIdGenerator.getTypeId(sourceNodeTypeSupplier.get());
            if (!cachingSecurity.hasRead(id)) {
                return false;
            }
            final Node destNode = currentVersion ? relationship.getStartNode()
                    : relationship.getEndNode();
            id = nodeIdGenerator.getTypeId(getNodeType(destNode));
            return cachingSecurity.hasRead(id);
        } catch (final NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    private boolean hasRead(final String relationship, final String startNodeType,
            final Node endNode, GraphSecurityChecker cachingSecurity) {
        if (cachingSecurity == null) {
            cachingSecurity = modelSecurity;
        }
        if (!cachingSecurity.hasRead(edgeIdGenerator.getTypeId(relationship))) {
            return false;
        }
        // The same three checks as above, for callers that already know the label and the far
        // node.
        if (!cachingSecurity
                .hasRead(nodeIdGenerator.getTypeId(startNodeType))) {
            return false;
        }
        return cachingSecurity.hasRead(nodeIdGenerator.getTypeId(getNodeType(endNode)));
    }

    @Override
    public CloseableIterable<NodeInterface> listNodes() {
        final Transaction tx = graph.beginTx();
        try {
            // The iterable owns the transaction and closes it when closed; it is only closed here
            // if setup failed.
            return new TransactionIterable<>(tx, listNodesInTx());
        } catch (RuntimeException e) {
            tx.close();
            throw e;
        }
    }

    CloseableIterable<NodeInterface> listNodesInTx() {
        final CloseableIterable<Node> allNodesInTx = getAllNodesInTx();
        // The node iterable is closed when setup fails, since no caller receives it.
        try {
            final CloseableIterable<NodeInterface> nodes = new CloseableIterableAdapter<>(
                    allNodesInTx, NeoGraph.this::toDcgNode);
            return FilteringIterable.newFilteringIterable(nodes,
                    getReadNodeTypeFilter());
        } catch (RuntimeException e) {
            allNodesInTx.close();
            throw e;
        }
    }

    @Override
    public CloseableIterable<EdgeInterface> listEdges() {
        final Transaction tx = graph.beginTx();
        try {
            final CloseableIterable<EdgeInterface> edgeInterfaces = listEdgesInTx();
            return new TransactionIterable<>(tx, edgeInterfaces);
        } catch (RuntimeException e) {
            tx.close();
            throw e;
        }
    }

    CloseableIterable<EdgeInterface> listEdgesInTx() {
        final CloseableIterable<Relationship> allEdgesInTx = getAllEdgesByProperty(null, null);
        try {
            final CloseableIterable<EdgeInterface> edges = new CloseableIterableAdapter<>(allEdgesInTx, NeoGraph.this::toDcgEdge);
            final CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
            // Edges need only read permission on their label here.
            final Filter<EdgeInterface> filter = edgeInterface -> cachingSecurity
                    .hasRead(edgeIdGenerator.getTypeId(edgeInterface.getLabel()));
            return FilteringIterable.newFilteringIterable(edges, filter);
        } catch (RuntimeException e) {
            allEdgesInTx.close();
            throw e;
        }
    }

    /**
     * @return the node referred to by stpId.
     */
    @Override
    public NeoNode getNode(String stpId) {
        return toDcgNode(getNodeByStpId(stpId));
    }

    AlterSchemaResult deletePropertyFromAllEdge(String propertyName, String fromType, String toType, int batchSize) {
        // Deletes the property from every edge label that declares it, recording per label whether
        // it succeeded.
        AlterSchemaResult alterSchemaResult = new AlterSchemaResult();
        Map<String, EdgeLabelImpl> edgeLabels = getGraphMetadataManager().getGraphSchema().getEdgeLabels();

        for (String edgeLabel : edgeLabels.keySet()) {
            if (edgeLabels.get(edgeLabel).getProperties().get(propertyName) != null) {
                if (deleteEdgeProperty(propertyName, edgeLabel, fromType, toType, batchSize)) {
                    alterSchemaResult.addToPassList(edgeLabel);
                } else {
                    alterSchemaResult.addToFailList(edgeLabel);
                }
            }
        }

        return alterSchemaResult;
    }

    AlterSchemaResult deletePropertyFromAllNode(String propertyName, int batchSize) {
        // Same as for edges, per node type that declares the property.
        AlterSchemaResult alterSchemaResult = new AlterSchemaResult();
        Map<String, NodeTypeImpl> nodeTypes = getGraphMetadataManager().getGraphSchema().getNodeTypes();

        for (String nodeType : nodeTypes.keySet()) {
            if (nodeTypes.get(nodeType).getProperties().get(propertyName) != null) {
                if (deleteNodeProperty(propertyName, nodeType, batchSize)) {
                    alterSchemaResult.addToPassList(nodeType);
                } else {
                    alterSchemaResult.addToFailList(nodeType);
                }
            }
        }

        return alterSchemaResult;
    }

    private AlterSchemaResult modifyPropertyIndex(String propertyName, PropertyIndexType newIndexType, int batchSize) {
        AlterSchemaResult alterSchemaResult = new AlterSchemaResult();
        PropertyIndexType oldIndexType = NeoUtils.getNodePropertyIndexType(graphMetadataManager, propertyName);
        // Asking for the index type already in place is refused.
        if (oldIndexType.equals(newIndexType)) {
            throw new IllegalArgumentException("Property: " + propertyName + " is already indexed with " + oldIndexType + " Index");
        }
        String valueType;
        // The metadata index type is set to NONE first, so nodes are not indexed under the old
        // scheme while values are rewritten.
        LockableTransaction metadataTransaction = this.beginTx();
        try {
            valueType = ((TypedGraphPropertyImpl)graphMetadataManager.getGraphSchema().getNodeProperties().get(propertyName)).getType();
            graphMetadataManager.modifyNodeTypeProperty(null, propertyName, valueType, PropertyIndexType.NONE);
            metadataTransaction.success();
        } finally {
            metadataTransaction.close();
        }
        String oldIndexedProperty = NeoUtils.getIndexedKey(valueType, oldIndexType, propertyName, null);
        String newIndexedProperty = NeoUtils.getIndexedKey(valueType, newIndexType, propertyName, null);

        // bigdecimal values are not rewritten, and nothing is rewritten when neither index type
        // has a derived key.
        if (!"bigdecimal".equals(valueType)
                && (oldIndexedProperty != null || newIndexedProperty != null)) {
            int nodeCount = 0;

            LockableTransaction tx = beginTx();
            try {
                // The property itself stays on the nodes, so each batch skips the nodes already
                // done; nodeCount counts them. Example: batch size 1000 reads rows 0-999, then
                // skips 1000.
                for (Result result = getNodesByTypeAndProperty(propertyName, null, batchSize); result.hasNext();
                        result = getNodesByTypeAndProperty(propertyName, null, batchSize, nodeCount)) {
                    try {
                        Iterator<Node> n_column = result.columnAs(result.columns().get(0));
                        Iterable<Node> nodes = Iterators.asIterable(n_column);

                        for (final Node node : nodes) {

                            if (oldIndexedProperty != null) {
                                node.removeProperty(oldIndexedProperty);
                            }

                            if (newIndexedProperty != null) {
                                Object primitiveValue = node.getProperty(propertyName);
                                Object nodeIndexValue = NeoUtils.getNodeIndexValue(newIndexType, primitiveValue);
                                node.setProperty(newIndexedProperty, nodeIndexValue);
                            }
                            nodeCount++;
                        }
                    } catch (Throwable e) {
                        tx.success();
                        tx.close();
                        tx = beginTx();
                        result = getNodesByTypeAndProperty(propertyName, null, batchSize, nodeCount);
                        throw e;
                    }
                    // Each batch is committed and a new transaction started, bounding the changes
                    // in memory.
                    tx.success();
                    tx.close();
                    tx = beginTx();
                }
            } finally {
                tx.close();
            }
        }
        alterSchemaResult.addToPassList(propertyName);

        // NONE and NULL leave the metadata at NONE; other types are recorded once values are
        // rewritten.
        if (!newIndexType.equals(PropertyIndexType.NONE) && !newIndexType.equals(PropertyIndexType.NULL)) {
            metadataTransaction = this.beginTx();
            try {
            valueType = ((TypedGraphPropertyImpl)graphMetadataManager.getGraphSchema().getNodeProperties().get(propertyName)).getType();
            graphMetadataManager.modifyNodeTypeProperty(null, propertyName, valueType, newIndexType);
               metadataTransaction.success();
            }
            finally {
               metadataTransaction.close();
            }
        }

        return alterSchemaResult;
    }

    AlterSchemaResult renamePropertyForAllNodes(String currentPropertyName, String newPropertyName, int batchSize) {
        AlterSchemaResult alterSchemaResult = new AlterSchemaResult();
        Map<String, NodeTypeImpl> nodeTypes = getGraphMetadataManager().getGraphSchema().getNodeTypes();

        for (String type : nodeTypes.keySet()) {
            if (nodeTypes.get(type).getProperties().get(currentPropertyName) != null) {
                if (renameNodeProperty(type, currentPropertyName, newPropertyName, batchSize)) {
                    alterSchemaResult.addToPassList(type);
                } else {
                    alterSchemaResult.addToFailList(type);
                }
            }
        }

        return alterSchemaResult;

    }

    private AlterSchemaResult renamePropertyForAllEdges(String currentPropertyName, String newPropertyName,
            String fromType, String toType, int batchSize) {
        AlterSchemaResult alterSchemaResult = new AlterSchemaResult();
        Map<String, EdgeLabelImpl> edgeLabels = getGraphMetadataManager().getGraphSchema().getEdgeLabels();

        for (String edgeLabel : edgeLabels.keySet()) {
            if (edgeLabels.get(edgeLabel).getProperties().get(currentPropertyName) != null &&
                    hasEdgeTypes(edgeLabel, fromType, toType)) {

                if (renameEdgeProperty(edgeLabel, currentPropertyName, newPropertyName, fromType, toType,
                        batchSize)) {
                    alterSchemaResult.addToPassList(edgeLabel);
                } else {
                    alterSchemaResult.addToFailList(edgeLabel);
                }
            }
        }

        return alterSchemaResult;
    }

    boolean deleteNodeProperty(String propertyName, String type, int batchSize) {
        CachingSecurity cachingSecurity = new CachingSecurity(this.modelSecurity);
        // The metadata manager checks the caller may delete before any data changes.
        graphMetadataManager.checkDelete();
        LockableTransaction tx = beginTx();
        try {
            // No skip is needed: each node loses the property, so the next query returns only
            // unprocessed nodes and the loop ends when none remain.
            for (Result result = getNodesByTypeAndProperty(propertyName, type, batchSize); result.hasNext();
                    result = getNodesByTypeAndProperty(propertyName, type, batchSize)) {
                try {
                    Iterator<Node> n_column = result.columnAs(result.columns().get(0));
                    Iterable<Node> nodes = Iterators.asIterable(n_column);

                    for (final Node node : nodes) {

                        DcgNode oldDcgNode = toDcgNode(node);

                        String stpId = oldDcgNode.getStpId();
                        DcgNode dcgContainer = DcgNode.newNode(stpId);
                        // A null value removes the property through the same upsert path that
                        // handles permissions, events and history.
                        dcgContainer.put(propertyName, null);

                        newNeoNodeInTx(dcgContainer, oldDcgNode, true, cachingSecurity);
                    }
                } catch (Throwable e) {
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    result = getNodesByTypeAndProperty(propertyName, type, batchSize);
                    throw e;
                }
                tx.success();
                tx.close();
                tx = beginTx();
            }
        } finally {
            tx.close();
        }
        // Metadata is updated only after all data is changed.
        try (LockableTransaction tx2 = beginTx()) {
            graphMetadataManager.deleteNodeTypeProperty(type, propertyName);
            tx2.success();
        }
        return true;
    }

    boolean hasOtherEdgeTypes(String edgeLabel, String fromType, String toType) {
        // True when the label's metadata shows uses outside the given types. Example: label
        // worksAt used Person→Company and Robot→Company, asked for Person: Robot differs, so true.
        // No types given gives false.
        boolean otherEdgeTypes = false;
        if (!StringUtils.isEmpty(fromType) || !StringUtils.isEmpty(toType)) {
            GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();
            EdgeLabelImpl oldEdgeLabel = metadata.getEdgeLabels().get(edgeLabel);
            for (Entry<String, ToNodesImpl> toNodesEntry : oldEdgeLabel.getToNodesMap().entrySet()) {
                String oldFromType = toNodesEntry.getKey();
                if (!StringUtils.isEmpty(fromType) && !oldFromType.equals(fromType)) {
                    otherEdgeTypes = true;
                    break;
                }
                ToNodesImpl oldToNodes = toNodesEntry.getValue();
                for (String toNode : oldToNodes.getCountMap().keySet()) {
                    if (!StringUtils.isEmpty(toType) && !toNode.equals(toType)) {
                        otherEdgeTypes = true;
                        break;
                    }
                }
            }
        }
        return otherEdgeTypes;
    }

    boolean hasEdgeTypes(String edgeLabel, String fromType, String toType) {
        // True when the label is used with the given from or to type, or when neither is given.
        boolean hasEdge = false;
        if (!StringUtils.isEmpty(fromType) || !StringUtils.isEmpty(toType)) {
            GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();
            EdgeLabelImpl oldEdgeLabel = metadata.getEdgeLabels().get(edgeLabel);
            for (Entry<String, ToNodesImpl> toNodesEntry : oldEdgeLabel.getToNodesMap().entrySet()) {
                String oldFromType = toNodesEntry.getKey();
                if (!StringUtils.isEmpty(fromType) && oldFromType.equals(fromType)) {
                    hasEdge = true;
                    break;
                }
                ToNodesImpl oldToNodes = toNodesEntry.getValue();
                for (String toNode : oldToNodes.getCountMap().keySet()) {
                    if (!StringUtils.isEmpty(toType) && toNode.equals(toType)) {
                        hasEdge = true;
                        break;
                    }
                }
            }
        } else {
            hasEdge = true;
        }
        return hasEdge;
    }

    boolean deleteEdgeProperty(final String propertyName, final String label, final String fromType, final String toType,
            int batchSize) {
        graphMetadataManager.checkDelete();
        CachingSecurity cachingSecurity = new CachingSecurity(this.modelSecurity);
        // Computed before data changes, so the metadata decides whether other uses keep the
        // property in the schema.
        boolean otherEdgeTypes = hasOtherEdgeTypes(label, fromType, toType);
        LockableTransaction tx = beginTx();
        try {
            for (Result result = getAllEdgesByProperty(propertyName, label, fromType, toType, batchSize);
                    result.hasNext(); result = getAllEdgesByProperty(propertyName, label, fromType, toType, batchSize)) {
                try {
                    Iterator<Relationship> n_column = result.columnAs(result.columns().get(0));
                    Iterable<Relationship> edges = Iterators.asIterable(n_column);

                    for (final Relationship relationship : edges) {

                        DcgEdge oldEdge = toDcgEdge(relationship);

                        String stpId = oldEdge.getStpId();
                        DcgEdge dcgEdge = DcgEdge.newEdge(stpId, oldEdge.getSubject(), oldEdge.getObject());
                        dcgEdge.put(propertyName, null);

                        addEdgeInTx(dcgEdge, oldEdge, true, cachingSecurity);
                    }
                } catch (Throwable e) {
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    result = getAllEdgesByProperty(propertyName, label, fromType, toType, batchSize);
                    throw e;
                }
                tx.success();
                tx.close();
                tx = beginTx();
            }
        } finally {
            tx.close();
        }
        // The schema property is deleted only when no other from/to pairs might still use it.
        if (!otherEdgeTypes) {
            try (LockableTransaction tx2 = beginTx()) {
                graphMetadataManager.deleteEdgeTypeProperty(label, propertyName);
                tx2.success();
            }
        }
        return true;
    }

    protected boolean deleteEdgeType(String edgeLabel, String fromType, String toType, int batchSize) {
        CachingSecurity cachingSecurity = new CachingSecurity(this.modelSecurity);
        graphMetadataManager.checkDelete();
        GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();
        EdgeLabelImpl oldEdgeLabel = metadata.getEdgeLabels().get(edgeLabel);
        // The from/to pairs of the label that match the filter; none means nothing to delete and
        // false.
        List<EdgeIdentifier> oldEdgeTypes = new ArrayList<>();

        for (Entry<String, ToNodesImpl> toNodesEntry : oldEdgeLabel.getToNodesMap().entrySet()) {
            String oldFromType = toNodesEntry.getKey();
            if (!StringUtils.isEmpty(fromType) && !oldFromType.equals(fromType)) {
                continue;
            }
            ToNodesImpl oldToNodes = toNodesEntry.getValue();
            for (String toNode : oldToNodes.getCountMap().keySet()) {
                if (!StringUtils.isEmpty(toType) && !toNode.equals(toType)) {
                    continue;
                }
                oldEdgeTypes.add(new EdgeIdentifier(edgeLabel, new NodeIdentifier(oldFromType), new NodeIdentifier(toNode)));
            }
        }
        if (oldEdgeTypes.size() == 0) {
            return false;
        }

        LockableTransaction tx = beginTx();
        try {
            // Each deleted edge leaves the label (history copies use the historic type), so
            // requerying without skip makes progress.
            for (Result result = getAllEdgesByProperty(null, edgeLabel, fromType, toType, batchSize);
                    result.hasNext(); result = getAllEdgesByProperty(null, edgeLabel, fromType, toType, batchSize)) {
                try {
                    Iterator<Relationship> n_column = result.columnAs(result.columns().get(0));
                    Iterable<Relationship> edges = Iterators.asIterable(n_column);
                    for (final Relationship relationship : edges) {
                        DcgEdge oldEdge = toDcgEdge(relationship);
                        deleteEdgeInTx(oldEdge, cachingSecurity);
                    }
                } catch (Throwable e) {
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    result = getAllEdgesByProperty(null, edgeLabel, fromType, toType, batchSize);
                    throw e;
                }
                tx.success();
                tx.close();
                tx = beginTx();
            }
        } finally {
            tx.close();
        }
        try (LockableTransaction tx2 = beginTx()) {
            for (EdgeIdentifier edgeIdentifier : oldEdgeTypes) {
                graphMetadataManager.deleteEdgeType(edgeIdentifier);
            }
            tx2.success();
        }
        return true;
    }

    private boolean deleteNodeTypeEdges(final String nodeType, final int localBatchSize,
            final CachingSecurity cachingSecurity) {
        graphMetadataManager.checkDelete();
        LockableTransaction tx = beginTx();
        try {
            int count = 0;
            try (ResourceIterator<Relationship> allRelationships = graph.getAllRelationships().iterator()) {
                CloseableIterable<Relationship> filteringIterable = FilteringIterable.newFilteringIterable(
                        CollectionUtils.asCloseableIterable(allRelationships),
                        relationship -> {
                            try {
                                return (!isHistoricRelationship(relationship))
                                        && (nodeType.equals(getNodeType(relationship.getStartNode())) || nodeType
                                                .equals(getNodeType(relationship.getEndNode())));
                            } catch (NotFoundException e) {
                                throw new ElementNotFoundException(e);
                            }
                        });
                for (Relationship relationship : filteringIterable) {
                    deleteEdgeInTx(toDcgEdge(relationship), cachingSecurity);
                    // Example: localBatchSize 500 commits after 500, 1000 and so on; the rest
                    // commits at the end.
                    if (++count >= localBatchSize) {
                        tx.success();
                        tx.close();
                        tx = beginTx();
                        count = 0;
                    }
                }
                tx.success();
            }
        } finally {
            tx.close();
        }
        deleteNodeTypeEdgesMetadata(nodeType);
        return true;
    }

    private void deleteNodeTypeEdgesMetadata(String nodeType) {
        try (LockableTransaction tx2 = beginTx()) {
            // A set, so each edge type is deleted once even when both ends match.
            Set<EdgeIdentifier> edgeIdentifiers = new HashSet<>();
            GraphMetadataImpl graphMetadata = graphMetadataManager.getGraphSchema();
            for (EdgeLabelImpl edgeLabel : graphMetadata.getEdgeLabels().values()) {
                String edgeLabelName = edgeLabel.getLabel();
                for (Entry<String, ToNodesImpl> toNodesEntry : edgeLabel.getToNodesMap().entrySet()) {
                    String fromTypeName = toNodesEntry.getKey();
                    NodeIdentifier fromNode = new NodeIdentifier(fromTypeName);
                    for (String toTypeName : toNodesEntry.getValue().getCountMap().keySet()) {
                        if (nodeType.equals(fromTypeName) || nodeType.equals(toTypeName)) {
                            EdgeIdentifier edgeIdentifier = new EdgeIdentifier(edgeLabelName, fromNode, new NodeIdentifier(toTypeName));
                            edgeIdentifiers.add(edgeIdentifier);
                        }
                    }
                }
            }
            for (EdgeIdentifier edgeIdentifier : edgeIdentifiers) {
                graphMetadataManager.deleteEdgeType(edgeIdentifier);
            }
            tx2.success();
        }
    }

    protected boolean deleteNodeType(final String type, final int localBatchSize) {
        graphMetadataManager.checkDelete();
        CachingSecurity cachingSecurity = new CachingSecurity(this.modelSecurity);
        // Remove all edges touching this node type before its nodes
        deleteNodeTypeEdges(type, localBatchSize, cachingSecurity);
        LockableTransaction tx = beginTx();
        try {
            for (Result result = getNodesByTypeAndProperty(null, type, localBatchSize); result.hasNext();
                    result = getNodesByTypeAndProperty(null, type, localBatchSize)) {
                try {
                    Iterator<Node> n_column = result.columnAs(result.columns().get(0));
                    Iterable<Node> nodes = Iterators.asIterable(n_column);

                    for (final Node node : nodes) {

                        // Remaining relationships are deleted with the node; deleted nodes lose
                        // their type label, so the next query moves on.
                        deleteNodeInTx(node.getId(), true, cachingSecurity);
                    }
                    tx.success();
                } catch (Throwable e) {
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    result = getNodesByTypeAndProperty(null, type, localBatchSize);
                    throw e;
                }
                tx.success();
                tx.close();
                tx = beginTx();
            }
        } finally {
            tx.close();
        }
        try (LockableTransaction tx2 = beginTx()) {
            graphMetadataManager.deleteNodeType(type);
            tx2.success();
        }
        return true;
    }

    /**
     * Rename the specified attribute of all instances of the specified node type
     * @param type Entity type
     * @param oldPropertyName Attribute to be renamed
     * @param newPropertyName New name for the attribute
     * @param batchSize Number of entities selected per round of transactions
     */
    boolean renameNodeProperty(String type, String oldPropertyName, String newPropertyName, int batchSize)
    {

        // Moves a node property to a new name for one type. New-name metadata is created when
        // missing. An existing new name must be unused and match the old value type and index
        // type, otherwise GraphException is thrown before any data changes.
        CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
        graphMetadataManager.checkDelete();
        GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();

        // Find the old and new attribute descriptions.
        TypedGraphPropertyImpl oldTypedGraphProperty = (TypedGraphPropertyImpl)
            metadata.getNodeProperties().get(oldPropertyName);

        TypedGraphPropertyImpl newTypedGraphProperty = (TypedGraphPropertyImpl)
            metadata.getNodeProperties().get(newPropertyName);

        GraphPropertyImpl newNodeTypeGraphProperty = null;
        if (type != null)
        {
            newNodeTypeGraphProperty = (GraphPropertyImpl)
                metadata.getNodeTypes().get(type).getProperties().get(newPropertyName);
        }

        if (newTypedGraphProperty == null || newNodeTypeGraphProperty == null)
        {
            try (LockableTransaction lockableTransaction = beginTx())
            {
                // The new property keeps the old value type and index type.
                graphMetadataManager.createNodeTypeProperty(type, newPropertyName,
                    oldTypedGraphProperty.getType(), oldTypedGraphProperty.getIndexType());
                lockableTransaction.success();
            }
        }
        else
        {
            GraphPropertyImpl newGraphProperty = ((GraphPropertyImpl)
                metadata.getNodeTypes().get(type).getProperties().get(newPropertyName));

            if (newGraphProperty != null && newGraphProperty.getCount() != 0)
            {
                throw new GraphException("Model " + getName() + " already has " + type + " entity property " +
                    newPropertyName + " with non-zero count. Cannot rename property " + oldPropertyName);
            }

            String valueType = newTypedGraphProperty.getType();
            if (!valueType.equals(oldTypedGraphProperty.getType()))
            {
                throw new GraphException("Model " + getName() + " already has " + type + " entity property " +
                    newPropertyName + " with type " + valueType + ". Cannot rename property " + oldPropertyName +
                    " of type " + oldTypedGraphProperty.getType());
            }

            PropertyIndexType propertyIndexType = newTypedGraphProperty.getIndexType();
            if (!propertyIndexType.equals(oldTypedGraphProperty.getIndexType()))
            {
                throw new GraphException("Model " + getName() + " already has " + type + " entity property " +
                    newPropertyName + " with index type " + propertyIndexType + ". Cannot rename property " +
                    oldPropertyName + " of type " + oldTypedGraphProperty.getIndexType());
            }
        }

        // Rename the node attribute of the entire list of entity objects
        LockableTransaction tx = beginTx();
        try
        {
            // Renamed nodes lose the old property, so requerying without skip returns the next
            // unprocessed batch.
            Result result = getNodesByTypeAndProperty(oldPropertyName, type, batchSize);

            while (result.hasNext())
            {
                try
                {
                    Iterator<Node> nodes = result.columnAs(result.columns().get(0));

                    for (Node node : Iterators.asIterable(nodes))
                    {
                        // Set old entity attribute to null after construction
                        DcgNode oldDcgNode = toDcgNode(node);
                        String stpId = oldDcgNode.getStpId();
                        Object value = oldDcgNode.get(oldPropertyName);
                        DcgNode dcgContainer = DcgNode.newNode(stpId);
                        // Removal of the old and setting of the new value happen in one upsert,
                        // giving one history version per node.
                        dcgContainer.put(oldPropertyName, null);
                        dcgContainer.put(newPropertyName, value);
                        newNeoNodeInTx(dcgContainer, oldDcgNode, true, cachingSecurity);
                    }
                } catch (Throwable e)
                {
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    result = getNodesByTypeAndProperty(oldPropertyName, type, batchSize);
                    throw e;
                }
                tx.success();

                // Migrate transaction to free up resources when a large number of property attributes are selected
                tx.close();
                tx = beginTx();
                result = getNodesByTypeAndProperty(oldPropertyName, type, batchSize);
            }
        } finally
        {
            tx.close();
        }
        try (LockableTransaction lockableTransaction = beginTx())
        {
            // The old property is dropped from the type's metadata once no node carries it.
            graphMetadataManager.deleteNodeTypeProperty(type, oldPropertyName);
            lockableTransaction.success();
        }

        return true;
    }

    /**
     * Rename the specified attribute of all instances of the specified relationship-label
     * @param label Relational label
     * @param oldPropertyName Attribute to be renamed
     * @param newPropertyName New name for the attribute
     * @param sourceEntityType Starting entity type
     * @param targetEntityType Terminal node type
     * @param batchSize Number of entities selected per round of transactions
     */
    boolean renameEdgeProperty(String label, String oldPropertyName, String newPropertyName,
        String sourceEntityType, String targetEntityType, int batchSize)
    {
        // Edge counterpart of renameNodeProperty; only the value type is compared.
        CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
        graphMetadataManager.checkDelete();
        GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();

        // Find the old and new attribute descriptions.
        TypedGraphPropertyImpl oldTypedGraphProperty = (TypedGraphPropertyImpl)
            metadata.getEdgeProperties().get(oldPropertyName);

        TypedGraphPropertyImpl newTypedGraphProperty =(TypedGraphPropertyImpl)
            metadata.getEdgeProperties().get(newPropertyName);

        GraphPropertyImpl newEdgeLabelGraphProperty = null;
        if (label != null)
        {
            newEdgeLabelGraphProperty = (GraphPropertyImpl)
                metadata.getEdgeLabels().get(label).getProperties().get(newPropertyName);
        }

        if (newTypedGraphProperty == null || newEdgeLabelGraphProperty == null)
        {
            try (LockableTransaction lockableTransaction = beginTx())
            {
                graphMetadataManager.createEdgeTypeProperty(label, newPropertyName, oldTypedGraphProperty.getType());
                lockableTransaction.success();
            }
        }
        else
        {
            GraphPropertyImpl newGraphProperty = ((GraphPropertyImpl)
                metadata.getEdgeLabels().get(label).getProperties().get(newPropertyName));

            if (newGraphProperty != null && newGraphProperty.getCount() != 0)
            {
                throw new GraphException("Model " + getName() + " already has " + label + " relationship property " +
                    newPropertyName + " with non-zero count. Cannot rename property " + oldPropertyName);
            }
            String valueType = newTypedGraphProperty.getType();
            if (!valueType.equals(oldTypedGraphProperty.getType()))
            {
                throw new GraphException("Model " + getName() + " already has " + label + " relationship property " +
                    newPropertyName + " with type " + valueType + ". Cannot rename property " + oldPropertyName +
                    " of type " + oldTypedGraphProperty.getType());
            }
        }

        // Decides whether the old property stays in the label's schema for other uses.
        boolean otherTypesFound = hasOtherEdgeTypes(label, sourceEntityType, targetEntityType);

        // Rename relational attributes in batch
        LockableTransaction tx = beginTx();
        try
        {
            Result result = getAllEdgesByProperty(oldPropertyName, label, sourceEntityType, targetEntityType, batchSize);

            while (result.hasNext())
            {
                try
                {
                    Iterator<Relationship> relationships = result.columnAs(result.columns().get(0));

                    for (Relationship relationship : Iterators.asIterable(relationships))
                    {
                        // Set old attribute to null after construction
                        NeoEdge oldDcgEdge = toDcgEdge(relationship);
                        String stpId = oldDcgEdge.getStpId();
                        Object value = oldDcgEdge.get(oldPropertyName);
                        DcgEdge dcgContainer = DcgEdge.newEdge(stpId, oldDcgEdge.getSubject(),
                            oldDcgEdge.getObject());
                        dcgContainer.put(oldPropertyName, null);
                        dcgContainer.put(newPropertyName, value);
                        addEdgeInTx(dcgContainer, oldDcgEdge, true, cachingSecurity);
                    }
                } catch (Throwable e)
                {
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    result = getAllEdgesByProperty(oldPropertyName, label, sourceEntityType, targetEntityType,
                        batchSize);
                    throw e;
                }
                tx.success();
                tx.close();
                tx = beginTx();
                result = getAllEdgesByProperty(oldPropertyName, label, sourceEntityType, targetEntityType, batchSize);
            }
        } finally
        {
            tx.close();
        }
        if (!otherTypesFound)
        {
            try (LockableTransaction lockableTransaction = beginTx())
            {
                graphMetadataManager.deleteEdgeTypeProperty(label, oldPropertyName);
                lockableTransaction.success();
            }
        }
        return true;
    }

    /**
     * Rename entity type
     * @param oldType Old type
     * @param newType New type
     * @param batchSize Number of entities selected per round of transactions
     */
    boolean renameEntityType(String oldType, String newType, int batchSize)
    {
        // Renames a type by creating the new type, its properties and edge types in metadata, then
        // merging every node into a node of the new type with the same name. The old type and its
        // edge types are deleted last.
        graphMetadataManager.checkDelete();
        GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();
        NodeTypeImpl oldNodeType = (NodeTypeImpl) metadata.getNodeTypes().get(oldType);
        NodeTypeImpl newNodeType = (NodeTypeImpl) metadata.getNodeTypes().get(newType);

        if (newNodeType != null)
        {
            // An existing new type must be unused and not virtual.
            if (newNodeType.getCount() != 0)
            {
                throw new GraphException("Model " + getName() + " already has " + newType +
                    " entity type with non-zero count. Cannot rename entity type " + oldType);
            }
            if (newNodeType instanceof VirtualNodeTypeImpl)
            {
                throw new GraphException("Model " + getName() + " already has a virtual " + newType +
                    " entity type. Cannot rename entity type " + oldType);
            }
        }

        try (LockableTransaction lockableTransaction = beginTx())
        {
            if (newNodeType == null)
            {
                graphMetadataManager.createNodeType(new NodeIdentifier(newType, oldNodeType.getExtraData()));
            }

            Map<String, TypedGraphPropertyImpl> nodeProperties = metadata.getNodeProperties();
            // Properties the new type lacks are added with the old value and index types.
            for (GraphPropertyImpl property : oldNodeType.getProperties().values())
            {
                String name = property.getName();
                if (newNodeType == null || !newNodeType.getProperties().containsKey(name))
                {
                    TypedGraphPropertyImpl typedProperty = nodeProperties.get(name);
                    graphMetadataManager.createNodeTypeProperty(newType, name,
                        typedProperty.getType(), typedProperty.getIndexType());
                }
            }
            for (EdgeLabelImpl edgeLabel : metadata.getEdgeLabels().values())
            {
                for (Map.Entry<String, ToNodesImpl> entry : edgeLabel.getToNodesMap().entrySet())
                {
                    String fromType = entry.getKey();
                    Map<String, Long> countMap = entry.getValue().getCountMap();
                    // Every edge type touching the old type gets a counterpart with the old type
                    // replaced at either end. Example: knows Person→Person renamed to Human gives
                    // knows Human→Human.
                    if (fromType.equals(oldType) || countMap.containsKey(oldType))
                    {
                        for (String toType : countMap.keySet())
                        {
                            if (fromType.equals(oldType) || toType.equals(oldType))
                            {
                                NodeIdentifier source =
                                    new NodeIdentifier(fromType.equals(oldType) ? newType : fromType);
                                NodeIdentifier target =
                                    new NodeIdentifier(toType.equals(oldType) ? newType : toType);
                                EdgeIdentifier edgeIdentifier =
                                    new EdgeIdentifier(edgeLabel.getLabel(), source, target, edgeLabel.getExtraData());
                                graphMetadataManager.createEdgeType(edgeIdentifier);
                            }
                        }
                    }
                }
            }
            lockableTransaction.success();
        }
        LockableTransaction tx = beginTx();
        try
        {
            Result result = getNodesByTypeAndProperty(null, oldType, batchSize);

            while (result.hasNext())
            {
                try
                {
                    Iterator<Node> nodes = result.columnAs(result.columns().get(0));

                    List<NodeInterface> nodesToBeMerged = new ArrayList<>();
                    for (Node oldNode : Iterators.asIterable(nodes))
                    {
                        nodesToBeMerged.clear();
                        DcgNode oldDcgNode = toDcgNode(oldNode);
                        nodesToBeMerged.add(oldDcgNode);
                        DcgNode newNode = DcgNode.newNode(newType, oldDcgNode.getName());

                        // Merging moves attributes and edges to the new node and makes the old one
                        // historic, so it leaves the old label.
                        mergeNodeInTx(newNode, nodesToBeMerged);
                    }
                } catch (Throwable e)
                {
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    result = getNodesByTypeAndProperty(null, oldType, batchSize);
                    throw e;
                }
                tx.success();
                tx.close();
                tx = beginTx();
                result = getNodesByTypeAndProperty(null, oldType, batchSize);
            }
        } finally
        {
            tx.close();
        }

        deleteNodeTypeEdgesMetadata(oldType);
        try (LockableTransaction lockableTransaction = beginTx())
        {
            graphMetadataManager.deleteNodeType(oldType);
            lockableTransaction.success();
        }
        return true;
    }

    boolean renameRelationshipLabel(String oldLabel, String newLabel, String sourceEntityType,
        String targetEntityType, int batchSize)
    {
        // Moves edges to a new label. The new label must be unused; matching edge types and
        // properties are added in metadata, every matching edge is recreated under the new label,
        // and the old edge types are deleted.
        graphMetadataManager.checkDelete();
        GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();

        // Check to see if the new tag is in use, provided that if it is in use, it cannot be renamed
        EdgeLabelImpl oldEdgeLabel = (EdgeLabelImpl) metadata.getEdgeLabels().get(oldLabel);
        EdgeLabelImpl newEdgeLabel = (EdgeLabelImpl) metadata.getEdgeLabels().get(newLabel);
        if (newEdgeLabel != null && newEdgeLabel.getCount()!=0)
        {
            throw new GraphException("Model " + getName() + " already has " + newLabel +
                " relationship label with non-zero count. Cannot rename relationship label " + oldLabel);
        }

        List<EdgeIdentifier> oldEdgeTypes = new ArrayList<>();
        try (LockableTransaction lockableTransaction = beginTx())
        {
            for (Map.Entry<String, ToNodesImpl> toNodesEntry : oldEdgeLabel.getToNodesMap().entrySet())
            {
                String fromNode = toNodesEntry.getKey();
                // Empty filters match any from or to type.
                if(StringUtils.isEmpty(sourceEntityType) || fromNode.equals(sourceEntityType))
                {
                    ToNodesImpl oldToNodes = toNodesEntry.getValue();
                    ToNodesImpl newToNodes = newEdgeLabel == null ? null :
                        (newEdgeLabel.getToNodesMap() == null ? null : newEdgeLabel.getToNodesMap().get(fromNode));

                    for (String toNode : oldToNodes.getCountMap().keySet())
                    {
                        if(StringUtils.isEmpty(targetEntityType) || toNode.equals(targetEntityType))
                        {
                            oldEdgeTypes.add(new EdgeIdentifier(oldLabel, new NodeIdentifier(fromNode),
                                new NodeIdentifier(toNode)));
                            // An edge type is created only when the new label lacks that from/to
                            // pair.
                            if (newToNodes == null || newToNodes.getCountMap().get(toNode) == null)
                            {
                                graphMetadataManager.createEdgeType(
                                    new EdgeIdentifier(newLabel, new NodeIdentifier(fromNode),
                                        new NodeIdentifier(toNode), oldEdgeLabel.getExtraData()));
                            }
                        }
                    }
                }
            }
            if (oldEdgeTypes.size() > 0)
            {
                Map<String, TypedGraphPropertyImpl> edgeProperties = metadata.getEdgeProperties();
                for (GraphPropertyImpl property : oldEdgeLabel.getProperties().values())
                {
                    String name = property.getName();
                    if (newEdgeLabel == null || !newEdgeLabel.getProperties().containsKey(name))
                    {
                        graphMetadataManager.createEdgeTypeProperty(newLabel, name, edgeProperties.get(name).getType());
                    }
                }

            }
            lockableTransaction.success();
        }

        // No matching pair means nothing to rename, and false is returned before data changes.
        if (oldEdgeTypes.size() == 0)
            return false;

        CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
        // Move the relationships to the new label in batches
        LockableTransaction tx = beginTx();
        try
        {
            Result result = getAllEdgesByProperty(null, oldLabel, sourceEntityType, targetEntityType, batchSize);

            while (result.hasNext())
            {
                try
                {
                    Iterator<Relationship> relationships = result.columnAs(result.columns().get(0));
                    for (Relationship oldRelationship : Iterators.asIterable(relationships))
                    {
                        NeoEdge oldDcgEdge = toDcgEdge(oldRelationship);
                        DcgEdge newDcgEdge = DcgEdge.newEdge(newLabel, oldDcgEdge.getKey(),
                            oldDcgEdge.getSubject(), oldDcgEdge.getObject());
                        // The new edge gets every attribute of the old one.
                        appendAttributes(newDcgEdge, oldDcgEdge);
                        MergedEdge mergedEdge = new MergedEdge(newDcgEdge);

                        // The old edge is deleted first, its historic copy tied to the new edge,
                        // then the new edge is added and records that link.
                        deleteMergedEdgeInTx(oldDcgEdge, mergedEdge, newDcgEdge, cachingSecurity);
                        addMergedEdge(mergedEdge, cachingSecurity);
                    }
                } catch (Throwable e)
                {
                    tx.success();
                    tx.close();
                    tx = beginTx();
                    result = getAllEdgesByProperty(null, oldLabel, sourceEntityType, targetEntityType, batchSize);
                    throw e;
                }
                tx.success();

                tx.close();
                tx = beginTx();
                result = getAllEdgesByProperty(null, oldLabel, sourceEntityType, targetEntityType, batchSize);
            }
        } finally
        {
            tx.close();
        }
        try (LockableTransaction lockableTransaction = beginTx())
        {
            for (EdgeIdentifier edgeType : oldEdgeTypes)
            {
                graphMetadataManager.deleteEdgeType(edgeType);
            }
            lockableTransaction.success();
        }
        return true;
    }

    private CloseableIterable<Relationship> getAllEdgesByProperty(String propertyName, String label)
    {
        CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
        ResourceIterable<Relationship> allRelationships = graph.getAllRelationships();
        Filter<Relationship> filter = relationship -> relationshipMatchesIsCurrentIsPermitted(
            relationship, propertyName, label, cachingSecurity
        );
        return FilteringIterable.newFilteringIterable(
            CollectionUtils.asCloseableIterable(allRelationships.iterator()), filter);
    }

    private Result getAllEdgesByProperty(String propertyName, String label, String sourceEntityType,
        String targetEntityType, long batchSize)
    {
        // Identifiers are quoted with backticks, embedded backticks are doubled
        String labelMatch = label == null ? "r" : "r:`" + label.replace("`", "``") + "`";
        String propertyMatch = propertyName == null ? ""
            : "WHERE r.`" + propertyName.replace("`", "``") + "` IS NOT NULL";
        String sourceEntityTypeMatch = StringUtils.isEmpty(sourceEntityType) ? ""
            : ":`" + sourceEntityType.replace("`", "``") + "`";
        String targetEntityTypeMatch = StringUtils.isEmpty(targetEntityType) ? ""
            : ":`" + targetEntityType.replace("`", "``") + "`";
        String cypher = "Match(" + sourceEntityTypeMatch + ")-[" + labelMatch + "]->(" + targetEntityTypeMatch + ") "
            + propertyMatch + " RETURN r LIMIT $batchSize";

        Map<String, Object> params = new HashMap<>();
        // Only the batch size is a parameter; names are in the text.
        params.put("batchSize", batchSize);

        return graph.execute(cypher, params);
    }

    private boolean relationshipMatchesIsCurrentIsPermitted(Relationship relationship, String propertyName, String label,
            CachingSecurity cachingSecurity)
    {
        try {
            // The start node's type is read lazily, only after the label and historic checks pass.
            return (label == null || relationship.getType().name().equals(label))
                    && !isHistoricRelationship(relationship)
                    && hasRead(relationship, () -> getNodeType(relationship.getStartNode()), false, cachingSecurity)
                    && (propertyName == null || relationship.hasProperty(propertyName));
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    private CloseableIterable<Node> getAllNodesProperty(String propertyName)
    {
        GraphMetadataImpl graphMetadata = graphMetadataManager.getGraphSchema();
        TypedGraphPropertyImpl typedGraphPropertyImpl = (TypedGraphPropertyImpl) graphMetadata.getNodeProperties().get(propertyName);
        PropertyIndexType existingIndexType = typedGraphPropertyImpl.getIndexType();
        // For indexed properties a Cypher existence query is used; otherwise every current node is
        // scanned.
        if (!PropertyIndexType.NULL.equals(existingIndexType) && !PropertyIndexType.NONE.equals(existingIndexType)) {
            Result result = graph.execute("MATCH (n) where exists(n." + propertyName + ") RETURN n");
            CloseableIterable<Map<String, Object>> maps = CollectionUtils.asCloseableIterable((ResourceIterator) result);
            return new CloseableIterableAdapter<>(maps, match -> (Node) match.get("n"));
        } else {
            return FilteringIterable.newFilteringIterable(graph.getAllNodes(),
                    node -> !isHistoricNode(node) && hasProperty(node, propertyName));
        }
    }

    private ResourceIterable<Node> getNodesByTypeAndProperty(String propertyName, String type)
    {
        final ResourceIterable<Node> nodes;
        final Filter<Node> filter;

        // When the type is most of the model, a full scan with filters is used instead of a label
        // search.
        if (useGlobalGraphSearch(type)) {
            log.info("Using global graph search: " + getName());
            nodes = graph.getAllNodes();
            // The full scan must drop historic nodes and other types itself, unlike the label
            // search.
            filter = node -> hasProperty(node, "_stp_label")
                    && type.equals(getNodeType(node))
                    && !isHistoricNode(node)
                    && (propertyName == null || hasProperty(node, propertyName));
        } else {
            nodes = () -> graph.findNodes(Label.label(type));
            filter = node -> propertyName == null || hasProperty(node, propertyName);
        }
        return new FilteringResourceIterable<>(nodes, filter);
    }

    private Result getNodesByTypeAndProperty(String propertyName, String type, long batchSize)
    {
        return getNodesByTypeAndProperty(propertyName, type, batchSize, 0);
    }

    private Result getNodesByTypeAndProperty(String propertyName, String type, long batchSize, long skipCount)
    {
        // Example: type Person, property age, skip 0 gives Match(n:`Person`) WHERE n.`age` IS NOT
        // NULL RETURN n SKIP 0 LIMIT $batchSize.
        String typeMatch = type == null ? "n" : "n:`" + type.replace("`", "``") + "`";
        String propertyMatch = propertyName == null ? "" : "WHERE n.`" + propertyName.replace("`", "``") + "` IS NOT NULL";
        String cypher = "Match(" + typeMatch + ") " + propertyMatch + " RETURN n SKIP " + skipCount + " LIMIT $batchSize";
        Map<String, Object> params = new HashMap<>();
        params.put("batchSize", batchSize);
        return graph.execute(cypher, params);
    }

    private boolean useGlobalGraphSearch(String type)
    {
        GraphMetadataImpl metadata = getGraphMetadataManager().getGraphSchema();
        long totalNodeCount = metadata.getNodeCount();
        // Only without history and with a known total count. Example: 800 of 1000 nodes gives
        // 800*100/1000 = 80, at least 70, so true.
        if (totalNodeCount > 0 && !GraphAuditEventManager.maintainingHistory()) {
            NodeTypeImpl nodeTypeImpl = (NodeTypeImpl) metadata.getNodeTypes().get(type);
            long countForGivenNodeType = nodeTypeImpl.getCount();
            if (countForGivenNodeType > 0) {
                return countForGivenNodeType * 100 / totalNodeCount >= 70;
            }
        }
        return false;
    }

    static long getLongId(Object id) {
        // Integer ids are widened; any other type, including null, is refused.
        if (!(id instanceof Long) && !(id instanceof Integer)) {
            throw new IllegalArgumentException("Expected id of type Long. Actual: " + id.getClass().getName() + '(' + id.toString() + ')');
        }
        return ((Number) id).longValue();
    }

    Node deleteNodeInTx(Object id, boolean allowAutomaticEdgeDelete, GraphSecurityChecker cachingSecurity) {
        try {
            Node neoNode = graph.getNodeById(getLongId(id));
            // Historic nodes cannot be deleted again.
            if (isHistoricNode(neoNode)) {
                throw new IllegalArgumentException("Cannot delete historic entity (" + neoNode.getProperty("_stp_parent_id", neoNode.toString()) + ") in model " + getName());
            }
            String stpId = getNodeStpId(neoNode);
            lockNode(stpId);
            DcgNode dcgNode = toDcgNode(neoNode);
            if (cachingSecurity == null) {
                cachingSecurity = this.modelSecurity;
            }
            cachingSecurity.checkDelete(nodeIdGenerator.getTypeId(dcgNode.getType()));
            List<Relationship> edgesToBeDeleted = new ArrayList<>();
            for (Relationship next : neoNode.getRelationships()) {
                // Without automatic edge deletion, any current relationship blocks the delete;
                // historic ones are deleted with it.
                if (!allowAutomaticEdgeDelete && !isHistoricRelationship(next)) {
                    throw new GraphException("Cannot delete entities with relationships. Entity " + stpId + " has " + next.getType().name() + " relationship with " + getOriginalStpId(next.getOtherNode(neoNode)));
                }
                edgesToBeDeleted.add(next);
            }
            // iterate over the list to delete to avoid ConcurrentModificationException
            for (Relationship next : edgesToBeDeleted) {
                DcgEdge dcgEdge = toDcgEdge(next);
                deleteEdgeInTx(dcgEdge, cachingSecurity);
            }
            for (String key : neoNode.getPropertyKeys()) {
                graphEventManager.nodePropertyRemoved(dcgNode, key);
            }
            graphEventManager.nodeRemoved(toDcgNode(neoNode));
            // With history the node is made historic and returned; otherwise it is deleted and
            // null returned.
            if (GraphAuditEventManager.maintainingHistory()) {
                makeNodeHistoric(neoNode, dcgNode, cachingSecurity);
            } else {
                neoNode.delete();
                neoNode = null;
            }
            return neoNode;
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    EdgeInterface deleteEdgeInTx(EdgeInterface edge, GraphSecurityChecker cachingSecurity) {
        NodeInterface subject = edge.getSubject();
        NodeInterface object = edge.getObject();
        lockEdge(edge, subject, object);
        Relationship relationship = getSingeRelationship(edge);
        if (relationship == null) {
            throw new GraphException("Cannot find edge for deletion: " + edge);
        }

        // Historic links are deleted without permission checks or events, since they are
        // bookkeeping.
        boolean isHistoric = "_stp_historic_version".equals(edge.getLabel()) || "_stp_historic_edge".equals(edge.getLabel());
        if (!isHistoric) {
            // can't check the security on an old historic edge
            if (cachingSecurity == null) {
                cachingSecurity = this.modelSecurity;
            }
            cachingSecurity.checkDelete(edgeIdGenerator.getTypeId(relationship.getType().name()));
            for (String key : relationship.getPropertyKeys()) {
                graphEventManager.edgePropertyRemoved(edge, key);
            }
            graphEventManager.edgeRemoved(toDcgEdge(relationship));
        }
        if (GraphAuditEventManager.maintainingHistory()) {
            // A current edge becomes a historic copy and its historic copy is returned; historic
            // links are left in place.
            if (!isHistoric) {
                return makeEdgeHistoric(toDcgEdge(relationship), relationship, cachingSecurity);
            }
        } else {
            relationship.delete();
        }
        return null;
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(String stpId)
    {
        return getNodeOrDeletedNode(stpId, null);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(String stpId, CachingSecurity cachingSecurity)
    {
        return toDcgOrHistoricNode(getLatestNode(stpId, cachingSecurity));
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(NodeInterface nodeInterface)
    {
        return getNodeOrDeletedNode(nodeInterface, null);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(NodeInterface nodeInterface, CachingSecurity cachingSecurity)
    {
        if (nodeInterface instanceof NeoNodeInterface) {
            return toDcgOrHistoricNode(((NeoNodeInterface) nodeInterface).getNode());
        } else {
            return toDcgOrHistoricNode(getLatestNode(nodeInterface.getStpId(), cachingSecurity));
        }
    }

    private Node getLatestNode(String stpId, CachingSecurity cachingSecurity)
    {
        // A current node wins; otherwise the deleted one is returned if its type is readable.
        Node node = getNodeByStpId(stpId);
        if (node == null) {
            String type =parseType(stpId);
            node = getDeletedNode(stpId, type, cachingSecurity);
        }
        return node;
    }

    private static String parseType(String stpId)
    {
        // Example: "Person:42" gives Person; "Person" gives Person.
        int index = stpId.indexOf(':');
        return index == -1 ? stpId : stpId.substring(0,index);
    }

    static String getOriginalStpId(Node node) {
        // Historic nodes answer with their _stp_parent_id, current ones with type and _stp_label.
        Object parentStpId = getProperty(node, "_stp_parent_id",null);
        return parentStpId == null ? getNodeStpId(node) : (String) parentStpId;
    }

    private Node getDeletedNode(String stpId, String type, GraphSecurityChecker cachingSecurity)
    {
        if (cachingSecurity == null) {
            cachingSecurity = this.modelSecurity;
        }
        Node neoNode = getHistoricNeoNode(stpId);
        // Read permission on the type is needed, and the node must be historic.
        if (neoNode != null && cachingSecurity.hasRead(nodeIdGenerator.getTypeId(type)) && isHistoricNode(neoNode)) {
            return neoNode;
        }
        return null;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private static boolean isCurrentNode(Node node) {
        // Current nodes carry _stp_label and historic ones never do.
        return hasProperty(node, "_stp_label");
    }

    private static boolean isHistoricNode(Node node) {
        return node.hasLabel(HISTORIC_LABEL);
    }

    @Override
    public EdgeInterface getEdgeOrDeletedEdge(EdgeInterface edgeInterface)
    {
        return getEdgeOrDeletedEdge(edgeInterface, null);
    }

    @Override
    public EdgeInterface getEdgeOrDeletedEdge(EdgeInterface edgeInterface, CachingSecurity cachingSecurity)
    {
        try {
            // Returns the current edge or, when it is gone, its latest historic copy.
            return toDcgOrHistoricEdge(getLatestEdge(edgeInterface, cachingSecurity));
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    @Override
    public EdgeInterface getEdgeOrDeletedEdge(Object id)
    {
        return getEdgeOrDeletedEdge(id, null);
    }

    @Override
    public EdgeInterface getEdgeOrDeletedEdge(Object id, CachingSecurity cachingSecurity)
    {
        try {
            Relationship relationship = graph.getRelationshipById(getLongId(id));
            if (isHistoricRelationship(relationship)) {
                // A historic edge's id resolves through its parent id and ends to the latest
                // version of that edge.
                Relationship latestEdge = getLatestEdge(DcgEdge.newEdge((String) relationship.getProperty("_stp_parent_id"),
                        toDcgOrHistoricNode(relationship.getStartNode()), toDcgOrHistoricNode(relationship.getEndNode())), cachingSecurity);
                return toDcgOrHistoricEdge(latestEdge);
            }
            return toDcgEdge(relationship);
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    @Override
    public GraphCounterManager getCounterManager()
    {
        // The same object serves as metadata store and counter manager.
        return (NeoMetadataStore) this.metadataStore;
    }

    @Override
    public void closeGraph(String graphName)
    {
        ((GraphCounterManager) this.metadataStore).closeGraph(graphName);
    }

    private Relationship getLatestEdge(EdgeInterface edgeInterface, CachingSecurity cachingSecurity) {
        Node source = getLatestNode(edgeInterface.getSubject().getStpId(), cachingSecurity);
        String targetStpId = edgeInterface.getObject().getStpId();
        String label = edgeInterface.getLabel();
        String key = edgeInterface.getKey();
        if (key != null && key.isEmpty()) {
            key = null;
        }
        RelationshipType relationshipType = RelationshipType.withName(label);
        String stpId = DcgEdge.calculateStpId(label, key);
        Relationship latestEdge = null;
        long timestamp = Long.MIN_VALUE;
        long nanos = 0;
        // Searches outgoing edges of the source's latest version with the label or the historic
        // type, with the target matched by original stpId.
        for ( Relationship r : source.getRelationships(Direction.OUTGOING, HISTORIC_EDGE_TYPE, relationshipType)) {
            Node endNode = r.getEndNode();
            if (!nodeMatches(targetStpId, endNode)) {
                continue;
            }
            if (edgeMatches(r, stpId, relationshipType, key)) {
                // A current edge is returned immediately; otherwise the historic copy with the
                // latest end stamp and nanos wins.
                if (!HISTORIC_EDGE_TYPE.equals(r.getType())) {
                    latestEdge = r;
                    break;
                } else {
                    long t = (long) r.getProperty("_stp_timestamp_end", Long.MIN_VALUE);
                    long n = (long) r.getProperty("_stp_timestamp_nanos_end", 0L);
                    if (t > timestamp || (t == timestamp && n > nanos)) {
                        latestEdge = r;
                        timestamp = t;
                        nanos = n;
                    }
                }

            }
        }
        return latestEdge;
    }

    private boolean nodeMatches(String stpId, Node node)
    {
        Object parentStpId = node.getProperty("_stp_parent_id", null);
        // Historic nodes are matched by their parent id, current ones by type and name.
        return stpId.equals(parentStpId == null ? getNodeStpId(node) : parentStpId);
    }

    private boolean edgeMatches(Relationship r, String stpId, RelationshipType relationshipType, String key)
    {
        String parentStpId = (String)r.getProperty("_stp_parent_id", null);
        if (parentStpId == null) {
            // Current edges match by type and key, historic copies by their parent id.
            return relationshipType.equals(r.getType()) && Objects.equals(key, r.getProperty("_stp_id", null));
        }
        return parentStpId.equals(stpId);
    }

    private static boolean isHistoricRelationship(Relationship relationship) {
        return isHistoricRelationshipType(relationship.getType());
    }

    static boolean isHistoricRelationshipType(RelationshipType relationshipType)
    {
        // Both history link types count as historic; every other type is current data.
        return HISTORIC_VERSION_TYPE.equals(relationshipType) || HISTORIC_EDGE_TYPE.equals(relationshipType);
    }

    private static CloseableIterable<Relationship> getRelationships(final Node subject, Direction direction) {
        // Historic relationships are always filtered out here.
        return newRelationshipFilteredIterator(subject.getRelationships(direction));
    }

    private static CloseableIterable<Relationship> getRelationships(final Node subject, RelationshipType relationshipType, Direction direction) {
        return newRelationshipFilteredIterator(getRelationshipsNonCloseable(subject, relationshipType, direction));
    }

    private static Iterable<Relationship> getRelationshipsNonCloseable(Node subject, RelationshipType relationshipType, Direction direction) {
        return subject.getRelationships(relationshipType, direction);
    }

    static CloseableIterable<Relationship> newRelationshipFilteredIterator(Iterable<Relationship> relationships) {
        return FilteringIterable.newFilteringIterable(relationships, HISTORIC_RELATIONSHIP_FILTER);
    }

    static Iterable<RelationshipType> newRelationshipTypeFilteredIterator(Iterable<RelationshipType> relationshipTypes) {
        return FilteringIterable.newFilteringIterable(relationshipTypes, HISTORIC_RELATIONSHIP_TYPE_FILTER);
    }

    private void registerProcedures() throws IllegalArgumentException, KernelException {
        // Registers the apoc convert, text and meta functions on this database.
        graph.getDependencyResolver().resolveDependency(Procedures.class).registerFunction(Convert.class);
        graph.getDependencyResolver().resolveDependency(Procedures.class).registerFunction(Strings.class);
        graph.getDependencyResolver().resolveDependency(Procedures.class).registerFunction(Meta.class);
    }

    protected GraphSecurity getModelSecurity()
    {
        return modelSecurity;
    }

}
