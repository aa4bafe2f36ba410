package com.g1.dcg.graph.query;

import com.g1.dcg.graph.query.model.CustomQueryModel;
import com.g1.dcg.graph.query.model.Input;
import com.g1.dcg.graph.query.model.InputData;
import com.g1.dcg.graph.query.model.NamedQueryModel;
import com.g1.dcg.graph.query.model.QueryGraphSettingsModel;
import com.g1.dcg.graph.query.model.QueryModel;
import com.g1.dcg.graph.query.model.RuleQueryModel;

import java.util.List;

/**
 * Common class for reading queries in the form of <code>QueryGraphSettingsModel</code>,<code>QueryModel</code> objects 
 * 
 * Used by {@link com.g1.dcg.graph.query.RelationshipAnalysisSettings RelationshipAnalysisSettings}
 * 
 *
 */
public class QueryObjectReader {

	/**
	 * Builds the query from the first query model of the settings
	 * @param queryModel
	 * @param namedQueryProvider
	 * @return Query
	 */
	public static Query getQuery(QueryGraphSettingsModel queryModel, NamedQueryProvider namedQueryProvider){
		// Only the first entry of queries is used; an empty list makes get(0) throw
		// IndexOutOfBoundsException, and a null graph or queries list throws NullPointerException.
		String graphName = queryModel.graph.name;	
		QueryModel model = queryModel.queries.get(0);	
		// Relationships are not expanded on this path, unlike the settings parser, which passes
		// true.
		return getQuery(namedQueryProvider, graphName, model, false);			
	}
	
	/**
	 * Input data is handled here
	 * 
	 * @param namedQueryProvider
	 * @param graphName
	 * @param model
	 * @param expandRelationship
	 * @return Query
	 */
	public static Query getQuery(NamedQueryProvider namedQueryProvider, String graphName, QueryModel model, boolean expandRelationship){
		
		Query q;
		
		// Dispatch is by runtime type; a null model skips every branch and fails on getClass()
		// with a NullPointerException.
		if(model instanceof RuleQueryModel){
			q = QueryBuilderFactory.getQuery((RuleQueryModel)model, expandRelationship);
		}else if(model instanceof CustomQueryModel){
			q = new CustomQuery(((CustomQueryModel) model).gremlin);				
		}else if(model instanceof NamedQueryModel){
			q = new NamedQuery(graphName, ((NamedQueryModel) model).name, namedQueryProvider, expandRelationship);				
		}else{
			throw new IllegalArgumentException("Unsupported QueryModel type: " + model.getClass().getName());
		}
		
		// Inputs are copied into the query's data map by name; a repeated name keeps the last
		// value, and a missing or empty input list leaves the map as the builder produced it.
		InputData inputData = model.inputData;		
		if(inputData != null){
			List<Input> input = inputData.input;
			if(input != null && !input.isEmpty()){
				for(Input i:input){
					q.getDataMap().put(i.name, i.value);
				}
			}
		}
		return q;
	}
}
