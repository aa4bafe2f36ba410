/*
 * Node type variant that also carries virtual properties. These are set after the superclass
 * stores the count, type, properties and extra data.
 */
package com.g1.dcg.graph.metadata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualNodeType extends NodeType {
	
	public VirtualNodeType() {
		
	}

	public VirtualNodeType(long count, String type, Collection<GraphProperty> properties, Map<String, Object> extraData, 
			Collection<GraphVirtualProperty> virtualProperties) {
		super(count, type, properties, extraData);
		setVirtualProperties(virtualProperties);
	}
	
	/**
	 * The node type name itself serves as the container type and is kept out of JSON. toString
	 * then gives, for example, Person:4.
	 */
	@Override
	@JsonIgnore
	public String getContainerType() {
		return getType();
	}

	@Override
	public String toString() {
		return getType()+':'+getCount();
	}
}
