/*
 * Common base for Neo4j centrality algorithms: it turns the follow-out and follow-in flags into a
 * Neo4j Direction and reads edge weights. Weights that are missing or cannot be parsed give 0.0,
 * and a message is sent to the message sink instead of throwing.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.algo.AbstractCentralityImpl;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Relationship;

/**
 * Base class for centrality algorithm implementations on Neo4j databases.
 * 
 * */
abstract class NeoCentralityImpl extends AbstractCentralityImpl{

	private static final String MALFORMED_DOUBLE = "Malformed Double";
	private static final String MISSING_WEIGHT = "Missing Weight Property";

	private final Direction direction;
	/**
	 * Subclasses read these directly, for example to pass them to the eigenvector calculation.
	 */
	final boolean followOutEdges, followInEdges;

	
	NeoCentralityImpl(
		final String weightProperty,
		final String outputProperty,
		final String defaultOutputProperty,
		final String scaledOutputProperty,
		final boolean higherWeightsAreCloser,
		final boolean followOutEdges,
		final boolean followInEdges){
			
		super(weightProperty, outputProperty, defaultOutputProperty, scaledOutputProperty, higherWeightsAreCloser);
		this.followOutEdges = followOutEdges;
		this.followInEdges = followInEdges;
		// Both flags true gives BOTH, only one gives OUTGOING or INCOMING, and neither is rejected
		// at construction.
		if(followOutEdges && followInEdges)
			direction = Direction.BOTH;
		else if(followOutEdges)
			direction = Direction.OUTGOING;
		else if(followInEdges)
			direction = Direction.INCOMING;
		else
			throw new IllegalArgumentException("At least one of followOutEdges or followInEdges must be true");
	}
	
	
	/**
	 * Gets the weight of the given relationship.
	 * 
	 * @param relationship  The relationship.
	 * @param weightProperty  Name of weight property.
	 * @return  Weight if property found and parsable, 0.0 otherwise.
	 * 
	 * */
	Double getWeight(final Relationship relationship, final String weightProperty){
		// Missing weights count as 0.0, so the edge still takes part with zero weight.
		if(!relationship.hasProperty(weightProperty)){
			addMessage(MISSING_WEIGHT);
			return 0.0;
		}
		try{
			final Object weightObject = relationship.getProperty(weightProperty);
			// Non-Double values are parsed from their string form, so Integer 3 gives 3.0; a
			// string like "abc" throws NumberFormatException, which is reported and becomes 0.0.
			return weightObject instanceof Double ? (Double)weightObject : Double.valueOf(weightObject.toString());
		} catch(final NumberFormatException ignored){
			addMessage(MALFORMED_DOUBLE);
			return 0.0;
		}
	}


	/**
	 * Messages go to whatever sink the caller installed; NeoDegreeRun installs itself, and its
	 * addMessage discards them.
	 */
	private void addMessage(String key){
		messageSink.addMessage(key);
	}
	
	
	Direction getDirection(){
		return direction;
	}
}
