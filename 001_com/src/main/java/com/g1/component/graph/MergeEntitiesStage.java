/*
 * Merges graph nodes named by input records into one master node of the configured target type.
 * Each merged node is written to the output port, and records that cannot be merged go to the
 * error port. executeUntilStopped borrows the graph and hands it to executeMainLoop, which takes
 * one of three paths. In group-by mode it sorts all input on the group-by field and merges each
 * run of equal keys. Otherwise processBatch merges the entities listed in each single record,
 * either straight from the input or, in concurrent-write mode, through a bounded queue that is
 * replayed after a partial transaction failure. Every path shares node lookup and creation,
 * target-type schema updates, and an output buffer that is flushed whenever the graph's
 * transaction id moves forward.
 */
package com.g1.component.graph;

import com.g1.cdq.util.StringUtil;
import com.g1.component.graph.stage.AbstractCallableStage;
import com.g1.component.graph.stage.CallableStageContext;
import com.g1.component.graph.stage.CancelableInputPort;
import com.g1.component.graph.stage.StageUtil;
import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.PartialTransactionFailureException;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperations;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.License;
import com.g1.dcg.stage.LicenseException;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.RowSorterFactory;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All work for a run happens inside executeUntilStopped, which holds one borrowed graph for its
 * whole length.
 */
public class MergeEntitiesStage extends AbstractCallableStage {
    private static final Log log = LogFactory.getLog(MergeEntitiesStage.class);

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void executeUntilStopped(CallableStageContext context) throws StageException {
        InputPort inputPort = context.getInputPort(0);
        // outputMergeRecord writes to this port only when it exists and is connected, so an
        // unwired output is allowed.
        OutputPort outputPort = context.getOutputPort("output_port");
        OutputPort errorPort = context.getOutputPort("error_port");

        License license = context.getInterface(License.class);
        MergeEntitiesSettings settings = (MergeEntitiesSettings) context.getSettings();
        DataMapFactory dataMapFactory = context.getInterface(DataMapFactory.class);
        RowSorterFactory sorterFactory = context.getInterface(RowSorterFactory.class);

        boolean isJobRequest = false;
        String jobName = StringUtil.stripNonAlphaNumeric(context.get("DataflowName"));
        String jobId = context.get("JobID");
        // A run counts as a job request only when JobID is non-empty; the flag is used only to
        // build the failure message.
        if ((jobId != null) && (jobId.length() > 0)) {
            isJobRequest = true;
        }

        String graphName = settings.getGraphName();
        // Concurrent-write mode borrows the graph in SHARED_WRITE; any other mode takes
        // LOCK_WRITE.
        GraphEngine.AccessMode accessMode = GraphEngine.AccessMode.SHARED_WRITE;
        if (!settings.isConcurrentWriteMode())
            accessMode = GraphEngine.AccessMode.LOCK_WRITE;

        // The processing methods update the record number and current record here as they read, so
        // a failure message can point at the record involved.
        StageUtil.BatchResult batchResult = new StageUtil.BatchResult();

        // Holds output records that are built but not yet written; they are flushed when the
        // transaction id advances and once more in executeMainLoop's finally block.
        List<DataMap> outputRecords = new ArrayList<DataMap>();
        try (AutoReturningGraph graph = graphEngine.borrowGraph(graphName, false, false, accessMode)) {
            executeMainLoop(context, inputPort, outputPort, errorPort, license, settings, dataMapFactory, sorterFactory,
                            graphName, batchResult, outputRecords, graph);
        } catch (Exception e) {
            throw new StageException(StageUtil.getMessage(e, context, graphName, isJobRequest, jobName, batchResult,
                                                          graphEngineSettingsManager.isLogDataOnException()), e);
        }
        // Counters are refreshed only in lock-write mode, after the graph has been released. A
        // failed run never reaches this line, because the catch rethrows.
        if (!settings.isConcurrentWriteMode()) {
            updateCounts(graphName);
        }
    }

