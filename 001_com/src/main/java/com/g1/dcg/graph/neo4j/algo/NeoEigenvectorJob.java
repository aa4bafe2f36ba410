/*
 * Computes eigenvector centrality over the nodes of a Neo4j-backed graph and writes each score
 * back as a node property. runJob first reads all nodes and their outgoing relationships into a
 * map of NodeStruct keyed by native node id. It hands that map to the NeoEigenvectorImpl held by
 * the superclass, then walks all nodes again to upsert each score. Finally it records iteration
 * and convergence messages and commits when the graph interface is a BatchTxGraph.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.algo.AbstractGraphAlgoJob;
import com.g1.dcg.graph.algo.EigenvectorOptions;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.JobEventListener;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.neo4j.algo.eigenvector.EigenvectorCentrality;
import com.g1.dcg.graph.neo4j.algo.eigenvector.NodeStruct;
import com.g1.dcg.graph.util.CloseableIterable;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;

/**
 * Graph algorithm impl for Eigenvector Centrality - using the neo4j graph algorithm
 */

class NeoEigenvectorJob extends AbstractGraphAlgoJob {

    private static final Log log = LogFactory.getLog(NeoEigenvectorJob.class);

    /**
     * Message keys under which the iteration count and a 1/0 convergence flag are reported after
     * the run.
     */
    private static final String ITERATIONS_PERFORMED = "Iterations Performed";
    private static final String CONVERGED = "Converged";

    private final EigenvectorOptions options;

    /**
     * Weight given to every outgoing edge when no weight property is configured.
     */
    private final static double DEFAULT_WEIGHT = 1.0;

    /**
     * The same options object goes to the NeoEigenvectorImpl handed to the superclass as its
     * centrality, and is also kept here for the higherWeightsAreCloser flag read in runJob.
     */
    NeoEigenvectorJob(GraphEngine graphEngine, JobEventListener jobEventListener, String graph,
            EigenvectorOptions options) {
        super(graphEngine, jobEventListener, graph, new NeoEigenvectorImpl(options), GraphJobStatus.JobName.EIGENVECTOR);
        this.options = options;
    }

    @Override
    protected void runJob() {
        NeoGraphInterface graphAutoTx = graph.getNeoGraphInterface();

        // Keyed by native Neo4j node id; the same ids serve as NodeStruct ids and edge targets, so
        // getCentrality can later be queried with native ids.
        Map<Long, NodeStruct> nodes = new HashMap<Long, NodeStruct>();

        // The superclass holds the implementation passed in the constructor, which for this job is
        // always a NeoEigenvectorImpl.
        NeoEigenvectorImpl neoEigenvector = (NeoEigenvectorImpl) centrality;

        String weightProperty = neoEigenvector.getWeightProperty();
        boolean higherWeightsAreCloser = options.higherWeightsAreCloser;
        // One CachingSecurity instance is shared by every node read and upsert in this run.
        CachingSecurity cachingSecurity = new CachingSecurity(graphEngine.getModelSecurity());

        // collect the nodes and their weighted outgoing edges in memory
        try (CloseableIterable<Node> allNodesInTx = graphAutoTx.getAllNodesInTx()) {
            for (Node node : allNodesInTx) {
                long id = node.getId();
                NodeStruct nodeStruct = new NodeStruct(id);
                // Each node is registered even if it has no outgoing edges or all its edges are
                // skipped, so every node still receives a score.
                nodes.put(id, nodeStruct);
                for (Relationship relationship : node.getRelationships(Direction.OUTGOING)) {
                    // Without a weight property all edges count equally at DEFAULT_WEIGHT.
                    if (weightProperty == null) {
                        nodeStruct.addEdge(relationship.getEndNode().getId(), DEFAULT_WEIGHT);
                    }
                    else {
                        if (relationship.hasProperty(weightProperty)) {
                            Object prop = relationship.getProperty(weightProperty);
                            try {
                                // Non-Double values are parsed from their string form, so a String
                                // "2.5" or an Integer 3 both work; when higher weights are not
                                // closer the weight is inverted, so 4 is stored as 0.25.
                                Double weight = (prop instanceof Double) ? (Double) prop : Double
                                        .valueOf(prop.toString());
                                nodeStruct.addEdge(relationship.getEndNode().getId(),
                                        higherWeightsAreCloser ? weight : 1d / weight);
                            }
                            catch (NumberFormatException e) {
                                // An unparseable value drops only this edge; the job continues and
                                // records a message.
                                addMessage("Malformed Double");
                            }
                        }
                        else {
                            // Relationships lacking the weight property are skipped rather than
                            // given the default weight.
                            addMessage("Missing Weight Property");
                        }
                    }
                }
            }
        }

        // run the job
        EigenvectorCentrality eigenvectorCentrality = neoEigenvector.newEigenvectorCentrality(nodes);

        // update the values in the graph
        try (CloseableIterable<Node> allNodesInTx = graphAutoTx.getAllNodesInTx()) {
            // A second pass in a fresh iteration writes each node's score under the configured
            // output property, wrapping the stored node as a DcgNode for the upsert.
            for (Node nativeNode : allNodesInTx) {
                DcgNode dcgNode = DcgNode.newNode(graph.getNode(nativeNode.getId()), cachingSecurity);
                dcgNode.put(neoEigenvector.getOutputProperty(),
                        eigenvectorCentrality.getCentrality(nativeNode.getId()));
                graph.upsertNode(dcgNode, cachingSecurity);
            }
        }

        // These figures come from the same EigenvectorCentrality object whose scores were just
        // written.
        int totalIterations = eigenvectorCentrality.getTotalIterations();
        boolean converged = eigenvectorCentrality.isConverged();

        setMessage(ITERATIONS_PERFORMED, totalIterations);
        // Convergence is stored as an integer flag, 1 for converged and 0 otherwise.
        setMessage(CONVERGED, converged ? 1 : 0);

        String convergedMessage = converged ? "converged" : "did not converge";

        log.debug("Completed eigenvector job (" + convergedMessage + ") on model with precision "
                + neoEigenvector.getPrecision() + " in " + totalIterations + " iterations");

        // Only a batch-transaction graph gets an explicit commit here.
        if (graphAutoTx instanceof BatchTxGraph) {
            ((BatchTxGraph)graphAutoTx).commit();
        }
    }
}
