/*
 * Base for queries built from a visual pattern model. It names the operators that property
 * expressions use, gives a sorted copy of a pattern's edge keys, and checks a pattern before it is
 * used. The check rejects any node that is the target of a NOT or optional edge and is also linked
 * by another edge. Offending nodes are reported by display label in a GraphException.
 */
package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.query.Query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class AbstractQueryModelQuery implements Query {

	protected static final String OPERATOR_EQUAL = "equal";
	protected static final String OPERATOR_NOT_EQUAL = "notEqual";
	protected static final String OPERATOR_GREATER = "greater";
	protected static final String OPERATOR_GREATER_EQUAL = "greaterEqual";
	protected static final String OPERATOR_LESS = "less";
	protected static final String OPERATOR_LESS_EQUAL = "lessEqual";
	protected static final String OPERATOR_STARTS_WITH = "startsWith";
	protected static final String OPERATOR_ENDS_WITH = "endsWith";
	protected static final String OPERATOR_CONTAINS = "contains";
	
	/**
	 * Edge keys are copied and then sorted in natural order, because HashMap iteration order is
	 * unspecified; callers then walk edges in the same order every time.
	 */
	protected List<String> getSortedEdgeKeys(Map<String, QueryEdge> edges) {
		List<String> edgeKeys = new ArrayList<>();
		edgeKeys.addAll(edges.keySet());
		edgeKeys.sort(Comparator.naturalOrder());
		return edgeKeys;
	}
	
	/**
	 * Returns silently when the pattern is valid or has no edge map, and throws GraphException
	 * naming every offending node at once.
	 */
	protected void validatePattern(Pattern pattern) throws GraphException {		
		if (pattern.edges == null) {
			return;
		}
		
		Set<String> invalidNodes = new HashSet<>();
		
		// Maps each target node key of a NOT or optional edge to the first such edge that reached
		// it; the node keys are what QueryEdge fromNode and toNode refer to.
		Map<String, String> toNodesMap = new HashMap<>();
		Iterator<String> edgeKeyIterator = pattern.edges.keySet().iterator();
		
		while (edgeKeyIterator.hasNext()) {
			
			String edge = edgeKeyIterator.next();
			QueryEdge queryEdge = pattern.edges.get(edge);
			
			if (queryEdge.isOptional() || queryEdge.isNot()) {
				// A second NOT or optional edge into the same node flags that node at once, and
				// the first edge stays recorded.
				if (toNodesMap.keySet().contains(queryEdge.toNode)) {
					QueryNode queryNode = pattern.nodes.get(queryEdge.toNode);
					invalidNodes.add(queryNode.displayLabel);
				}
				else {
					toNodesMap.put(queryEdge.toNode, edge);
				}
			}
		}
		
		// if we have protected nodes then process the edges again to see if they are linked to any of these
		if (toNodesMap.size() > 0) {
			edgeKeyIterator = pattern.edges.keySet().iterator();
			while (edgeKeyIterator.hasNext()) {
				String edge = edgeKeyIterator.next();
				// The second pass skips only the edges recorded as the protected link. For
				// example, with optional e1 A->B and plain e2 C->B, e2's toNode B is protected, so
				// B's label is flagged.
				if (!toNodesMap.values().contains(edge)) {
					QueryEdge queryEdge = pattern.edges.get(edge);
					
					if (toNodesMap.keySet().contains(queryEdge.fromNode)) {
						QueryNode queryNode = pattern.nodes.get(queryEdge.fromNode);
						invalidNodes.add(queryNode.displayLabel);
					}
					else if (toNodesMap.keySet().contains(queryEdge.toNode)) {
						QueryNode queryNode = pattern.nodes.get(queryEdge.toNode);
						invalidNodes.add(queryNode.displayLabel);
					}
				}
			}
		}
		
		// Labels come from a HashSet, so with several offenders the order in the comma-joined
		// message is unspecified.
		if (invalidNodes.size() == 1) {
			throw new GraphException("The following entity cannot have another edge linked as it is the target entity of a NOT or Optional relationship: " + invalidNodes.iterator().next());
		}
		else if (invalidNodes.size() > 1) {
			StringBuilder error = new StringBuilder();
			for (String node : invalidNodes) {
				error.append(node).append(",");
			}
			throw new GraphException("The following entities cannot have another edge linked as they are the target entities of a NOT or Optional relationship: " + error.substring(0, error.length() - 1));
		}
	}
}
