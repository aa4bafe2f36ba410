/*
 * Computes eigenvector centrality for a caller-supplied set of node and edge identifiers rather
 * than a stored graph, and writes results into each identifier's properties map. Node ids are
 * first renumbered 0..n-1 and recorded in idMap. Edges then become weighted NodeStruct entries
 * through addEdge, and the algorithm runs on that map. Each node receives its raw score under the
 * output property and, when a scaled output property is named, a scaled score.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.algo.EigenvectorOptions;
import com.g1.dcg.graph.neo4j.algo.eigenvector.EigenvectorCentrality;
import com.g1.dcg.graph.neo4j.algo.eigenvector.NodeStruct;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.parboiled.common.StringUtils;

/**
 * Implementation of centrality run for Eigenvector Centrality - using the neo4j graph algorithm
 */

public class NeoEigenvectorRun extends NeoCentralityRun {

    private final EigenvectorOptions options;

    /**
     * Rebuilt on every getNodeCentralities call: one maps original string ids to sequential ints,
     * the other maps those ints to NodeStructs, and addEdge relies on both being filled first.
     */
    private Map<String, Integer> idMap;
    private Map<Long, NodeStruct> nodes;

    public NeoEigenvectorRun(EigenvectorOptions options) {
        this.options = options;
    }

    /**
     * Returns the same collection it was given, with properties changed in place; a null
     * properties map on a node is replaced by a new HashMap.
     */
    @Override
    public Collection<NodeIdentifier> getNodeCentralities(Collection<NodeIdentifier> nodeIdentifiers,
            Collection<EdgeIdentifier> edges) {
        int idCount = nodeIdentifiers.size();
        idMap = new HashMap<String, Integer>(idCount);
        nodes = new HashMap<Long, NodeStruct>(idCount);

        // create mapping of given ids to sequential ids 0..n-1
        int nextId = 0;
        // A duplicate id overwrites its earlier idMap entry, so it maps to its last sequential
        // number while both NodeStructs remain in nodes.
        for (NodeIdentifier nodeIdentifier : nodeIdentifiers) {
            idMap.put(nodeIdentifier.id, nextId);
            NodeStruct nodeStruct = new NodeStruct(nextId);
            nodes.put((long) nextId, nodeStruct);
            ++nextId;
        }

        // hold local copies of properties so we don't look them up each time
        NeoEigenvectorImpl neoEigenvector = new NeoEigenvectorImpl(options);
        String weightProperty = neoEigenvector.getWeightProperty();
        boolean higherWeightsAreCloser = options.higherWeightsAreCloser;

        for (EdgeIdentifier edgeIdentifier : edges) {
            // Unweighted runs give every edge weight 1.0.
            if (weightProperty == null) {
                addEdge(edgeIdentifier, 1.0);
            }
            else {
                // An edge with no properties map or no value for the weight property is dropped
                // without a message.
                Object prop = edgeIdentifier.properties == null ? null : edgeIdentifier.properties.get(weightProperty);
                if (prop != null) {
                    try {
                        // Numbers and numeric strings are both accepted; with
                        // higherWeightsAreCloser false a weight of 2 is stored as 0.5.
                        Double weight = (prop instanceof Double) ? (Double) prop : Double.valueOf(prop.toString());
                        addEdge(edgeIdentifier, higherWeightsAreCloser ? weight : 1d / weight);
                    }
                    catch (NumberFormatException e) {
                        // ignore edge
                    }
                }
            }
        }

        // run the job
        EigenvectorCentrality eigenvectorCentrality = neoEigenvector.newEigenvectorCentrality(nodes);

        // set the properties on the nodes from the results of the algorithm
        String outputProperty = neoEigenvector.getOutputProperty();
        String scaledOutputProperty = neoEigenvector.getScaledOutputProperty();
        // Tracks the range of raw scores across the given nodes for the scaling pass below.
        Double minCentrality = Double.MAX_VALUE, maxCentrality = Double.MIN_VALUE;
        for (NodeIdentifier nodeIdentifier : nodeIdentifiers) {
            long id = idMap.get(nodeIdentifier.id);
            if (nodeIdentifier.properties == null) {
                nodeIdentifier.properties = new HashMap<String, Object>();
            }
            Double centrality = eigenvectorCentrality.getCentrality(id);
            if (centrality < minCentrality) {
                minCentrality = centrality;
            }
            if (centrality > maxCentrality) {
                maxCentrality = centrality;
            }
            nodeIdentifier.properties.put(outputProperty, centrality);
        }
        // Scaling needs the final min and max, so it runs as a second pass over the raw scores
        // already stored.
        if (!StringUtils.isEmpty(scaledOutputProperty)) {
            for (NodeIdentifier nodeIdentifier : nodeIdentifiers) {
                Double centrality = (Double) nodeIdentifier.properties.get(outputProperty);
                nodeIdentifier.properties.put(scaledOutputProperty,
                        getScaledCentrality(centrality, minCentrality, maxCentrality));
            }
        }
        return nodeIdentifiers;
    }

    /**
     * Both endpoints are looked up in idMap, so they must be among the node identifiers passed in;
     * the edge is stored as outgoing from the source.
     */
    private void addEdge(EdgeIdentifier edgeIdentifier, double weight) {
        Integer sourceId = idMap.get(edgeIdentifier.source.id);
        Integer targetId = idMap.get(edgeIdentifier.target.id);
        NodeStruct nodeStruct = nodes.get((long) sourceId);
        nodeStruct.addEdge((long) targetId, weight);
    }
}
