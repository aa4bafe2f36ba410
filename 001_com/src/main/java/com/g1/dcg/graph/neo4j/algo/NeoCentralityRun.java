package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.CentralityRun;
import com.g1.dcg.graph.algo.MessageSink;

/**
 * Base class for all in-memory centrality algorithm implementations on Neo4j databases.
 * 
 * */
public abstract class NeoCentralityRun implements MessageSink, CentralityRun{
	
	@Override
	public void addMessage(String message){}
	
	
	/**
	 * Maps into 0..1, for example 5 with minimum 2 and maximum 8 gives 0.5; when all values are
	 * equal the result is 0.
	 */
	protected Double getScaledCentrality(Double centrality, Double minimumCentrality, Double maximumCentrality){
		return maximumCentrality > minimumCentrality ?
			(centrality - minimumCentrality) / (maximumCentrality - minimumCentrality) : 0;
	}
}
