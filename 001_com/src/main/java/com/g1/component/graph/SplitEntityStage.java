/*
 * Reads records and splits each record's source node into nodes of the configured target types,
 * giving each new node the configured incoming and outgoing edges. executeUntilStopped borrows the
 * graph with shared or locked write access and hands off to executeMainLoop. That method either
 * buffers records into transaction-sized batches and retries after a partial failure, or streams
 * the whole input through processBatch. For each record, processBatch finds the master node, adds
 * any missing node types and edge labels to the schema through updateMetadata, builds
 * SplitTargetMapping entries and calls splitNode. Split nodes collect in one shared list, which is
 * written to the output port whenever the transaction id advances and once more at the end.
 */
package com.g1.component.graph;

import com.g1.cdq.util.StringUtil;
import com.g1.component.graph.SplitEntitySettings.EntityVsRelationships;
import com.g1.component.graph.stage.AbstractCallableStage;
import com.g1.component.graph.stage.CallableStageContext;
import com.g1.component.graph.stage.CancelableInputPort;
import com.g1.component.graph.stage.StageUtil;
import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.PartialTransactionFailureException;
import com.g1.dcg.graph.SplitTargetMapping;
import com.g1.dcg.graph.audit.GraphAuditEventManager;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.ToNodesImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperations;
import com.g1.dcg.graph.util.ObjectSet;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.License;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SplitEntityStage extends AbstractCallableStage {

	/**
	 * Static and shared by all instances; getLog exposes it so the base class logs under this
	 * class.
	 */
	private static final Log log = LogFactory.getLog(SplitEntityStage.class);

	@Override
	protected Log getLog() {
		return log;
	}

	/**
	 * The graph stays borrowed for the whole run. Any exception is wrapped in a StageException
	 * whose message is built from batchResult, so batchResult is created before the try to stay
	 * visible in the catch.
	 */
	@Override
	public void executeUntilStopped(CallableStageContext context)
			throws StageException {

		InputPort inputPort = context.getInputPort(0);
		OutputPort outputPort = context.getOutputPort("output_port");
		OutputPort errorPort = context.getOutputPort("error_port");
		
		License license = (License)context.getInterface(License.class);
		SplitEntitySettings settings = (SplitEntitySettings) context.getSettings();
		
		DataMapFactory dataMapFactory = (DataMapFactory)context.getInterface(DataMapFactory.class);
		
		// The job name and the job-request flag are used only to build the exception message.
		String jobName = StringUtil.stripNonAlphaNumeric(context.get("DataflowName"));
		String jobId = context.get("JobID");
		//A non-empty job id marks a job request
		boolean isJobRequest = false;
		if(jobId != null && jobId.length() > 0) {
			isJobRequest = true;
		}
		
		String graphName = settings.getGraphName();
		
		// Kept audit history forces concurrent mode even when the setting is off; concurrent mode
		// means SHARED_WRITE, otherwise LOCK_WRITE.
		boolean concurrentWriteMode = GraphAuditEventManager.maintainingHistory() || settings.isConcurrentWriteMode();
		GraphEngine.AccessMode accessMode = GraphEngine.AccessMode.SHARED_WRITE;
		if(!concurrentWriteMode) {
			accessMode = GraphEngine.AccessMode.LOCK_WRITE;
		}
		
		// batch result is mutated in the main loop...	
		final StageUtil.BatchResult batchResult = new StageUtil.BatchResult();
		final List<NodeInterface> splitNodes = new ArrayList<NodeInterface>();
		
		// main work is done in executeMainLoop
		try(AutoReturningGraph graph = graphEngine.borrowGraph(
				graphName, false, false, accessMode)) {
		executeMainLoop(context, inputPort, outputPort, errorPort, license,
				settings, dataMapFactory, graphName, concurrentWriteMode,
				batchResult, splitNodes, graph);
		} catch (Exception e) {
			throw new StageException(
					StageUtil.getMessage(e, context, graphName, isJobRequest, jobName,
							batchResult, graphEngineSettingsManager.isLogDataOnException()), e);
		}
		
		//Counters are refreshed here only when the concurrent write mode setting is off
		if(!settings.isConcurrentWriteMode()) {
			updateCounts(graphName);
		}
	}
	
	/**
	 * The source type is checked against the schema before any record is read. The finally block
	 * writes whatever split nodes are still pending, even when processing throws.
	 */
	private void executeMainLoop(CallableStageContext context, InputPort inputPort, OutputPort outputPort,
			OutputPort errorPort, License license,
			SplitEntitySettings settings, DataMapFactory dataMapFactory,
			String graphName, boolean concurrentWriteMode,
			final StageUtil.BatchResult batchResult, final List<NodeInterface> splitNodes,
			AutoReturningGraph graph) throws StageException {
		try {
			
			Node splitSourceEntity = settings.getSplitSourceEntity();
			
			GraphMetadataImpl graphMetadata = graph.getGraphMetadataManager().getGraphSchema();
			//Check if this type exists
			if(graphMetadata.getNodeTypes().get(splitSourceEntity.type) == null) {
				throw new StageException("Invalid type source entity: "
						+ splitSourceEntity.type);
			}
			
			Map<Node, EntityVsRelationships> targetEntityVsRelationship = settings
				.getTargetEntityVsRelationship();
			boolean removeOrphanedNodes = settings.isRemoveOrphanedNodes();
			
			//Contains the already updated split entities
			Set<String> updatedEntities = new HashSet<String>();
			
			// Gathers the ids of nodes created by splits across all batches of the run, and is
			// passed to every splitNode call.
			ObjectSet splitIds = new ObjectSet();
			if(concurrentWriteMode) {
				// One record per transaction while history is maintained
				int batchSize = GraphAuditEventManager.maintainingHistory() ? 1 : graph.getRemainingTxCount();
				InputQueue intermediatePort = new com.g1.component.graph.InputQueue(batchSize);
				CancelableInputPort cancelableInputPort = new CancelableInputPort(context, intermediatePort);
				DataMap dataMap = null;
				// Each pass fills the queue up to batchSize, then flushes it. A null dataMap means
				// the input is exhausted, so the outer loop ends after that final flush.
				do {
					// read into the queue
					while(intermediatePort.size() < batchSize && ((dataMap = inputPort.read()) != null)) {
						intermediatePort.add(dataMap);
					}
					// flush batch
					graph.startBatch();
					int committedOperations = 0;
					// processBatch reads the queued records through cancelableInputPort. The queue
					// is cleared only after a successful commit, so a failed transaction leaves
					// the records in place for a retry.
					while(!intermediatePort.isEmpty()) {
						try {
							processBatch(license, graph, batchResult, splitSourceEntity,
							targetEntityVsRelationship, removeOrphanedNodes,
							cancelableInputPort, dataMapFactory, errorPort,
							outputPort, updatedEntities, splitIds, splitNodes);
							graph.commit();
							intermediatePort.clear();
						} catch(PartialTransactionFailureException e) {
							// Example: recordNumber was 40 before the batch, and failure came at
							// readIndex 7, so recordNumber is now 47. With 3 operations committed,
							// newRecordNumber = 47 - (7 - 3) = 43 and reading resumes at queue
							// index 3. committedOperations adds up over repeated failures within
							// one batch.
							int recordNumber = batchResult.recordNumber;
							int readIndex = intermediatePort.getReadIndex();
							int partialSuccessCount = e.getPartialSuccessCount();
							committedOperations += partialSuccessCount;
							int newRecordNumber = (batchResult.recordNumber) - (readIndex - committedOperations);
							log.warn("PartialTransactionFailureException at record " + recordNumber + " of stage (" + context.get("StageLabel") + " for model " + graphName + ") execution and record " + readIndex + " of transaction. " + partialSuccessCount + " operations were committed this transaction for a total of " + committedOperations + " this batch. Resuming batch at record " + (newRecordNumber+1) + ".");
							intermediatePort.setReadIndex(committedOperations);
							batchResult.recordNumber = newRecordNumber;
							// After a failure a fresh batch is started before the remaining queued
							// records are retried.
							graph.startBatch();
						}
					}
				} while(dataMap != null);
			}else {
				// Without concurrent mode, one processBatch call consumes the whole input port; no
				// commit is issued here.
				processBatch(license, graph, batchResult, splitSourceEntity,
						targetEntityVsRelationship, removeOrphanedNodes,
						inputPort, dataMapFactory, errorPort,
						outputPort, updatedEntities, splitIds, splitNodes);
			}
		} finally {
			outputSplitRecords(dataMapFactory, batchResult, outputPort, splitNodes);
		}
	}

	/**
	 * Processes records until the input returns null. failedDataMaps, splitRecordList,
	 * nodesToBeSplit and alreadySplitNodeInProcess hold one record's state and are cleared at the
	 * end of each record. lastTransactionId tracks commits so pending split nodes can be written
	 * to output.
	 */
	private void processBatch(License license, BatchTxGraph batchTxGraph,
			final StageUtil.BatchResult batchResult, Node splitSourceEntity,
			Map<Node, EntityVsRelationships> targetEntityVsRelationship,
			boolean removeOrphanedNodes, InputPort inputPort, DataMapFactory dataMapFactory, OutputPort errorPort, OutputPort outputPort, Set<String> updatedEntities, ObjectSet splitIds, final List<NodeInterface> splitNodes)
			throws com.g1.dcg.stage.StageException {
		
		List<DataMap> failedDataMaps = new ArrayList<DataMap>();
		Set<NodeInterface> alreadySplitNodeInProcess = new HashSet<NodeInterface>();
		//Written to the error port together with the failed records
		List<DataMap> splitRecordList = new ArrayList<DataMap>();
		//A list of source nodes and their split target mappings
		List<SplitTargetMapping> nodesToBeSplit = new ArrayList<SplitTargetMapping>();
		batchTxGraph.newOperation();
		
		long lastTransactionId = batchTxGraph.getCurrentTransactionId();
		// batchResult.dataMap holds the current record, so the exception message can refer to it.
		while((batchResult.dataMap = inputPort.read()) != null) {
			boolean success = true;
			//Try to split source entity
			batchResult.recordNumber++;
			// The license counter is incremented for every record read, valid or not.
			license.increment("NAM");

			DataMap record = batchResult.dataMap;
			if(checkRecordValid(splitSourceEntity, record, failedDataMaps)) {
				//Check for entity existence
				String idValue = StringUtil.toString(record
						.get(splitSourceEntity.id));
				
				String sourceType = splitSourceEntity.type;
				
				//First the _stp_id
				String stpId = DcgNode.calculateStpId(sourceType, idValue);
				
				// The node is looked up first by the _stp_id computed from the source type and id
				// value, then by the raw id value. The fallback is accepted only when its type
				// equals the source type.
				NodeInterface masterNode = batchTxGraph.getNode(
						stpId, false);
				
				if (masterNode == null) {
					//Fall back to the actual id
					masterNode = batchTxGraph.getNode(
							idValue, false);
					if(masterNode != null) {
						
						// The node found by id must have the source type
						if (!sourceType.equals(masterNode.getType())) {

							GraphStageUtils
									.addFailedRecord(
											record,
											failedDataMaps,
											"Source entity type "
													+ sourceType
													+ " mismatched with entity "
													+ idValue);
							// intentional failure
							success = false;
						}
					}
				}
				// updateMetadata may commit and start a new batch, so the output check follows
				// right after it.
				if (masterNode != null && success) {
					// Check for the target
					
					updateMetadata(batchTxGraph, splitSourceEntity,
							targetEntityVsRelationship, updatedEntities,
							record);

					lastTransactionId = checkForOutputtingRecord(batchTxGraph,
							batchResult, dataMapFactory, outputPort, splitNodes,
							lastTransactionId);

					for (Entry<Node, EntityVsRelationships> entry : targetEntityVsRelationship
							.entrySet()) {
						Node targetEntity = entry.getKey();
						EntityVsRelationships edges = entry.getValue();
						String splitEntityType = targetEntity.type;
						String splitEntityName = targetEntity.id;
						String dcgLabel;
						// A target with a null id takes its label from the master node's name;
						// otherwise the label comes from that record field.
						if (splitEntityName == null) {
							//Split using master node's name
							dcgLabel = masterNode.getName();
						} else {
							Object value = record.get(splitEntityName);
							dcgLabel = StringUtil.toString(value);
						}
						// A null label fails the record, and break skips the remaining targets.
						// Because failedDataMaps is then non-empty, no split happens.
						if (dcgLabel == null) {
							GraphStageUtils
									.addFailedRecord(
											record,
											failedDataMaps,
											"Could not create entity, value for field "
													+ splitEntityName
													+ " was found null for split entity type "
													+ splitEntityType);
							break;
						} else {
							DcgNode dcgNode = DcgNode.newNode(
									splitEntityType, dcgLabel);
							// Two targets in one record that produce an equal DcgNode fail the
							// record as a duplicate.
							if (!alreadySplitNodeInProcess.contains(dcgNode)) {
								alreadySplitNodeInProcess.add(dcgNode);
								
								SplitTargetMapping splitTargetMapping = new SplitTargetMapping(
										dcgNode);
								//Incoming edges
								for (Edge edge : edges.incoming) {
									splitTargetMapping.addEdgeMapping(
											edge.label, edge.sourceType, false);
								}
								//Outgoing edges
								for (Edge edge : edges.outgoing) {
									splitTargetMapping.addEdgeMapping(
											edge.label, edge.targetType, true);
								}
								nodesToBeSplit.add(splitTargetMapping);
							} else {
								GraphStageUtils
										.addFailedRecord(
												record,
												failedDataMaps,
												"Duplicate split entity found: "
														+ dcgNode.getStpId());
								break;
							}
						}
					}
				} else if (success) {
					GraphStageUtils.addFailedRecord(record, failedDataMaps,
							"Entity not found with _stp_id: " + stpId);
					success = false;
				}
				//Split only if no failure so far and there wasn't any failure during split target calculation
				if (failedDataMaps.isEmpty() && success) {
					lastTransactionId = checkForOutputtingRecord(batchTxGraph,
							batchResult, dataMapFactory, outputPort, splitNodes,
							lastTransactionId);
					// splitNode's result is appended to the pending list. addSplitIds then records
					// the ids of every pending node except the master.
					splitNodes.addAll(batchTxGraph.splitNode(masterNode,
							nodesToBeSplit, removeOrphanedNodes, splitIds));
					addSplitIds(splitIds, masterNode, splitNodes);
				} else {
					// Failed records go to the error port; nothing is split for this record.
					GraphStageUtils.writeToErrorPort(dataMapFactory, errorPort, failedDataMaps);
					GraphStageUtils.writeToErrorPort(dataMapFactory, errorPort, splitRecordList);
				}
			} else {
				GraphStageUtils.writeToErrorPort(dataMapFactory, errorPort, failedDataMaps);
				GraphStageUtils.writeToErrorPort(dataMapFactory, errorPort, splitRecordList);
			}
			// Resets per-record state, then checks for output again, since splitNode may have
			// advanced the transaction.
			nodesToBeSplit.clear();
			failedDataMaps.clear();
			splitRecordList.clear();
			alreadySplitNodeInProcess.clear();
			lastTransactionId = checkForOutputtingRecord(batchTxGraph,
					batchResult, dataMapFactory, outputPort, splitNodes,
					lastTransactionId);
		}
	}

	/**
	 * A current transaction id greater than lastTransactionId means a commit has happened. In that
	 * case the pending nodes are written and cleared, and the new id is returned. Example: last 5,
	 * current 6 gives output and returns 6; last 6, current 6 returns 6 unchanged.
	 */
	private long checkForOutputtingRecord(BatchTxGraph batchTxGraph,
			final StageUtil.BatchResult batchResult, DataMapFactory dataMapFactory,
			OutputPort outputPort, List<NodeInterface> splitNodes, long lastTransactionId) {

		if (batchTxGraph.getCurrentTransactionId() > lastTransactionId) {
			outputSplitRecords(dataMapFactory, batchResult, outputPort,
					splitNodes);
			lastTransactionId = batchTxGraph.getCurrentTransactionId();
			splitNodes.clear();
		}
		return lastTransactionId;
	}

	/**
	 * Skips the master node, so splitIds holds only nodes other than the one being split.
	 */
	private void addSplitIds(ObjectSet splitIds, NodeInterface masterNode,
			List<NodeInterface> splitNodes) {
		for (NodeInterface splitNode : splitNodes) {
			if (!splitNode.equals(masterNode)) {
				splitIds.add(splitNode.getId());
			}
		}
	}

	/**
	 * updatedEntities lives for the whole run, so each target type's schema work happens only on
	 * the first record that reaches it. Operations are collected first and applied together at the
	 * end.
	 */
	private void updateMetadata(BatchTxGraph batchTxGraph,
			Node splitSourceEntity,
			Map<Node, EntityVsRelationships> targetEntityVsRelationship,
			Set<String> updatedEntities, DataMap record) {
		GraphMetadataImpl graphMetadata = batchTxGraph.getGraphMetadataManager().getGraphSchema();
		Map<String, NodeTypeImpl> nodeTypes = graphMetadata.getNodeTypes();
		Map<String, EdgeLabelImpl> edgeLabels = graphMetadata.getEdgeLabels();
		
		// With no configured source type, the type is taken from the record's id value before the
		// first ':'; for example "Person:42" gives "Person".
		String splitSourceEntityType = StringUtil.toString(splitSourceEntity.type);
		if( splitSourceEntityType == null) {
			String nodeValStr = (String) record.get(splitSourceEntity.id);
			int i = nodeValStr.indexOf(':');
			if (i > -1) {
				splitSourceEntityType = StringUtil.substring(nodeValStr, 0, i);
			}
		}
		NodeTypeImpl sourceNodeTypeImpl = nodeTypes
				.get(splitSourceEntityType);
		Map<String, GraphPropertyImpl> sourceEntityProperties = sourceNodeTypeImpl
				.getProperties();

		Collection<GraphOperation> graphOperationList = new ArrayList<GraphOperation>();
		HashSet<EdgeIdentifier> addedEdges = new HashSet<EdgeIdentifier>();

		Set<Entry<Node, EntityVsRelationships>> entrySet = targetEntityVsRelationship
				.entrySet();
		for (Entry<Node, EntityVsRelationships> entry : entrySet) {
			Node targetEntity = entry.getKey();
			String targetEntityType = targetEntity.type;

			if (updatedEntities.contains(targetEntityType)) {
				continue;
			}
			// Add to already updated entities
			updatedEntities.add(targetEntityType);

			NodeIdentifier ni = new NodeIdentifier(targetEntityType);

			NodeTypeImpl targetNodeTypeImpl = nodeTypes
					.get(targetEntityType);

			// A target type missing from the schema is added with every property of the source
			// node type, copying each property's name, type and index type from the graph's node
			// property definitions.
			if (targetNodeTypeImpl == null) {
				// Add the node type and properties to the schema
				
				graphOperationList.add(new AddOperation(ni));

				Set<String> sourceEntityPropertyKeySet = sourceEntityProperties
						.keySet();

				PropertyOperations nodePropertyOperation = null;

				for (String sourceEntityProperty : sourceEntityPropertyKeySet) {
					// The PropertyOperations is created lazily, so a source type with no
					// properties adds only the node type.
					if (nodePropertyOperation == null) {
						graphOperationList
								.add(nodePropertyOperation = new PropertyOperations(
										ni));
					}

					TypedGraphPropertyImpl graphProperty = (TypedGraphPropertyImpl) graphMetadata
							.getNodeProperties().get(
									sourceEntityProperty);

					nodePropertyOperation.addAddOperation(
							graphProperty.getName(), graphProperty.getType(),
							graphProperty.getIndexType());
				}
			}
			// Check for the edges
			EntityVsRelationships edges = entry.getValue();

			// Incoming edges
			for (Edge edge : edges.incoming) {
				// This fills in the edge's open end with the target type. The Edge objects come
				// from the settings map, so processBatch sees the change.
				edge.targetType = targetEntityType;
				NodeTypeImpl nodeType = nodeTypes.get(edge.sourceType);
				//Add metadata entry for incoming edge only if its entity already exists
				if (nodeType != null) {
					updateEdgeMetadata(edgeLabels, graphOperationList,
							addedEdges, edge);
				}
			}

			// Outgoing edges
			for (Edge edge : edges.outgoing) {
				edge.sourceType = targetEntityType;
				NodeTypeImpl nodeType = nodeTypes.get(edge.targetType);
				//Add metadata entry for outgoing edge only if its entity already exists
				if (nodeType != null) {
					updateEdgeMetadata(edgeLabels, graphOperationList,
							addedEdges, edge);
				}
			}
		}
		// Update internal metadata
        //If metadata updates are needed then commit the current transaction and start a new one
		if (graphOperationList.size() > 0) {
			//Commit the transaction
			batchTxGraph.commit();
			//Making the added entities, properties, edges visible
			GraphMetadataManager graphMetadataManager = graphEngine.getGraphMetadataManager(batchTxGraph.getName());
			graphMetadataManager.updateMetadata(graphOperationList);
			
			batchTxGraph.startBatch();			
			batchTxGraph.newOperation();
		}
	}

	/**
	 * An edge counts as known when its label exists and the to-nodes entry keyed by the source
	 * type has the target type in its count map. addedEdges prevents queuing the same edge twice
	 * within one updateMetadata call.
	 */
	private static void updateEdgeMetadata(
			Map<String, EdgeLabelImpl> edgeLabels,
			Collection<GraphOperation> graphOperationList,
			Set<EdgeIdentifier> addedEdges, Edge edge) {
		EdgeIdentifier edgeIdentifier = new EdgeIdentifier(edge.label, new NodeIdentifier(edge.sourceType), new NodeIdentifier(edge.targetType));

		EdgeLabelImpl edgeLabelImpl = edgeLabels.get(edge.label);
		boolean alreadyExists = false;
		
		if (edgeLabelImpl != null) {
			
			Map<String, ToNodesImpl> map = edgeLabelImpl.getToNodesMap();
			
			Set<Entry<String, ToNodesImpl>> edgeEntrySet = map.entrySet();
			for(Entry<String, ToNodesImpl> edgeEntry : edgeEntrySet) {
				String key = edgeEntry.getKey();
				ToNodesImpl value = edgeEntry.getValue();
				Map<String, Long> countMap = value.getCountMap();
				if(key.equals(edge.sourceType)) {
					if(countMap.containsKey(edge.targetType)) {						
						alreadyExists = true;
					}
					// Only the first entry whose key matches the source type is checked.
					break;
				}
			}
		}
		if(!alreadyExists && !addedEdges.contains(edgeIdentifier)) {
			graphOperationList.add(new AddOperation(edgeIdentifier));
			addedEdges.add(edgeIdentifier);			
		}
	}

	/**
	 * Validates the id field; a failing record is added to failedDataMaps by the helper.
	 */
	private boolean checkRecordValid(Node splitSourceEntity, DataMap dataMap,
			List<DataMap> failedDataMaps) {
		return GraphStageUtils.checkIdValid(dataMap, failedDataMaps, splitSourceEntity.id);
	}
	
	/**
	 * Each node is written as its attributes plus _stp_id, _stp_label and _stp_type, only when the
	 * port is connected. The list is not cleared here; callers clear it.
	 */
	private void outputSplitRecords(final DataMapFactory dataMapFactory, final StageUtil.BatchResult batchResult,
			final OutputPort outputPort, final List<NodeInterface> splitNodes) {
		if(log.isDebugEnabled()) {
			log.debug("Split successful for record number" + batchResult.recordNumber);
			}
		if(outputPort != null && outputPort.isConnected()) {
			for (NodeInterface splitNode : splitNodes) { 
				Map<String, Object> attributes = splitNode.attributes();
				DataMap outputMap = dataMapFactory.create(attributes);
				outputMap.put("_stp_id", splitNode.getStpId());
				outputMap.put("_stp_label", splitNode.getName());
				outputMap.put("_stp_type", splitNode.getType());
				outputPort.write(outputMap);
			}
		}
	}
	
	/**
	 * Refreshes the counters from the current schema, and does nothing when the engine has no
	 * counter manager.
	 */
	private void updateCounts(String graphName) {
		GraphCounterManager graphCounterManager = graphEngine
				.getGraphCounterManager();
		if (graphCounterManager != null) {
			GraphMetadataManager graphMetadataManager = graphEngine
					.getGraphMetadataManager(graphName);
			GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();
			graphCounterManager.refreshCounters(graphName, metadata);
		}
	}
}
