package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.algo.ClosenessOptions;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.parboiled.common.StringUtils;

import y.base.Edge;
import y.base.Node;

/**
 * Use this class to directly analyse a client data structure, without involving cached analysis jobs.
 */
public class YFilesClosenessRun extends YFilesCentralityRun {
    private static final double DEFAULT_WEIGHT = 1.0;

    private final Map<NodeIdentifier, Node> nodeMap = new HashMap<>();

    private YFilesClosenessImpl closeness;
    private double[] costs;
    private final String weightProperty;
    private final String outputProperty;
    private final String scaledOutputProperty;
    private final boolean higherWeightsAreCloser;
    private final boolean followOutEdges, followInEdges;
    private final boolean useDangalchev, useOpsahl;

    /**
     * Constructs instance that will run a single closeness analysis.
     *
     * @param options Specify the semantics of the various parts of the closeness algorithm, such as which edge property to interpret as the weight (if any), whether the weight is inversely proportional to cost, and which node properties to set to the output value.
     */
    public YFilesClosenessRun(ClosenessOptions options) {
        this.weightProperty = options.weightProperty;
        this.outputProperty = options.outputProperty;
        this.scaledOutputProperty = options.scaledOutputProperty;
        this.higherWeightsAreCloser = options.higherWeightsAreCloser;
        this.followOutEdges = options.followOutEdges;
        this.followInEdges = options.followInEdges;
        this.useDangalchev = options.useDangalchev;
        this.useOpsahl = options.useOpsahl;
    }

    /**
     * Computes closeness for each node based on the weighted edges.
     */
    @Override
    public Collection<NodeIdentifier> getNodeCentralities(Collection<NodeIdentifier> nodeIdentifiers, Collection<EdgeIdentifier> edges) {
        // The cost array is sized to every supplied edge up front; edges skipped in addEdge leave
        // trailing slots unused at 0.
        int edgeCount = edges.size();
        costs = new double[edgeCount];
        closeness = new YFilesClosenessImpl(weightProperty, outputProperty, scaledOutputProperty, higherWeightsAreCloser, followOutEdges, followInEdges, useDangalchev, useOpsahl);
        // The same array is handed over before edges exist and is filled in place by addEdge, so
        // later writes are seen by the algorithm.
        closeness.setCosts(costs);

        // Every listed node is registered first so isolated nodes still get a centrality value.
        for (NodeIdentifier nodeIdentifier : nodeIdentifiers) {
            getNode(nodeIdentifier);
        }

        for (EdgeIdentifier edgeIdentifier : edges) {
            Node source = getNode(edgeIdentifier.source);
            Node target = getNode(edgeIdentifier.target);

            Object weight = closeness.getWeightProperty() == null || edgeIdentifier.properties == null ? null : edgeIdentifier.properties.get(closeness.getWeightProperty());

            addEdge(source, target, weight);
        }
        // Double.MIN_VALUE is the smallest positive double, not the most negative, so the maximum
        // starts just above zero.
        Double minCentrality = Double.MAX_VALUE, maxCentrality = Double.MIN_VALUE;

        for (NodeIdentifier nodeIdentifier : nodeIdentifiers) {
            Node node = nodeMap.get(nodeIdentifier);

            // put the closeness value into the node
            Double centrality = closeness.getCentrality(node);

            if (centrality < minCentrality) minCentrality = centrality;
            if (centrality > maxCentrality) maxCentrality = centrality;

            // Output is written straight onto the caller's identifiers, which are also the return
            // value.
            if (nodeIdentifier.properties == null) nodeIdentifier.properties = new HashMap<>();
            nodeIdentifier.properties.put(closeness.getOutputProperty(), centrality);
        }

        // Scaling uses the minimum and maximum over the listed nodes only, and needs the first
        // pass to finish.
        if (!StringUtils.isEmpty(scaledOutputProperty)) {
            for (NodeIdentifier nodeIdentifier : nodeIdentifiers) {
                Double centrality = (Double) nodeIdentifier.properties.get(closeness.getOutputProperty());
                nodeIdentifier.properties.put(scaledOutputProperty, getScaledCentrality(centrality, minCentrality, maxCentrality));
            }
        }

        return nodeIdentifiers;
    }

    /**
     * Edge endpoints not listed in nodeIdentifiers are still added to the graph but never receive
     * output.
     */
    private Node getNode(NodeIdentifier nodeIdentifier) {
        Node result = nodeMap.get(nodeIdentifier);
        if (null == result) nodeMap.put(nodeIdentifier, result = closeness.newNode());
        return result;
    }

    private void addEdge(Node source, Node target, Object weight) {
        if (closeness.getWeightProperty() == null) {
            Edge edge = closeness.newEdge(source, target);
            // Costs are stored by the edge's own index so array order need not match iteration
            // order.
            costs[edge.index()] = DEFAULT_WEIGHT;
        } else {
            if (weight != null) {
                Double value = Double.valueOf(weight.toString());
                double cost = higherWeightsAreCloser ? (1 / value) : value;
                // A weight of 0 with higherWeightsAreCloser gives 1/0 = infinity, and NaN fails
                // the comparison too; both drop the edge.
                if (!(cost < Double.POSITIVE_INFINITY)) return; // infinite or undefined costs leave the edge out
                Edge edge = closeness.newEdge(source, target);
                costs[edge.index()] = cost;
            }
        }
    }
}