    /**
     * Picks a processing path from the settings and always writes any still-buffered output
     * records at the end, even when processing throws.
     */
    private void executeMainLoop(CallableStageContext context, InputPort inputPort, OutputPort outputPort,
                                 OutputPort errorPort, License license, MergeEntitiesSettings settings,
                                 DataMapFactory dataMapFactory, RowSorterFactory sorterFactory, String graphName,
                                 StageUtil.BatchResult batchResult, List<DataMap> outputRecords,
                                 AutoReturningGraph graph)
                                                 throws SortException, StageException {
        try {
            MergeSourceEntity mergeSourceEntity = settings.getMergeSourceEntity();
            Node targetEntity = settings.getTargetEntity();

            // Group-by mode ignores the concurrent-write setting and handles the whole input in
            // one sorted pass.
            if (settings.isMergeUsingGroupBy()) {
                processGroupByBatch(inputPort, errorPort, outputPort, license, dataMapFactory, sorterFactory, graph,
                                    batchResult, mergeSourceEntity, targetEntity, outputRecords);
            } else {
                if (settings.isConcurrentWriteMode()) {
                    // The queue capacity comes from graph.getRemainingTxCount(), read once before
                    // the loop.
                    int batchSize = graph.getRemainingTxCount();

                    // Records are staged in this queue so they can be re-read after a partial
                    // failure; the cancelable port lets processBatch read from the queue as if it
                    // were an input port.
                    InputQueue intermediatePort = new InputQueue(batchSize);
                    CancelableInputPort cancelableInputPort = new CancelableInputPort(context, intermediatePort);
                    DataMap dataMap = null;
                    for (;;) {
                        // Fills the queue until it is full or the input runs out. The size test
                        // comes first, so a full queue does not consume an extra record. A null
                        // dataMap afterwards means the input is exhausted.
                        while (intermediatePort.size() < batchSize && (dataMap = inputPort.read()) != null) {
                            intermediatePort.add(dataMap);
                        }
                        // A new batch is started for each queue fill before any of its records are
                        // processed.
                        graph.startBatch();
                        int committedOperations = 0;
                        // Process the queue. On error mark the location
                        // [committed] and restart the transaction.
                        while (!intermediatePort.isEmpty()) {
                            try {
                                processBatch(license, graph, batchResult, mergeSourceEntity, targetEntity,
                                             cancelableInputPort, dataMapFactory, errorPort, outputPort, outputRecords);
                                // The queue is cleared only after a successful commit, which ends
                                // the inner loop for this fill.
                                graph.commit();
                                intermediatePort.clear();
                            } catch (PartialTransactionFailureException e) {
                                // Log where the transaction failed and where the batch resumes
                                int recordNumber = batchResult.recordNumber;
                                int readIndex = intermediatePort.getReadIndex();
                                int partialSuccessCount = e.getPartialSuccessCount();
                                committedOperations = committedOperations + partialSuccessCount;
                                // Rewinds the record counter past the uncommitted records.
                                // Example: 250 records counted so far, readIndex 50, and 30
                                // operations committed in total → 250 − (50 − 30) = 230. The 20
                                // uncommitted records are replayed and counted again from 231.
                                int newRecordNumber = batchResult.recordNumber - (readIndex - committedOperations);

                                log.warn("PartialTransactionFailureException at record " + recordNumber + " of stage ("
                                         + context.get("StageLabel") + " for model " + graphName
                                         + ") execution and record " + readIndex + " of transaction. "
                                         + partialSuccessCount
                                         + " operations were committed this transaction for a total of "
                                         + committedOperations + " this batch. Resuming batch at record "
                                         + (newRecordNumber + 1) + ".");
                                // The next pass through the inner loop re-reads the queue from the
                                // first uncommitted record, inside the fresh batch started below.
                                intermediatePort.setReadIndex(committedOperations);
                                batchResult.recordNumber = newRecordNumber;
                                graph.startBatch();
                            }
                        }
                        // Stops once a fill ended because the input ran out; a full fill loops
                        // back to read more.
                        if (dataMap == null)
                            break;
                    }
                } else {
                    // In lock-write mode processBatch reads straight from the input port with no
                    // replay, so any exception goes up to executeUntilStopped.
                    processBatch(license, graph, batchResult, mergeSourceEntity, targetEntity, inputPort, dataMapFactory,
                                 errorPort, outputPort, outputRecords);
                }
            }
        } finally {
            outputMergeRecord(batchResult, outputPort, outputRecords);
        }
    }

