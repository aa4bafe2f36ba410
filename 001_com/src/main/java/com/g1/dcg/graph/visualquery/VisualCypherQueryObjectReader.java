package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.AutoReturningGraphEngine;
import com.g1.dcg.graph.query.Query;

/**
 * Reads a visual query object to populate a graph entity query
 */
public class VisualCypherQueryObjectReader {
	/**
	 * Builds a cypher query from the model's pattern and input data. The limit is passed to the
	 * query.
	 */
	public static Query getQuery(String graphName,
			PatternQueryModel model, AutoReturningGraphEngine graphEngine, long limit) {

		Query query = new PatternQueryModelCypherQuery(model.pattern,
				graphName, graphEngine, limit);
		((PatternQueryModelCypherQuery)query).setInputDataMap(model.inputData);
		return query;
	}

}
