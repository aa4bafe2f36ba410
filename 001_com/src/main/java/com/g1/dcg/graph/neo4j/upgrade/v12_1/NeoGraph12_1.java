/*
 * Upgrades a Neo4j graph from legacy index entries to labels and schema indexes. The constructor
 * captures the graph name, the native database, a 12.1 metadata store and the legacy "nodes" node
 * index. upgrade first reconciles the schema: it creates uniqueness constraints on _stp_label and
 * schema indexes for indexed properties, then waits until all indexes are online. It then resets
 * the metadata store and walks every node in batched transactions. Nodes with _stp_id become
 * labeled current nodes, and nodes with _stp_parent_id become historic nodes. A GraphException
 * raised along the way is rethrown as NeoUpgradeException.
 */
package com.g1.dcg.graph.neo4j.upgrade.v12_1;

import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.neo4j.NeoUtils;
import com.g1.dcg.graph.neo4j.upgrade.NeoUpgradeException;
import com.g1.dcg.graph.neo4j.upgrade.NeoUpgrader;
import com.g1.dcg.graph.util.CollectionUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.ResourceIterable;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexManager;
import org.neo4j.graphdb.index.IndexPopulationProgress;
import org.neo4j.graphdb.schema.IndexDefinition;
import org.neo4j.graphdb.schema.Schema;

/**
 * <p>This class is responsible for upgrading a Neo graph of version 12.1 from legacy index entries to labels and schema indexes.</p>
 */
public class NeoGraph12_1 implements NeoUpgrader {
    /**
     * Number of nodes convertAllNodes handles per transaction; after each such batch it commits
     * and opens a new transaction, so no single transaction spans the whole graph.
     */
    public static final int TX_BATCH_COUNT = 10000;
    /**
     * Upper bound on nodes between progress logs; getLogFreq compares nodeCount/10 and
     * nodeCount/20 against it to pick a divisor.
     */
    public static final int MAX_OPERATIONS_BETWEEN_LOGS = 200000;
    private final GraphDatabaseService graph;
    private final String graphName;
    /**
     * Legacy index resolved once in the constructor; the conversion methods remove this node's
     * entries from it and read historic ids through it.
     */
    private final Index<Node> nodeIndex;
    private static final Log log = LogFactory.getLog(NeoGraph12_1.class);

    public static final String NODE_TYPE_KEY = "_stp_type"; 
    public static final String NODE_INDEX_KEY = "_stp_id"; 
    public static final String NODE_LABEL_KEY = "_stp_label";

    public static final String IS_HISTORIC_KEY = "_stp_is_historic";
    public static final String HISTORIC_VERSION_KEY = "_stp_historic_version";
    public static final String HISTORIC = "_stp_historic";
    public static final String NODE_HISTORIC_INDEX_KEY = "_stp_historic_id";
    public static final String NEO_INDEX_ENTITIES = "nodes";
    public static final String PARENT_INDEX_KEY = "_stp_parent_id";
    public static final String HISTORIC_TIMESTAMP_START_KEY = "_stp_timestamp_start";
    public static final String HISTORIC_TIMESTAMP_NANOS_START_KEY = "_stp_timestamp_nanos_start";
    public static final String HISTORIC_TIMESTAMP_END_KEY = "_stp_timestamp_end";
    public static final String HISTORIC_TIMESTAMP_NANOS_END_KEY = "_stp_timestamp_nanos_end";

    /**
     * Prefix of the extra property that holds the index value; reconcileGraphSchema builds the
     * same prefix with a literal string, so both must stay equal.
     */
    public static final String INDEX_PREFIX = "_stp_index_";

    public static final Label HISTORIC_LABEL = Label.label(HISTORIC);

    public static final RelationshipType HISTORIC_VERSION_TYPE = NeoGraphInterface.RelationshipFactory.newRelationshipType(HISTORIC_VERSION_KEY);

    private final NeoMetadataStore12_1 neoMetadataStore;

    public NeoGraph12_1(NeoGraphInterface graph) {
        this.graphName = graph.getName();
        this.graph = graph.getNativeGraph();
        this.neoMetadataStore = new NeoMetadataStore12_1(this.graph, this.graphName);
        // Needs this.graph already assigned; throws IllegalStateException when the legacy index is
        // missing, so no upgrader is built for such a graph.
        this.nodeIndex = getNodeIndex();
    }