    /**
     * Reads the whole input into a sorter with a single sort column on the group-by property
     * before merging anything, so records with equal keys arrive next to each other. Grouping then
     * starts with an empty set of updated entity types and the graph's current transaction id.
     */
    private void processGroupByBatch(InputPort inputPort, OutputPort errorPort, OutputPort outputPort, License license,
                                     DataMapFactory dataMapFactory, RowSorterFactory sorterFactory, BatchTxGraph graph,
                                     StageUtil.BatchResult batchResult, MergeSourceEntity mergeSourceEntity,
                                     Node targetEntity, List<DataMap> outputRecords) throws SortException, StageException {
        String groupByProperty = mergeSourceEntity.groupByProperty;

        List<SortColumn> sortColumns = new ArrayList<SortColumn>();
        SortColumn cl = new SortColumn();
        cl.setName(groupByProperty);
        cl.setOrder(1);
        cl.setType(0);
        sortColumns.add(cl);
        RowSorter sorter = sorterFactory.create(sortColumns);

        DataMap dataMap;
        while ((dataMap = inputPort.read()) != null) {
            sorter.add(dataMap);
        }
        sorter.sort();

        processGroupedRecords(errorPort, outputPort, license, dataMapFactory, graph, batchResult, mergeSourceEntity,
                              targetEntity, sorter.getRowIterator(), new HashSet<String>(), outputRecords,
                              graph.getCurrentTransactionId());
    }

    /**
     * Walks the sorted rows, collecting the valid records of the current group. A key change
     * merges the collected group and starts a new group with the row that caused the change.
     * Example: keys A, A, B → both A rows are collected; B triggers mergeRecord on them, the lists
     * are cleared, and B starts its own group, which is flushed after the loop. An invalid record
     * stays in failedDataMaps and sends its whole group to the error port.
     */
    private void processGroupedRecords(OutputPort errorPort, OutputPort outputPort, License license,
                                       DataMapFactory dataMapFactory, BatchTxGraph graph,
                                       StageUtil.BatchResult batchResult,
                                       MergeSourceEntity mergeSourceEntity, Node targetEntity,
                                       Iterator<DataMap> rowIterator, Set<String> updatedEntities,
                                       List<DataMap> outputRecords, long lastTransactionId) throws LicenseException {
        String groupByProperty = mergeSourceEntity.groupByProperty;
        Object lastGroupByKeyValue = null;
        List<DataMap> recordsToBeProcessed = new ArrayList<DataMap>();

        ArrayList<DataMap> failedDataMaps = new ArrayList<DataMap>();
        // Opens a graph operation before the first row; mergeRecord also opens one for each record
        // it merges.
        graph.newOperation();
        while (rowIterator.hasNext()) {
            DataMap dataMap = rowIterator.next();
            Object groupByKeyValue = dataMap.get(groupByProperty);
            // A record with no group-by value belongs to no group and is sent to the error port.
            if (groupByKeyValue == null) {
                List<DataMap> rejectedDataMaps = new ArrayList<DataMap>();
                // These rejects go straight to the error port rather than into failedDataMaps, so
                // they do not block the current group's merge.
                GraphStageUtils.addFailedRecord(dataMap, rejectedDataMaps,
                                                "No value for group-by field: " + groupByProperty);
                GraphStageUtils.writeToErrorPort(dataMapFactory, errorPort, rejectedDataMaps);
                continue;
            }
            // Input is sorted on the group-by property, so a change in its string form marks the
            // end of a group.
            if (lastGroupByKeyValue == null || lastGroupByKeyValue.toString().equals(groupByKeyValue.toString())) {
                lastGroupByKeyValue = groupByKeyValue;
                lastTransactionId = addRecord(graph, mergeSourceEntity, targetEntity, updatedEntities,
                                              recordsToBeProcessed, failedDataMaps, dataMap, outputPort,
                                              lastTransactionId, batchResult, outputRecords);
                continue;
            }

            lastGroupByKeyValue = groupByKeyValue;
            lastTransactionId = mergeRecord(graph, batchResult, license, recordsToBeProcessed, targetEntity,
                                            mergeSourceEntity, errorPort, outputPort, dataMapFactory, failedDataMaps,
                                            outputRecords, lastTransactionId);
            // Both lists are reset before the current row is added, so it opens the next group
            // with no failures carried over.
            recordsToBeProcessed.clear();
            failedDataMaps.clear();

            lastTransactionId = addRecord(graph, mergeSourceEntity, targetEntity, updatedEntities, recordsToBeProcessed,
                                          failedDataMaps, dataMap, outputPort, lastTransactionId, batchResult,
                                          outputRecords);
        }

        // The last group has no following key change to trigger its merge, so it is flushed here,
        // together with its rejected records.
        if (!recordsToBeProcessed.isEmpty() || !failedDataMaps.isEmpty()) {
            lastTransactionId = mergeRecord(graph, batchResult, license, recordsToBeProcessed, targetEntity,
                                            mergeSourceEntity, errorPort, outputPort, dataMapFactory, failedDataMaps,
                                            outputRecords, lastTransactionId);
        }
    }

