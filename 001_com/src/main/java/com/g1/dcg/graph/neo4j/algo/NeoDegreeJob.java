/*
 * Runs degree centrality over a whole Neo4j graph and writes each node's result back through the
 * graph engine. It picks one of three ways to compute a node's value, iterates all nodes in one
 * closeable pass, and upserts each node with the output property. A batch graph is committed at
 * the end.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.BatchTxGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.algo.AbstractGraphAlgoJob;
import com.g1.dcg.graph.algo.DegreeOptions;
import com.g1.dcg.graph.audit.GraphAuditEventManager;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.JobEventListener;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;

/**
 * Job to calculate the degree on a Neo4j database.
 *
 */
class NeoDegreeJob extends AbstractGraphAlgoJob{

	private static final Log log = LogFactory.getLog(NeoDegreeJob.class);


	NeoDegreeJob(
		final GraphEngine graphEngine,
		final JobEventListener jobEventListener,
		final String graph,
		final DegreeOptions options){

		super(graphEngine, jobEventListener, graph, new NeoDegreeImpl(options), GraphJobStatus.JobName.DEGREE);
	}


	@Override
	protected void runJob(){
		final NeoGraphInterface graphAutoTx = graph.getNeoGraphInterface();
		final NeoDegreeImpl neoDegree = (NeoDegreeImpl)centrality;
		final String outputProperty = neoDegree.getOutputProperty();
		final Direction direction = neoDegree.getDirection();
		// The native degree count is used only when edges are unweighted and no audit history is
		// kept; otherwise relationships are walked one by one.
		final boolean useNeoDegree = centrality.getWeightProperty() == null && !GraphAuditEventManager.maintainingHistory();
		// One caching security wrapper serves every node read and upsert in this run.
		final CachingSecurity security = new CachingSecurity(graphEngine.getModelSecurity());
		// The iterable is closed once the pass ends, before any batch commit.
		try(final CloseableIterable<Node> allNodesInTx = graphAutoTx.getAllNodesInTx()){
			// Unweighted with no history uses Neo4j's own degree count; unweighted with history
			// counts relationships by iteration; weighted sums getCost over each relationship in
			// the chosen direction.
			if(useNeoDegree)
				allNodesInTx.forEach(
					nativeNode -> upsertNode(outputProperty, nativeNode, (double)nativeNode.getDegree(direction), security));
			else if(centrality.getWeightProperty() == null)
				allNodesInTx.forEach(
					nativeNode -> upsertNode(outputProperty, nativeNode, (double)CollectionUtils.size(nativeNode.getRelationships(direction).iterator()), security));
			else
				allNodesInTx.forEach(nativeNode -> {
					// With weights, the degree is the sum of costs, so a node with edge weights 2
					// and 4 and inverted costs gets 0.5 + 0.25 = 0.75.
					double degree = 0;
					for(final Relationship relationship : nativeNode.getRelationships(direction))
						degree += neoDegree.getCost(relationship);
					upsertNode(outputProperty, nativeNode, degree, security);
				});
		}
		log.debug("Completed degree job.");
		// Only a batch-transaction graph needs an explicit commit; other graphs are left as they
		// are.
		if(graphAutoTx instanceof BatchTxGraph)
			((BatchTxGraph)graphAutoTx).commit();
	}
	
	
	private void upsertNode(String outputProperty, Node nativeNode, Double degree, CachingSecurity security){
		// Loads the engine's node by native id and copies it with the degree added, then upserts
		// it, so other properties are kept.
		final DcgNode dcgNode = DcgNode.newNode(graph.getNode(nativeNode.getId()), security);
		dcgNode.put(outputProperty, degree);
		graph.upsertNode(dcgNode, security);
	}
}