    private Index<Node> getNodeIndex() {
        try (Transaction tx = graph.beginTx()) {
            IndexManager index = graph.index();
            if (!index.existsForNodes(NEO_INDEX_ENTITIES)) {
                throw new IllegalStateException("Cannot find legacy node index for model " + graphName);
            }
            Index<Node> nodeIndex = index.forNodes(NEO_INDEX_ENTITIES);
            tx.success();
            return nodeIndex;
        }
    }
    @Override
    public void upgrade() throws NeoUpgradeException {
        try {
            upgradeSchema();
        } catch (GraphException e) {
            throw new NeoUpgradeException(e);
        }
    }

    /**
     * Constraints and indexes are created and brought online before any node receives a label or
     * an _stp_label property, so the conversion writes into an existing schema.
     */
    private void upgradeSchema() {
        // 1. Get Schema metadata  (STPMD Nodes)
        GraphMetadataImpl12_1 graphMetadata = neoMetadataStore.getGraphMetadata();
        // 2. reconcile schema (constraints and indexing)
        reconcileGraphSchema(graphMetadata);
        // 3. reset schema
        neoMetadataStore.reset(graphMetadata, true, false);
        // 4. Convert prexisting nodes to label
        // 5. remove unnecessary properties
        convertAllNodes(graphMetadata);
    }

    /**
     * Checks for existing indexes before creating them and adds constraints only where none exist,
     * so running it twice creates nothing new. All creation happens in one transaction, which is
     * committed before the wait.
     */
    private void reconcileGraphSchema(GraphMetadataImpl12_1 graphMetadata) {
        try(Transaction tx = graph.beginTx()) {
            addLabelConstraint(HISTORIC_LABEL);
            for (NodeTypeImpl nodeType : graphMetadata.nodeTypes.values()) {
                addLabelConstraint(Label.label(nodeType.getType()));
                for (GraphPropertyImpl property : nodeType.getProperties().values()) {
                    // Index type and value type come from the graph-wide property map, keyed by
                    // name, not from the node type's own property object.
                    TypedGraphPropertyImpl typedGraphProperty = graphMetadata.nodeProperties.get(property.getName());
                    PropertyIndexType indexType = typedGraphProperty.getIndexType();
                    if (indexType != PropertyIndexType.NONE) {
                        // Worked cases: a CASEINSENSITIVE property "name" is indexed as
                        // "_stp_index_name", and a "bigdecimal" property "price" as
                        // "_stp_index_price". An exact string property "name" is indexed as
                        // "name".
                        final String indexedPropertyName = indexType == PropertyIndexType.CASEINSENSITIVE ||
                                typedGraphProperty.getType().equals("bigdecimal") ? "_stp_index_" + property.getName() : property.getName();
                        // An index counts as present only if it is on this type's label and its
                        // single property key equals the chosen name.
                        final boolean present = StreamSupport.stream(graph.schema().getIndexes().spliterator(), false)
                                .filter(indexDefinition -> indexDefinition.getLabel().name().equals(nodeType.getType()))
                                .filter(indexDefinition -> CollectionUtils.getSingle(indexDefinition.getPropertyKeys()).equals(indexedPropertyName))
                                .findAny().isPresent();
                        if (!present) {
                            graph.schema().indexFor(Label.label(nodeType.getType())).on(indexedPropertyName).create();
                        }
                    }
                }
            }
            tx.success();
        }
        // wait for indexes
        try(Transaction ignored = graph.beginTx()) { // ensure the index exists before proceeding.
            waitForIndexesOnline();
        }
    }

    /**
     * Looks for any constraint on the label, whatever its property; a label that already has some
     * other constraint gets no _stp_label uniqueness constraint.
     */
    private void addLabelConstraint(Label label) {
        final boolean present = StreamSupport.stream(graph.schema().getConstraints().spliterator(), false)
                .filter(constraintDefinition -> constraintDefinition.getLabel().name().equals(label.name()))
                .findAny().isPresent();
        if (!present) {
            graph.schema().constraintFor(label).assertPropertyIsUnique(NODE_LABEL_KEY).create();
        }
    }