    /**
     * Each input record names several entities through mergeSourceEntity.entities; the nodes found
     * for them are merged into the master node. Every record is counted and charged to the
     * license, including rejected ones. The per-record lists are cleared at the end of each
     * iteration, so failures never carry over to the next record.
     */
    private void processBatch(License license, BatchTxGraph graph, StageUtil.BatchResult batchResult,
                              MergeSourceEntity mergeSourceEntity, Node targetEntity, InputPort inputPort,
                              DataMapFactory dataMapFactory, OutputPort errorPort, OutputPort outputPort,
                              List<DataMap> outputRecords) throws StageException {
        Set<Node> entitiesSet = mergeSourceEntity.entities;
        List<DataMap> failedDataMaps = new ArrayList<DataMap>();
        List<DataMap> mergeRecordList = new ArrayList<DataMap>();
        List<NodeInterface> nodesToBeMerged = new ArrayList<NodeInterface>();
        // entity types whose metadata has already been updated
        Set<String> updatedEntities = new HashSet<String>();

        graph.newOperation();

        // Baseline id for checkForOutputtingRecord; a later, higher id means a commit happened and
        // buffered output can be written.
        long lastTransactionId = graph.getCurrentTransactionId();
        while ((batchResult.dataMap = inputPort.read()) != null) {
            batchResult.recordNumber++;
            license.increment("NAM");

            NodeInterface masterNode = null;
            DataMap record = batchResult.dataMap;

            // A record that fails validation goes to the error port together with whatever
            // checkRecordValid added to failedDataMaps.
            if (checkRecordValid(mergeSourceEntity, record, failedDataMaps)) {

                // updateMetadata may commit and start a new batch, so the check right after it
                // flushes the output that belongs to the committed transaction.
                updateMetadata(graph, mergeSourceEntity, targetEntity, record, updatedEntities);

                lastTransactionId = checkForOutputtingRecord(graph, batchResult, outputPort, outputRecords,
                                                             lastTransactionId);
                for (Node node : entitiesSet) {

                    // masterNode is threaded through the loop: an entity flagged master replaces
                    // it and is put at index 0 of nodesToBeMerged, while other entities are
                    // appended.
                    boolean isMaster = node.isMaster;
                    boolean isTypeAsFieldValue = node.typeAsFieldValue;
                    String stpId = node.id;
                    String type = node.type;

                    String idValue = StringUtil.toString(record.get(stpId));

                    masterNode = processRecordForMerging(graph, targetEntity, failedDataMaps, mergeRecordList,
                                                         nodesToBeMerged, masterNode, record, isMaster,
                                                         isTypeAsFieldValue, idValue, type);
                }

                // A merge needs every entity to be found and at least two nodes. A record that
                // resolves to only one node goes to the error port without a failure message being
                // added here.
                if (failedDataMaps.isEmpty() && nodesToBeMerged.size() > 1) {
                    // Flushes output from any transaction committed since the last check, before
                    // this merge adds a new entry to the buffer.
                    lastTransactionId = checkForOutputtingRecord(graph, batchResult, outputPort, outputRecords,
                                                                 lastTransactionId);
                    try {
                        // mergeNode returns the id of the merged node, and the output record is
                        // built by reading that node back from the graph.
                        Object masterNodeId = graph.mergeNode(masterNode, nodesToBeMerged);
                        outputRecords.add(newOutputRecord(graph, dataMapFactory, masterNodeId));
                    } catch (ElementNotFoundException e) {
                        GraphStageUtils.addFailedRecord(record, failedDataMaps, ExceptionUtil.getMessage(e));
                        writeToErrorPort(dataMapFactory, errorPort, failedDataMaps, mergeRecordList);
                    }
                } else {
                    writeToErrorPort(dataMapFactory, errorPort, failedDataMaps, mergeRecordList);
                }

            } else {
                writeToErrorPort(dataMapFactory, errorPort, failedDataMaps, mergeRecordList);
            }

            // Reset so one record's failures and matched nodes never leak into the next record.
            failedDataMaps.clear();
            mergeRecordList.clear();
            nodesToBeMerged.clear();
        }
    }

