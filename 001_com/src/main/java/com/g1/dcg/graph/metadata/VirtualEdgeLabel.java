/*
 * Edge label variant that also carries virtual properties. These are set through the superclass
 * setter after the usual count, label, properties, to-nodes and extra data are stored.
 */
package com.g1.dcg.graph.metadata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualEdgeLabel extends EdgeLabel {
	
	public VirtualEdgeLabel() {
	}

	public VirtualEdgeLabel(long count, String label, Collection<GraphProperty> properties, Collection<RelationshipNodesType> toNodes, Map<String, Object> extraData, 
			Collection<GraphVirtualProperty> virtualProperties) {
		super(count, label, properties, toNodes, extraData);
		setVirtualProperties(virtualProperties);
	}

	/**
	 * The label itself serves as the container type, and this value is left out of JSON output.
	 */
	@Override
	@JsonIgnore
	public String getContainerType() {
		return getLabel();
	}

	@Override
	public String toString() {
		return getLabel() + ':' + getCount();
	}
}