    private void waitForIndexesOnline() {
        long time = System.currentTimeMillis();
        for (boolean completed = false; !completed; ) {
            try {
                // Waits in 60-second slices. When a slice times out, the IllegalStateException is
                // caught, progress is logged for indexes below 100%, and the wait repeats; an index
                // that failed to populate ends the wait instead. The loop has no overall limit.
                graph.schema().awaitIndexesOnline(60, TimeUnit.SECONDS);
                completed = true;
            } catch (IllegalStateException notOnline) {
                for (IndexDefinition index : graph.schema().getIndexes()) {
                    if (graph.schema().getIndexState(index) == Schema.IndexState.FAILED) {
                        throw new IllegalStateException("Index for label " + index.getLabel() + " on " + CollectionUtils.toString(index.getPropertyKeys()) + " failed: " + graph.schema().getIndexFailure(index), notOnline);
                    }
                    IndexPopulationProgress indexPopulationProgress = graph.schema().getIndexPopulationProgress(index);
                    float percentage = indexPopulationProgress.getCompletedPercentage();
                    if (percentage < 100) {
                        log.info("Index for label " + index.getLabel() + " on " + CollectionUtils.toString(index.getPropertyKeys()) + " " + percentage + "% complete.");
                    }
                }
            }
        }
        // Only slow waits are logged, in whole seconds; for example, 25300 ms prints "25 seconds".
        long duration = System.currentTimeMillis() - time;
        if (duration > 10000) {
            log.info("Alter schema took " + duration / 1000 + " seconds.");
        }
    }


    /**
     * Keeps one open transaction that is replaced every TX_BATCH_COUNT nodes, while the node
     * iterator stays open across the replacements. The finally block closes whichever transaction
     * is current, including when an exception occurs.
     */
    private void convertAllNodes(GraphMetadataImpl12_1 graphMetadata) {
        int i = 0;
        Transaction tx = graph.beginTx();
        try {
            // Counted inside the first transaction; used only for the log frequency and the
            // percentages.
            long nodeCount = getNodeCountInTx();

            log.info("Upgrading " + graphName + "indexed. " + nodeCount + " nodes to convert.");
            long logFreq = getLogFreq(nodeCount);
            // After the first node that already carries a known type label is found, the warning
            // is not repeated, and later unmarked nodes are no longer inspected.
            boolean foundLabeledNodes = false;
            ResourceIterable<Node> nodes = graph.getAllNodes();
            try (ResourceIterator<Node> iterator = nodes.iterator()) {
                while (iterator.hasNext()) {
                    Node node = iterator.next();
                    // Nodes are classified by property: _stp_id marks a current node,
                    // _stp_parent_id marks a historic version, and anything else is only inspected
                    // and logged.
                    String stpId = (String) node.getProperty(NODE_INDEX_KEY, null);
                    if (stpId != null) {
                        convertCurrentNode(graphMetadata, node, stpId);
                    } else {
                        stpId = (String) node.getProperty(PARENT_INDEX_KEY, null);
                        if (stpId != null) {
                            convertHistoricNode(node, stpId);
                        } else if (!foundLabeledNodes && !node.hasLabel(NeoMetadataStore12_1.MetadataStoreLabel.STP_MD_ID_LABEL)) {
                            Label label = (Label) CollectionUtils.getSingle(node.getLabels());
                            if (label != null && graphMetadata.nodeTypes.containsKey(label.name())) {
                                log.warn("Detected upgraded node in model " + graphName + ": " + node);
                                foundLabeledNodes = true;
                            } else {
                                log.debug("Unrecognized node encountered while upgrading model " + graphName + ": " + node);
                            }
                        }

                    }
                    i++;
                    // Example: with 25000 nodes, commits happen after nodes 10000 and 20000, and
                    // the final 5000 are committed by the success call after the loop.
                    if (i % TX_BATCH_COUNT == 0) {
                        tx.success();
                        tx.close();
                        tx = graph.beginTx();
                    }
                    // logFreq is at least 1, so the modulo is safe. Example: 50 nodes give logFreq
                    // 5, so node 25 logs "50%".
                    if (i % logFreq == 0) {
                        log.info(graphName + " upgrade processed " + i + " nodes (" + Math.round(i * 100.0 / nodeCount) + "%).");
                    }
                }
            }
            tx.success();
        } finally {
            tx.close();
        }
    }

    private long getNodeCountInTx() {
        // count(*) returns exactly one row with one column, which the next lines read as a Long.
        Result result = graph.execute("MATCH (n) RETURN count(*)");
        Map<String, Object> map = result.next();
        return (Long) map.values().iterator().next();
    }

