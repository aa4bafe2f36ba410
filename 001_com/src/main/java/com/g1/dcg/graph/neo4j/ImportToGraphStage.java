/*
 * Loads entity rows from input port 0 and relationship rows from input port 1 into a named Neo4j
 * graph through a batch inserter, either creating or clearing the graph, or appending to it.
 * Background tasks first read, check and sort each port and, when appending, attach the node ids
 * of entities already in the graph, while another task finds the next free node id. Entities are
 * then inserted in sorted type:id order and their node ids kept in a row collection. Relationships
 * are merge-joined to that collection by target, re-sorted by source, joined again by source, and
 * then inserted or updated. Rejected rows go to the optional error port, and counts gathered along
 * the way are written into the graph metadata at the end.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.cdq.util.StringUtil;
import com.g1.cdq.util.rowcollector.RowCollection;
import com.g1.component.graph.GraphStageUtils;
import com.g1.component.graph.ImportToGraphSettings;
import com.g1.component.graph.ImportToGraphSettings.Field;
import com.g1.component.graph.ImportToGraphSettings.UpdateProperties;
import com.g1.component.graph.stage.AbstractCallableStage;
import com.g1.component.graph.stage.CallableStageContext;
import com.g1.component.graph.stage.StageUtil;
import com.g1.dcg.graph.AbstractGraphDecorator;
import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.AutoReturningGraphImpl;
import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.audit.GraphAuditEventManager;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.ToNodesImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.License;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.RowSorterFactory;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;
import com.pb.spectrum.api.security.ProductSecurityManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.kernel.internal.GraphDatabaseAPI;
import org.neo4j.unsafe.batchinsert.BatchInserter;
import org.neo4j.unsafe.batchinsert.BatchRelationship;

/**
 * The stage runs once per job through executeUntilStopped. Errors from every phase after the
 * readers finish are gathered in one ExceptionMessage, so that cleanup and the metadata update
 * still run before the first error is thrown.
 */
public class ImportToGraphStage extends AbstractCallableStage {
	/**
	 * Row limit given to the RowCollection that maps each entity's type:id key to its node id.
	 */
	private static final int IN_MEMORY_ROW_LIMIT = 5000;
	/**
	 * Keys of working values that the stage writes into input rows. failRecord removes all five
	 * before a row is copied to the error port.
	 */
	private static final String STP_TARGET_ID = "-_stp_target_id";
	private static final String STP_TARGET_STP_ID = "-_stp_target_stp_id";
	/**
	 * Holds the node id that the entity reader found in the graph for an entity row when
	 * appending. Only then is it present.
	 */
	private static final String STP_NEO_ID = "-_stp_internal_id";
	/**
	 * Set by the relationship reader when appending. It holds the node ids found in the graph for
	 * a relationship's source and target, and is used when neither entity appears in this load.
	 */
	private static final String STP_NEO_SOURCE_ID = "-_stp_internal_source_id";
	private static final String STP_NEO_TARGET_ID = "-_stp_internal_target_id";

	private static final AtomicInteger fileNumber = new AtomicInteger();
	private static final Log log = LogFactory.getLog(ImportToGraphStage.class);
	/**
	 * Must be injected before executeUntilStopped runs, because the first step reads the current
	 * user name from it.
	 */
	private ProductSecurityManager productSecurityManager;

