package com.g1.dcg.graph.neo4j;
import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.AlterSchemaResult;
import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphEngineSettingsManager;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.event.GraphEventManager;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.MetadataStore;
import com.g1.dcg.graph.neo4j.config.NeoConfiguration;
import com.g1.dcg.graph.neo4j.readonly.ReadOnlyGraph;
import com.g1.dcg.graph.neo4j.upgrade.NeoUpgradeChecker;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.Filter;
import com.g1.dcg.graph.util.lock.AutoDestroyingLockFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.factory.EnterpriseGraphDatabaseFactory;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.graphdb.factory.GraphDatabaseSettings;
import org.neo4j.graphdb.factory.HighlyAvailableGraphDatabaseFactory;
import org.neo4j.kernel.ha.HaSettings;
import org.neo4j.kernel.ha.HighlyAvailableGraphDatabase;
import org.neo4j.kernel.ha.cluster.HighAvailabilityMemberState;
import org.neo4j.kernel.internal.GraphDatabaseAPI;

@XmlType(name = "NeoGraph")
public class NeoGraph extends AbstractGraph implements NeoGraphInterface {

	private static final Log log = LogFactory.getLog(NeoGraph.class);

	static boolean USE_BIDIRECTIONAL_SEARCH = true;

	private static final boolean CREATE_HISTORIC_EDGES_FOR_UNMODIFIED_MERGE = false;
	private static final boolean CREATE_HISTORIC_NODES_FOR_UNMODIFIED_MERGE = true;

	static final String PARENT_INDEX_KEY = "_stp_parent_id";
	static final String HISTORIC_NODE_MASTER_KEY = "_stp_master_id";
	static final String HISTORIC_EDGE_MASTER_INDEX_KEY = "_stp_master_index";
	static final String HISTORIC_EDGE_MASTER_SOURCE_KEY = "_stp_master_source";
	static final String HISTORIC_EDGE_MASTER_TARGET_KEY = "_stp_master_target";
	static final String HISTORIC_EDGE_NON_MASTER_INDEXES_KEY = "_stp_split_indexes";
	static final String HISTORIC_EDGE_NON_MASTER_SOURCES_KEY = "_stp_split_sources";
	static final String HISTORIC_EDGE_NON_MASTER_TARGETS_KEY = "_stp_split_targets";
	static final String HISTORIC_TIMESTAMP_START_KEY = "_stp_timestamp_start";
	static final String HISTORIC_TIMESTAMP_NANOS_START_KEY = "_stp_timestamp_nanos_start";
	static final String HISTORIC_TIMESTAMP_END_KEY = "_stp_timestamp_end";
	static final String HISTORIC_TIMESTAMP_NANOS_END_KEY = "_stp_timestamp_nanos_end";
	static final String USER_KEY = "_stp_user";
	static final String SUPERSEDED_BY_USER_KEY = "_stp_superseded_by_user";
	static final String INDEX_PREFIX = "_stp_index_";

	static final Label HISTORIC_LABEL = Label.label("_stp_historic");
	static final RelationshipType HISTORIC_EDGE_TYPE = RelationshipFactory.newRelationshipType("_stp_historic_edge");
	static final RelationshipType HISTORIC_VERSION_TYPE = RelationshipFactory.newRelationshipType("_stp_historic_version");

	private static final Filter<Relationship> HISTORIC_RELATIONSHIP_FILTER = relationship -> !isHistoricRelationshipType(relationship.getType());
	private static final Filter<RelationshipType> HISTORIC_RELATIONSHIP_TYPE_FILTER = relationshipType -> !isHistoricRelationshipType(relationshipType);

