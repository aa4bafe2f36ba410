/*
 * Sets up eigenvector centrality: it keeps the edge-direction flags and a convergence precision,
 * and passes them with a node map to EigenvectorCentrality, which does the calculation.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.algo.EigenvectorOptions;
import com.g1.dcg.graph.neo4j.algo.eigenvector.EigenvectorCentrality;
import com.g1.dcg.graph.neo4j.algo.eigenvector.NodeStruct;

import java.util.Map;

class NeoEigenvectorImpl extends NeoCentralityImpl{
	
	private static final String DEFAULT_OUTPUT_PROPERTY = "_stp_eigenvector";
	
	private static final double DEFAULT_PRECISION = 0.001;
	
	private final double precision;
	
	
	NeoEigenvectorImpl(EigenvectorOptions options){
		super(options.weightProperty,
			options.outputProperty,
			DEFAULT_OUTPUT_PROPERTY,
			options.scaledOutputProperty,
			options.higherWeightsAreCloser,
			options.followOutEdges,
			options.followInEdges);
		// A precision of 0 in the options means unset and is replaced by 0.001; any other value,
		// negative ones included, is used as given.
		precision = options.precision == 0 ? DEFAULT_PRECISION : options.precision;
	}
	
	
	/**
	 * Each call creates a new calculator over the given node map, using this object's direction
	 * flags and precision.
	 */
	EigenvectorCentrality newEigenvectorCentrality(final Map<Long, NodeStruct> nodes){
		return new EigenvectorCentrality(followOutEdges, followInEdges, nodes, precision);
	}


	public double getPrecision(){
		return precision;
	}

}
