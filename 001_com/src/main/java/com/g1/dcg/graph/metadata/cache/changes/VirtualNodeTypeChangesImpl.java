/*
 * Adds a map of virtual setting changes, keyed by name, to a node type change record. Its count
 * change starts at 0 with either constructor.
 */
package com.g1.dcg.graph.metadata.cache.changes;

import com.g1.dcg.graph.metadata.changes.NodeTypeChanges;

import java.util.HashMap;
import java.util.Map;

public class VirtualNodeTypeChangesImpl extends NodeTypeChangesImpl implements NodeTypeChanges{

	private final Map<String, GraphVirtualPropertyChangesImpl> virtualSettings;
	
	VirtualNodeTypeChangesImpl(String type) {
		super(type);
		this.virtualSettings = new HashMap<>();
	}
	
	VirtualNodeTypeChangesImpl(
			String type, 
			Map<String, GraphPropertyChangesImpl> propertyChanges, 
			Map<String, Object> extraData,
			Map<String, GraphVirtualPropertyChangesImpl> virtualSettings) {
		super(type, propertyChanges, extraData);
		// The map is stored as passed, without a null check or a copy.
		this.virtualSettings = virtualSettings;		
	}
	
	
	public Map<String, GraphVirtualPropertyChangesImpl> getVirtualSettings(){
		return virtualSettings;
	}
}