    /**
     * Writes failure records first, then the records that had nodes found for them, to the same
     * port.
     */
    private static void writeToErrorPort(DataMapFactory dataMapFactory, OutputPort errorPort,
                                         List<DataMap> failedDataMaps, List<DataMap> mergeRecordList) {
        GraphStageUtils.writeToErrorPort(dataMapFactory, errorPort, failedDataMaps);
        GraphStageUtils.writeToErrorPort(dataMapFactory, errorPort, mergeRecordList);
    }

    /**
     * Looks up one entity's node in up to two steps. Example: type "Person" and id "42" → first
     * the stp id that DcgNode.calculateStpId("Person", "42") returns, then "42" exactly as given.
     * A master that is still not found is created. A found master goes to index 0 and becomes
     * masterNode when its type equals the target type; otherwise a new target-type node with the
     * same name is used. A missing non-master is recorded as a failure, and masterNode is returned
     * unchanged.
     */
    private NodeInterface processRecordForMerging(BatchTxGraph graph, Node targetEntity,
                                                  List<DataMap> failedDataMaps, List<DataMap> mergeRecordList,
                                                  List<NodeInterface> nodesToBeMerged, NodeInterface masterNode,
                                                  DataMap record, boolean isMaster, boolean isTypeAsFieldValue,
                                                  String idValue, String type) {
        // Look up node in graph

        NodeInterface dcgNode = null;
        if (type != null) {
            // first lookup attempt
            if (isTypeAsFieldValue) {
                // In this mode the configured type names a field, and the record's value in that
                // field is the actual type.
                type = StringUtil.toString(record.get(type));
            }
            // calculating stp_id
            String nodeStpId = DcgNode.calculateStpId(type, idValue);
            dcgNode = graph.getNode(nodeStpId, false);
        }

        // second lookup attempt or first attempt if no type provided
        if (dcgNode == null) {
            dcgNode = graph.getNode(idValue, false);
        }

        // if master node and does not exist, then create it.
        if (dcgNode == null && isMaster) {
            if (type != null) {
                dcgNode = DcgNode.newNode(type, idValue);
            } else {
                dcgNode = DcgNode.newNode(idValue);
            }
        }

        if (dcgNode != null) {
            mergeRecordList.add(record);
            if (isMaster) {
                nodesToBeMerged.add(0, dcgNode);
                if (targetEntity.type.equals(dcgNode.getType())) {
                    masterNode = dcgNode;
                } else {
                    // create a new node with proper type
                    masterNode = DcgNode.newNode(targetEntity.type, dcgNode.getName());
                }
            } else {
                nodesToBeMerged.add(dcgNode);
            }
        } else {
            GraphStageUtils.addFailedRecord(record, failedDataMaps, "Entity not found with stp_id: " + idValue);
        }
        return masterNode;
    }

