/*
 * Writes input records into a named graph as nodes and relationships, using paths from the
 * settings to pull IDs, labels and property values out of each record. executeUntilStopped picks
 * an access mode and borrows the graph through checkAndUpdateMetadata, which applies schema
 * changes with retries. It then runs executeMainLoop, which either streams all input through
 * processBatch in one pass or, in concurrent write mode, feeds it in queue-sized transactions that
 * are retried on transient failures. processBatch calls processNode and processEdge for each
 * record; nodes and edges whose lookup returns an id of -1 are copied into row collections, and
 * rejected rows go to the error port with a Reason. After the graph is closed, an initial load
 * borrows it again to upsert the collected rows and remove orphaned nodes, and counters are
 * refreshed unless writing concurrently.
 */
package com.g1.component.graph;

import com.g1.cdq.util.StringUtil;
import com.g1.cdq.util.rowcollector.RowCollection;
import com.g1.cdq.util.script.GroovyScriptFactory;
import com.g1.component.graph.stage.AbstractCallableStage;
import com.g1.component.graph.stage.CallableStageContext;
import com.g1.component.graph.stage.CancelableInputPort;
import com.g1.component.graph.stage.StageUtil;
import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.DuplicateNodeException;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.PartialTransactionFailureException;
import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.MetadataAlreadyDefinedException;
import com.g1.dcg.graph.metadata.impl.MetadataException;
import com.g1.dcg.graph.metadata.impl.MetadataOutOfDateException;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.LogUtil;
import com.g1.dcg.graph.util.xpath.XPathContext;
import com.g1.dcg.graph.util.xpath.XPathFactory;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.License;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.script.Script;
import com.g1.dcg.stage.script.ScriptException;
import com.g1.dcg.stage.script.ScriptFactory;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.TransactionFailureException;
import org.neo4j.graphdb.TransactionTerminatedException;
import org.neo4j.graphdb.TransientTransactionFailureException;
import org.neo4j.kernel.impl.locking.LockClientStoppedException;

public class WriteToGraphStage extends AbstractCallableStage {
	
	/**
	 * Limit handed to each RowCollection that holds the deferred node and edge rows for one run.
	 */
	private static final int IN_MEMORY_ROW_LIMIT = 5000;
	private static final Log log = LogFactory.getLog(WriteToGraphStage.class);
	/**
	 * Number of attempts checkAndUpdateMetadata makes; the sleeps between attempts grow as 500 *
	 * 2^i ms, that is 1000, 2000, 4000 and 8000 ms before tries two to five.
	 */
	private static final int MAX_METADATA_TRIES = 5;
	/**
	 * Used as the ProcessNodeResult message when a node ID or an indexed property value is longer
	 * than 4039 bytes in UTF-8, and as the prefix of the matching debug log.
	 */
	public static final String CONSTRAINT_SIZE_FAILURE_MESSAGE = "INDEX PROPERTY EXCEEDS MAX LENGTH OF 4039";
	/**
	 * Static, so it is shared by every instance; it is assigned at the start of each
	 * executeUntilStopped and read by the two collector methods, which do not take it as a
	 * parameter.
	 */
	private static DataMapFactory dataMapFactory;
	/**
	 * The concurrent retry loop throws once a failing attempt has index i >= RETRIES, so a batch
	 * gets at most 21 attempts, each retry preceded by a BACKOFF sleep of 1500 ms.
	 */
	private static final int RETRIES = 20;
	private static final int BACKOFF = 1500;

	@Override
	protected Log getLog() {
		return log;
	}

