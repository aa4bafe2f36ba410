package com.g1.dcg.graph.query;

/**
 * 
 *Query class used in RelationshipAnalysisSettings
 */
public class RelationshipAnalysisQuery {
	
	/* Gremlin Query */
	public Query query;
	
	/* Gets the script for the Gremlin Query */
	String getScript(){
		// Fails with NullPointerException when no query has been set.
		return query.getScript();
	}

}
