/*
 * Builds rule query text and handles some node-to-node steps on its own. When such a step has a
 * result to record and the prior step produced output, it becomes two hops: node to edge, where
 * the edge is named with an .as() where-path, then edge to node. Every other step goes to the
 * shared parseStep. The Step is changed in place: from and to are left as Edge and Node, labels as
 * null, and types is put back.
 */
package com.g1.dcg.graph.query;

import com.g1.dcg.graph.query.model.EntityType;
import com.g1.dcg.graph.query.model.Rule;
import com.g1.dcg.graph.query.model.Step;

import java.util.List;
import java.util.Set;

class RACQueryBuilder extends AbstractQueryBuilder {
	
	RACQueryBuilder(Rule rule){
		super(rule);
	}
	
	@Override
	protected boolean processStep(StringBuilder query, Step step, boolean priorStepWasOutput, ResultsResult stepResultsResult, boolean includePartialTraversal, boolean includeCircularTraversal, boolean atNode, int stepNumber, Set<String> referencedSteps, List<String> wherePaths){
		
		if (isStepEntityToEntity(step) && stepResultsResult != null && priorStepWasOutput ) {

			// Split the node-to-node step into node-to-edge and edge-to-node so the edge can be named
			step.to = "Edge";
			// The step's types are left off the node-to-edge hop and put back for the edge-to-node
			// hop.
			List<EntityType> originalTypes = step.types;
			step.types = null;
			atNode = beforeStepProcess(query, step, atNode, stepNumber, referencedSteps, atNode);

			ResultsResult hiddenStepResult = new ResultsResult();
			hiddenStepResult.isList = stepResultsResult.isList;
			// For example, a result named "Owner" names the edge "Owner_Edge", and a null or empty
			// name gives "Edge".
			hiddenStepResult.name = (stepResultsResult.name == null || stepResultsResult.name.isEmpty()) ? "Edge" : stepResultsResult.name + "_Edge";
			hiddenStepResult.nameAsType = stepResultsResult.nameAsType;
			hiddenStepResult.path = stepResultsResult.path;

			query.append(".as('");
			String wherePath = getWherePath(hiddenStepResult, false);
			wherePaths.add(wherePath);
			query.append(wherePath);
			query.append("').");
			step.labels = null;
			step.types = originalTypes;

			step.from = "Edge";
			step.to = "Node";
			boolean toNode = beforeStepProcess(query, step, atNode, stepNumber, referencedSteps, atNode);

			parseFilters(query, step.filters);

			Boolean dedup = step.dedup;
			if(dedup){
				query.append(".dedup()");
			}
			
			boolean comingFromEdgeToNode = step.from.equals("Edge") && step.to.equals("Node");
			if(comingFromEdgeToNode){
				ResultsResult edgeStepResult = new ResultsResult();
				edgeStepResult.isList = stepResultsResult.isList;
				// Only the name is read from this object. A null name stays null, while an empty
				// name gives "_Edge".
				edgeStepResult.name = (stepResultsResult.name == null) ? null : stepResultsResult.name + "_Edge";
				edgeStepResult.nameAsType = stepResultsResult.nameAsType;
				edgeStepResult.path = stepResultsResult.path;
				
				// For list results, the edge name is added to the path. For example, path "a" or
				// "a/" with name "Owner" becomes "a/Owner_Edge".
				if(stepResultsResult.isList){
					String path = (stepResultsResult.path.endsWith("/")) ? stepResultsResult.path : stepResultsResult.path + "/";
					stepResultsResult.path = path + edgeStepResult.name;
				}
			}

			if(!includeCircularTraversal){
				query.append(".simplePath()");
			}
			
			// Results are written with the path set above, so list results land under the edge
			// name.
			appendResults(query, stepResultsResult, wherePaths, true);
			// Where the traversal stands after this step comes from the edge-to-node hop.
			atNode = toNode;

		}else{
			atNode = parseStep(query, step, atNode, stepResultsResult, includeCircularTraversal, stepNumber, referencedSteps, false, wherePaths);
		}
		return atNode;
	}

	private static boolean isStepEntityToEntity(Step step) {
		return step.to.equals("Node") && step.from.equals("Node");
	}
}
