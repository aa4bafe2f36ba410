/*
 * Contract for computing centralities of the nodes in a subproblem given as node and edge
 * identifiers.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.Collection;

public interface CentralityRun {

	Collection<NodeIdentifier> getNodeCentralities(
			Collection<NodeIdentifier> subProblemNodeIdentifiers,
			Collection<EdgeIdentifier> subProblemEdgeIdentifiers);

}