    /**
     * Picks how many nodes to process between progress logs, aiming for about 10 logs
     * and falling back to 20 or 100 logs for large graphs.
     */
    private long getLogFreq(long nodeCount) {
        // Examples: 0 nodes give 1, and 7 nodes give 7, so there is one log at the end. 1,000,000
        // gives 100,000. 3,000,000 gives 150,000 because 300,000 exceeds the limit. 10,000,000
        // gives 100,000 via the divide-by-100 branch.
        if (nodeCount < 10) {
            return nodeCount == 0 ? 1: nodeCount;
        } else if ((nodeCount / 10) < MAX_OPERATIONS_BETWEEN_LOGS) {
            return nodeCount / 10;
        } else if ((nodeCount / 20) < MAX_OPERATIONS_BETWEEN_LOGS) {
            return nodeCount / 20;
        } else {
            return nodeCount / 100;
        }
    }


    /**
     * The stored id is the type name, one separator character, then the label. For type "Person"
     * (length 6) the label is stpId from index 7 onward. The type must exist in
     * graphMetadata.nodeTypes.
     */
    private void convertCurrentNode(GraphMetadataImpl12_1 graphMetadata, Node node, String stpId) {
        node.removeProperty(NODE_INDEX_KEY);
        // The removed _stp_type value is kept and drives both the new label and the metadata
        // lookup below.
        String type = (String) node.removeProperty(NODE_TYPE_KEY);
        // Drops this node's legacy entries for id, type and label, because labels and the
        // _stp_label property now identify it.
        nodeIndex.remove(node, NODE_INDEX_KEY);
        nodeIndex.remove(node, NODE_TYPE_KEY);
        nodeIndex.remove(node, NODE_LABEL_KEY);
        node.addLabel(Label.label(type));
        String label = stpId.substring(type.length() + 1);
        node.setProperty(NODE_LABEL_KEY, label);
        NodeTypeImpl nodeType = graphMetadata.nodeTypes.get(type);
        for (GraphPropertyImpl value : nodeType.getProperties().values()) {

            TypedGraphPropertyImpl typedGraphProperty = graphMetadata.nodeProperties.get(value.getName());
            // Legacy index entries are removed only for index types other than NONE and NULL.
            // Every property of the type is still passed to setNodePropertyIndex.
            if (typedGraphProperty.getIndexType() != PropertyIndexType.NONE && typedGraphProperty.getIndexType() != PropertyIndexType.NULL) {
                nodeIndex.remove(node, value.getName());
            }
            setNodePropertyIndex(node, typedGraphProperty);
        }
    }

    /**
     * NeoUtils decides from type and index type whether an index key exists. When one does and the
     * node holds the property, the derived index value is written under that key. Nodes without
     * the property are left unchanged.
     */
    private void setNodePropertyIndex(Node neoNode, TypedGraphPropertyImpl typedGraphProperty) {
        String indexedKey = NeoUtils.getIndexedKey(typedGraphProperty.getType(), typedGraphProperty.getIndexType(), typedGraphProperty.getName(), null);
        if (indexedKey != null) {
            Object primitiveValue = neoNode.getProperty(typedGraphProperty.getName(), null);
            if (primitiveValue != null) {
                Object indexValue = NeoUtils.getNodeIndexValue(typedGraphProperty.getIndexType(), primitiveValue);
                neoNode.setProperty(indexedKey, indexValue);
            }
        }
    }

    /**
     * The _stp_historic_id property is set and its legacy entry removed only when the index maps
     * stpId back to this same node. The label and property changes below apply to every historic
     * node.
     */
    private void convertHistoricNode(Node node, String stpId) {
        Node historicNode = nodeIndex.get(NODE_HISTORIC_INDEX_KEY, stpId).getSingle();
        if (historicNode != null) {
            if (historicNode.getId() == node.getId()) {
                node.setProperty(NODE_HISTORIC_INDEX_KEY, stpId);
                nodeIndex.remove(node, NODE_HISTORIC_INDEX_KEY);
            }
        }
        // Historic nodes get the label that reconcileGraphSchema constrained on _stp_label. The
        // old type and is-historic flags are dropped in favour of this label.
        node.addLabel(HISTORIC_LABEL);
        node.removeProperty(NODE_TYPE_KEY);
        node.removeProperty(IS_HISTORIC_KEY);
    }
}