	// Newest first: by end timestamp, then by end nanos; a missing end counts as the latest
	private static final Comparator<EdgeInterface> EDGE_HISTORY_SORT_COMPARATOR = (o1, o2) -> {
		Long timestamp1 = getLongProperty(o1, HISTORIC_TIMESTAMP_END_KEY, Long.MAX_VALUE);
		Long timestamp2 = getLongProperty(o2, HISTORIC_TIMESTAMP_END_KEY, Long.MAX_VALUE);
		int compareTo = timestamp2.compareTo(timestamp1);
		if (compareTo == 0) {
			Long timestamp1n = getLongProperty(o1, HISTORIC_TIMESTAMP_NANOS_END_KEY, 0L);
			Long timestamp2n = getLongProperty(o2, HISTORIC_TIMESTAMP_NANOS_END_KEY, 0L);
			compareTo = timestamp2n.compareTo(timestamp1n);
		}
		return compareTo;
	};

	static final DcgNode NODE_ABSENT = new DcgNode(-2L) {};

	TransactionManager transactionManager;

	private final GraphSecurity modelSecurity;

	private final String onlineBackupPortString;

	private GraphDatabaseAPI graph;

	private final GraphEventManager graphEventManager;

	private final String nodeLockPrefix;
	private final String edgeLockPrefix;

	private static final AtomicInteger useCount = new AtomicInteger(0);

