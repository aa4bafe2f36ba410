/*
 * Adds a map of virtual setting changes, keyed by name, to an edge label change record. Only the
 * label-only constructor creates its own empty map; the other two store the caller's map as given.
 */
package com.g1.dcg.graph.metadata.cache.changes;

import com.g1.dcg.graph.metadata.changes.EdgeLabelChanges;

import java.util.HashMap;
import java.util.Map;

public class VirtualEdgeLabelChangesImpl extends EdgeLabelChangesImpl implements EdgeLabelChanges {
	
	private final Map<String, GraphVirtualPropertyChangesImpl> virtualSettings;
	
	VirtualEdgeLabelChangesImpl(String label) {
		super(label);
		this.virtualSettings = new HashMap<>();
	}
	
	VirtualEdgeLabelChangesImpl(String label, long countChange, Map<String, GraphVirtualPropertyChangesImpl> virtualSettings) {
		super(label, countChange);
		// Keeps the caller's map reference with no null check, so `getVirtualSettings` can return
		// null.
		this.virtualSettings = virtualSettings;
	}
	
	VirtualEdgeLabelChangesImpl(String label, EdgeLabelChangesImpl edgeLabelChanges, Map<String, Object> extraData, 
								Map<String, GraphVirtualPropertyChangesImpl> virtualSettings) {
		// The parent copies the count, shares the to-nodes map and takes properties from
		// `edgeLabelChanges`, or starts empty if it is null.
		super(label, edgeLabelChanges, extraData);
		this.virtualSettings = virtualSettings;
	}
	
	public Map<String, GraphVirtualPropertyChangesImpl> getVirtualSettings(){
		return virtualSettings;
	}

}