    /**
     * Valid records join the group and may extend the target type's schema. Invalid ones stay in
     * failedDataMaps, where they later block the group's merge. Output is flushed if the
     * transaction id moved, for example because updateMetadata committed, and the possibly new id
     * is returned.
     */
    private long addRecord(BatchTxGraph graph, MergeSourceEntity mergeSourceEntity, Node targetEntity,
                           Set<String> updatedEntities, List<DataMap> recordsToBeProcessed,
                           ArrayList<DataMap> failedDataMaps, DataMap dataMap, OutputPort outputPort,
                           long lastTransactionId, StageUtil.BatchResult batchResult, List<DataMap> outputRecords) {
        if (checkRecordValid(mergeSourceEntity, dataMap, failedDataMaps)) {
            updateMetadata(graph, mergeSourceEntity, targetEntity, dataMap, updatedEntities);
            recordsToBeProcessed.add(dataMap);
        }
        return checkForOutputtingRecord(graph, batchResult, outputPort, outputRecords, lastTransactionId);
    }

    /**
     * A current transaction id above lastTransactionId means a commit happened since the last
     * check, so buffered output is written and cleared. Example: last 7, current 8 → flush and
     * return 8; current 7 → nothing written, return 7.
     */
    private long checkForOutputtingRecord(BatchTxGraph graph, StageUtil.BatchResult batchResult, OutputPort outputPort,
                                          List<DataMap> outputRecords, long lastTransactionId) {
        if (graph.getCurrentTransactionId() > lastTransactionId) {
            outputMergeRecord(batchResult, outputPort, outputRecords);
            lastTransactionId = graph.getCurrentTransactionId();
            outputRecords.clear();
        }
        return lastTransactionId;
    }

