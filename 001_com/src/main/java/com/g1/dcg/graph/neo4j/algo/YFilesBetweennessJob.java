/*
 * Computes betweenness centrality for a Neo4j-backed graph by copying its structure into the
 * yFiles-based implementation and writing each score back as a node property. runJob reads every
 * node and its outgoing relationships, creating yFiles nodes lazily through getNode so each native
 * node key is paired with one yFiles node in nodeMap. It then iterates nodeMap to upsert the
 * scores and commits when the interface is a BatchTxGraph.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.algo.AbstractGraphAlgoJob;
import com.g1.dcg.graph.algo.BetweennessOptions;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.JobEventListener;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.util.CloseableIterable;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;

/**
 * Implementation of betweenness job run - using the y_files algorithm
 */

class YFilesBetweennessJob extends AbstractGraphAlgoJob {

    private static final Log log = LogFactory.getLog(YFilesBetweennessJob.class);
    /**
     * Pairs each native node with its yFiles node; filled by getNode during the read pass and
     * walked during the write-back.
     */
    private final Map<org.neo4j.graphdb.Node, y.base.Node> nodeMap;

    YFilesBetweennessJob(GraphEngine graphEngine, JobEventListener jobEventListener, String graph,
            BetweennessOptions options) {
        super(graphEngine, jobEventListener, graph, new YFilesBetweennessImpl(options), GraphJobStatus.JobName.BETWEENNESS);
        nodeMap = new HashMap<org.neo4j.graphdb.Node, y.base.Node>();
    }

    @Override
    protected void runJob() {
        NeoGraphInterface graphAutoTx = graph.getNeoGraphInterface();
        YFilesBetweennessImpl betweenness = (YFilesBetweennessImpl) centrality;
        String weightProperty = betweenness.getWeightProperty();
        String outputProperty = betweenness.getOutputProperty();
        CachingSecurity cachingSecurity = new CachingSecurity(graphEngine.getModelSecurity());

        // build the in-memory graph from the outgoing relationships
        try (CloseableIterable<Node> allNodesInTx = graphAutoTx.getAllNodesInTx()) {
            for (Node nativeNode : allNodesInTx) {
                // Creating the source here means nodes without any relationships still appear in
                // nodeMap and receive a score.
                y.base.Node source = getNode(nativeNode);
                for (Relationship relationship : nativeNode.getRelationships(Direction.OUTGOING)) {
                    y.base.Node target = getNode(relationship.getEndNode());
                    // With a weight property set, relationships lacking it are left out of the
                    // graph; without one, every edge is added with a null weight.
                    if (weightProperty != null) {
                        if (relationship.hasProperty(weightProperty)) {
                            Object weight = relationship.getProperty(weightProperty);
                            betweenness.addEdge(source, target, weight);
                        }
                    }
                    else {
                        betweenness.addEdge(source, target, null);
                    }
                }
            }
        }

        // update the values in the graph
        for (org.neo4j.graphdb.Node nativeNode : nodeMap.keySet()) {
            y.base.Node yNode = nodeMap.get(nativeNode);
            // Each score is written under the output property by upserting a DcgNode wrapped
            // around the stored node with the same id.
            DcgNode dcgNode = DcgNode.newNode(graph.getNode(nativeNode.getId()), cachingSecurity);
            dcgNode.put(outputProperty, betweenness.getCentrality(yNode));
            graph.upsertNode(dcgNode, cachingSecurity);
        }

        log.debug("Completed betweenness job.");
        if (graphAutoTx instanceof BatchTxGraph) {
            ((BatchTxGraph)graphAutoTx).commit();
        }
    }

    /**
     * Returns the cached yFiles node or creates one through the centrality implementation, which
     * is cast to YFilesCentralityImpl.
     */
    private y.base.Node getNode(org.neo4j.graphdb.Node nativeNode) {
        y.base.Node result = nodeMap.get(nativeNode);
        if (result == null) {
            nodeMap.put(nativeNode, result = ((YFilesCentralityImpl)centrality).newNode());
        }
        return result;
    }

}