	public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
		this.productSecurityManager = productSecurityManager;
	}

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void executeUntilStopped(CallableStageContext context) throws StageException {
		// The user name is stored as _stp_user on each created node and relationship, but only
		// while audit history is maintained.
		String userName = productSecurityManager.getCurrentLoggedInUsername();
		InputPort entityPort = context.getInputPort(0);
		InputPort relationshipPort = context.getInputPort(1);
		// With no output port, errorPort is null and failRecord only writes a debug log, so
		// rejected rows are dropped silently.
		OutputPort errorPort = context.getNumberOutputPorts() == 0 ? null : context.getOutputPort(0);
		DataMapFactory dataMapFactory = context.getInterface(DataMapFactory.class);
		RowSorterFactory sortFactory = context.getInterface(RowSorterFactory.class);
		License license = context.getInterface(License.class);
		final ImportToGraphSettings settings = getSettings(context);
		// The job name and id are used only to build the error message in StageUtil.getMessage.
		final String jobName = StringUtil.stripNonAlphaNumeric(context.get("DataflowName"));
		final String jobId = context.get("JobID");
		boolean isJobRequest = jobId != null && jobId.length() > 0;
		final String graphName = settings.getGraphName();
		final StageUtil.BatchResult batchResult = new StageUtil.BatchResult();

		final ExceptionMessage exceptionMessage = new ExceptionMessage();

		// Three tasks run on this pool of parallelism 2: the starting-id query and the two port
		// readers.
		ExecutorService executorService = Executors.newWorkStealingPool(2);
		boolean graphExists = graphEngine.graphExists(graphName);
		boolean clearModel = settings.isClearModel();
		// Appending means existing nodes are kept. Only then are existing nodes looked up, the
		// starting id queried, and already present entities or relationships updated.
		boolean appending = graphExists && !clearModel;
		AutoReturningGraph graph = null;
		GraphMetadataImpl initialMetadata = null;
		if (graphExists) {
			// The existing graph is held under a write lock while the schema is checked and while
			// the reader tasks look up existing nodes. It is returned on the failure path just
			// below, or in the finally block once the readers finish.
			graph = graphEngine.borrowGraph(graphName, false, false, GraphEngine.AccessMode.LOCK_WRITE);
			try {
				GraphMetadataManager graphMetadataManager = graph.getGraphMetadataManager();
				initialMetadata = graphMetadataManager.getGraphSchema();
				// The schema check runs even when the model will be cleared, so a type or index
				// change against the existing graph fails the stage in either case.
				checkCompatibleSettings(initialMetadata, settings);
				if (!settings.isClearModel()) {
					checkIndexProvider(graph);
				}
			} catch (StageException | RuntimeException e) {
				graphEngine.returnGraph(graph);
				throw e;
			}
		}
		GetStartingIDRunnable getStartingIDRunnable;
		final ReadPortRunnable readEntityPortRunnable;
		final ReadPortRunnable readRelationshipPortRunnable;
		try {
			// graph is null when the graph does not exist yet. That is harmless here, because the
			// runnable touches the graph only when appending, and appending requires an existing
			// graph.
			getStartingIDRunnable = new GetStartingIDRunnable(graph, appending);
			Future<?> startingIDQuery = executorService.submit(getStartingIDRunnable);

			// The varargs tail is one (type field, id field, internal id key) triple per entity
			// reference. A null type field means the id field already holds type:id, so the entity
			// reader gets one triple and the relationship reader gets two, for source and target.
			readEntityPortRunnable = new ReadPortRunnable(settings, graphName, entityPort, sortFactory, settings.getNodeTypeField(), settings.getNodeIdField(),
					"entity", "entities", graph, appending, (settings.isNodeIdIsStpId() ? null : settings.getNodeTypeField()), settings.getNodeIdField(),
					STP_NEO_ID);
			Future<?> entityReader = executorService.submit(readEntityPortRunnable);
			// Relationship rows are sorted by target type and id, so that the first join can walk
			// them in step with the type:id-ordered entity collection.
			readRelationshipPortRunnable = new ReadPortRunnable(settings, graphName, relationshipPort, sortFactory, settings.getEdgeTargetTypeField(),
					settings.getEdgeTargetIdField(), "relationship", "relationships", graph, appending,
					(settings.isSourceIdIsStpId() ? null : settings.getEdgeSourceTypeField()), settings.getEdgeSourceIdField(), STP_NEO_SOURCE_ID,
					(settings.isTargetIdIsStpId() ? null : settings.getEdgeTargetTypeField()), settings.getEdgeTargetIdField(), STP_NEO_TARGET_ID);
			Future<?> relationshipReader = executorService.submit(readRelationshipPortRunnable);

			// The entity reader's StageException is checked before waiting for the relationship
			// reader, so an oversized entity value fails the stage first. A StageException from
			// the relationship reader is rethrown after waiting for that reader.
			waitForStartingID(graphName, startingIDQuery);
			waitForReader(graphName, readEntityPortRunnable, entityReader);
			if (readEntityPortRunnable.readStageException != null) {
				throw new StageException(readEntityPortRunnable.readStageException);
			}
			waitForReader(graphName, readRelationshipPortRunnable, relationshipReader);
			if (readRelationshipPortRunnable.readStageException != null) {
				throw new StageException(readRelationshipPortRunnable.readStageException);
			}
		} catch (InterruptedException e) {
			executorService.shutdownNow();
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			executorService.shutdownNow();
			throw new RuntimeException(e.getCause());
		} finally {
			// The lock taken for the schema check and the lookups is released before the
			// initial-load graph is borrowed below.
			graphEngine.returnGraph(graph);
		}
		long startNodeId;
		AutoReturningGraph autoReturningGraph;
		NeoInserter neoInserter;
		try {
			// Appending is rejected when history is maintained, because this stage writes
			// timestamp and user properties only on new elements.
			if (appending && GraphAuditEventManager.maintainingHistory()) {
				throw new StageException("Updating model is unsupported when maintaining history is enabled");
			}
			startNodeId = getStartingIDRunnable.getStartNodeId();
			// The graph is borrowed again in INITIAL_LOAD mode, passing clearModel. The cast chain
			// reaches the NeoInserter, whose BatchInserter does all writes until the graph is
			// returned in the finally block.
			autoReturningGraph = graphEngine.borrowGraph(graphName, true, clearModel, GraphEngine.AccessMode.INITIAL_LOAD);
			neoInserter = (NeoInserter) ((AutoReturningGraphImpl) autoReturningGraph).getBatchTxGraph();
			neoInserter.setInitialMetadata(initialMetadata);
		} catch (GraphException e1) {
			throw new StageException(ExceptionUtil.getMessage(e1), e1);
		}
		// Each counts array has one slot per configured property. Slot i belongs to the i-th entry
		// of the property-name map in its iteration order, and every loop that indexes
		// propertyCounts walks that map in the same way.
		final int nodePropertyCount = settings.getNodePropertyNames().size();
		final int edgePropertyCount = settings.getEdgePropertyNames().size();

		final NodeCounts countsForAllNodes = new NodeCounts(nodePropertyCount);
		final EdgeCounts countsForAllEdges = new EdgeCounts(edgePropertyCount);
		final Map<String, NodeCounts> countsByNode = new HashMap<>(10, 0.5f);
		final Map<String, EdgeCounts> countsByEdge = new HashMap<>(10, 0.5f);

		// A new or cleared graph has nothing to collide with, so lookups of existing entities and
		// relationships are skipped. When appending, trusting the settings skips those lookups and
		// can create duplicates.
		final boolean trustEntitiesAreNew = !appending || settings.isTrustEntitiesAreNew();
		final boolean trustRelationshipsAreNew = !appending || settings.isTrustRelationshipsAreNew();
		if (appending && trustEntitiesAreNew) {
			log.warn("UNSAFE: Trusting that entities are new while updating model: " + graphName);
		}
		if (appending && trustRelationshipsAreNew) {
			log.warn("UNSAFE: Trusting that relationships are new while updating model: " + graphName);
		}

		long timestamp = 0;
		long timestampNanos = 0;
		GraphMetadataImpl startingMetadata = null;
		try {
			// The wall-clock time and nanoTime are taken once, so every element created in this
			// run, and the metadata, carry the same start stamps.
			timestamp = new Date().getTime();
			timestampNanos = System.nanoTime();

			BatchInserter batchInserter = neoInserter.batchInserter;

			// The counts start from the inserter's starting metadata, so new totals are added to
			// what the graph already held.
			startingMetadata = neoInserter.getStartingMetadata();
			initializeCounts(settings, startingMetadata, countsForAllNodes, countsForAllEdges, countsByNode, countsByEdge);

			// stpIdVsId is filled by processNodes and then read twice from the start, once by each
			// join. It is closed when both joins finish.
			try (RowCollection stpIdVsId = new RowCollection(dataMapFactory, IN_MEMORY_ROW_LIMIT)) {
				processNodes(graphName, context, errorPort, dataMapFactory, license, batchResult, nodePropertyCount, countsForAllNodes, countsByNode, timestamp,
						timestampNanos, batchInserter, settings, readEntityPortRunnable, stpIdVsId, userName, startNodeId, trustEntitiesAreNew);

				RowSorter relationshipSorter = newRelationshipSorter(sortFactory, settings);
				joinRelationshipTargets(graphName, context, errorPort, dataMapFactory, batchResult, settings, readRelationshipPortRunnable, stpIdVsId,
						relationshipSorter, appending);
				// The relationship sorter must be fully sorted before the source join iterates it.
				// The join depends on rows arriving in source, target, label and edge-id order.
				relationshipSorter.sort();
				joinRelationshipSourcesAndInsert(graphName, context, userName, errorPort, dataMapFactory, license, settings, batchResult, edgePropertyCount,
						countsForAllEdges, countsByEdge, timestamp, timestampNanos, batchInserter, stpIdVsId, relationshipSorter, appending,
						trustRelationshipsAreNew);
			}
		} catch (Exception e1) {
			// The exception is recorded instead of thrown, so that the inserter is still returned,
			// the executor shut down and the metadata updated. setException replaces any earlier
			// entry.
			Exception e = e1;
			if (e instanceof ExecutionException && e.getCause() instanceof Exception) {
				// Report the cause of an ExecutionException
				e = (Exception) e.getCause();
			} else if (e instanceof InterruptedException) {
				log.warn(getStageExecutionName(context, graphName) + " interrupted", e);
			}
			exceptionMessage.setMessage(StageUtil.getMessage(e, context, graphName, isJobRequest, jobName, batchResult, graphEngineSettingsManager.isLogDataOnException()));
			exceptionMessage.setException(e);
		} finally {
			try {
				log.info(graphName + " closing inserter");
				// Returning the initial-load graph ends the batch insert. A failure here becomes
				// the reported error only when nothing failed earlier; otherwise it is attached as
				// suppressed.
				graphEngine.returnGraph(autoReturningGraph);
				log.info(graphName + " finished closing inserter");
			} catch (Exception e) {
				exceptionMessage.addException(e, "Exception returning model after initial load: ");
			}
			try {
				executorService.shutdown();
				// The wait lets any still running reader or query finish before the metadata is
				// rewritten. If it is interrupted, the tasks are cancelled and nothing is
				// recorded.
				executorService.awaitTermination(1, TimeUnit.DAYS);
			} catch (RuntimeException e) {
				exceptionMessage.addException(e, "Exception shutting down executor service: ");
			} catch (InterruptedException e) {
				executorService.shutdownNow();
			}
		}
		try {
			// The metadata update runs even after a failed load, so counts for the rows written
			// before the failure are still stored.
			updateMetadata(settings, graphName, startingMetadata, countsForAllNodes, countsForAllEdges, countsByNode, countsByEdge, exceptionMessage, timestamp,
					timestampNanos, graphEngine);
		} catch (StageException | RuntimeException e) {
			exceptionMessage.addException(e, "Exception returning model after initial load: ");
		}
		log.info(graphName + " finished import");
		// Throws the first recorded exception, with later ones attached as suppressed. It returns
		// normally when every phase succeeded.
		exceptionMessage.checkException();
	}

	/**
	 * get() rethrows anything the reader failed with as ExecutionException. ReadPortRunnable keeps
	 * its own StageException in a field instead, which the caller checks after this returns.
	 */
	private static void waitForReader(String graphName, ReadPortRunnable readPortRunnable, Future<?> readerFuture) throws InterruptedException, ExecutionException {
		log.info(graphName + (readerFuture.isDone() ? " getting" : " waiting for") + " reading " + readPortRunnable.elementTypes + " result");
		readerFuture.get();
	}

	/**
	 * A GraphException thrown by GetStartingIDRunnable, for example on an empty graph, reaches the
	 * caller here wrapped in ExecutionException.
	 */
	private static void waitForStartingID(String graphName, Future<?> startingIDFuture) throws InterruptedException, ExecutionException {
		log.info(graphName + (startingIDFuture.isDone() ? " getting" : " waiting for") + " starting id.");
		startingIDFuture.get();
	}

	/**
	 * Compares the existing schema with the settings. Properties that the graph does not have yet
	 * are skipped, so new properties are allowed, but an existing property may not change its
	 * index type or its field type.
	 */
	private void checkCompatibleSettings(GraphMetadataImpl metadata, ImportToGraphSettings settings) throws StageException {
		Map<String, TypedGraphPropertyImpl> nodeProperties = metadata.getNodeProperties();
		Map<String, TypedGraphPropertyImpl> edgeProperties = metadata.getEdgeProperties();
		Map<String, Field> nodeFields = settings.getPort0Fields();
		Map<String, Field> edgeFields = settings.getPort1Fields();
		Map<String, String> nodePropertyNames = settings.getNodePropertyNames();
		Map<String, String> edgePropertyNames = settings.getEdgePropertyNames();

		// Configured properties without an index entry are given NONE, so that dropping an index
		// is also detected. For example, a stored property with EXACT that is now configured
		// without an index compares EXACT with NONE and fails.
		Map<String, PropertyIndexType> nodePropertyIndexes = new HashMap<>(settings.getNodePropertyIndexes());
		for (String propertyName : nodePropertyNames.values()) {
			if (!nodePropertyIndexes.containsKey(propertyName)) {
				nodePropertyIndexes.put(propertyName, PropertyIndexType.NONE);
			}
		}

		for (Map.Entry<String, PropertyIndexType> entry : nodePropertyIndexes.entrySet()) {
			String propertyName = entry.getKey();
			PropertyIndexType indexType = entry.getValue();
			TypedGraphPropertyImpl typedGraphProperty = nodeProperties.get(propertyName);
			if (typedGraphProperty == null) {
				continue;
			}
			if (!Objects.equals(typedGraphProperty.getIndexType(), indexType)) {
				throw new StageException(
						"Cannot change index type for entity property " + propertyName + " from " + typedGraphProperty.getIndexType() + " to " + indexType);
			}
		}

		for (Entry<String, Field> entry : nodeFields.entrySet()) {
			String fieldName = entry.getKey();
			String propertyName = nodePropertyNames.get(fieldName);
			TypedGraphPropertyImpl typedGraphProperty = nodeProperties.get(propertyName);
			if (typedGraphProperty == null) {
				continue;
			}
			Field field = entry.getValue();
			if (!Objects.equals(field.simpleType, typedGraphProperty.getType())) {
				throw new StageException(
						"Cannot change type for entity property " + propertyName + " from " + typedGraphProperty.getType() + " to " + field.simpleType);
			}
		}
		for (Entry<String, Field> entry : edgeFields.entrySet()) {
			String fieldName = entry.getKey();
			String propertyName = edgePropertyNames.get(fieldName);
			TypedGraphPropertyImpl typedGraphProperty = edgeProperties.get(propertyName);
			if (typedGraphProperty == null) {
				continue;
			}
			Field field = entry.getValue();
			if (!Objects.equals(field.simpleType, typedGraphProperty.getType())) {
				throw new StageException(
						"Cannot change type for relationship property " + propertyName + " from " + typedGraphProperty.getType() + " to " + field.simpleType);
			}
		}
	}

	/**
	 * Seeds the running counts from the stored metadata: the totals, the per-property counts, the
	 * per-type and per-label counts, and the per-label counts of source-type to target-type pairs.
	 * Counting during the load then adds to these values.
	 */
	private void initializeCounts(ImportToGraphSettings settings, GraphMetadataImpl metadataImpl, final NodeCounts countsForAllNodes,
			final EdgeCounts countsForAllEdges, final Map<String, NodeCounts> countsByNode, final Map<String, EdgeCounts> countsByEdge) {
		countsForAllNodes.count = metadataImpl.getNodeCount();
		countsForAllEdges.count = metadataImpl.getEdgeCount();
		Map<String, String> nodePropertyNames = settings.getNodePropertyNames();
		Map<String, String> edgePropertyNames = settings.getEdgePropertyNames();

		initializePropertyCounts(countsForAllNodes.propertyCounts, metadataImpl.getNodeProperties(), nodePropertyNames);
		initializePropertyCounts(countsForAllEdges.propertyCounts, metadataImpl.getEdgeProperties(), edgePropertyNames);
		for (Map.Entry<String, NodeTypeImpl> entry : metadataImpl.getNodeTypes().entrySet()) {
			NodeTypeImpl nodeType = entry.getValue();
			NodeCounts counts = new NodeCounts(nodePropertyNames.size());
			counts.count = nodeType.getCount();
			initializePropertyCounts(counts.propertyCounts, nodeType.getProperties(), nodePropertyNames);
			countsByNode.put(entry.getKey(), counts);
		}
		for (Map.Entry<String, EdgeLabelImpl> entry : metadataImpl.getEdgeLabels().entrySet()) {
			EdgeLabelImpl edgeLabel = entry.getValue();
			EdgeCounts counts = new EdgeCounts(edgePropertyNames.size());
			counts.count = edgeLabel.getCount();
			initializePropertyCounts(counts.propertyCounts, edgeLabel.getProperties(), edgePropertyNames);
			for (Map.Entry<String, ToNodesImpl> toNodesEntry : edgeLabel.getToNodesMap().entrySet()) {
				String sourceNode = toNodesEntry.getKey();
				Map<String, CountContainer> countContainerMap = new HashMap<>();
				for (Map.Entry<String, Long> countEntry : toNodesEntry.getValue().getCountMap().entrySet()) {
					countContainerMap.put(countEntry.getKey(), new CountContainer(countEntry.getValue()));
				}
				counts.pairs.put(sourceNode, countContainerMap);
			}
			countsByEdge.put(entry.getKey(), counts);
		}
	}

	/**
	 * Fills slot i with the stored count of the i-th configured property, or 0 when the graph has
	 * no such property. Callers rely on this to keep the slot order in line with later loops.
	 */
	private void initializePropertyCounts(long[] propertyCounts, Map<String, ? extends GraphPropertyImpl> propertyMap, Map<String, String> propertyNames) {
		int propertyIndex = 0;
		for (Map.Entry<String, String> entry : propertyNames.entrySet()) {
			String propertyName = entry.getValue();
			GraphPropertyImpl typedGraphProperty = propertyMap.get(propertyName);
			propertyCounts[propertyIndex] = typedGraphProperty == null ? 0 : typedGraphProperty.getCount();
			propertyIndex++;
		}
	}

	private static String getStageExecutionName(StageContext context, String graphName) {
		return "Stage " + context.get("StageLabel") + " for model " + graphName;
	}

	/**
	 * Merge join of relationship rows, sorted by target, with entity records in type:id order.
	 * Both cursors only move forward, so a matched target gets its node id attached and goes into
	 * relationshipSorter, while an unmatched one is looked up from the append data or rejected.
	 */
	private static void joinRelationshipTargets(String graphName, CallableStageContext context, OutputPort errorPort, DataMapFactory dataMapFactory,
			StageUtil.BatchResult batchResult, ImportToGraphSettings settings, ReadPortRunnable readRelationshipPortRunnable, RowCollection stpIdVsId,
			RowSorter relationshipSorter, boolean appending) throws SortException, GraphException {
		boolean targetIdIsStpId = settings.isTargetIdIsStpId();
		String targetIdField = settings.getEdgeTargetIdField();
		String targetTypeField = settings.getEdgeTargetTypeField();
		Iterator<DataMap> iterator = stpIdVsId.iterator();
		IndexRecord leftRecord = read(iterator);

		// recordNumber restarts so that error reports number relationship rows from 1.
		batchResult.recordNumber = 0;

		Iterator<DataMap> relationshipIterator = readRelationshipPortRunnable.elementsIterator;
		relationshipIterator.hasNext();

		log.info(graphName + " joining relationship targets");
		PeriodicLogger periodicLogger = new PeriodicLogger(graphName + " joined ", " targets");
		RELATIONSHIP_LOOP: while (relationshipIterator.hasNext()) {
			periodicLogger.log();
			context.checkCancelled();
			batchResult.recordNumber++;
			batchResult.dataMap = relationshipIterator.next();
			DataMap dataMap = batchResult.dataMap;

			// Id and type fields are read as String, so the input fields must hold strings.
			String targetId = (String) dataMap.get(targetIdField);
			if (targetId == null) {
				failRecord(dataMapFactory, errorPort, batchResult, "Target port id field is null: " + targetIdField);
				continue;
			}
			String targetType;
			String targetStpId;
			if (targetIdIsStpId) {
				// In type:id form, the type is the text before the first colon. The whole value is
				// then used as the key, for example "Person:42" gives type "Person".
				int delimIndex = targetId.indexOf(':');
				if (delimIndex < 0) {
					failRecord(dataMapFactory, errorPort, batchResult, "Target port id field has no type delimiter: " + targetId);
					continue;
				}
				targetType = targetId.substring(0, delimIndex);
				targetStpId = targetId;
			} else {
				targetType = (String) dataMap.get(targetTypeField);
				if (targetType == null) {
					failRecord(dataMapFactory, errorPort, batchResult, "Target port type field is null: " + targetTypeField);
					continue;
				}
				targetStpId = targetType + ':' + targetId;
			}
			if (GraphStageUtils.isInvalidTypeOrLabel(targetType)) {
				failRecord(dataMapFactory, errorPort, batchResult, "Target port type contains invalid character: " + targetType);
				continue;
			}

			boolean found;
			// The entity cursor moves forward while its key sorts below the target key. For
			// example, with entities A:1 and A:3 and target A:2, A:1 is passed, and A:3 sorts
			// higher, so A:2 has no match. The next target, A:3, then matches without rewinding.
			do {
				found = false;
				if (leftRecord != null) {
					int compareTo = leftRecord.stpId.compareTo(targetStpId);
					if (compareTo == 0) {
						// We found a matching entity
						addTargetToRelationshipSorter(relationshipSorter, dataMap, targetStpId, leftRecord.id);
						continue RELATIONSHIP_LOOP;
					}
					if (compareTo < 0) {
						leftRecord = read(iterator);
						found = true;
					}
				}
			} while (found);
			// No matching entity among the entities of this load
			if (appending) {
				// When appending, the target may be an entity that already exists in the graph and
				// is not in this load. The reader attached its node id when it looked the entity
				// up.
				Long id = (Long) dataMap.get(STP_NEO_TARGET_ID);
				if (id != null) {
					addTargetToRelationshipSorter(relationshipSorter, dataMap, targetStpId, id);
					continue;
				}
			}

			failRecord(dataMapFactory, errorPort, batchResult, "Target entity undefined: " + targetStpId);
		}
		log.info(graphName + " finished joining targets");

	}

	/**
	 * Stores the target node id and the target type:id key in the row, where the source join reads
	 * them back.
	 */
	private static void addTargetToRelationshipSorter(RowSorter relationshipSorter, DataMap dataMap, String targetStpId, long id) throws SortException {
		dataMap.put(STP_TARGET_ID, id);
		dataMap.put(STP_TARGET_STP_ID, targetStpId);
		relationshipSorter.add(dataMap);
	}

	/**
	 * Inserts or updates one node per valid entity row, in sorted order. Each accepted entity's
	 * key and node id are appended to stpIdVsId, which is therefore in the same key order for the
	 * later merge joins.
	 */
	private static void processNodes(String graphName, CallableStageContext context, OutputPort errorPort, DataMapFactory dataMapFactory, License license,
			final StageUtil.BatchResult batchResult, final int nodePropertyCount, final NodeCounts countsForAllNodes, final Map<String, NodeCounts> countsByNode,
			long timestamp, long timestampNanos, BatchInserter batchInserter, ImportToGraphSettings settings, ReadPortRunnable readEntityPortRunnable,
			RowCollection stpIdVsId, String userName, long nextNodeId, boolean trustEntitiesAreNew) throws StageException {
		boolean nodeIdIsStpId = settings.isNodeIdIsStpId();
		String nodeIdField = settings.getNodeIdField();
		String nodeTypeField = settings.getNodeTypeField();
		UpdateProperties updateEntities = settings.getUpdateEntities();
		Map<String, String> nodePropertyNames = settings.getNodePropertyNames();
		Map<String, PropertyIndexType> nodePropertyIndexes = settings.getNodePropertyIndexes();
		// Only an EXACT index on _stp_id makes key comparisons case-sensitive. Otherwise
		// "Person:Ann" followed by "person:ann" counts as a duplicate.
		boolean nodeIdIsExact = nodePropertyIndexes.get("_stp_id") == PropertyIndexType.EXACT;
		Map<String, Object> properties = new HashMap<>();
		Iterator<DataMap> nodesIterator = readEntityPortRunnable.elementsIterator;
		// The empty string sorts below every key, and each key contains a colon, so the first row
		// always passes the order check.
		String lastStpId = "";
		batchResult.portBeingRead = context.getInputPortName(0);

		nodesIterator.hasNext();

		log.info(graphName + " inserting entities");
		PeriodicLogger periodicLogger = new PeriodicLogger(graphName + " inserted ", " entities");
		while (nodesIterator.hasNext()) {
			periodicLogger.log();
			context.checkCancelled();
			batchResult.recordNumber++;
			// The license is charged for each row read, including rows that are later rejected.
			license.increment("NAM");
			batchResult.dataMap = nodesIterator.next();
			DataMap dataMap = batchResult.dataMap;
			String nodeId = (String) dataMap.get(nodeIdField);
			if (nodeId == null) {
				failRecord(dataMapFactory, errorPort, batchResult, "Entity port id field is null: " + nodeIdField);
				continue;
			}
			String type;
			String name;
			String stpId;
			if (nodeIdIsStpId) {
				int delimIndex = nodeId.indexOf(':');
				if (delimIndex < 0) {
					failRecord(dataMapFactory, errorPort, batchResult, "Entity port id field has no type delimiter: " + nodeId);
					continue;
				}
				type = nodeId.substring(0, delimIndex);
				name = nodeId.substring(delimIndex + 1);
				stpId = nodeId;
			} else {
				type = (String) dataMap.get(nodeTypeField);
				if (type == null) {
					failRecord(dataMapFactory, errorPort, batchResult, "Entity port type field is null: " + nodeTypeField);
					continue;
				}
				name = nodeId;
				stpId = type + ':' + nodeId;
			}

			if (GraphStageUtils.isInvalidTypeOrLabel(type)) {
				failRecord(dataMapFactory, errorPort, batchResult, "Entity type contains invalid character" + type);
				continue;
			}
			// Rows must arrive in ascending key order. An equal key rejects the row, while a lower
			// key aborts the whole stage. For example, "A:c" followed by "A:b" throws.
			int idCompareResult = nodeIdIsExact ? lastStpId.compareTo(stpId) : lastStpId.compareToIgnoreCase(stpId);
			if (idCompareResult == 0) {
				failRecord(dataMapFactory, errorPort, batchResult, "Entity is duplicated: " + stpId);
				continue;
			}
			if (idCompareResult > 0) {
				throw new StageException("Entities are out of sequence. Type:ID for entity " + lastStpId + " > " + stpId);
			}

			Long existingEntityId = null;
			if (!trustEntitiesAreNew) {
				// The id is present only when the reader found this entity in the graph. Under
				// UNLESS_NULL_INPUT or NEVER_WITH_EMPTY_DATA, a row with all properties empty is
				// rejected and does not update the entity.
				Long id = (Long) dataMap.get(STP_NEO_ID);
				if (id != null) {
					if ((updateEntities == UpdateProperties.UNLESS_NULL_INPUT || updateEntities == UpdateProperties.NEVER_WITH_EMPTY_DATA)
							&& isAllNull(nodePropertyNames, dataMap)) {
						failRecord(dataMapFactory, errorPort, batchResult, "No new properties for existing entity: " + stpId);
						continue;
					}
					existingEntityId = id;
				}
			}

			// The previous key advances only for accepted rows, so a rejected row does not take
			// part in the order check.
			lastStpId = stpId;
			NodeCounts countsForThisNode = getNodeCountsForThisElement(countsByNode, type, nodePropertyCount);
			final long entityId;
			if (existingEntityId == null) {
				// New node ids are handed out one by one from the starting id, which is 0 for a
				// new or cleared graph and the highest existing id plus 1 when appending.
				entityId = nextNodeId++;
				addNewEntity(batchInserter, timestamp, timestampNanos, userName, entityId, nodePropertyNames, properties, nodePropertyIndexes, dataMap, type, name,
						countsForAllNodes, countsForThisNode);
			} else {
				entityId = existingEntityId;
				updateExistingEntity(batchInserter, entityId, updateEntities, nodePropertyNames, properties, nodePropertyIndexes, dataMap, countsForAllNodes,
						countsForThisNode);
			}
			DataMap create = dataMapFactory.create();
			create.put("_stp_id", stpId);
			create.put("ID", entityId);
			stpIdVsId.add(create);
		}
		log.info(graphName + " finished inserting entities");
	}

	/**
	 * Builds the property map for one new node and creates it with the given id and the type as
	 * its label. The counts are raised for the node and for each non-empty property.
	 */
	private static void addNewEntity(BatchInserter batchInserter, long timestamp, long timestampNanos, String userName, long entityId,
			Map<String, String> nodePropertyNames, Map<String, Object> properties, Map<String, PropertyIndexType> nodePropertyIndexes, DataMap dataMap, String type,
			String name, NodeCounts countsForAllNodes, NodeCounts countsForThisNode) {
		countsForAllNodes.count++;
		countsForThisNode.count++;
		properties.clear();
		int propertyIndex = 0;
		for (Map.Entry<String, String> entry : nodePropertyNames.entrySet()) {
			String fieldName = entry.getKey();
			Object value = NeoUtils.convertPropertyValueToPrimitiveType(fieldName, dataMap.get(fieldName));
			// Null values and empty strings are not stored and not counted as properties.
			if (value != null && (!(value instanceof String) || !value.equals(""))) {
				String property = entry.getValue();
				properties.put(property, value);
				// A non-null index value from NeoUtils is stored next to the property as
				// _stp_index_ plus the property name.
				Object indexValue = NeoUtils.getNodeIndexValue(nodePropertyIndexes.get(property), value);
				if (indexValue != null) {
					properties.put("_stp_index_" + property, indexValue);
				}
				countsForAllNodes.propertyCounts[propertyIndex]++;
				countsForThisNode.propertyCounts[propertyIndex]++;
			}
			propertyIndex++;
		}
		// _stp_label holds the entity's name without its type. Existing nodes are found by this
		// property together with the type label.
		properties.put("_stp_label", name);
		if (GraphAuditEventManager.maintainingHistory()) {
			properties.put("_stp_timestamp_start", timestamp);
			properties.put("_stp_timestamp_nanos_start", timestampNanos);
			properties.put("_stp_user", userName);
		}
		batchInserter.createNode(entityId, properties, Label.label(type));
	}

	/**
	 * Merges one row into an existing node. An empty input removes the property and its
	 * _stp_index_ companion unless the mode is NEVER_WITH_EMPTY_DATA or NEVER_OVERWRITE. A
	 * different non-empty value is written unless the mode is NEVER_OVERWRITE and a value is
	 * already stored.
	 */
	private static void updateExistingEntity(BatchInserter batchInserter, long entityId, UpdateProperties updateEntities, Map<String, String> nodePropertyNames,
			Map<String, Object> properties, Map<String, PropertyIndexType> nodePropertyIndexes, DataMap dataMap, NodeCounts countsForAllNodes,
			NodeCounts countsForThisNode) {
		properties.clear();
		// The local copy of the node's properties decides presence and old values. It is also kept
		// in step with each write to the inserter.
		properties.putAll(batchInserter.getNodeProperties(entityId));
		int propertyIndex = 0;
		for (Map.Entry<String, String> entry : nodePropertyNames.entrySet()) {
			String field = entry.getKey();
			String property = entry.getValue();
			Object newValue = NeoUtils.convertPropertyValueToPrimitiveType(field, dataMap.get(field));
			boolean inputIsEmpty = (newValue == null || (newValue instanceof String && newValue.equals("")));
			String indexedPropertyName = "_stp_index_" + property;
			if (inputIsEmpty && updateEntities != UpdateProperties.NEVER_WITH_EMPTY_DATA && updateEntities != UpdateProperties.NEVER_OVERWRITE) {
				if (properties.containsKey(property)) {
					properties.remove(property);
					batchInserter.removeNodeProperty(entityId, property);
					if (properties.containsKey(indexedPropertyName)) {
						properties.remove(indexedPropertyName);
						batchInserter.removeNodeProperty(entityId, indexedPropertyName);
					}
					countsForAllNodes.propertyCounts[propertyIndex]--;
					countsForThisNode.propertyCounts[propertyIndex]--;
				}
			} else if (!inputIsEmpty) {
				Object oldValue = properties.get(property);
				// For example, an old value "x" and a new value "y" under NEVER_OVERWRITE keep
				// "x", while a missing old value is always set. Counts rise only in that case,
				// because replacing a value leaves the count unchanged.
				if (!newValue.equals(oldValue) && (oldValue == null || updateEntities != UpdateProperties.NEVER_OVERWRITE)) {
					properties.put(entry.getValue(), newValue);
					batchInserter.setNodeProperty(entityId, property, newValue);
					Object indexValue = NeoUtils.getNodeIndexValue(nodePropertyIndexes.get(property), newValue);
					if (indexValue != null) {
						properties.put(indexedPropertyName, indexValue);
						batchInserter.setNodeProperty(entityId, indexedPropertyName, indexValue);
					}
					if (oldValue == null) {
						countsForAllNodes.propertyCounts[propertyIndex]++;
						countsForThisNode.propertyCounts[propertyIndex]++;
					}
				}
			}
			propertyIndex++;
		}
	}

	/**
	 * Walks relationship rows in source, target, label and edge-id order. It rejects malformed
	 * rows, duplicates and self-references, merge-joins each source with the entity records, and
	 * then creates a relationship or updates one with the same type, end node and edge key.
	 */
	private static void joinRelationshipSourcesAndInsert(String graphName, CallableStageContext context, String userName, OutputPort errorPort,
			DataMapFactory dataMapFactory, License license, ImportToGraphSettings settings, StageUtil.BatchResult batchResult, int edgePropertyCount,
			EdgeCounts countsForAllEdges, Map<String, EdgeCounts> countsByEdge, long timestamp, long timestampNanos, BatchInserter batchInserter,
			RowCollection stpIdVsId, RowSorter relationshipSorter, boolean appending, boolean trustRelationshipsAreNew) throws StageException, GraphException {
		String edgeLabelField = settings.getEdgeLabelField();
		String edgeIdField = settings.getEdgeIdField();
		boolean sourceIdIsStpId = settings.isSourceIdIsStpId();
		String sourceIdField = settings.getEdgeSourceIdField();
		String sourceTypeField = settings.getEdgeSourceTypeField();
		UpdateProperties updateRelationships = settings.getUpdateRelationships();
		Map<String, PropertyIndexType> nodePropertyIndexes = settings.getNodePropertyIndexes();
		// Case sensitivity follows the EXACT index on _stp_id, as it does for entities.
		boolean nodeIdIsExact = nodePropertyIndexes.get("_stp_id") == PropertyIndexType.EXACT;
		Map<String, String> edgePropertyNames = settings.getEdgePropertyNames();
		Map<String, Object> properties = new HashMap<>();
		Iterator<DataMap> relationshipIterator = relationshipSorter.getRowIterator();
		Iterator<DataMap> stpIdVsIdIterator = stpIdVsId.iterator();

		String lastSourceStpId = "";
		String lastTargetStpId = "";
		String lastLabel = "";
		String lastUniqueId = "";

		batchResult.portBeingRead = context.getInputPortName(1);
		batchResult.recordNumber = 0;

		IndexRecord leftRecord = read(stpIdVsIdIterator);

		relationshipIterator.hasNext();

		log.info(graphName + " joining relationship sources and inserting");
		PeriodicLogger periodicLogger = new PeriodicLogger(graphName + " joined ", " sources");
		while (relationshipIterator.hasNext()) {
			periodicLogger.log();
			context.checkCancelled();
			batchResult.recordNumber++;
			license.increment("NAM");
			batchResult.dataMap = relationshipIterator.next();
			DataMap dataMap = batchResult.dataMap;

			String edgeLabel = (String) dataMap.get(edgeLabelField);
			if (edgeLabel == null) {
				failRecord(dataMapFactory, errorPort, batchResult, "Relationship port label field is null: " + edgeLabelField);
				continue;
			}
			if (GraphStageUtils.isInvalidTypeOrLabel(edgeLabel)) {
				failRecord(dataMapFactory, errorPort, batchResult, "Relationship label field contains invalid character " + edgeLabel);
				continue;
			}

			String sourceId = (String) dataMap.get(sourceIdField);
			if (sourceId == null) {
				failRecord(dataMapFactory, errorPort, batchResult, "Source port id field is null: " + sourceIdField);
				continue;
			}
			String sourceType;
			String sourceStpId;
			if (sourceIdIsStpId) {
				int delimIndex = sourceId.indexOf(':');
				if (delimIndex < 0) {
					failRecord(dataMapFactory, errorPort, batchResult, "Source port id field has no type delimiter: " + sourceId);
					continue;
				}
				sourceType = sourceId.substring(0, delimIndex);
				sourceStpId = sourceId;
			} else {
				sourceType = (String) dataMap.get(sourceTypeField);
				if (sourceType == null) {
					failRecord(dataMapFactory, errorPort, batchResult, "Source port type field is null: " + sourceTypeField);
					continue;
				}
				sourceStpId = sourceType + ':' + sourceId;
			}
			if (GraphStageUtils.isInvalidTypeOrLabel(sourceType)) {
				failRecord(dataMapFactory, errorPort, batchResult, "Source port type contains invalid character: " + sourceType);
				continue;
			}

			Object o = edgeIdField == null ? null : dataMap.get(edgeIdField);
			// The edge key is "" when no edge-id field is configured or the value is null. Such
			// relationships store no _stp_id and match only other relationships without one.
			String edgeKey = o == null ? "" : String.valueOf(o);

			String targetStpId = (String) dataMap.get(STP_TARGET_STP_ID);
			// The target key always contains a colon here, because every row in the sorter got
			// this key from the target join.
			String targetType = targetStpId.substring(0, targetStpId.indexOf(":"));

			if (nodeIdIsExact ? sourceStpId.equals(targetStpId) : sourceStpId.equalsIgnoreCase(targetStpId)) {
				failRecord(dataMapFactory, errorPort, batchResult, "Entity self-reference: " + sourceStpId);
				continue;
			}

			// Duplicates and order are checked only against the previous row, and only when the
			// source, the target and the label are all equal. Only then is the edge key compared,
			// and a lower key aborts the stage, for example "7" followed by "5".
			int sourceIdCompareResult = nodeIdIsExact ? lastSourceStpId.compareTo(sourceStpId) : lastSourceStpId.compareToIgnoreCase(sourceStpId);
			if (sourceIdCompareResult == 0) {
				int targetIdCompareResult = nodeIdIsExact ? lastTargetStpId.compareTo(targetStpId) : lastTargetStpId.compareToIgnoreCase(targetStpId);
				if (targetIdCompareResult == 0) {
					int labelCompareResult = lastLabel.compareTo(edgeLabel);
					if (labelCompareResult == 0) {
						int uniqueIdCompareResult = lastUniqueId.compareTo(edgeKey);
						if (uniqueIdCompareResult > 0) {
							throw new StageException("Relationships are out of sequence. Unique ID  " + lastUniqueId + " > " + edgeKey);
						}
						if (uniqueIdCompareResult == 0) {
							failRecord(dataMapFactory, errorPort, batchResult, "Relationship is duplicated: " + edgeToString(sourceStpId, edgeLabel, edgeKey, targetStpId));
							continue;
						}
					}
				}
			}
			// The previous-row values advance before the source join, so a row rejected later for
			// an undefined source still counts as the previous row.
			lastSourceStpId = sourceStpId;
			lastTargetStpId = targetStpId;
			lastLabel = edgeLabel;
			lastUniqueId = edgeKey;

			Long sourceIdLong = null;
			boolean found;
			// The same forward-only merge as in the target join, now against sources, which is why
			// the rows had to be re-sorted by source.
			do {
				found = false;
				if (leftRecord != null) {
					int compareTo = leftRecord.stpId.compareTo(sourceStpId);
					if (compareTo == 0) {
						sourceIdLong = leftRecord.id;
						break;
					}
					if (compareTo < 0) {
						leftRecord = read(stpIdVsIdIterator);
						found = true;
					}
				}
			} while (found);
			if (sourceIdLong == null) {
				if (appending) {
					// An unmatched source may still exist in the graph when appending. The reader
					// attached its node id, and without it the row is rejected.
					sourceIdLong = (Long) dataMap.get(STP_NEO_SOURCE_ID);
				}
				if (sourceIdLong == null) {
					failRecord(dataMapFactory, errorPort, batchResult, "Source entity undefined: " + sourceStpId);
					continue;
				}
			}
			Long targetIdLong = (Long) dataMap.get(STP_TARGET_ID);

			// Update or create relationship
			RelationshipType relationshipType = RelationshipType.withName(edgeLabel);
			Long existingRelationshipId = null;
			if (!trustRelationshipsAreNew) {
				boolean failedRecord = false;
				// Scans the source node's relationships for the same type name, the same end node
				// and the same _stp_id, where a missing key counts as "". When all properties are
				// empty under UNLESS_NULL_INPUT or NEVER_WITH_EMPTY_DATA, the row is rejected
				// instead of updating.
				for (BatchRelationship relationship : batchInserter.getRelationships(sourceIdLong)) {
					RelationshipType type = relationship.getType();
					if (!relationshipType.name().equals(type.name())) {
						continue;
					}
					long endNode = relationship.getEndNode();
					if (endNode != targetIdLong) {
						continue;
					}
					Map<String, Object> relationshipProperties = batchInserter.getRelationshipProperties(relationship.getId());
					String relationshipKey = (String) relationshipProperties.get("_stp_id");
					relationshipKey = relationshipKey == null ? "" : relationshipKey;
					if (!relationshipKey.equals(edgeKey)) {
						continue;
					}
					if ((updateRelationships == UpdateProperties.UNLESS_NULL_INPUT || updateRelationships == UpdateProperties.NEVER_WITH_EMPTY_DATA)
							&& isAllNull(edgePropertyNames, dataMap)) {
						failRecord(dataMapFactory, errorPort, batchResult, "No new properties for existing relationship: " + edgeToString(sourceStpId,
								edgeLabel, edgeKey, targetStpId));
						failedRecord = true;
						break;
					}
					existingRelationshipId = relationship.getId();
				}
				if (failedRecord) {
					continue;
				}
			}
			EdgeCounts countsForThisEdge = getEdgeCountsForThisElement(countsByEdge, edgeLabel, edgePropertyCount);
			if (existingRelationshipId == null) {
				addNewRelationship(batchInserter, timestamp, timestampNanos, userName, edgePropertyNames, properties, dataMap, sourceType, edgeKey, targetType,
						sourceIdLong, targetIdLong, relationshipType, countsForAllEdges, countsForThisEdge);
			} else {
				updateExistingRelationship(batchInserter, existingRelationshipId, updateRelationships, edgePropertyNames, properties, dataMap, countsForAllEdges,
						countsForThisEdge);
			}
		}
		log.info(graphName + " finished joining sources and inserting");
	}

	/**
	 * Creates one relationship and counts it in the totals, in its label's counts and in the
	 * label's source-type to target-type pair count, along with each non-empty property.
	 */
	private static void addNewRelationship(BatchInserter batchInserter, long timestamp, long timestampNanos, String userName, Map<String, String> edgePropertyNames,
			Map<String, Object> properties, DataMap dataMap, String sourceType, String edgeKey, String targetType, Long sourceIdLong, Long targetIdLong,
			RelationshipType relationshipType, EdgeCounts countsForAllEdges, EdgeCounts countsForThisEdge) {
		countsForAllEdges.count++;
		countsForThisEdge.count++;
		countsForThisEdge.addEdge(sourceType, targetType);
		properties.clear();
		int propertyIndex = 0;
		for (Map.Entry<String, String> entry : edgePropertyNames.entrySet()) {
			String fieldName = entry.getKey();
			Object value = NeoUtils.convertPropertyValueToPrimitiveType(fieldName, dataMap.get(fieldName));
			if (value != null && (!(value instanceof String) || !value.equals(""))) {
				properties.put(entry.getValue(), value);
				countsForAllEdges.propertyCounts[propertyIndex]++;
				countsForThisEdge.propertyCounts[propertyIndex]++;
			}
			propertyIndex++;
		}
		// A non-empty edge key is stored as _stp_id. That property is how later loads that append
		// find this relationship again.
		if (!edgeKey.equals("")) {
			properties.put("_stp_id", edgeKey);
		}
		if (GraphAuditEventManager.maintainingHistory()) {
			properties.put("_stp_timestamp_start", timestamp);
			properties.put("_stp_timestamp_nanos_start", timestampNanos);
			properties.put("_stp_user", userName);
		}
		batchInserter.createRelationship(sourceIdLong, targetIdLong, relationshipType, properties);
	}

	/**
	 * Applies the same empty-input and overwrite rules as updateExistingEntity, but relationship
	 * properties have no _stp_index_ companions. The loaded map serves only for checking presence
	 * and old values.
	 */
	private static void updateExistingRelationship(BatchInserter batchInserter, Long relationshipId, UpdateProperties updateRelationships,
			Map<String, String> edgePropertyNames, Map<String, Object> properties, DataMap dataMap, EdgeCounts countsForAllEdges, EdgeCounts countsForThisEdge) {
		properties.clear();
		properties.putAll(batchInserter.getRelationshipProperties(relationshipId));

		int propertyIndex = 0;
		for (Map.Entry<String, String> entry : edgePropertyNames.entrySet()) {
			String field = entry.getKey();
			String property = entry.getValue();
			Object newValue = NeoUtils.convertPropertyValueToPrimitiveType(field, dataMap.get(field));
			boolean inputIsEmpty = (newValue == null || (newValue instanceof String && newValue.equals("")));
			if (inputIsEmpty && updateRelationships != UpdateProperties.NEVER_WITH_EMPTY_DATA && updateRelationships != UpdateProperties.NEVER_OVERWRITE) {
				if (properties.containsKey(property)) {
					batchInserter.removeRelationshipProperty(relationshipId, property);
					countsForAllEdges.propertyCounts[propertyIndex]--;
					countsForThisEdge.propertyCounts[propertyIndex]--;
				}
			} else if (!inputIsEmpty) {
				Object oldValue = properties.get(property);
				if (!newValue.equals(oldValue) && (oldValue == null || updateRelationships != UpdateProperties.NEVER_OVERWRITE)) {
					batchInserter.setRelationshipProperty(relationshipId, property, newValue);
					if (oldValue == null) {
						countsForAllEdges.propertyCounts[propertyIndex]++;
						countsForThisEdge.propertyCounts[propertyIndex]++;
					}
				}
			}
			propertyIndex++;
		}
	}

	/**
	 * Returns true when every mapped field converts to null or an empty string. It is used for
	 * both entity and relationship fields.
	 */
	private static boolean isAllNull(Map<String, String> nodePropertyNames, DataMap dataMap) {
		boolean allNull = true;
		for (Map.Entry<String, String> entry : nodePropertyNames.entrySet()) {
			String fieldName = entry.getKey();
			Object value = NeoUtils.convertPropertyValueToPrimitiveType(fieldName, dataMap.get(fieldName));
			if (value != null && (!(value instanceof String) || !value.equals(""))) {
				allNull = false;
				break;
			}

		}
		return allNull;
	}

	/**
	 * For example, it gives "A:1->KNOWS:7->B:2" with an edge key and "A:1->KNOWS->B:2" without
	 * one.
	 */
	private static String edgeToString(String sourceStpId, String edgeLabel, String edgeKey, String targetStpId) {
		return sourceStpId + "->" + ("".equals(edgeKey) ? edgeLabel : edgeLabel + ':' + edgeKey) + "->" + targetStpId;
	}

	/**
	 * Copies the current row, adds a Reason field, strips the working keys and writes the copy to
	 * the error port. The original row is left unchanged.
	 */
	private static void failRecord(DataMapFactory dataMapFactory, OutputPort errorPort, StageUtil.BatchResult batchResult, String reason) {
		if (log.isDebugEnabled()) {
			log.debug("Malformed record at port " + batchResult.portBeingRead + ", record " + batchResult.recordNumber + ": " + reason);
		}
		if (errorPort != null) {
			DataMap outputMap = dataMapFactory.create(batchResult.dataMap);
			outputMap.put("Reason", reason);

			outputMap.remove(ImportToGraphStage.STP_TARGET_ID);
			outputMap.remove(ImportToGraphStage.STP_TARGET_STP_ID);
			outputMap.remove(ImportToGraphStage.STP_NEO_ID);
			outputMap.remove(ImportToGraphStage.STP_NEO_SOURCE_ID);
			outputMap.remove(ImportToGraphStage.STP_NEO_TARGET_ID);

			errorPort.write(outputMap);
		}
	}

	/**
	 * Creates the counts for a type the first time it is seen, so new types get zeroed arrays of
	 * the right size.
	 */
	private static NodeCounts getNodeCountsForThisElement(Map<String, NodeCounts> propertyCountsByElement, String type, int propertyCount) {
		NodeCounts propertyCountsForThisNode = propertyCountsByElement.get(type);
		if (propertyCountsForThisNode == null) {
			propertyCountsByElement.put(type, propertyCountsForThisNode = new NodeCounts(propertyCount));
		}
		return propertyCountsForThisNode;
	}

	private static EdgeCounts getEdgeCountsForThisElement(Map<String, EdgeCounts> countsByElement, String label, int propertyCount) {
		EdgeCounts countsForThisEdge = countsByElement.get(label);
		if (countsForThisEdge == null) {
			countsByElement.put(label, countsForThisEdge = new EdgeCounts(propertyCount));
		}
		return countsForThisEdge;
	}

	private static ImportToGraphSettings getSettings(StageContext context) {
		return (ImportToGraphSettings) context.getSettings();
	}

	/**
	 * Rebuilds the graph metadata from the final counts in a batch transaction. metadataImpl
	 * receives the full counts, while newMetadataTypes receives only the properties, types, labels
	 * and pairs that the stored metadata lacked. Failures are recorded in exceptionMessage, except
	 * a failed borrow, which throws the first recorded exception at once.
	 */
	private static void updateMetadata(ImportToGraphSettings settings, String graphName, GraphMetadataImpl startingMetadata, NodeCounts countsForAllNodes,
			EdgeCounts countsForAllEdges, Map<String, NodeCounts> countsByNode, Map<String, EdgeCounts> countsByEdge, ExceptionMessage exceptionMessage,
			long timestamp, long timestampNanos, GraphEngine graphEngine) throws StageException {
		log.info(graphName + " updating metadata");
		Graph graph = null;
		try {
			graph = graphEngine.borrowGraph(graphName, false, false, GraphEngine.AccessMode.LOCK_WRITE);
		} catch (GraphException e2) {
			exceptionMessage.addException(e2, "Exception borrowing graph for metadata update: ");
			exceptionMessage.checkException();
		}
		assert graph != null;
		try {
			((BatchTxGraph) graph).startBatch();
			GraphMetadataManager graphMetadataManager = graphEngine.getGraphMetadataManager(graphName);
			// When the starting metadata has no node properties, the metadata manager's current
			// schema is used. Otherwise a GraphMetadataImpl is built from the starting metadata.
			GraphMetadataImpl metadataImpl = startingMetadata.getNodeProperties().isEmpty() ? (GraphMetadataImpl) graphMetadataManager.getGraphSchema()
					: new GraphMetadataImpl(startingMetadata);
			metadataImpl.setStartTimeStamp(timestamp);
			metadataImpl.setStartTimeStampNanos(timestampNanos);
			metadataImpl.setNodeCount(countsForAllNodes.count);
			metadataImpl.setEdgeCount(countsForAllEdges.count);
			GraphMetadataImpl newMetadataTypes = new GraphMetadataImpl(startingMetadata);
			long[] propertyCounts = countsForAllNodes.propertyCounts;
			Map<String, Field> nodeFields = settings.getPort0Fields();
			int propertyIndex = 0;
			Map<String, PropertyIndexType> nodePropertyIndexes = settings.getNodePropertyIndexes();
			for (Map.Entry<String, String> entry : settings.getNodePropertyNames().entrySet()) {
				String propertyName = entry.getValue();
				String fieldName = entry.getKey();
				Field nodeField = nodeFields.get(fieldName);
				// Each configured node property must have a matching port-0 field, because its
				// simpleType becomes the property's stored type.
				String fieldType = nodeField.simpleType;
				PropertyIndexType propertyIndexType = nodePropertyIndexes.get(propertyName);
				// Properties without a configured index are stored with NONE.
				propertyIndexType = (propertyIndexType == null ? PropertyIndexType.NONE : propertyIndexType);
				long propertyCount = propertyCounts[propertyIndex];
				TypedGraphPropertyImpl typedGraphProperty = new TypedGraphPropertyImpl(propertyName, fieldType, propertyIndexType, propertyCount);
				if (!metadataImpl.getNodeProperties().containsKey(propertyName)) {
					newMetadataTypes.getNodeProperties().put(propertyName, typedGraphProperty);
				}
				metadataImpl.getNodeProperties().put(propertyName, typedGraphProperty);
				propertyIndex++;
			}
			propertyCounts = countsForAllEdges.propertyCounts;
			Map<String, Field> edgeFields = settings.getPort1Fields();
			propertyIndex = 0;
			for (Map.Entry<String, String> entry : settings.getEdgePropertyNames().entrySet()) {
				String propertyName = entry.getValue();
				String fieldType = edgeFields.get(entry.getKey()).simpleType;
				long propertyCount = propertyCounts[propertyIndex];
				TypedGraphPropertyImpl typedGraphProperty = new TypedGraphPropertyImpl(propertyName, fieldType, propertyCount);
				if (!metadataImpl.getEdgeProperties().containsKey(propertyName)) {
					newMetadataTypes.getEdgeProperties().put(propertyName, typedGraphProperty);
				}
				metadataImpl.getEdgeProperties().put(propertyName, typedGraphProperty);
				propertyIndex++;
			}
			for (Map.Entry<String, NodeCounts> entry : countsByNode.entrySet()) {
				NodeCounts nodeCounts;
				String type = entry.getKey();
				nodeCounts = entry.getValue();
				propertyCounts = nodeCounts.propertyCounts;
				NodeTypeImpl nodeType = metadataImpl.getNodeTypes().get(type);
				NodeTypeImpl newNodeType = null;
				// A type first seen in this load is added to both metadata objects, with the full
				// one starting at a count of 0 and empty maps.
				if (nodeType == null) {
					newMetadataTypes.getNodeTypes().put(type, newNodeType = new NodeTypeImpl(type));
					metadataImpl.getNodeTypes().put(type, nodeType = new NodeTypeImpl(type, 0, new HashMap<>(), new HashMap<>()));
				}
				nodeType.setCount(nodeCounts.count);
				propertyIndex = 0;
				for (Map.Entry<String, String> propertyEntry : settings.getNodePropertyNames().entrySet()) {
					long propertyCount = propertyCounts[propertyIndex];
					String propertyName = propertyEntry.getValue();
					boolean nodeTypeHasProperty = nodeType.getProperties().containsKey(propertyName);
					// A property is recorded on a type only when this type has values for it or
					// already lists it. For example, a count of 0 for a property the type never
					// had adds nothing.
					if (propertyCount > 0 || nodeTypeHasProperty) {
						if (!nodeTypeHasProperty) {
							if (newNodeType == null) {
								newNodeType = newMetadataTypes.getNodeTypes().get(nodeType.getType());
								if (newNodeType == null) {
									newNodeType = new NodeTypeImpl(nodeType.getType(), 0, new HashMap<>(), nodeType.getExtraData());
									newMetadataTypes.getNodeTypes().put(type, newNodeType);
								}
							}
							newNodeType.setProperty(propertyName, propertyCount);
						}
						nodeType.setProperty(propertyName, propertyCount);
					}
					propertyIndex++;
				}
			}
			for (Map.Entry<String, EdgeCounts> entry : countsByEdge.entrySet()) {
				EdgeCounts edgeCounts;
				String label = entry.getKey();
				edgeCounts = entry.getValue();
				propertyCounts = edgeCounts.propertyCounts;
				EdgeLabelImpl edgeLabel = metadataImpl.getEdgeLabels().get(label);
				EdgeLabelImpl newEdgeLabel = null;
				if (edgeLabel == null) {
					newMetadataTypes.getEdgeLabels().put(label, newEdgeLabel = new EdgeLabelImpl(label));
					metadataImpl.getEdgeLabels().put(label, edgeLabel = new EdgeLabelImpl(label));
					edgeLabel.setExtraData(new HashMap<>());
				}
				edgeLabel.setCount(edgeCounts.count);
				for (Map.Entry<String, Map<String, CountContainer>> pairEntry : edgeCounts.pairs.entrySet()) {
					String sourceType = pairEntry.getKey();
					for (Map.Entry<String, CountContainer> targetEntry : pairEntry.getValue().entrySet()) {
						String targetType = targetEntry.getKey();
						CountContainer pairCount = targetEntry.getValue();
						// A pair that is already known only gets its count replaced. A new pair is
						// added to both objects, creating the entry for the new label on first
						// use.
						if (edgeLabel.hasPair(sourceType, targetType)) {
							edgeLabel.setToNode(sourceType, targetType, pairCount.count);
							continue;
						}
						if (newEdgeLabel == null) {
							newEdgeLabel = new EdgeLabelImpl(edgeLabel.getLabel(), 0, new HashMap<>(), new HashMap<>(),
									edgeLabel.getExtraData());
							newMetadataTypes.getEdgeLabels().put(edgeLabel.getLabel(), newEdgeLabel);
						}
						newEdgeLabel.setToNode(sourceType, targetType, pairCount.count);
						edgeLabel.setToNode(sourceType, targetType, pairCount.count);
					}
				}
				propertyIndex = 0;
				for (Map.Entry<String, String> propertyEntry : settings.getEdgePropertyNames().entrySet()) {
					long propertyCount = propertyCounts[propertyIndex];
					String propertyName = propertyEntry.getValue();
					boolean edgeLabelHasProperty = edgeLabel.getProperties().containsKey(propertyName);
					if (propertyCount > 0 || edgeLabelHasProperty) {
						if (!edgeLabelHasProperty) {
							if (newEdgeLabel == null) {
								newEdgeLabel = newMetadataTypes.getEdgeLabels().get(label);
								if (newEdgeLabel == null) {
									newEdgeLabel = new EdgeLabelImpl(edgeLabel.getLabel(), 0, new HashMap<>(), new HashMap<>(),
											edgeLabel.getExtraData());
									newMetadataTypes.getEdgeLabels().put(edgeLabel.getLabel(), newEdgeLabel);
								}
							}
							newEdgeLabel.setProperty(propertyName, propertyCount);
						}
						edgeLabel.setProperty(propertyName, propertyCount);
					}
					propertyIndex++;
				}
			}

			// Both objects are reconciled and stored with the new schema timestamp before the
			// batch is finished. The counts are then reset from the full metadata, and a new batch
			// is opened before the graph is returned.
			metadataImpl.reconcileProperties();
			newMetadataTypes.reconcileProperties();
			graphMetadataManager.setNewSchemaTimestamp(timestamp, timestampNanos);
			graphMetadataManager.setMetadataTypes(newMetadataTypes);
			graphMetadataManager.setNodeIndexTypes();
			((BatchTxGraph) graph).finish();
			graphMetadataManager.resetCounts(metadataImpl);
			((BatchTxGraph) graph).startBatch();
		} catch (RuntimeException e1) {
			((BatchTxGraph) graph).failTx(e1);
			exceptionMessage.addException(e1, "Exception updating model metadata: ");
		} finally {
			try {
				graphEngine.returnGraph(graph);
			} catch (Exception e) {
				exceptionMessage.addException(e, "Exception returning model after updating metadata: ");
			}
		}
	}

	/**
	 * Sorts relationships by source type, source id, target type, target id, label and then the
	 * optional edge id. This is the order the source join's duplicate and sequence checks expect.
	 */
	private static RowSorter newRelationshipSorter(RowSorterFactory relationshipPortSortFactory, ImportToGraphSettings settings) {
		String edgeLabelField = settings.getEdgeLabelField();
		String edgeIdField = settings.getEdgeIdField();
		String sourceIdField = settings.getEdgeSourceIdField();
		String sourceTypeField = settings.getEdgeSourceTypeField();
		String targetIdField = settings.getEdgeTargetIdField();
		String targetTypeField = settings.getEdgeTargetTypeField();
		List<SortColumn> sortColumns = new ArrayList<>();
		sortColumns.add(newSortField(sourceTypeField));
		sortColumns.add(newSortField(sourceIdField));
		sortColumns.add(newSortField(targetTypeField));
		sortColumns.add(newSortField(targetIdField));
		sortColumns.add(newSortField(edgeLabelField));
		if (edgeIdField != null) {
			sortColumns.add(newSortField(edgeIdField));
		}
		return relationshipPortSortFactory.create(sortColumns);
	}

	/**
	 * Every sort column in this stage is built here with the same order and type settings. Only
	 * the field name differs.
	 */
	private static SortColumn newSortField(String fieldName) {
		SortColumn sortColumn = new SortColumn();
		sortColumn.setName(fieldName);
		sortColumn.setOrder(1);
		sortColumn.setType(0);
		return sortColumn;
	}

	/**
	 * Returns null once the iterator is used up. The merge loops read null as "no more entities",
	 * so every later key goes unmatched.
	 */
	private static IndexRecord read(Iterator<DataMap> recordIterator) {
		if (recordIterator.hasNext()) {
			DataMap next = recordIterator.next();
			return new IndexRecord((String) next.get("_stp_id"), (Long) next.get("ID"));
		}
		return null;
	}

	/**
	 * One entry of the entity collection: the type:id key and the node id assigned to it.
	 */
	private static class IndexRecord {
		private final String stpId;
		private final long id;

		IndexRecord(String stpId, long id) {
			this.stpId = stpId;
			this.id = id;
		}

		@Override
		public String toString() {
			return "" + stpId + '[' + id + ']';
		}
	}

	/**
	 * Running counts for one relationship label or for all of them. pairs maps source type to
	 * target type to the number of relationships between them.
	 */
	private static class EdgeCounts {
		long count;
		final long[] propertyCounts;
		final Map<String, Map<String, CountContainer>> pairs = new HashMap<>();

		private EdgeCounts(int arraySize) {
			propertyCounts = new long[arraySize];
		}

		/**
		 * Adds one relationship to the count for its source-type and target-type pair, creating
		 * the inner map and the counter on first use.
		 */
		private void addEdge(String sourceType, String targetType) {
			Map<String, CountContainer> targets = pairs.computeIfAbsent(sourceType, k -> new HashMap<>());
			CountContainer countContainer = targets.get(targetType);
			if (countContainer == null) {
				targets.put(targetType, countContainer = new CountContainer());
			}
			countContainer.count++;
		}

		@Override
		public String toString() {
			return "" + count + " " + Arrays.toString(propertyCounts);
		}
	}

	/**
	 * A mutable counter, so pair counts can be raised in place inside the nested maps.
	 */
	private static class CountContainer {
		long count;

		CountContainer() {
		}

		CountContainer(Long count) {
			this.count = count;
		}

		@Override
		public String toString() {
			return String.valueOf(count);
		}
	}

	/**
	 * Running counts for one entity type or for all of them. propertyCounts follows the order of
	 * the configured property names.
	 */
	private static class NodeCounts {
		long count;
		final long[] propertyCounts;

		private NodeCounts(int arraySize) {
			propertyCounts = new long[arraySize];
		}

		@Override
		public String toString() {
			return "" + count + " " + Arrays.toString(propertyCounts);
		}

	}

	/**
	 * Reads one whole input port in a pool thread. It checks value sizes, attaches the node ids of
	 * existing entities when appending, and sorts the rows. The main thread reads the published
	 * iterator and exception only after Future.get returns.
	 */
	private static class ReadPortRunnable implements Runnable {
		/**
		 * Set only after sorting completes. The volatile field makes the iterator visible to the
		 * main thread.
		 */
		volatile Iterator<DataMap> elementsIterator = null;
		private final String graphName;
		private final InputPort inputPort;
		private final RowSorterFactory sortFactory;
		private final String elementIdField;
		private final String elementTypeField;
		private final String elementType;
		private final String elementTypes;
		private final GraphDatabaseService graphDatabaseService;
		/**
		 * Laid out in triples of type field, id field and internal id key, and read three at a
		 * time by lookupExistingNodes.
		 */
		private final String[] idFields;
		private final boolean appending;
		volatile StageException readStageException;
		private final ImportToGraphSettings settings;

		ReadPortRunnable(ImportToGraphSettings settings, String graphName, InputPort inputPort, RowSorterFactory sortFactory, String elementTypeField,
				String elementIdField, String elementType, String elementTypes, AutoReturningGraph graph, boolean appending, String... idFields) {
			this.graphName = graphName;
			this.inputPort = inputPort;
			this.sortFactory = sortFactory;
			this.elementTypeField = elementTypeField;
			this.elementIdField = elementIdField;
			this.elementType = elementType;
			this.elementTypes = elementTypes;

			// Decorators are unwrapped until the base graph, which gives access to the native
			// database. graphDatabaseService stays null for a graph that does not exist yet.
			Graph baseGraph = getBaseGraph(graph);
			graphDatabaseService = baseGraph == null ? null : ((NeoGraphInterface) baseGraph).getNativeGraph();
			this.idFields = idFields;
			this.appending = appending;
			this.settings = settings;
		}

		private Graph getBaseGraph(Graph graph) {
			return (graph instanceof AbstractGraphDecorator ? getBaseGraph(((AbstractGraphDecorator) graph).getBaseGraph()) : graph);
		}

		@Override
		public void run() {
			try {
				readEntityPortAndSort();
			} catch (SortException e) {
				log.error("Exception occurred while sorting " + elementType + " port data: " + ExceptionUtil.getMessage(e), e);
			} catch (StageException e) {
				readStageException = e;
				log.error(e);
			}
		}

		private void readEntityPortAndSort() throws SortException, StageException {
			String nodeIdField = settings.getNodeIdField();
			String nodeTypeField = settings.getNodeTypeField();
			log.info(graphName + " reading " + elementTypes);
			List<SortColumn> sortColumns = new ArrayList<>();
			sortColumns.add(newSortField(elementTypeField));
			sortColumns.add(newSortField(elementIdField));
			RowSorter sorter = sortFactory.create(sortColumns);
			Set<String> indexedProperties = settings.getNodePropertyIndexes().keySet();

			PeriodicLogger periodicLogger = new PeriodicLogger(graphName + " read ", " " + elementTypes);
			// The findNode calls in lookupExistingNodes run inside this read transaction. It is
			// closed in the finally block, even when the size check aborts the read.
			Transaction tx = null;
			if (graphDatabaseService != null) {
				tx = graphDatabaseService.beginTx();
			}
			try {
				DataMap dataMap;
				AtomicBoolean foundBadProperties = new AtomicBoolean(false);
				while ((dataMap = inputPort.read()) != null) {
					if (appending) {
						lookupExistingNodes(dataMap);
					}
					periodicLogger.log();
					for (Iterator<String> it = dataMap.keySet().iterator(); it.hasNext();) {
						String key = it.next();
						Object ovalue = dataMap.get(key);
						// A value is flagged when its field maps to a node property that has an
						// index entry and the value is a string over 4039 bytes in UTF-8. For
						// example, a 4040-byte value is flagged.
						boolean found = indexedProperties.contains(settings.getNodePropertyNames().get(key)) && ovalue instanceof String
								&& ovalue.toString().getBytes(Charset.forName("UTF-8")).length > 4039;
						if (found) {
							foundBadProperties.set(true);
							log.warn("INDEX PROPERTY EXCEEDS MAX LENGTH OF 4039 " + key + ", value=" + ovalue);
						}
					}
					// The name stored as _stp_label, which is the part after the colon in type:id
					// form, gets the same byte limit.
					String nodeId = (String) dataMap.get(nodeIdField);
					if (null != nodeId) {
						String name;
						if (settings.isNodeIdIsStpId()) {
							int delimIndex = nodeId.indexOf(':');
							name = nodeId.substring(delimIndex + 1);
						} else {
							name = nodeId;
						}
						if (name.getBytes(Charset.forName("UTF-8")).length > 4039) {
							log.warn("_stp_label exceeds maximum 4039");
							foundBadProperties.set(true);
						}

					}
					// The flag is never reset, so the first oversized value aborts the whole read
					// with a StageException. The main thread rethrows that exception after waiting
					// for this reader.
					if (foundBadProperties.get()) {
						log.error("INDEX PROPERTY EXCEEDS MAX LENGTH OF 4039, id value=" + dataMap.get(elementIdField));
						throw new StageException("INDEX PROPERTY EXCEEDS MAX LENGTH OF 4039");
					}
					sorter.add(dataMap);
				}
			} finally {
				if (tx != null) {
					tx.close();
				}
			}
			log.info(graphName + " finished reading " + elementTypes);
			sorter.sort();
			log.info(graphName + " finished sorting " + elementTypes);
			// Published last, so a non-null iterator means the port was fully read and sorted.
			elementsIterator = sorter.getRowIterator();
		}

		/**
		 * For each triple, the type and name are taken from the row, either from type:id form or
		 * from separate fields. Blank parts are ignored. A node found by its type label and
		 * _stp_label has its id stored under the triple's internal id key.
		 */
		private void lookupExistingNodes(DataMap dataMap) {
			for (int i = 0; i < idFields.length; i += 3) {
				String typeField = idFields[i];
				String idField = idFields[i + 1];
				String internalIdField = idFields[i + 2];
				String stpId = null;
				String type = null;
				String name = null;
				if (typeField == null) {
					stpId = (String) dataMap.get(idField);
					if (stpId != null) {
						int delim = stpId.indexOf(':');
						// Requires a colon that is not the last character. For example,
						// "Person:42" gives "Person" and "42", while "Person:" and "Person" leave
						// type null and are skipped.
						if (delim >= 0 && delim < stpId.length() - 1) {
							type = stpId.substring(0, delim);
							name = stpId.substring(delim + 1);
							if (StringUtil.isBlank(type) || StringUtil.isBlank(name)) {
								stpId = null;
							}
						}
					}
				} else {
					type = (String) dataMap.get(typeField);
					name = (String) dataMap.get(idField);
					if (!StringUtil.isBlank(type) && !StringUtil.isBlank(name)) {
						stpId = type + ':' + name;
					}
				}
				if (stpId != null && type != null) {
					Node node = graphDatabaseService.findNode(Label.label(type), "_stp_label", name);
					if (node != null) {
						dataMap.put(internalIdField, node.getId());
					}
				}
			}
		}
	}

	/**
	 * Collects the errors of one run. The first exception added keeps its message, later ones are
	 * attached to it as suppressed, and setException and setMessage replace the entry outright.
	 */
	private static class ExceptionMessage {
		private Exception exception = null;
		private String message = null;

		void addException(Exception e, String messageBase) {
			if (exception == null) {
				message = messageBase + ExceptionUtil.getMessage(e);
				exception = e;
			} else {
				exception.addSuppressed(e);
			}
		}

		/**
		 * A StageException is thrown unchanged, without the stored message. Any other exception is
		 * wrapped with the stored message.
		 */
		void checkException() throws StageException {
			if (exception != null) {
				if (exception instanceof StageException) {
					throw (StageException) exception;
				} else {
					throw new StageException(message, exception);
				}
			}
		}

		public void setException(Exception exception) {
			this.exception = exception;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}

	/**
	 * Finds the first node id free for new entities. It is 0 unless appending.
	 */
	private static class GetStartingIDRunnable implements Runnable {
		private final AutoReturningGraph graph;
		private final boolean appending;
		private long startNodeId = 0;

		GetStartingIDRunnable(AutoReturningGraph graph, boolean appending) {
			this.graph = graph;
			this.appending = appending;
		}

		/**
		 * Read only after the task's Future has completed, which makes the value from the pool
		 * thread visible.
		 */
		public long getStartNodeId() {
			return startNodeId;
		}

		@Override
		public void run() {
			if (appending) {
				GraphDatabaseAPI nativeGraph = (GraphDatabaseAPI) graph.getNativeGraph();
				try (Transaction ignored = nativeGraph.beginTx()) {
					Map<String, Object> params = new HashMap<>();
					params.put("limit", 1);
					// Asks for the single highest node id. For example, a maximum id of 41 gives a
					// starting id of 42, while an empty graph returns no row and fails.
					String cypher = "MATCH(n) WITH ID(n) AS id RETURN id ORDER BY id DESC LIMIT $limit";
					log.info(graph.getName() + " getting starting id.");
					Result result = nativeGraph.execute(cypher, params);
					if (!result.hasNext()) {
						throw new GraphException("Failed to get Starting Node Id for Append");
					}
					Map<String, Object> map = result.next();
					startNodeId = ((Long) map.get("id")) + 1;
					log.info(graph.getName() + " starting id found.");
				}

			}
		}

	}

	/**
	 * Logs progress every interval calls and widens the interval as the count grows. With the
	 * defaults it logs every 1,000,000 calls until 20,000,000, then every 10,000,000 until
	 * 200,000,000, and so on.
	 */
	private static class PeriodicLogger {
		private final String logPrefix;
		private final String logSuffix;
		private final int factorBeforeIncreasingInterval;
		private final int intervalMultiplier;
		private long interval;
		private long i;
		private long increasePoint;

		PeriodicLogger(String logPrefix, String logSuffix) {
			this(logPrefix, logSuffix, 1_000_000, 20, 10);
		}

		PeriodicLogger(String logPrefix, String logSuffix, long interval, final int factorBeforeIncreasingInterval, int intervalMultiplier) {
			this.logPrefix = logPrefix;
			this.logSuffix = logSuffix;
			this.interval = interval;
			this.factorBeforeIncreasingInterval = factorBeforeIncreasingInterval;
			this.intervalMultiplier = intervalMultiplier;
			increasePoint = interval * factorBeforeIncreasingInterval;
		}

		void log() {
			// For example, at i = 20,000,000 the line is logged and i has reached increasePoint,
			// so interval becomes 10,000,000 and increasePoint becomes 200,000,000.
			if (++i % interval == 0) {
				log.info(logPrefix + i + logSuffix);
				if (i >= increasePoint) {
					interval *= intervalMultiplier;
					increasePoint = interval * factorBeforeIncreasingInterval;
				}
			}
		}
	}
}