	/**
	 * Runs the whole write in up to two phases. The main pass happens under the mode chosen from
	 * the settings. An INITIAL_LOAD run then has a second pass under LOCK_WRITE for deferred rows
	 * and orphan removal. Any exception from the first phase is logged and rethrown as a
	 * StageException.
	 */
	@Override
	public void executeUntilStopped(CallableStageContext context)
			throws StageException {
		InputPort inputPort = context.getInputPort(0);
		OutputPort outputPort = context.getOutputPort("error_port");
		// Set before any collector is created, because addDuplicateNodeToCollector and
		// addEdgeToCollector read this static field.
		dataMapFactory = context.getInterface(DataMapFactory.class);
		License license = context.getInterface(License.class);
		final WriteToGraphSettings settings = getSettings(context);
		boolean isJobRequest = false;
		String jobName = StringUtil.stripNonAlphaNumeric(
				context.get("DataflowName"));
		String jobId = context.get("JobID");
		// A non-empty JobID only changes how StageUtil.getMessage builds the error text.
		if (null != jobId && jobId.length() > 0) isJobRequest = true; 
		final String graphName = settings.getGraphName();
		// Initial load forces the graph to be cleared; concurrent write never clears it whatever
		// the setting says; otherwise LOCK_WRITE uses the clearGraph setting as given.
		GraphEngine.AccessMode accessMode = GraphEngine.AccessMode.LOCK_WRITE;
		boolean clearGraph = settings.isClearGraph();
		if (settings.isInitialLoad()) {
			accessMode = GraphEngine.AccessMode.INITIAL_LOAD;
			clearGraph = true;
		} else if (settings.isConcurrentWriteMode()) {
			accessMode = GraphEngine.AccessMode.SHARED_WRITE;
			clearGraph = false;
		}

		// A null set turns orphan tracking off; every method that touches it checks for null
		// first.
		final Set<Object> orphans =
				settings.isRemoveOrphanedNodes() ? new HashSet<>() : null;
		StageUtil.BatchResult batchResult = new StageUtil.BatchResult();
		// Both collections live outside the try, so rows deferred during the main pass survive
		// until the graph has been closed and borrowed again.
		final RowCollection nodesForUpdate = new RowCollection(dataMapFactory, IN_MEMORY_ROW_LIMIT);
		final RowCollection edgesForUpdate = new RowCollection(dataMapFactory, IN_MEMORY_ROW_LIMIT);
		final Set<String> duplicateNodes = new HashSet<String>();
		try {
			// The try-with-resources closes the first graph before the deferred work borrows a
			// graph again with LOCK_WRITE.
			try (AutoReturningGraph graph =
					checkAndUpdateMetadata(settings, graphName, accessMode, clearGraph)) {
				executeMainLoop(context, inputPort, outputPort, dataMapFactory, license, settings,
						graphName, accessMode, orphans, batchResult, graph,
						duplicateNodes, nodesForUpdate, edgesForUpdate);
			}
		} catch (Exception e) {
			// Every failure, checked or not, is turned into one StageException whose message
			// carries the graph name, the job details and the record counters kept in batchResult.
			String message = StageUtil.getMessage(e, context, graphName,
					isJobRequest, jobName, batchResult,
					graphEngineSettingsManager.isLogDataOnException());
			
			LogUtil.logExceptionAsWarning(log, message, e);
			throw new StageException(message, e);
		} finally {
			// Cleared on success and failure alike; it is only consulted during the main pass.
			duplicateNodes.clear();
		}

		// Emptiness is captured before the collections are closed, so the orphan branch can still
		// tell whether anything was deferred.
		boolean isNoNodeForUpdate = nodesForUpdate.isEmpty();
		boolean isNoEdgeForUpdate = edgesForUpdate.isEmpty();
		
		// The second pass runs only for an initial load, and only when there are deferred rows or
		// orphans to remove.
		if(accessMode == GraphEngine.AccessMode.INITIAL_LOAD && 
				(!isNoNodeForUpdate || !isNoEdgeForUpdate || settings.isRemoveOrphanedNodes())) {
			try (AutoReturningGraph graph =
					graphEngine.borrowGraph(graphName, false, false, GraphEngine.AccessMode.LOCK_WRITE)) {
				if (!isNoNodeForUpdate) {
					try {
						log.info("Number of duplicate entities not found in cache that need to be updated=" + nodesForUpdate.size());
						long startTime = System.currentTimeMillis();
						// Each row is cast back to DataMap; upsertNode logs and swallows its own
						// GraphException, so one bad row does not stop the others.
						nodesForUpdate.forEach(dcgNodeRecord -> {
							upsertNode(graph, (DataMap)dcgNodeRecord);
						});
						log.info("Time taken to update the Entities (in sec): " + 
								TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime));
					} finally {
						// Closed in finally so the collection is released even when an upsert
						// throws a runtime exception.
						nodesForUpdate.close();
					}
				}
				if (!isNoEdgeForUpdate) {
					try {
						log.info("Number of duplicate relationships not found in cache that need to be updated=" + edgesForUpdate.size());
						long startTime = System.currentTimeMillis();
						edgesForUpdate.forEach(dcgEdgeRecord -> {
							upsertEdge(graph, (DataMap)dcgEdgeRecord);
						});
						log.info("Time taken to update the Relationships (in sec): " + 
								TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime));
					} finally {
						edgesForUpdate.close();
					}
				}
				if (settings.isRemoveOrphanedNodes()) {
					// With nothing deferred, the orphans set gathered in the main pass is used
					// directly. Otherwise deferred edges were written through upsertEdge, which
					// never removes their ends from that set. So each node type is instead queried
					// for nodes with no relationships.
					if (isNoNodeForUpdate && isNoEdgeForUpdate) {
						if (orphans != null) {
							CachingSecurity cachingSecurity =
									new CachingSecurity(graphEngine.getModelSecurity());
							for (Object id : orphans) {
								graph.deleteNode(id, true, cachingSecurity);
							}
							log.info("Orphaned Nodes deleted: " + orphans.size());
						}
					} else {
						Collection<String> nodeTypes = 
							graphEngine.getGraphMetadataManager(graphName).getNodeTypes();
						// Copying into a set runs the delete query once per distinct node type.
						Set<String> uniqueNodeTypes = new HashSet<>(nodeTypes);
						uniqueNodeTypes.forEach(nodeType -> {
							removeOrphanNode(graph, nodeType);
						});
					}
				}
			} catch (GraphException e) {
				String message = "Stage " + context.get("StageLabel") + " for model " +
						graphName + " threw exception while deleting orphan entities: " +
						ExceptionUtil.getMessage(e);
				LogUtil.logExceptionAsWarning(log, message, e);
				throw new StageException(message, e);
			}
		}
		// Counters are refreshed only after non-concurrent writes.
		if (!settings.isConcurrentWriteMode()) {
			updateCounts(graphName);
		}		
	}
	
	/**
	 * Deletes every node with this label that has no relationship in either direction. For
	 * example, the type a`b becomes the label `a``b`. Statistics are logged only when the query
	 * reports at least one deleted node.
	 */
	private void removeOrphanNode(BatchTxGraph graph, String nodeType) {
		// Backticks inside a quoted label are escaped by doubling them
		String query = "MATCH (n:`" + nodeType.replace("`", "``") + "`) WHERE NOT (n)--() DELETE n";
		Result result = graph.executeQueryInTx(query);
		if (result != null) {
			if (result.getQueryStatistics() != null 
					&& result.getQueryStatistics().getNodesDeleted() > 0) {
				log.info("[Entity Type:" + nodeType + "] orphaned " + result.getQueryStatistics());
			}
		} 
	}

	/**
	 * If a node already exists, it is replaced with the new data i.e upsert.
	 * @param graph
	 * @param nodeMap
	 */
	private void upsertNode(BatchTxGraph graph, DataMap nodeMap) {
		// Type and Name are removed first so that only property entries remain to be copied onto
		// the node; they are the keys addDuplicateNodeToCollector writes.
		String nodeType = (String) nodeMap.remove("Type");
		String nodeValueID = (String) nodeMap.remove("Name");
		try {
			DcgNode node = DcgNode.newNode(nodeType, nodeValueID);
			nodeMap.forEach((key, value) -> {
				node.put(key, value);
    		});
			graph.upsertNode(node);
		} catch(GraphException e) {
			log.error("Error while updating Node" + nodeType + ":" + nodeValueID, e);
		}
    }
	
	/**
	 * Rebuilds a relationship from a row written by addEdgeToCollector. Subject and Object are
	 * already in written order, because any source/target reversal was applied when the row was
	 * stored. Each holds a name:id index string that is passed to the one-argument
	 * DcgNode.newNode.
	 */
	private void upsertEdge(BatchTxGraph graph, DataMap edgeMap) {
    	String relationshipLabel = (String) edgeMap.remove("Relation");
    	String id = (String) edgeMap.remove("Id");
    	DcgNode sourceNode = DcgNode.newNode(
    			(String) edgeMap.remove("Subject"));
    	DcgNode targetNode = DcgNode.newNode(
    			(String) edgeMap.remove("Object"));
    	DcgEdge edge = DcgEdge.newEdge(
    			relationshipLabel, id, sourceNode, targetNode);
    	edgeMap.forEach((key, value) -> {
    		edge.put(key, value);
    	});
    	try {
    		graph.upsertEdge(edge);
    	} catch (GraphException e) {
    		log.error("Error while updating edge: " + edge.toString(), e);
    	}
    }

	/**
	 * Borrows the graph, derives from the current metadata the operations the settings still need,
	 * and applies them. MetadataAlreadyDefinedException and MetadataOutOfDateException are retried
	 * with backoff until the last try; any other failure returns the graph and rethrows. On
	 * success the caller owns the borrowed graph and must close it.
	 */
	private AutoReturningGraph checkAndUpdateMetadata(WriteToGraphSettings settings,
			String graphName, GraphEngine.AccessMode accessMode, boolean clearGraph)
			throws InterruptedException {
		boolean metadataSuccess = false;
		AutoReturningGraph graph = null;
		for (int i = 1; i <= MAX_METADATA_TRIES && !metadataSuccess; ++i) {
			try {
				graph = graphEngine.borrowGraph(graphName, true, clearGraph, accessMode);
				GraphMetadataManager graphMetadataManager =
						graphEngine.getGraphMetadataManager(graphName);
				GraphMetadata metadata = graphMetadataManager.getDetailedMetadata(false);
				Collection<GraphOperation> graphOperationList =
						new WriteToGraphOperations(settings).graphOperationList(metadata);
				// Commit happens only when some metadata operation was applied.
				if (graphOperationList.size() > 0) {
					graphMetadataManager.updateMetadata(graphOperationList);
					graph.commit(); // Flushes the metadata before releasing the lock
				}
				metadataSuccess = true;
			} catch (GraphException e) {
				if ((e instanceof MetadataAlreadyDefinedException ||
						e instanceof MetadataOutOfDateException) && i < MAX_METADATA_TRIES) {
					try {
						log.warn("Retrying after exception caught while attempting to " +
								"update metadata in access mode " + accessMode +
								" for model " + graphName + ": " +
								ExceptionUtil.getMessage(e));
						// For i = 1..4 this sleeps 1000, 2000, 4000, then 8000 ms; a fifth failure
						// falls to the else branch and is rethrown.
						Thread.sleep(500*(long)Math.pow(2, i));
					} finally {
						// In finally, so the graph is returned even if the sleep is interrupted;
						// the next iteration borrows a fresh one.
						returnGraph(graph, e);
					}
				} else {
					returnGraph(graph, e);
					throw e;
				}
			} catch (RuntimeException e) {
				returnGraph(graph, e);
				throw e;
			}
		}
		return graph;
	}

	/**
	 * Returns the graph to the engine. If the return itself throws, the original exception is
	 * rethrown with the return failure attached as suppressed, and a GraphException is first
	 * wrapped in a RuntimeException. If the return succeeds nothing is thrown, and the caller
	 * decides whether to rethrow.
	 */
	private void returnGraph(AutoReturningGraph graph, Exception e) {
		try {
			if (graph != null) {
				graphEngine.returnGraph(graph);
			}
		} catch(RuntimeException eclose){
			RuntimeException exception =
					e instanceof GraphException ? new RuntimeException(e) : (RuntimeException)e;
			exception.addSuppressed(eclose);
			throw exception;
		}
	}

	/**
	 * Writes all input either in queue-sized retried transactions (concurrent write mode) or in
	 * one processBatch pass. Orphan candidates collected along the way are deleted here, except on
	 * an initial load, where executeUntilStopped handles them.
	 */
	private void executeMainLoop(CallableStageContext context,
			InputPort inputPort,
			OutputPort outputPort,
			DataMapFactory dataMapFactory,
			License license,
			final WriteToGraphSettings settings,
			String graphName,
			GraphEngine.AccessMode accessMode,
			Set<Object> orphans,
			StageUtil.BatchResult batchResult,
			AutoReturningGraph graph,
			Set<String> duplicateNodes,
			RowCollection nodesForUpdate,
			RowCollection edgesForUpdate) throws StageException {

		final GraphMetadataManager graphMetadataManager =
				graphEngine.getGraphMetadataManager(graphName);
		CachingSecurity cachingSecurity = new CachingSecurity(graphEngine.getModelSecurity());
		Map<String, Node> nodeMap = settings.getNodes();
		Set<EdgeIdentifier> dynamicallyAddedEdges = new HashSet<>();

		// The index provider is checked only when writing into data that is kept: not for an
		// initial load and not when clearing.
		if (!settings.isInitialLoad() && !settings.isClearGraph()) {
			checkIndexProvider(graph);
		}

		if (settings.isConcurrentWriteMode()) {
			// The queue capacity is what the graph still allows in one transaction, so each filled
			// queue can be written as a single transaction.
			int batchSize = graph.getRemainingTxCount();
			final InputQueue intermediatePort = new InputQueue(batchSize);
			CancelableInputPort cancelableInputPort = 
				new CancelableInputPort(context, intermediatePort);
			// Each pass fills the queue, writes it, and repeats; dataMap keeps the last value
			// read, and null ends the loop after the final partial queue is written.
			batchLoop: for(DataMap dataMap = null;;) {
				fillQueue: do {  // fill queue
					// Size is tested before reading, so a full queue never causes a row to be read
					// and dropped.
					if (intermediatePort.size() >= batchSize || ((dataMap = inputPort.read()) == null)) {
						break fillQueue;
					}
					intermediatePort.add(dataMap);
				} while (true);
				int committedOperations = 0;
				// processBatch reads through cancelableInputPort from the queue; clearing the
				// queue after a commit is what ends this loop.
				while (!intermediatePort.isEmpty()) {
					try {
						for (int i = 0; i <= RETRIES + 1; ++i) {
							Throwable txEx = null;
							try {
								graph.startBatch();
								processBatch(settings, license, graph, orphans, batchResult,
										nodeMap, graphMetadataManager, dynamicallyAddedEdges, 
										cancelableInputPort, outputPort, dataMapFactory, cachingSecurity,
										duplicateNodes, nodesForUpdate,	edgesForUpdate);
								graph.commit();
								intermediatePort.clear();
							} catch(Throwable ex) {
								// One level of cause is unwrapped so that a transient failure
								// wrapped by the graph layer is still recognised.
								txEx = ex.getCause();
								if (txEx == null) {
									txEx = ex;
								}
								// Retry only on exceptions caused by transient failures
								if (!(txEx instanceof LockClientStoppedException) &&
										!(txEx instanceof TransactionFailureException) &&
										!(txEx instanceof TransientTransactionFailureException) &&
										!(txEx instanceof TransactionTerminatedException)) {
									throw ex;
								}
							}
							// txEx stays null only when processBatch and the commit both
							// succeeded.
							if (txEx == null) break; // success
							if (i >= RETRIES) throw new GraphException(txEx);
							try {
								Thread.sleep(BACKOFF);
								log.warn("Retrying transaction [" + (i+1) + "]");
								// The failed transaction is abandoned and the read index is reset
								// to 0, so the next attempt replays the whole queue.
								graph.failTx();
								intermediatePort.setReadIndex(0); // retry tx
							} catch(InterruptedException e) {
								throw new TransactionFailureException("Interrupted", e);
							}
						}							
					} catch (PartialTransactionFailureException e) {
						int recordNumber = batchResult.recordNumber;
						int readIndex = intermediatePort.getReadIndex();
						int partialSuccessCount = e.getPartialSuccessCount();
						committedOperations += partialSuccessCount;
						int newRecordNumber = batchResult.recordNumber
								- (readIndex - committedOperations);
						log.warn("PartialTransactionFailureException at record " + 
								recordNumber + 
								" of stage (" + context.get("StageLabel") + 
								" for model " + 
								graphName + 
								") execution and record " +
								readIndex +
								" of transaction. " +
								partialSuccessCount +
								" operations were committed this transaction for a total of " +
								committedOperations +
								" this batch. Resuming batch at record " +
								(newRecordNumber + 1) +
								".");
						intermediatePort.setReadIndex(committedOperations);
						batchResult.recordNumber = newRecordNumber;
						graph.startBatch();
					}
				}
				if (dataMap == null) { // If end of input, then stop
					break batchLoop;
				}
			}
			// Orphan deletion gets its own transactions, committing and starting a new one
			// whenever the graph reports no remaining transaction capacity.
			if (orphans != null) {
				if (orphans.size() > 0) {
					graph.startBatch();
					graph.newOperation();
					for (Object id : orphans) {
						context.checkCancelled();
						if (graph.getRemainingTxCount() <= 0) {
							graph.commit();
							graph.startBatch();
							graph.newOperation();
						}
						graph.deleteNode(id, true, cachingSecurity);
					}
					graph.commit();
				}
			}
			// Returning here keeps the single-pass path from running again over consumed input.
			return;
		}
		
		// Pending work on the borrowed graph is committed before one batch covering all input is
		// started.
		graph.commit();
		graph.startBatch();
		processBatch(settings, license, graph, orphans, batchResult,
				nodeMap, graphMetadataManager, dynamicallyAddedEdges, 
				inputPort, outputPort, dataMapFactory, cachingSecurity,
				duplicateNodes, nodesForUpdate, edgesForUpdate);
		
		// On an initial load, orphans are left for executeUntilStopped, which deletes them after
		// the deferred rows are upserted.
		if (orphans != null && accessMode != GraphEngine.AccessMode.INITIAL_LOAD) {
			for (Object id : orphans) {
				context.checkCancelled();
				graph.deleteNode(id, true, cachingSecurity);
			}
		}
	}

	/**
	 * Reads records until the port returns null. For each record it starts a graph operation,
	 * bumps the record counter and counts the record in the licence. It writes every configured
	 * node before any edge, so that IDs rejected in the node pass can block their edges.
	 */
	private void processBatch(WriteToGraphSettings settings,
			License license,
			BatchTxGraph graph,
			Set<Object> orphans,
			StageUtil.BatchResult batchResult,
			Map<String, Node> nodeMap,
			GraphMetadataManager graphMetadataManager,
			Set<EdgeIdentifier> dynamicallyAddedEdges,
			InputPort inputPort,
			OutputPort outputPort,
			DataMapFactory dataMapFactory,
			CachingSecurity cachingSecurity,
			Set<String> duplicateNodes,
			RowCollection nodesForUpdate, 
			RowCollection edgesForUpdate)
			throws StageException {
		Set<String> indexedProperties = settings.getNodePropertyIndexes().keySet();

		while ((batchResult.dataMap = inputPort.read()) != null) {
			graph.newOperation();
			++batchResult.recordNumber;
			license.increment("NAM");
			// Collect a list of node IDs that were rejected
			// so that we can cull associated edges later
			Set<String> badNodeIds = new HashSet<>();
			// Every node and edge path for this record is evaluated from this root context.
			XPathContext rootContext = XPathFactory.newContext(batchResult.dataMap);
			for (Node node : nodeMap.values()) {
				// A path can match several values, so one record can yield several nodes of one
				// type; null and empty IDs are skipped.
				Iterable<XPathContext> iterable = rootContext.createIterable(node.idEncoded);
				for (Iterator<XPathContext> i = iterable.iterator(); i.hasNext();) {
					XPathContext nodeContext = i.next();
					Object objectValue = nodeContext.getValue();
					if (objectValue != null) {
						String nodeIdValue = objectValue.toString();
						if (nodeIdValue != null && !"".equals(nodeIdValue)) {
							ProcessNodeResult p =
								processNode(settings.isConcurrentWriteMode(), graph, orphans, node,
										nodeIdValue, indexedProperties, nodeContext,
										cachingSecurity, duplicateNodes, nodesForUpdate);
							// Only ERROR rejects the ID; NODE_ALREADY_EXIST means the node was
							// deferred, not refused.
							if (p.getResultCode() == ProcessNodeResult.ERROR) {
								badNodeIds.add(nodeIdValue);
								failRecord(dataMapFactory, outputPort, batchResult, p.getMessage());
							}
						}
					}
				}
			}
			// The label is either literal or read by path, and when an ID path is set, each ID
			// value becomes the context for resolving that edge's label, source and target.
			for (Edge edgeSettings : settings.getEdges()) {
				boolean labelIsLiteral = edgeSettings.labelIsLiteral;
				if (edgeSettings.id == null) { // No relationship ID defined
					if (labelIsLiteral) {  // Literal relationship type
						processEdge(settings, graph, nodeMap, orphans, edgeSettings,
								graphMetadataManager, dynamicallyAddedEdges, rootContext,
								edgeSettings.label, null, badNodeIds, cachingSecurity,
								duplicateNodes,	edgesForUpdate);
					} else { // Relationship label defined by XPATH from input root
						Iterable<XPathContext> iterable = rootContext.createIterable(edgeSettings.labelEncoded);
						for (Iterator<XPathContext> i = iterable.iterator(); i.hasNext();) {
							XPathContext edgeContext = i.next();
							Object objectValue = edgeContext.getValue();
							if (objectValue != null) {
								String labelValue = objectValue.toString();
								// A label with an invalid character is sent to the error port and
								// never reaches the graph.
								if (GraphStageUtils.isInvalidTypeOrLabel(labelValue)) {
									failRecord(dataMapFactory, outputPort, batchResult,
											"Relationship label field contains invalid character " + labelValue);
								} else {
									processEdge(settings, graph, nodeMap, orphans, edgeSettings,
											graphMetadataManager, dynamicallyAddedEdges,
											edgeContext, labelValue, null, badNodeIds,
											cachingSecurity, duplicateNodes, edgesForUpdate);
								}
							}
						}
					}
				} else { // Edge contains an ID path
					Iterable<XPathContext> iterable = rootContext.createIterable(edgeSettings.idEncoded);
					for (Iterator<XPathContext> i = iterable.iterator(); i.hasNext();) {
						XPathContext edgeContext = i.next();
						Object objectValue = edgeContext.getValue();
						if (objectValue != null) {
							String edgeIdValue = objectValue.toString();
							// A non-literal label is read relative to the ID's own context, not
							// the record root.
							String edgeLabel =
									labelIsLiteral ? edgeSettings.label :
										StringUtil.toString(edgeContext.getValue(edgeSettings.labelEncoded));
							if (!labelIsLiteral && 
									GraphStageUtils.isInvalidTypeOrLabel(edgeLabel)) {
								failRecord(dataMapFactory, outputPort, batchResult,
										"Relationship label field contains invalid character " + edgeLabel);
							} else {
								processEdge(settings, graph, nodeMap, orphans,
										edgeSettings, graphMetadataManager, dynamicallyAddedEdges,
										edgeContext, edgeLabel, edgeIdValue, badNodeIds,
										cachingSecurity, duplicateNodes, edgesForUpdate);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Logs the rejection at debug level and, only when an error port is connected, writes a copy
	 * of the current input row with a Reason entry.
	 */
	private void failRecord(DataMapFactory dataMapFactory,
			OutputPort errorPort,
			StageUtil.BatchResult batchResult,
			String reason) {
		if (log.isDebugEnabled()) {
			log.debug("Malformed record " + batchResult.recordNumber + ": " + reason);
		}
		if (errorPort != null) {
			DataMap outputMap = dataMapFactory.create(batchResult.dataMap);
			outputMap.put("Reason", reason);
			errorPort.write(outputMap);
		}
	}

	/**
	 * Result of processNode: OKAY (0) when written, ERROR (1) when refused, NODE_ALREADY_EXIST (2)
	 * when deferred, plus a message.
	 */
	public static class ProcessNodeResult {
		public static final int OKAY = 0;
		public static final int ERROR = 1;
		public static final int NODE_ALREADY_EXIST = 2;

		private final int resultCode;
		private final String message;

		public ProcessNodeResult(int resultCode, String message) {
			this.resultCode = resultCode;
			this.message = message;
		}

		public int getResultCode() {
			return resultCode;
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * Builds the index key as type name and ID joined by a colon, for example Person and 42 give
	 * Person:42, and looks the node up. It fills a DcgNode with properties under the node's update
	 * option and defers nodes whose lookup id is -1. It rejects oversized IDs or indexed values,
	 * and otherwise adds or upserts the node. In concurrent mode a DuplicateNodeException restarts
	 * the lookup.
	 */
	private ProcessNodeResult processNode(boolean concurrentAccess,
			Graph graph,
			Set<Object> orphans,
			Node node,
			String nodeIdValue,
			Set<String> indexedProperties,
			XPathContext nodeContext,
			CachingSecurity cachingSecurity, Set<String> duplicateNodes, RowCollection nodesForUpdate) {
		
		final String indexValue = node.name + ':' + nodeIdValue;
		while (true) {
			try {
				NodeInterface neoNode = graph.getNode(indexValue, concurrentAccess);
				boolean newNode = (neoNode == null);
				long id;
				// An id of -1 is treated like a missing node here, so properties are built as for
				// a new node (NEVER_OVERWRITE reads no old values); the node is then deferred
				// instead of written.
				if(neoNode != null && (long)neoNode.getId() == -1L){
					newNode = true;
				}
				// Update node & labels
				DcgNode dcgNode = DcgNode.newNode(indexValue, node.name, nodeIdValue);
				Map<String, String> propertyNames = node.propertyNames;
				Map<String, String> propertyPaths = node.propertyPaths;
				WriteToGraphSettings.UpdateOptions updateOption = node.getUpdateOption();
				boolean allInputNull = false;
				// Under UNLESS_ALL_INPUT_NULL, when every property path is null or empty, no
				// properties are set, but the node is still written with its ID.
				if (updateOption == WriteToGraphSettings.UpdateOptions.UNLESS_ALL_INPUT_NULL) {
					allInputNull = isAllNull(propertyPaths, nodeContext);
				}
				if (!allInputNull) {
					updateProperties(propertyNames, propertyPaths, dcgNode, neoNode, newNode,
							updateOption, nodeContext);
				}
				
				if(neoNode != null && (long)neoNode.getId() == -1L){
					log.debug("Node already exist and need to be updated, " + 
								"node id: " + indexValue + " indexedProperties: " + 
								indexedProperties.toString());
					//Node contains property which already exist.
					//So add node to collector to update later. Add node to duplicate node set as well.
					duplicateNodes.add(dcgNode.getStpId());
					// processEdge compares duplicateNodes with its source and target index
					// strings, and defers any edge that touches a node deferred here.
					addDuplicateNodeToCollector(dcgNode, nodesForUpdate);
	                return new ProcessNodeResult(ProcessNodeResult.NODE_ALREADY_EXIST, "NODE_ALREADY_EXIST");
				}
				
				// Check index properties for string length
				AtomicBoolean foundBadProperties = new AtomicBoolean(false);
				//check ID
				if((nodeIdValue.getBytes(Charset.forName("UTF-8"))).length > 4039) {
					foundBadProperties.set(true);
				}
				//check other properties
				for (Iterator<String> i = indexedProperties.iterator(); i.hasNext();) {
					final String key = i.next();
					Object ovalue = dcgNode.get(key);
					if (node.propertyNames.containsValue(key) && ovalue != null &&
							((ovalue.toString()).getBytes(Charset.forName("UTF-8"))).length > 4039) {
						log.debug(CONSTRAINT_SIZE_FAILURE_MESSAGE + " for property=" +
								key + " value=" + ovalue);
						foundBadProperties.set(true);
					}
				}
				if (foundBadProperties.get()) {
					return new ProcessNodeResult(ProcessNodeResult.ERROR, CONSTRAINT_SIZE_FAILURE_MESSAGE);
				}
				// addNode is used in concurrent mode and addNodeUnsafe otherwise; an existing node
				// is upserted with the looked-up node passed along.
				if (newNode) {
					id = (long)(concurrentAccess ? graph.addNode(dcgNode, cachingSecurity) :
								graph.addNodeUnsafe(dcgNode, cachingSecurity));
				} else {
					id = (long)graph.upsertNode(dcgNode, neoNode, cachingSecurity);
				}
				// Only newly created nodes become orphan candidates; processEdge removes them when
				// it writes an edge touching them.
				if (newNode && orphans != null) {
					orphans.add(id);
				}
				return new ProcessNodeResult(ProcessNodeResult.OKAY, "OKAY");
                
			} catch (DuplicateNodeException e) {
				// Only concurrent mode retries; otherwise the exception propagates out of
				// processBatch.
				if (concurrentAccess) {
					continue; // Retry
				}
				throw e;
			}
		}
	}
	
	/**
	 * Compiles each edge's conditions script with Groovy once per run; edges with a blank script
	 * are given none here, and areConditionsMet then treats their conditions as met.
	 */
	private WriteToGraphSettings getSettings(StageContext context) throws StageException {
		WriteToGraphSettings settings = (WriteToGraphSettings)context.getSettings();
		ScriptFactory factory = new GroovyScriptFactory();
		// Setup any scripts
		for (Edge edge : settings.getEdges()) {
			String scriptString = edge.conditionsScript;
			if (!StringUtil.isBlank(scriptString)) {
				try {
					edge.script = factory.newScript(scriptString, null);
				} catch (ScriptException e) {
					LogUtil.logExceptionAsWarning(log, "Exception getting settings", e);
					throw new StageException(
							"Exception creating script processor for script " + scriptString, e);
				} 
			}
		}
		return settings;
	}

	/**
	 * Walks each source value under edgeContext and, for each, each target value under that
	 * source's context. Edges whose ends are deferred, missing, or have an id of -1 go to the
	 * collector, as do edges whose lookup id is -1. Self-references and edges touching rejected
	 * IDs are skipped, and conditions are checked before the edge is upserted.
	 */
	private void processEdge(WriteToGraphSettings settings,
			Graph graph,
			Map<String, Node> nodeMap,
			Set<Object> orphans,
			Edge edgeSettings,
			GraphMetadataManager graphMetadataManager,
			Set<EdgeIdentifier> dynamicallyAddedEdges,
			XPathContext edgeContext,
			String edgeLabel,
			String edgeId,
			Set<String> badNodeIds,
			CachingSecurity cachingSecurity, Set<String> duplicateNodes,
			RowCollection edgesForUpdate)
			throws StageException {
		
		boolean edgeKnownToBeInMetadata = false;
		Iterable<XPathContext> sourceIterable = edgeContext.createIterable(edgeSettings.sourceEncoded);
		for (Iterator<XPathContext> j = sourceIterable.iterator(); j.hasNext();) {
			XPathContext sourceContext = j.next();
			Object objectValue = sourceContext.getValue();
			if (objectValue != null) {
				String sourceIdValue = objectValue.toString();
				if (sourceIdValue != null && !"".equals(sourceIdValue)) {
					Iterable<XPathContext> targetIterable = sourceContext.
							createIterable(edgeSettings.targetEncoded);
					for (Iterator<XPathContext> k = targetIterable.iterator(); k.hasNext();) {
						XPathContext targetContext = k.next();
						objectValue = targetContext.getValue();
						if (objectValue != null) {
							String targetIdValue = objectValue.toString();
							if (targetIdValue != null && !"".equals(targetIdValue)) {

								// badNodeIds holds raw ID values, so the test uses the raw source
								// and target values, not the typed index keys.
								boolean badRelationship = badNodeIds.contains(sourceIdValue) ||
										badNodeIds.contains(targetIdValue);

								//Creating sourceIndex and targetIndex while checking
								// for duplicates in map
								final String sourceIndex = nodeMap.get(edgeSettings.source).name + ':' + sourceIdValue;
								final String targetIndex = nodeMap.get(edgeSettings.target).name + ':' + targetIdValue;
								
								// Nodes for edge is duplicate. Hence dcgEdge can't be created properly.
								// Add edge in a collector to update later.
								if (duplicateNodes.contains(sourceIndex) || duplicateNodes.contains(targetIndex)) {
									log.debug("Either sourceIndex [" + sourceIndex
											+ "] or targetIndex [" + targetIndex + "] is not found in the limited size cache.");
									addEdgeToCollector(edgeSettings, edgeLabel, edgeId, targetContext, 
											sourceIndex, targetIndex, edgesForUpdate);
									continue;
								}
								
								
								// Skip self-referencing and rejected relationships
								if (!sourceIndex.equals(targetIndex) && !badRelationship) {
									boolean isConcurrent = settings.isConcurrentWriteMode();
									// With sourceTargetReversed, the node found from the target
									// path becomes the start of the relationship.
									NodeInterface sourceNode = edgeSettings.sourceTargetReversed ?
											graph.getNode(targetIndex, isConcurrent) :
											graph.getNode(sourceIndex, isConcurrent);
									NodeInterface targetNode = edgeSettings.sourceTargetReversed ?
											graph.getNode(sourceIndex, isConcurrent) :
											graph.getNode(targetIndex, isConcurrent);

									//check if source & target node is duplicate, then no need to proceed
									if (sourceNode == null || targetNode == null
											|| (long) sourceNode.getId() == -1L || (long) targetNode.getId() == -1L) {
										log.debug("Either sourceNode [" + sourceNode
												+ "] or targetNode [" + targetNode + "] is not found in the limited size cache.");

										//There are cases where nodes are not found for an edge.
										//Added them in collector and process them later.
										addEdgeToCollector(edgeSettings, edgeLabel, edgeId, targetContext,
												sourceIndex, targetIndex, edgesForUpdate);
										continue;
									}
									// The script sees both nodes' attributes and values read
									// relative to the target context.
									if (!areConditionsMet(edgeSettings, targetContext, sourceNode,
											targetNode)) {
										// Conditions not met so skip the edge
										continue;
									}
									EdgeInterface neoEdge =
											graph.getEdge(sourceNode, targetNode, edgeLabel, edgeId);
									boolean newEdge = (neoEdge == null);
									//if found duplicate edge, then add in collector to update properties later.
									if (neoEdge != null && (long) neoEdge.getId() == -1L) {
										log.debug("Edge already exist and need to be updated, neoEdge " + neoEdge.toString());

										//Edge is duplicate. Hence dcgEdge can't be created properly.
										//Add edge in a collector to update later
										addEdgeToCollector(edgeSettings, edgeLabel, edgeId, targetContext,
												sourceIndex, targetIndex, edgesForUpdate);
										continue;
									}

									EdgeInterface dcgEdge = DcgEdge.newEdge(edgeLabel, edgeId,
											sourceNode, targetNode);
									Map<String, String> propertyNames = edgeSettings.propertyNames;
									Map<String, String> propertyPaths = edgeSettings.propertyPaths;
									WriteToGraphSettings.UpdateOptions updateOption = edgeSettings.getUpdateOption();
									boolean allInputNull = false;
									if (updateOption ==
											WriteToGraphSettings.UpdateOptions.UNLESS_ALL_INPUT_NULL) {
										allInputNull = isAllNull(propertyPaths, targetContext);
									}
									if (!allInputNull) {
										updateProperties(propertyNames, propertyPaths, dcgEdge,
												neoEdge, newEdge, updateOption, targetContext);
									}
									// Non-literal labels get a metadata check once per processEdge
									// call; dynamicallyAddedEdges spans the whole run, so each
									// label identifier reaches the metadata manager only once.
									if (!edgeSettings.labelIsLiteral && !edgeKnownToBeInMetadata) {
										EdgeIdentifier edgeIdentifier = WriteToGraphOperations.
												newEdgeIdentifier(settings, edgeSettings);
										edgeIdentifier.id = edgeLabel;
										// Check ID is defined, updating metadata only if not
										// done already this batch
										if (!dynamicallyAddedEdges.contains(edgeIdentifier)) {
											graphMetadataManager.checkEdgeLabel(edgeIdentifier);
											addEdgePropertyMetadata(settings, edgeSettings,
													graphMetadataManager, edgeLabel);
											dynamicallyAddedEdges.add(edgeIdentifier);
										}
										edgeKnownToBeInMetadata = true;
									}
									// Update edge
									graph.upsertEdge(dcgEdge, neoEdge, cachingSecurity);
									// Writing a relationship takes both ends out of the orphan
									// candidates.
									if (orphans != null) {
										orphans.remove(sourceNode.getId());
										orphans.remove(targetNode.getId());
									}
								}
							}
						}
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Adds a node to the Rowcollector, if node_Already_exist.
	 * @param node
	 * @param nodesForUpdated
	 */
    public void addDuplicateNodeToCollector(DcgNode node, 
            RowCollection nodesForUpdated) {
    	
		// Row layout is Type, Name, then every attribute; upsertNode removes Type and Name and
		// copies the rest back as properties.
		DataMap record = dataMapFactory.create();
		record.put("Type", node.getType());
		record.put("Name", node.getName());
		node.attributes().forEach((key, value) -> {
			record.put(key, value);
		});
		nodesForUpdated.add(record);
    }

    /**
	 * Adds a edge to the Rowcollector, for record_Node not found in the limited size cache.
	 * or  if edge_Already_exist.
	 */
	private void addEdgeToCollector(Edge edgeSettings, 
									String edgeLabel, 
									String edgeId, 
									XPathContext targetContext,
									String sourceIndex, 
									String targetIndex, 
									RowCollection edgesForUpdate) {
	
		// Keys Relation, Id, Subject and Object, followed by property names, are what upsertEdge
		// reads back.
		DataMap record = dataMapFactory.create();
		record.put("Relation", edgeLabel);
		record.put("Id", edgeId);

		// Self-references are dropped, matching processEdge, which never writes them.
		if (!sourceIndex.equals(targetIndex)) {
			DcgNode sourceNode = DcgNode.newNode(sourceIndex);
			DcgNode targetNode = DcgNode.newNode(targetIndex);
			DcgEdge dcgEdge;
			// Reversal is applied when storing, so upsertEdge needs no reversal flag.
			if (!edgeSettings.sourceTargetReversed) {
				dcgEdge = DcgEdge.newEdge(edgeLabel, edgeId, sourceNode, targetNode);
				record.put("Subject", sourceIndex);
				record.put("Object", targetIndex);
			} else {
				dcgEdge = DcgEdge.newEdge(edgeLabel, edgeId, targetNode, sourceNode);
				record.put("Subject", targetIndex);
				record.put("Object", sourceIndex);
			}
			// Properties go both to the row and to dcgEdge, which here only feeds the sampled
			// debug log.
			setEdgeProperties(edgeSettings, dcgEdge, targetContext, record);
			edgesForUpdate.add(record);
			// Log a random sample of about one in a hundred relationships
			if ((int) (Math.random() * 100 + 1) == 1) {
				log.debug("Upserted relationship. relationship=" + dcgEdge.toString());
			}
		}
	}
    
	/**
	 * For each mapped edge property with a non-empty name, looks up the field by the mapping key;
	 * when the field exists and has a non-empty simpleType, it registers that type for the
	 * property on this label.
	 */
	private void addEdgePropertyMetadata(
			WriteToGraphSettings settings,
			Edge edgeSettings,
			GraphMetadataManager graphMetadataManager, 
			String edgeLabel)
					throws MetadataException {
		for (Map.Entry<String, String> property : edgeSettings.propertyNames.entrySet()) {
			String name = property.getValue();
			if (name != null && !"".equals(name)) {
				WriteToGraphSettings.Field field = settings.getFields().get(property.getKey());
				if (field != null && !"".equals(field.simpleType)) {
					graphMetadataManager.checkEdgeTypeProperty(edgeLabel, name, field.simpleType);
				}
			}
		}
	}


	/**
	 * Returns true when every path yields null or an empty string, stopping at the first other
	 * value; an empty map gives true.
	 */
	private boolean isAllNull(Map<String, String> propertyPaths, XPathContext context) {
		boolean allInputNull = true;
		for (Iterator<String> iterator = propertyPaths.values().iterator();
				allInputNull && iterator.hasNext();) {
			String propPath = iterator.next();
			Object newValue = context.getValue(propPath);
			if (newValue != null && !"".equals(newValue)) {
				allInputNull = false;
			}
		}
		return allInputNull;
	}

	/**
	 * Applies one update option per property. NEVER_WITH_EMPTY_DATA skips null and empty values.
	 * NEVER_OVERWRITE sets a value only when the element is new or its old value is null or empty;
	 * for example, an old Bob with new Rob leaves the property unset. Any other option puts the
	 * new value, null included.
	 */
	private void updateProperties(Map<String, String> propertyNames,
			Map<String, String> propertyPaths, DcgPropertyContainer dcgProperty,
			DcgPropertyContainer neoProperty, boolean newProperty,
			WriteToGraphSettings.UpdateOptions updateOption, XPathContext context) {
		for (Iterator<String> iterator = propertyNames.keySet().iterator();
				iterator.hasNext();) {
			String propId = iterator.next();
			String propPath = propertyPaths.get(propId);
			Object newValue = context.getValue(propPath);
			if (updateOption == WriteToGraphSettings.UpdateOptions.NEVER_WITH_EMPTY_DATA) {
				if (newValue == null || "".equals(newValue)) {
					continue;
				}
			}
			String propName = propertyNames.get(propId);
			if (updateOption != WriteToGraphSettings.UpdateOptions.NEVER_OVERWRITE) {
				dcgProperty.put(propName, newValue);
			} else {
				// Value not blank or null
				Object oldValue = newProperty ? null : neoProperty.get(propName);
				if (oldValue == null || "".equals(oldValue)) {
					dcgProperty.put(propName, newValue);
				}
			}
		}
	}
	
	/**
	 * Puts every mapped value, null included, on both the container and the row, without
	 * consulting the edge's update option.
	 */
	private void setEdgeProperties(Edge edgeSettings, 
			DcgPropertyContainer dcgProperty, XPathContext context, DataMap record) {
		Map<String, String> propertyNames = edgeSettings.propertyNames;
		Map<String, String> propertyPaths = edgeSettings.propertyPaths;
		for (Iterator<String> iterator = propertyNames.keySet().iterator();
				iterator.hasNext();) {
			String propId = iterator.next();
			String propPath = propertyPaths.get(propId);
			Object newValue = context.getValue(propPath);
			String propName = propertyNames.get(propId);
			dcgProperty.put(propName, newValue);
			record.put(propName, newValue);;
		}
	}

	/**
	 * Returns true when no script is set. Otherwise the bindings are cleared first, because the
	 * same script object is reused for every candidate edge. Source and target attributes are
	 * bound along with an input map of condition id to value. Only a Boolean TRUE result counts as
	 * met, and a script failure becomes a StageException.
	 */
	private boolean areConditionsMet(Edge edgeSettings, XPathContext targetContext,
			NodeInterface sourceNode, NodeInterface targetNode)
					throws StageException {
		Script script = edgeSettings.script;
		if (script == null) {
			return true;
		}
		script.clearBindings();
		script.bind("source", sourceNode.attributes());
		script.bind("target", targetNode.attributes());
		Map<String, String> inputPaths = edgeSettings.conditionPaths;
		Map<String, Object> input = new HashMap<String, Object>(inputPaths.size());
		for (String id : inputPaths.keySet()) {
			String path = inputPaths.get(id);
			input.put(id, targetContext.getValue(path));
		}
		script.bind("input", input);
		try {
            return Boolean.TRUE.equals(script.run());
		} catch (ScriptException e) {
			LogUtil.logExceptionAsWarning(log, "Exception checking edge conditions", e);
			throw new StageException(
					"Exception thrown while executing script for edge conditions: " +
					edgeSettings.conditionsScript, e);
		}
	}

	/**
	 * Refreshes the graph's counters from its current schema; does nothing when the engine has no
	 * counter manager.
	 */
	private void updateCounts(String graphName) {
		GraphCounterManager graphCounterManager = graphEngine.getGraphCounterManager();
		if (graphCounterManager != null) {
			GraphMetadataManager graphMetadataManager =
					graphEngine.getGraphMetadataManager(graphName);
			GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();
			graphCounterManager.refreshCounters(graphName, metadata);
		}
	}
}
