/*
 * Computes degree centrality, where each relationship's cost is 1.0 when no weight property is set
 * and otherwise comes from its weight property.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.algo.DegreeOptions;

import org.neo4j.graphdb.Relationship;

class NeoDegreeImpl extends NeoCentralityImpl{

	private static final String DEFAULT_OUTPUT_PROPERTY = "_stp_degree";
	
	private static final double DEFAULT_WEIGHT = 1.0;

	
	NeoDegreeImpl(DegreeOptions options){
		super(options.weightProperty,
			options.outputProperty,
			DEFAULT_OUTPUT_PROPERTY,
			options.scaledOutputProperty,
			options.higherWeightsAreCloser,
			options.followOutEdges,
			options.followInEdges);
	}
	
	
	double getCost(final Relationship relationship){
		// The flag is inverted locally: when higherWeightsAreCloser is false the cost is 1/weight
		// (weight 4 gives 0.25), and when it is true the raw weight is used.
		boolean higherWeightsAreCloser = !this.higherWeightsAreCloser;
		final double weight;
		if(weightProperty == null)
			weight = DEFAULT_WEIGHT;
		else{
			final Double weightObject = (Double)getWeight(relationship, weightProperty);
			weight = higherWeightsAreCloser ? 1 / weightObject : weightObject;
		}
		return weight;
	}
}