    /**
     * In group-by mode only the single source entity id and type are checked. Otherwise each
     * configured entity is checked in turn, and the check stops at the first one that fails.
     */
    private boolean checkRecordValid(MergeSourceEntity mergeSourceEntity, DataMap dataMap,
                                     List<DataMap> failedDataMaps) {
        if (mergeSourceEntity.groupByProperty != null) {
            String sourceEntityIdVal = StringUtil.toString(dataMap.get(mergeSourceEntity.sourceEntityId));
            String type = mergeSourceEntity.sourceEntityType;
            if (mergeSourceEntity.typeAsFieldValue) {
                type = StringUtil.toString(dataMap.get(type));
            }
            return GraphStageUtils.checkTypeIdValid(dataMap, failedDataMaps, type, mergeSourceEntity.sourceEntityType,
                                                    sourceEntityIdVal, mergeSourceEntity.sourceEntityId);
        }
        for (Node node : mergeSourceEntity.entities) {
            String nodeIdVal = StringUtil.toString(dataMap.get(node.id));
            String type = node.type;
            if (node.typeAsFieldValue) {
                type = StringUtil.toString(dataMap.get(type));
            }
            if (!GraphStageUtils.checkTypeIdValid(dataMap, failedDataMaps, type, node.type, nodeIdVal, node.id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Merges one group: the first record becomes the master, because isMaster is true only while
     * masterNode is null. A missing master is created, so every later record is merged into it.
     * Each record opens a graph operation and is counted and charged. Unlike processBatch, an
     * ElementNotFoundException from mergeNode is not caught here and ends the run. A group with
     * failures or with only one node goes to the error port.
     */
    private long mergeRecord(BatchTxGraph graph, StageUtil.BatchResult batchResult, License license,
                             List<DataMap> recordsToBeProcessed, Node targetEntity,
                             MergeSourceEntity mergeSourceEntity, OutputPort errorPort, OutputPort outputPort,
                             DataMapFactory dataMapFactory, List<DataMap> failedDataMaps, List<DataMap> outputRecords,
                             long lastTransactionId) throws LicenseException {
        List<DataMap> mergeRecordList = new ArrayList<DataMap>();
        NodeInterface masterNode = null;
        List<NodeInterface> nodesToBeMerged = new ArrayList<NodeInterface>();
        for (DataMap record : recordsToBeProcessed) {
            graph.newOperation();

            batchResult.dataMap = record;
            batchResult.recordNumber++;
            license.increment("NAM");

            String stpId = mergeSourceEntity.sourceEntityId;
            String type = mergeSourceEntity.sourceEntityType;
            boolean isTypeAsFieldValue = mergeSourceEntity.typeAsFieldValue;
            // The first record always sets masterNode, either to a found node or to a created one,
            // so no later record in the group becomes master.
            boolean isMaster = masterNode == null;
            String idValue = StringUtil.toString(record.get(stpId));

            masterNode = processRecordForMerging(graph, targetEntity, failedDataMaps, mergeRecordList, nodesToBeMerged,
                                                 masterNode, record, isMaster, isTypeAsFieldValue, idValue, type);
        }

        if (failedDataMaps.isEmpty() && nodesToBeMerged.size() > 1) {
            lastTransactionId = checkForOutputtingRecord(graph, batchResult, outputPort, outputRecords,
                                                         lastTransactionId);
            Object masterNodeId = graph.mergeNode(masterNode, nodesToBeMerged);
            outputRecords.add(newOutputRecord(graph, dataMapFactory, masterNodeId));
        } else {
            writeToErrorPort(dataMapFactory, errorPort, failedDataMaps, mergeRecordList);
        }
        return lastTransactionId;
    }

    /**
     * Collects the source entity types of the record that this updatedEntities set has not yet
     * handled. It then adds to the target node type every property those types define that the
     * target lacks, creating the target type first if it does not exist. Example: target
     * properties {name}, source properties {name, email} → one add for email. Applying a change
     * commits the open batch, which is why callers check the transaction id afterwards.
     */
    private void updateMetadata(BatchTxGraph graph, MergeSourceEntity mergeSourceEntity, Node targetEntity,
                                DataMap dataMap, Set<String> updatedEntities) {
        // Get all the entities that needs to be merged

        List<String> sourceEntityList = new ArrayList<String>();
        if (mergeSourceEntity.groupByProperty != null) {
            String type = mergeSourceEntity.sourceEntityType;
            if (mergeSourceEntity.typeAsFieldValue) {
                type = StringUtil.toString(dataMap.get(type));
            }
            // With no configured type, the type is read from the id itself, so the record's id
            // field must hold a String that contains ':'.
            String sourceEntityTypeVal = getEntityTypeVal(dataMap, type, mergeSourceEntity.sourceEntityId);

            // Each entity type is handled once per updatedEntities set, so repeated types skip the
            // schema lookup.
            if (!updatedEntities.contains(sourceEntityTypeVal)) {
                sourceEntityList.add(sourceEntityTypeVal);
                updatedEntities.add(sourceEntityTypeVal);
            }

        } else {
            for (Node node : mergeSourceEntity.entities) {
                String type = node.type;
                if (node.typeAsFieldValue) {
                    type = StringUtil.toString(dataMap.get(type));
                }
                String sourceEntityTypeVal = getEntityTypeVal(dataMap, type, node.id);

                if (!updatedEntities.contains(sourceEntityTypeVal)) {
                    sourceEntityList.add(sourceEntityTypeVal);
                    updatedEntities.add(sourceEntityTypeVal);
                }
            }
        }

        // Nothing new to handle, so the schema is not read and the transaction is not touched.
        if (sourceEntityList.isEmpty()) {
            return;
        }

        GraphMetadataImpl graphMetadata = graph.getGraphMetadataManager().getGraphSchema();
        Map<String, NodeTypeImpl> nodeTypes = graphMetadata.getNodeTypes();
        String targetEntityType = targetEntity.type;
        NodeIdentifier ni = new NodeIdentifier(targetEntityType);
        NodeTypeImpl targetNodeTypeImpl = nodeTypes.get(targetEntityType);
        Collection<GraphOperation> graphOperationList = new ArrayList<GraphOperation>();
        Map<String, GraphPropertyImpl> targetEntityProperties = new HashMap<String, GraphPropertyImpl>();

        // A missing target type is added first. Its property map stays empty, so every source
        // property is then added to it.
        if (targetNodeTypeImpl == null) {
            graphOperationList.add(new AddOperation(ni));
        } else {
            targetEntityProperties = targetNodeTypeImpl.getProperties();
        }
        Set<String> targetEntityPropertyKeySet = targetEntityProperties.keySet();

        PropertyOperations pos = null;

        for (String sourceEntityType : sourceEntityList) {
            NodeTypeImpl sourceNodeTypeImpl = nodeTypes.get(sourceEntityType);
            Map<String, GraphPropertyImpl> properties = sourceNodeTypeImpl.getProperties();
            if (properties != null) {
                Set<String> sourceEntityPropertyKeySet = properties.keySet();
                for (String sourceEntityProperty : sourceEntityPropertyKeySet) {
                    if (!targetEntityPropertyKeySet.contains(sourceEntityProperty)) {
                        // One PropertyOperations is created lazily and shared by every property
                        // added in this call.
                        if (pos == null) {
                            graphOperationList.add(pos = new PropertyOperations(ni));
                        }
                        // The name, type and index type of the property are copied from the
                        // graph-wide node property definition of the same name.
                        TypedGraphPropertyImpl typedGraphPropertyImpl = (TypedGraphPropertyImpl) graphMetadata
                                        .getNodeProperties().get(sourceEntityProperty);
                        pos.addAddOperation(typedGraphPropertyImpl.getName(), typedGraphPropertyImpl.getType(),
                                            typedGraphPropertyImpl.getIndexType());
                    }
                }
            }
        }
        // Commits the open batch before the schema change, applies it, then starts a fresh batch
        // and operation so the caller can keep adding work.
        if (graphOperationList.size() > 0) {
            graph.commit();
            graphEngine.getGraphMetadataManager(graph.getName()).updateMetadata(graphOperationList);
            graph.startBatch();
            graph.newOperation();
        }

    }

    /**
     * Example: a null type with the id "Person:42" gives "Person". An id with no ':' makes
     * substring throw.
     */
    private String getEntityTypeVal(DataMap dataMap, String type, String sourceEntityId) {
        if (type == null) {
            String sourceEntityStpIdVal = (String) dataMap.get(sourceEntityId);
            return sourceEntityStpIdVal.substring(0, sourceEntityStpIdVal.indexOf(':'));
        }
        return type;
    }

    /**
     * Writes every buffered record but does not clear the list; callers that reuse the buffer
     * clear it themselves.
     */
    private void outputMergeRecord(StageUtil.BatchResult batchResult, OutputPort outputPort,
                                   List<DataMap> outputRecords) {
        if (log.isDebugEnabled()) {
            log.debug("Merged successful for record number" + batchResult.recordNumber);
        }
        if (outputPort != null && outputPort.isConnected()) {
            for (DataMap outputRecord : outputRecords) {
                outputPort.write(outputRecord);
            }
        }
    }

    /**
     * Builds the output record from the merged node's attributes plus its stp id, label and type
     * under the _stp_id, _stp_label and _stp_type keys.
     */
    private static DataMap newOutputRecord(BatchTxGraph graph, DataMapFactory dataMapFactory, Object mergeNodeId) {
        NodeInterface mergeNode = graph.getNode(mergeNodeId);
        Map<String, Object> attributes = mergeNode.attributes();
        DataMap outputMap = dataMapFactory.create(attributes);
        outputMap.put("_stp_id", mergeNode.getStpId());
        outputMap.put("_stp_label", mergeNode.getName());
        outputMap.put("_stp_type", mergeNode.getType());

        return outputMap;
    }

    /**
     * Refreshes the graph's counters from its current schema, and does nothing when the engine has
     * no counter manager.
     */
    private void updateCounts(String graphName) {
        GraphCounterManager graphCounterManager = graphEngine.getGraphCounterManager();
        if (graphCounterManager != null) {
            GraphMetadataManager graphMetadataManager = graphEngine.getGraphMetadataManager(graphName);
            GraphMetadataImpl metadata = graphMetadataManager.getGraphSchema();
            graphCounterManager.refreshCounters(graphName, metadata);
        }
    }
}
