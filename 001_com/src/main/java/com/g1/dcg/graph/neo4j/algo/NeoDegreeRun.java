/*
 * Computes degree centrality for a subgraph given as node and edge identifiers, without a
 * database. It builds MemoryNode objects and relationships between them, sums each node's
 * relationship costs in the configured direction, and writes the raw degree into each identifier's
 * properties. When a scaled output property is set, it also stores a min-max scaled value. The
 * same identifier collection is returned, changed in place.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.algo.DegreeOptions;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.parboiled.common.StringUtils;

public class NeoDegreeRun extends NeoCentralityRun{
	
	private final DegreeOptions options;
	
	
	public NeoDegreeRun(DegreeOptions options){
		this.options = options;
	}


	@Override
	public Collection<NodeIdentifier> getNodeCentralities(
		Collection<NodeIdentifier> nodeIdentifiers,
		Collection<EdgeIdentifier> edges){
			
		// Weights are copied onto the in-memory relationships only when a weight property is
		// configured.
		final String weightProperty = options.weightProperty;
		final NeoDegreeImpl neoDegree = new NeoDegreeImpl(options);
		neoDegree.setMessageSink(this);
		final String outputProperty = neoDegree.getOutputProperty();
		final String scaledOutputProperty = neoDegree.getScaledOutputProperty();
		final Direction direction = neoDegree.getDirection();
		final Map<NodeIdentifier, Node> nodeMap = new HashMap<>();
		
		// Identifiers that are equal map to one MemoryNode, so each edge joins the nodes its
		// endpoints name.
		for(final NodeIdentifier nodeIdentifier : nodeIdentifiers)
			nodeMap.put(nodeIdentifier, new MemoryNode(nodeIdentifier));
		// The relationship type is the whole edge id when it has no ':', or otherwise the
		// substring starting at the first ':'.
		for(final EdgeIdentifier edgeIdentifier : edges){
			final int delimIndex = edgeIdentifier.id.indexOf(':');
			final RelationshipType relationshipType = NeoGraphInterface.RelationshipFactory.newRelationshipType(
				delimIndex == -1 ? edgeIdentifier.id : edgeIdentifier.id.substring(delimIndex));
			final Relationship relationship = nodeMap.get(edgeIdentifier.source).createRelationshipTo(
				nodeMap.get(edgeIdentifier.target), relationshipType);
			// Edges without the weight value get no property, and getWeight then reports them
			// missing and uses 0.0.
			if(weightProperty != null && edgeIdentifier.properties != null){
				final Object weight = edgeIdentifier.properties.get(weightProperty);
				if(weight != null)
					relationship.setProperty(weightProperty, weight);
			}
		}
		// Running min and max over all computed degrees, used only for the scaled output.
		Double minDegree = Double.MAX_VALUE;
		Double maxDegree = Double.MIN_VALUE;
		for(final NodeIdentifier nodeIdentifier : nodeMap.keySet()){
			final Node node = nodeMap.get(nodeIdentifier);
			// Creates the properties map when it is missing, so the outputs below and the scaling
			// loop can read and write it.
			if(nodeIdentifier.properties == null){
				nodeIdentifier.properties = new HashMap<>();
			}
			Double degree = 0.0;
			
			// The degree is the sum of getCost over relationships in the direction set by the
			// options; a node with no edges keeps 0.0.
			for(final Relationship relationship : node.getRelationships(direction)){
				degree = degree + neoDegree.getCost(relationship);	
			}
			if(degree < minDegree)
				minDegree = degree;
			if(degree > maxDegree)
				maxDegree = degree;
			nodeIdentifier.properties.put(outputProperty, degree);
		}
				
		// Scaled value is (degree - min) / (max - min); degrees 1, 3 and 5 give 3 a scaled 0.5,
		// and when every degree is equal, getScaledCentrality returns 0.
		if(!StringUtils.isEmpty(scaledOutputProperty)){
			for(final NodeIdentifier nodeIdentifier : nodeIdentifiers){
				final Double centrality = (Double)nodeIdentifier.properties.get(outputProperty);
				nodeIdentifier.properties.put(scaledOutputProperty, getScaledCentrality(centrality, minDegree, maxDegree));
			}
		}
			
		// The caller's identifiers now hold the outputs in their properties.
		return nodeIdentifiers;
	}
}