	NeoGraph(String name, String physicalPath, boolean createNewGraph, boolean clearMetadataStore, NeoConfiguration neoConfiguration,
			boolean impermanent, AutoDestroyingLockFactory lockFactory, GraphSecurity modelSecurity,
			GraphEngineSettingsManager graphEngineSettingsManager, GraphCounterManager graphCounterManager) {
		super(name, lockFactory.createReadWriteLock("HUB/" + name + "/writeLock/", true), graphEngineSettingsManager);
		this.modelSecurity = modelSecurity;
		this.graphEventManager = new GraphEventManager();
		this.nodeLockPrefix = "HUB/" + name + "/node/";
		this.edgeLockPrefix = "HUB/" + name + "/edge/";

		setConfiguration(neoConfiguration);

		File file = new File(physicalPath);
		GraphDatabaseFactory graphDatabaseFactory;
		try {
			if (impermanent) {
				graphDatabaseFactory = new ImpermanentGraphDatabaseFactory();
				if (!file.isDirectory()) {
					if (!file.mkdirs() || !file.isDirectory()) {
						throw new GraphException("Unable to create model directory: " + physicalPath);
					}
				}
			} else {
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

			onlineBackupPortString = getOnlineBackupString(neoConfiguration.getOnlineBackServer());

			Boolean slave_only = Boolean.valueOf(neoConfiguration.getConfig(HaSettings.slave_only));
			Boolean read_only = Boolean.valueOf(neoConfiguration.getConfig(GraphDatabaseSettings.read_only));
			// The database itself is opened writable; read-only access is enforced by the wrapper below
			neoConfiguration.setConfig(GraphDatabaseSettings.read_only, "false");
			graph = (GraphDatabaseAPI) neoConfiguration.configureGraphDatabaseBuilder(graphDatabaseFactory).newGraphDatabase();

			registerProcedures();
			if (GraphEngineFactory.TRACE_MODE) {
				File traceFile = new File(getName() + ".trace" + (useCount.incrementAndGet()) + ".txt");
				log.warn("Trace mode enabled. Writing to " + traceFile.getAbsolutePath());
				PrintOperationWriter printWriter = new PrintOperationWriter(traceFile);
				graph = new TracingGraphDatabaseService(graph, printWriter);
			}
			if (read_only) {
				graph = new ReadOnlyGraph(graph);
			}

			if (GraphEngineFactory.HA_MODE) {
				int initialStateTimeout = graphEngineSettingsManager.getInitialStateTimeout();
				if (initialStateTimeout > 0) {
					log.info("Waiting for model availability: " + getName());
					long startTime = new Date().getTime();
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
				try (Transaction tx = graph.beginTx()) {
					tx.success();
				}
				log.info("Model now accepting transactions: " + getName());

				boolean isMaster = ((HighlyAvailableGraphDatabase) getBaseGraphDatabase()).isMaster();
				if (isMaster) {
					log.info(getName() + ": This server has the role of master");
				} else {
					if (graphEngineSettingsManager.getUseLocalLockFactory()) {
						if (!slave_only || !read_only) {
							throw new GraphException(getName() + ": Data Hub is configured to use local locks in a cluster, this server was NOT elected as master, so both " + HaSettings.slave_only.name() + " and " + GraphDatabaseSettings.read_only.name() + " must be set to true in neo4j.properties (" + HaSettings.slave_only.name() + "=" + slave_only + ", " + GraphDatabaseSettings.read_only.name() + "=" + read_only + ").");
						}
					}
					log.info(getName() + ": This server is a " + (read_only ? "read-only" : "read/write") + " mirror");
				}
			}
		} catch (Exception e) {
			if (graph != null) {
				graph.shutdown();
			}
			Exception storeMigrationException = getStoreMigrationException(e);
			if (storeMigrationException != null) {
				throw new GraphException(ExceptionUtil.getMessage(storeMigrationException), e);
			} else {
				throw new GraphException("Problem opening Neo4j model of type " + GraphEngineFactory.NEO_GRAPH_TYPE + ": " + physicalPath + " (" + ExceptionUtil.getMessage(e) + ')', e);
			}
		}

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
			metadataStore = new NeoMetadataStore(graph, name, graphCounterManager);
			if (clearMetadataStore) {
				metadataStore.initializeNewStore();
			}
			transactionManager = new TransactionManager(new NativeTransactionFactory(lockFactory, graph), graphEventManager);
		} catch (Exception e) {
			graph.shutdown();
			throw new GraphException("Problem initializing model metadata: " + getName() + " (" + ExceptionUtil.getMessage(e) + ')', e);
		}
	}

	// Let's try to find a store migration exception by following up to 5 levels of causes
	private Exception getStoreMigrationException(Exception exception) {
		Exception cause = exception;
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
		return new NeoGraphBatchTx(this, accessMode, graphEngineSettingsManager.isLogTransactions(), graphEngineSettingsManager.getAutoTxLimit(),
				graphEngineSettingsManager.getManualTxLimit());
	}

	@Override
	public synchronized void lockForExclusiveWrite() {
		super.lockForExclusiveWrite();
		transactionManager.setLockedForExclusiveWrite();
	}

	@Override
	public synchronized void unlockForExclusiveWrite() {
		super.unlockForExclusiveWrite();
		transactionManager.setUnlockedForExclusiveWrite();
	}

	@Override
	public MetadataStore getMetadataStore(long startTimestamp, long startTimestampNanos) {
		return ((NeoMetadataStore) metadataStore).getMetadataStore(startTimestamp, startTimestampNanos);
	}

	@Override
	public boolean deleteNodeProperty(String propertyName, String type) {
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

	@Override
	public List<NodeInterface> getNodeHistory(String stpId) {
		try {
			List<NodeInterface> history = new ArrayList<>();

			CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
			Node node = getLatestNode(stpId, cachingSecurity);
			if (node != null) {
				history.add(toDcgOrHistoricNode(node));

				Iterable<Relationship> relationships = node.getRelationships(Direction.OUTGOING, HISTORIC_VERSION_TYPE);
				for (Relationship r : relationships) {
					Node historic = r.getEndNode();

					String deleteEvent = (String) r.getProperty("_stp_delete_event", null);

					if (stpId.equals(getOriginalStpId(historic))) {
						history.add(toDcgOrHistoricNode(historic, r));
					}
				}
			}

			if (history.size() > 1) {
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
			throw new ElementNotFoundException(e);
		}
	}

	private static Long getLongProperty(DcgPropertyContainer container, String propertyName, long defaultValue) {
		try {
			Object value = container.getProperty(propertyName);
			return value == null ? defaultValue : (Long) value;
		} catch (NotFoundException e) {
			throw new ElementNotFoundException(e);
		}
	}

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
						if (HISTORIC_EDGE_TYPE.equals(type)) {
							label = parseType((String) r.getProperty(PARENT_INDEX_KEY));
						} else {
							label = type.name();
						}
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

}
