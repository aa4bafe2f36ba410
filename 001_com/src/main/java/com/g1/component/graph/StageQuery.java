/*
 * Pairs a query with a property map; script and limit come from the query.
 */
package com.g1.component.graph;

import com.g1.dcg.graph.query.Query;

import java.util.HashMap;
import java.util.Map;

class StageQuery {
	Query query;
	final Map<String, String> propertyMap = new HashMap<>();

	String getScript() {
		return query.getScript();
	}
	
	Long getLimit() {
		return query.getLimit();
	}
}
