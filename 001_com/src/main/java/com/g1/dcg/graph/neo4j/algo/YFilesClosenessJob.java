/*
 * Builds an in-memory copy of the stored graph, runs a closeness computation on it and writes each
 * node's score back to the store. The constructor checks the options and creates the
 * YFilesClosenessImpl. runJob walks every node's outgoing relationships, creating algorithm nodes
 * on first sight through getNode and appending one cost per created edge. It then hands over the
 * cost array, stores each node's centrality in the output property and records whether the graph
 * was connected. nodeMap and costs are state shared between runJob and getNode.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.algo.AbstractGraphAlgoJob;
import com.g1.dcg.graph.algo.ClosenessOptions;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.JobEventListener;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.util.CloseableIterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;

class YFilesClosenessJob extends AbstractGraphAlgoJob {
    private static final Log log = LogFactory.getLog(YFilesClosenessJob.class);
    private static final double DEFAULT_WEIGHT = 1.0;

    /**
     * Maps each stored node to its one algorithm node, so a node reached both as a source and as
     * an endpoint is represented once.
     */
    private final Map<Node, y.base.Node> nodeMap = new HashMap<>();

    YFilesClosenessJob(GraphEngine graphEngine, JobEventListener jobEventListener, String graph,
            ClosenessOptions options) {
        super(graphEngine, jobEventListener, graph, newClosenessImpl(options), GraphJobStatus.JobName.CLOSENESS);
    }

    /**
     * A blank weight property becomes null, which means unweighted. A blank output property falls
     * back to "_stp_closeness". Asking for both Dangalchev and Opsahl variants is rejected before
     * any work starts.
     */
    private static YFilesClosenessImpl newClosenessImpl(ClosenessOptions options) {
        final String weightProperty = StringUtil.isBlank(options.weightProperty) ? null : options.weightProperty;
        final boolean higherWeightsAreCloser = options.higherWeightsAreCloser;

        final String outputProperty = StringUtil.isBlank(options.outputProperty) ? "_stp_closeness" : options.outputProperty;

        if (options.useDangalchev && options.useOpsahl)
            throw new IllegalArgumentException("Only one of useDangalchev and useOpsahl can be true");

        return new YFilesClosenessImpl(weightProperty, outputProperty, options.scaledOutputProperty, higherWeightsAreCloser, options.followOutEdges, options.followInEdges, options.useDangalchev, options.useOpsahl);
    }

    @Override
    protected void runJob() {
        final NeoGraphInterface graphAutoTx = graph.getNeoGraphInterface();
        YFilesClosenessImpl closeness = (YFilesClosenessImpl) centrality;

        final String outputProperty = closeness.getOutputProperty();
        final String weightProperty = closeness.getWeightProperty();
        final boolean higherWeightsAreCloser = closeness.isHigherWeightsAreCloser();

        final CachingSecurity cachingSecurity = new CachingSecurity(graphEngine.getModelSecurity());

        try (CloseableIterable<Node> allNodesInTx = graphAutoTx.getAllNodesInTx()) {
            for (Node nativeNode : allNodesInTx) {
                y.base.Node source = getNode(nativeNode);
                // Only OUTGOING relationships are read, so each relationship is seen exactly once,
                // from its start node.
                for (Relationship relationship : nativeNode.getRelationships(Direction.OUTGOING)) {
                    y.base.Node target = getNode(relationship.getEndNode());

                    // Without a weight property every relationship becomes an edge of cost 1.0.
                    // With one, relationships lacking that property are left out of the graph
                    // entirely.
                    if (weightProperty == null) {
                        closeness.newEdge(source, target);
                        costs.add(DEFAULT_WEIGHT);
                    } else {
                        if (relationship.hasProperty(weightProperty)) {
                            closeness.newEdge(source, target);
                            // The value is parsed from its string form, so a stored number or
                            // numeric string both work, while non-numeric text throws
                            // NumberFormatException.
                            Double value = Double.valueOf(relationship.getProperty(weightProperty).toString());
                            // When higher weights mean closer, the cost is the reciprocal, so a
                            // weight of 4 becomes a cost of 0.25.
                            costs.add(higherWeightsAreCloser ? (1 / value) : value);
                        }
                    }
                }
            }
        }

        // The i-th cost belongs to the i-th edge created, because costs.add always directly
        // follows newEdge above.
        double[] costsArray = new double[costs.size()];
        for (int i=0, costsSize=costs.size(); i<costsSize; i++) costsArray[i] = costs.get(i);
        closeness.setCosts(costsArray);


        // nodeMap also holds nodes reached only as relationship endpoints, so every visited node
        // gets a score written.
        for (Node nativeNode : nodeMap.keySet()) {
            y.base.Node yNode = nodeMap.get(nativeNode);

            // insert the closeness to the node
            DcgNode dcgNode = DcgNode.newNode(graph.getNode(nativeNode.getId()), cachingSecurity);
            dcgNode.put(outputProperty, closeness.getCentrality(yNode));
            graph.upsertNode(dcgNode, cachingSecurity);
        }

        // The Connected message is 0 when the closeness computation reports a disconnected graph
        // and 1 otherwise.
        setMessage(CONNECTED, closeness.isDisconnected() ? 0 : 1);
        log.debug("Completed closeness job.");

        // Only a batch-transaction graph needs an explicit commit for the upserts above to take
        // effect.
        if (graphAutoTx instanceof BatchTxGraph)
            ((BatchTxGraph)graphAutoTx).commit();
    }

    private final List<Double> costs = new ArrayList<>();
    private static final String CONNECTED = "Connected";


    /**
     * Creates the algorithm node lazily on first lookup and caches it, so later calls for the same
     * stored node return the same object.
     */
    private y.base.Node getNode(Node nativeNode) {
        y.base.Node result = nodeMap.get(nativeNode);
        if (null == result) {
            nodeMap.put(nativeNode, result = ((YFilesClosenessImpl) centrality).newNode());
        }
        return result;
    }
}
