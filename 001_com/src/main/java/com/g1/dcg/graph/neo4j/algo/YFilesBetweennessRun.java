/*
 * Computes betweenness centrality for a caller-supplied set of node and edge identifiers and
 * stores each score in the identifier's properties map. Every given node is registered first so
 * isolated nodes still get a score, then edges are added with their raw weight value. Finally each
 * node receives its raw score and, when a scaled output property is named, a score scaled to the
 * range found across the given nodes.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.algo.BetweennessOptions;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.parboiled.common.StringUtils;

/**
 * Implementation of centrality run for betweenness - using The y_files algorithm adapted for use with a subgraph of
 * an existing graph (working with node identifiers and edge identifiers passed), rather than an in-memory graph
 */

public class YFilesBetweennessRun extends YFilesCentralityRun {

    /**
     * Keyed by NodeIdentifier itself, so reuse of a node depends on NodeIdentifier's equality;
     * entries persist across calls on the same instance, as does the betweenness graph.
     */
    private final Map<NodeIdentifier, y.base.Node> nodeMap;

    private final YFilesBetweennessImpl betweenness;

    public YFilesBetweennessRun(BetweennessOptions options) {
        nodeMap = new HashMap<NodeIdentifier, y.base.Node>();  // Maps node identifiers to Nodes in betweenness

        betweenness = new YFilesBetweennessImpl(options);
    }

    @Override
    public Collection<NodeIdentifier> getNodeCentralities(Collection<NodeIdentifier> nodeIdentifiers,
            Collection<EdgeIdentifier> edges) {

        String weightProperty = betweenness.getWeightProperty();
        String outputProperty = betweenness.getOutputProperty();
        String scaledOutputProperty = betweenness.getScaledOutputProperty();

        for (NodeIdentifier nodeIdentifier : nodeIdentifiers) {
            getNode(nodeIdentifier);
        }

        // Edge endpoints missing from nodeIdentifiers still get yFiles nodes and take part in the
        // computation, but receive no output properties.
        for (EdgeIdentifier edgeIdentifier : edges) {
            y.base.Node source = getNode(edgeIdentifier.source);
            y.base.Node target = getNode(edgeIdentifier.target);
            // Weight stays null when no weight property is configured, the edge has no properties,
            // or the value is absent; any value found is passed on unconverted.
            Object weight = weightProperty == null || edgeIdentifier.properties == null ? null : edgeIdentifier.properties.get(weightProperty);
            betweenness.addEdge(source, target, weight);
        }

        // Range of raw scores over the given nodes, used only by the scaling pass.
        Double minCentrality = Double.MAX_VALUE, maxCentrality = Double.MIN_VALUE;
        for (NodeIdentifier nodeIdentifier : nodeIdentifiers) {
            y.base.Node node = nodeMap.get(nodeIdentifier);
            Double centrality = betweenness.getCentrality(node);
            if (centrality < minCentrality) {
                minCentrality = centrality;
            }
            if (centrality > maxCentrality) {
                maxCentrality = centrality;
            }
            if (nodeIdentifier.properties == null) {
                nodeIdentifier.properties = new HashMap<String, Object>();
            }
            nodeIdentifier.properties.put(outputProperty, centrality);
        }

        // Reads back the raw scores stored above, so scaling uses the final min and max.
        if (!StringUtils.isEmpty(scaledOutputProperty)) {
            for (NodeIdentifier nodeIdentifier : nodeIdentifiers) {
                Double centrality = (Double) nodeIdentifier.properties.get(outputProperty);
                nodeIdentifier.properties.put(scaledOutputProperty,
                        getScaledCentrality(centrality, minCentrality, maxCentrality));
            }
        }
        return nodeIdentifiers;
    }

    private y.base.Node getNode(NodeIdentifier nodeIdentifier) {
        y.base.Node result = nodeMap.get(nodeIdentifier);
        if (result == null) {
            nodeMap.put(nodeIdentifier, result = betweenness.newNode());
        }
        return result;
    }
}
