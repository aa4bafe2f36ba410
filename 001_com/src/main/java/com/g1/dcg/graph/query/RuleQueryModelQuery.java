/*
 * Rule query builder that sends every step straight to the shared parseStep with false for its
 * flag. It never splits steps and ignores priorStepWasOutput and includePartialTraversal.
 */
package com.g1.dcg.graph.query;

import com.g1.dcg.graph.query.model.Rule;
import com.g1.dcg.graph.query.model.Step;

import java.util.List;
import java.util.Set;

class RuleQueryModelQuery extends AbstractQueryBuilder {
		
	RuleQueryModelQuery(Rule rule){
		super(rule);
	}
	
	@Override
	protected boolean processStep(StringBuilder query, Step step, boolean priorStepWasOutput, ResultsResult stepResultsResult, boolean includePartialTraversal, boolean includeCircularTraversal, boolean atNode, int stepNumber, Set<String> referencedSteps, List<String> wherePaths) {
		atNode = parseStep(query, step, atNode, stepResultsResult, includeCircularTraversal, stepNumber, referencedSteps, false, wherePaths);
		return atNode;
	}
}
