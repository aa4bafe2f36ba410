/*
 * Deletes graph nodes and edges named by each input record. Records that caused a deletion go to
 * the output port; records whose node or edge was not found go to the error port with a Status and
 * a Reason. executeUntilStopped borrows the configured graph and hands it to executeMainLoop. That
 * loop either streams all records through processBatch in one pass or, in concurrent write mode,
 * feeds processBatch fixed-size queues, commits each one and replays the uncommitted tail after a
 * partial failure. Deleted records collect in a shared list, which shouldOutputRecord flushes when
 * the graph's transaction id moves on and the main loop flushes once more at the end.
 */
package com.g1.component.graph;

import com.g1.cdq.util.StringUtil;
import com.g1.component.graph.stage.AbstractCallableStage;
import com.g1.component.graph.stage.CallableStageContext;
import com.g1.component.graph.stage.CancelableInputPort;
import com.g1.component.graph.stage.StageUtil;
import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.PartialTransactionFailureException;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.License;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteFromGraphStage
	extends AbstractCallableStage {
	private static final Log log = LogFactory.getLog(DeleteFromGraphStage.class);
	@Override
	protected Log getLog() {return log;}
	
	@Override
	public void executeUntilStopped(final CallableStageContext context_) throws StageException {
		final InputPort inputPort = context_.getInputPort(0);
		final OutputPort outputPort = context_.getOutputPort("output_port");
		final OutputPort errorPort = context_.getOutputPort("error_port");
		final License license = (License) context_.getInterface(License.class);
		final DeleteFromGraphSettings settings = getSettings(context_);
	    final DataMapFactory dataMapFactory = (DataMapFactory) context_.getInterface(DataMapFactory.class);
		// jobName, jobId and isJobRequest are used only to build the exception message on failure.
		boolean isJobRequest = false;
		final String jobName = StringUtil.stripNonAlphaNumeric(context_.<String> get("DataflowName"));
		final String jobId = context_.<String> get("JobID");
		if (jobId != null && jobId.length() > 0) {
		    // A job id marks this as a job request
		    isJobRequest = true;
		}
		
		final String graphName = settings.getGraphName();
		// Concurrent write mode changes three things: it borrows with SHARED_WRITE, selects the
		// queued commit loop in executeMainLoop, and skips the counter refresh at the end.
		GraphEngine.AccessMode accessMode = GraphEngine.AccessMode.LOCK_WRITE;
		if (settings.isConcurrentWriteMode()) {
			accessMode = GraphEngine.AccessMode.SHARED_WRITE;
		}
		// batchResult carries the current record and the running record number across all methods;
		// StageUtil.getMessage uses it so a failure message can name the record reached.
		final StageUtil.BatchResult batchResult = new StageUtil.BatchResult();
        // Deleted records waiting to be written. processBatch, shouldOutputRecord,
        // removeUncommitted and the final flush all work on this list.
        final List<DataMap> deletedDataMap = new ArrayList<>();
		try {
			// try-with-resources returns the borrowed graph even when the loop throws, and any
			// exception, a StageException included, is then wrapped in a new StageException.
			try (final AutoReturningGraph graph = graphEngine.borrowGraph(graphName, false, false, accessMode)) {
				executeMainLoop(context_, inputPort, outputPort, errorPort, license, settings, dataMapFactory,
						graphName, batchResult, deletedDataMap, graph);
			}
		} catch (final Exception e) {
			throw new StageException(StageUtil.getMessage(e, context_, graphName, isJobRequest, jobName, batchResult, graphEngineSettingsManager.isLogDataOnException()), e);
		}

		/*
		 * If we are not in concurrent write mode, Update the counters
		 */
		if (!settings.isConcurrentWriteMode()) {
			// Reached only when the whole input ran without an exception, because the throw above
			// skips this line.
			updateCounts(graphName);
		}
	}

	/**
	 * Runs until the input port returns null. The finally block then writes whatever deleted
	 * records remain in the list, even while an exception is propagating.
	 */
	private void executeMainLoop(final CallableStageContext context_, final InputPort inputPort, final OutputPort outputPort,
			final OutputPort errorPort, final License license, final DeleteFromGraphSettings settings,
			final DataMapFactory dataMapFactory, final String graphName, final StageUtil.BatchResult batchResult,
			final List<DataMap> deletedDataMap, final AutoReturningGraph graph) throws StageException {
		try {
			final Map<String, Node> nodeMap = settings.getNodes();
			final Map<String, Edge> edgeMap = settings.getEdges();
			if (settings.isConcurrentWriteMode()) {
				/*
				 * Fill the queue up to the remaining transaction count, then process
				 * and commit it. On a PartialTransactionFailureException, resume the
				 * queue at the number of operations committed so far in this batch.
				 * A null read means the input is exhausted.
				 */
				int batchSize = graph.getRemainingTxCount();	
				// batchSize is read from the graph once and never refreshed, so every pass queues
				// at most that many records.
				final InputQueue intermediatePort = new InputQueue(batchSize);
				// processBatch reads through this wrapper around the queue, so it sees only the
				// queued records and the replay position set below.
				final CancelableInputPort cancelableInputPort = new CancelableInputPort(context_, intermediatePort);
				DataMap dataMap = null;
				for (;;) {
					// The size test comes first, so no record is read and lost once the queue is
					// full; dataMap keeps the last record read and becomes null only when input
					// runs out.
					while (intermediatePort.size() < batchSize
							&& (dataMap = inputPort.read()) != null) {
						intermediatePort.add(dataMap);
					}
					
					graph.startBatch();
					int committedOperations = 0;
					// The queue is cleared only after a full commit, so this loop keeps replaying
					// the same queue until a commit succeeds without a partial failure.
					while (!intermediatePort.isEmpty()) {
						try {
							processBatch(true, license, graph, batchResult, nodeMap,
									edgeMap, cancelableInputPort, dataMapFactory, errorPort, outputPort,
									deletedDataMap);
							graph.commit();
		
							intermediatePort.clear();
						} catch (final PartialTransactionFailureException e) {
							final int recordNumber = batchResult.recordNumber;
							final int readIndex = intermediatePort.getReadIndex();
							final int partialSuccessCount = e.getPartialSuccessCount();
							// Running total, because each retry starts at queue position
							// committedOperations and a later partial count adds to the records
							// already committed from this queue.
							committedOperations += partialSuccessCount;
							// Example: 40 records were done before this queue and 10 were queued
							// and read, so recordNumber is 50 and readIndex is 10; with 4
							// committed, newRecordNumber = 50 - (10 - 4) = 44 and replay starts at
							// record 45.
							final int newRecordNumber = batchResult.recordNumber - (readIndex - committedOperations);
							log.warn("PartialTransactionFailureException at record " + recordNumber + " of stage ("
									+ context_.get("StageLabel") + " for model " + graphName 
									+ ") execution and record " + readIndex + " of transaction. "
									+ partialSuccessCount + " operations were committed this transaction for a total of "
									+ committedOperations + " this batch. Resuming batch at record "
									+ (newRecordNumber + 1) + ".");
							// Records after the committed ones will be deleted again on replay, so
							// they are dropped from the pending list to keep them from being
							// written twice.
							removeUncommitted(deletedDataMap, intermediatePort.recordsFrom(committedOperations));
							intermediatePort.setReadIndex(committedOperations);
							batchResult.recordNumber = newRecordNumber;
							graph.startBatch();
						}
					}
					// A full queue leaves dataMap non-null, so another pass follows; only a pass
					// that reached the end of input stops here, after its partial queue has been
					// committed.
					if (dataMap == null) {
						break;
					}
				}
			} else {
				// All input is read in one call, and no commit is issued here.
				processBatch(false, license, graph, batchResult, nodeMap,
						edgeMap, inputPort, dataMapFactory, errorPort, outputPort,
						deletedDataMap);
			}
		} finally {
			// If not written yet, write to output
			outputRecord(dataMapFactory, outputPort, batchResult, deletedDataMap);
		}
	}

	/**
	 * For each record, tries every configured node and then every configured edge. Each lookup
	 * that finds nothing writes an error record, and each deletion appends the record again, so
	 * one record can be output once per item it deleted.
	 */
	private void processBatch(final boolean concurrentWriteMode_, final License license, final BatchTxGraph graph, final StageUtil.BatchResult batchResult, final Map<String, Node> nodeMap,
	                          final Map<String, Edge> edgeMap, final InputPort inputPort, final DataMapFactory dataMapFactory,
	                          final OutputPort errorPort, final OutputPort outputPort, final List<DataMap> deletedDataMap) 
	                        		  throws StageException {
        // Flushes happen only once the graph reports a transaction later than this starting one.
        long lastTransactionId = graph.getCurrentTransactionId();
		// One security cache per call, shared by every delete in this batch.
		final CachingSecurity cachingSecurity = new CachingSecurity(graphEngine.getModelSecurity());
		while ((batchResult.dataMap = inputPort.read()) != null) {
			graph.newOperation();
			batchResult.recordNumber++;
			license.increment("NAM");

			for (final Node node : nodeMap.values()) {
				boolean success = false;
				NodeInterface nodeToBeDeleted = null;
				// Make sure the data is available
				final Object nodeVal = batchResult.dataMap.get(node.id);
				// A node whose id field is missing or null in this record is skipped without an
				// error.
				if (nodeVal != null) {
					final String idValue = nodeVal.toString();
					String type = node.type;
					if (type != null) {
						// If the type is coming from the input DataMap, grab the new value
						if (node.typeAsFieldValue) {
							// Example: with type "kind" and typeAsFieldValue set, a record with
							// kind=Person gives type Person; if kind is missing, the type becomes
							// null and still goes to calculateStpId.
							type = batchResult.dataMap.get(type) != null ? batchResult.dataMap.get(type).toString() : null;
						}
						final String stpId = DcgNode.calculateStpId(type, idValue);
						nodeToBeDeleted = getNodeToBeDeleted(concurrentWriteMode_, graph, stpId, dataMapFactory, errorPort, batchResult);
						// success is set whether or not the typed lookup found a node, so a
						// configured type never falls back to the raw id; that lookup runs only
						// when no type is configured.
						success = true;
					}
					if (nodeToBeDeleted == null && !success) {
						nodeToBeDeleted = getNodeToBeDeleted(concurrentWriteMode_, graph, idValue, dataMapFactory, errorPort, batchResult);
					}
					
					// The flush check runs before the delete, so records queued under the earlier
					// transaction are written before this record joins the list.
					if (nodeToBeDeleted != null) {
                        // Check to see if we are in a new transaction block
                        lastTransactionId = shouldOutputRecord(graph, batchResult, dataMapFactory, outputPort, deletedDataMap, lastTransactionId);
						// Delete the node
						graph.deleteNode(nodeToBeDeleted.getId(), true, cachingSecurity);
						// Queue the record for output
						deletedDataMap.add(batchResult.dataMap);
					}
				}
			}
			
			// Delete edges
			for (final Edge edge : edgeMap.values()) {
				// The id and label are taken from the fields named by the edge's id and label
				// attributes; either may be null and is passed on unchanged to graph.getEdge.
				String edgeStpId = null;
				final String edgeLabel;
				NodeInterface sourceNode = null;
				NodeInterface targetNode = null;
				// Make sure the data is available
                edgeStpId = batchResult.dataMap.get(edge.id) != null ? batchResult.dataMap.get(edge.id).toString() : null;
                edgeLabel = batchResult.dataMap.get(edge.label) != null ? batchResult.dataMap.get(edge.label).toString() : null;
				final Object source = batchResult.dataMap.get(edge.source);
				final Object target = batchResult.dataMap.get(edge.target);
				// If either endpoint id field is missing, the edge is skipped without an error.
				if (source != null && target != null) {
					String sourceType = edge.sourceType;
					String targetType = edge.targetType;
					final String sourceIdVal = source.toString();
					if (sourceType != null) {
						// If the type is coming from the input DataMap, grab the new value
						if (edge.sourceTypeAsFieldValue) {
							sourceType = StringUtil.toString(batchResult.dataMap.get(sourceType));
						}
						final String sourceStpId = DcgNode.calculateStpId(sourceType, sourceIdVal);
						sourceNode = getNodeByStpID(concurrentWriteMode_, graph, sourceStpId, dataMapFactory, errorPort, batchResult);
					}
					// Unlike nodes, edge endpoints fall back to the raw id whenever the typed
					// lookup finds nothing, and each failed lookup writes its own error, so one
					// missing endpoint can produce two errors.
					if (sourceNode == null) {
						sourceNode = getNodeByStpID(concurrentWriteMode_, graph, sourceIdVal, dataMapFactory, errorPort, batchResult);
					}
					final String targetIdVal = target.toString();
					if (targetType != null) {
						// If the type is coming from the input DataMap, grab the new value
						if (edge.targetTypeAsFieldValue) {
							targetType = StringUtil.toString(batchResult.dataMap.get(targetType));
						}
						final String targetStpId = DcgNode.calculateStpId(targetType, targetIdVal);
						targetNode = getNodeByStpID(concurrentWriteMode_, graph, targetStpId, dataMapFactory, errorPort, batchResult);
					}
					if (targetNode == null) {
						targetNode = getNodeByStpID(concurrentWriteMode_, graph, targetIdVal, dataMapFactory, errorPort, batchResult);
					}
					
					// Returns null without a further error when an endpoint was not found, because
					// that lookup already reported it.
					final EdgeInterface neoEdge = getEdgeToBeDeleted(graph, edgeStpId, edgeLabel, sourceNode, targetNode, dataMapFactory, errorPort, batchResult);
					if (neoEdge != null) {
	                    // Check to see if we are in a new transaction block
	                    lastTransactionId = shouldOutputRecord(graph, batchResult, dataMapFactory, outputPort, deletedDataMap, lastTransactionId);
						// Delete the edge
						graph.deleteEdge(neoEdge, cachingSecurity);

						// Queue the record for output
						deletedDataMap.add(batchResult.dataMap);
					}
				}
			}
		}
	}

    /**
     * Writes out the deleted records once a new transaction has started.
     *
     * @param graph_				   Graph element.
     * @param batchResult_             Current batch result.
     * @param dataMapFactory_          Use to create {@link DataMap}s.
     * @param outputPort_              Output data port.
     * @param deletedDataMap_          {@link DataMap} of records that have been deleted.
     * @param lastTransactionId_       The id of the last transaction.
     * @return
     *      The Id of the current transaction.
     */
    private long shouldOutputRecord(final BatchTxGraph graph_, final StageUtil.BatchResult batchResult_, final DataMapFactory dataMapFactory_, final OutputPort outputPort_, final List<DataMap> deletedDataMap_, final long lastTransactionId_) {
        long transactionId = lastTransactionId_;

        // Example: if the last id is 7 and the graph is now at 8, the pending records are written,
        // the list is cleared and 8 is returned; while the id stays at 7, records keep
        // accumulating.
        if (transactionId < graph_.getCurrentTransactionId()) {
            outputRecord(dataMapFactory_, outputPort_, batchResult_, deletedDataMap_);
            deletedDataMap_.clear();
            transactionId = graph_.getCurrentTransactionId();
        }
        return transactionId;
    }

	private static NodeInterface getNodeToBeDeleted(final boolean concurrentWriteMode, final Graph graph, final String indexValue, final DataMapFactory dataMapFactory, final OutputPort errorPort,
	                                                final StageUtil.BatchResult batchResult) {
		return getNodeByStpID(concurrentWriteMode, graph, indexValue, dataMapFactory, errorPort, batchResult);
	}

	private static NodeInterface getNodeByStpID(final boolean concurrentWriteMode, final Graph graph, final String indexValue, final DataMapFactory dataMapFactory, final OutputPort errorPort,
	                                            final StageUtil.BatchResult batchResult) {
		// The concurrent flag is passed straight to getNode; a null result writes the current
		// record to the error port, naming the id that was tried.
		final NodeInterface neoNode = graph.getNode(indexValue, concurrentWriteMode);
		if (neoNode == null) {
			final String reason = "Entity with _stp_id " + indexValue + " not found";
			failRecord(dataMapFactory, errorPort, batchResult, reason);
		}

		return neoNode;
	}

	private EdgeInterface getEdgeToBeDeleted(final Graph graph, final String edgeStpId, final String edgeLabel, final NodeInterface sourceNode, final NodeInterface targetNode, final DataMapFactory dataMapFactory,
	                                      final OutputPort errorPort, final StageUtil.BatchResult batchResult) {

		if (sourceNode == null) {
			return null;
		}
		if (targetNode == null) {
			return null;
		}

		EdgeInterface neoEdge = graph.getEdge(sourceNode, targetNode, edgeLabel, edgeStpId);
		if (neoEdge == null) {
			// The reason names the endpoints by their own _stp_ids, whatever typed or raw value
			// found them.
			final String reason = "Relationship label " + edgeLabel + " with id " + edgeStpId + " between Source entity _stp_id " + sourceNode.getStpId() + " and Target entity _stp_id " + targetNode.getStpId() + " not found";
			failRecord(dataMapFactory, errorPort, batchResult, reason);
		}
		return neoEdge;
	}

	private static void removeUncommitted(final List<DataMap> deletedDataMap_, final List<DataMap> uncommitted_) {
		// Matches by identity, so only the very same DataMap objects are dropped; a record
		// appended several times for several deletions loses every entry at once.
		deletedDataMap_.removeIf(deleted -> uncommitted_.stream().anyMatch(pending -> pending == deleted));
	}

	private DeleteFromGraphSettings getSettings(final StageContext context_) {
		return ((DeleteFromGraphSettings)context_.getSettings());
	}
	
	/**
	 * Writes a factory copy of each pending record but leaves the list itself as it is:
	 * shouldOutputRecord clears it afterwards, and the final flush does not.
	 */
	private static void outputRecord(final DataMapFactory dataMapFactory_, final OutputPort outputPort_, final StageUtil.BatchResult batchResult_, final List<DataMap> deletedDataMap_) {
		if (log.isDebugEnabled()) {
			log.debug("Record deleted: " + batchResult_.recordNumber);
		}
		
		if (outputPort_ != null) {
			for (final DataMap daaMap : deletedDataMap_) {
				final DataMap outputMap = dataMapFactory_.create(daaMap);
				outputPort_.write(outputMap);
			}
		}
	}

	private static void failRecord(final DataMapFactory dataMapFactory_,
	                               final OutputPort errorPort_,
	                               final StageUtil.BatchResult batchResult_, final String reason_) {
		if (log.isDebugEnabled()) {
			log.debug("Record not found " + batchResult_.recordNumber + ": " + reason_);
		}
		
		// With no error port, the failure is only logged at debug level; otherwise a copy of the
		// current input record gets Status F and the reason text.
		if (errorPort_ != null) {
			final DataMap outputMap = dataMapFactory_.create(batchResult_.dataMap);
			outputMap.put("Status", "F");
			outputMap.put("Reason", reason_);
			errorPort_.write(outputMap);
		}
	}
	
	private void updateCounts(final String graphName) {
		final GraphCounterManager graphCounterManager = graphEngine.getGraphCounterManager();
		// Skipped when the engine has no counter manager; otherwise the graph's counters are
		// refreshed against its current schema metadata.
		if (graphCounterManager != null) {
			final GraphMetadataManager graphMetadataManager = graphEngine.getGraphMetadataManager(graphName);
			final GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();
			graphCounterManager.refreshCounters(graphName, metadata);
		}
	}
}
