/*
 * Creates the centrality jobs for eigenvector, closeness, betweenness and degree, each bound to
 * the factory's graph engine with the job monitor as its event listener. Every job passes through
 * createAlgoJob, which first has each non-virtual node type in the graph schema checked for the
 * job's output property as an exactly indexed double. Only after that succeeds is the job
 * registered with the monitor. The metadata work runs inside a batch on a graph borrowed under a
 * write lock, and the graph is returned whether or not the update succeeded.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.algo.AbstractGraphAlgoJob;
import com.g1.dcg.graph.algo.BetweennessOptions;
import com.g1.dcg.graph.algo.ClosenessOptions;
import com.g1.dcg.graph.algo.DegreeOptions;
import com.g1.dcg.graph.algo.EigenvectorOptions;
import com.g1.dcg.graph.algo.GraphJobFactory;
import com.g1.dcg.graph.job.AbstractGraphJob;
import com.g1.dcg.graph.job.AbstractGraphJobFactory;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.VirtualNodeTypeImpl;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Graph Algo Job Factory instance which can instantiate graph algorithm jobs (eigenvector, closeness, betweenness
 * and degree centrality)
 */

public class NeoGraphJobFactory extends AbstractGraphJobFactory implements GraphJobFactory {

    private static final Log log = LogFactory.getLog(NeoGraphJobFactory.class);

    @Override
    public AbstractGraphJob newEigenvector(String graph, EigenvectorOptions options) {
        return createAlgoJob(new NeoEigenvectorJob(graphEngine, graphJobMonitor, graph, options));
    }

    @Override
    public AbstractGraphJob newCloseness(String graph, ClosenessOptions options) {
        return createAlgoJob(new YFilesClosenessJob(graphEngine, graphJobMonitor, graph, options));
    }

    @Override
    public AbstractGraphJob newBetweenness(String graph, BetweennessOptions options) {
        return createAlgoJob(new YFilesBetweennessJob(graphEngine, graphJobMonitor, graph, options));
    }

    @Override
    public AbstractGraphJob newDegree(String graph, DegreeOptions options) {
        return createAlgoJob(new NeoDegreeJob(graphEngine, graphJobMonitor, graph, options));
    }

    /**
     * A metadata failure is logged and rethrown, so the monitor is never told about a job whose
     * output property could not be checked.
     */
    private AbstractGraphJob createAlgoJob(AbstractGraphAlgoJob job) {
        try {
            updateMetadata(job);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception updating metadata for job: " + job, e);
            throw e;
        }

        graphJobMonitor.jobCreated(job);
        return job;
    }

    private void updateMetadata(AbstractGraphAlgoJob job) {
        String graphName = job.getGraphName();
        BatchTxGraph graph;
        try {
            // Borrowed under LOCK_WRITE because the schema may be changed; a borrow failure is
            // wrapped in an unchecked exception carrying the graph name.
            graph = graphEngine.borrowGraph(graphName, false, false, GraphEngine.AccessMode.LOCK_WRITE);
        }
        catch (GraphException e) {
            throw new RuntimeException("Exception borrowing graph: " + graphName + " (" + ExceptionUtil.getMessage(e)
                    + ")", e);
        }
        // Records whether the body failed, so a later failure to return the graph does not replace
        // the original exception.
        boolean inException = false;
        graph.startBatch();
        try {
            GraphMetadataManager graphMetadataManager = graphEngine.getGraphMetadataManager(graphName);
            String outputProperty = job.getOutputProperty();
            // Virtual node types are skipped; every other type is passed to checkNodeTypeProperty
            // with type double and an EXACT index.
            for (NodeTypeImpl nodeType : graphMetadataManager.getGraphSchema().getNodeTypes().values()) {
                if (!(nodeType instanceof VirtualNodeTypeImpl)) {
                    graphMetadataManager.checkNodeTypeProperty(nodeType.getType(), outputProperty,
                            "double", PropertyIndexType.EXACT);
                }
            }
        }
        catch (RuntimeException e) {
            inException = true;
            // The batch transaction is marked failed before the wrapped exception leaves the
            // method.
            graph.failTx(e);
            throw new RuntimeException("Exception updating metadata: " + graphName + " (" + ExceptionUtil.getMessage(e)
                    + ")", e);
        }
        finally {
            try {
                // Runs on both success and failure; an error while returning is raised only when
                // no other exception is already on its way out.
                graphEngine.returnGraph(graph);
            }
            catch (GraphException e) {
                if (!inException) {
                    throw new RuntimeException("Exception returning graph: " + graphName + " ("
                            + ExceptionUtil.getMessage(e) + ")", e);
                }
            }
        }
    }
}
