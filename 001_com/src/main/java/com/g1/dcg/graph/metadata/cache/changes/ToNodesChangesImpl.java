/*
 * Tracks signed count changes per to-node type for one from-node type. An absent type counts as 0.
 */
package com.g1.dcg.graph.metadata.cache.changes;

import com.g1.dcg.graph.metadata.changes.ToNodesChanges;

import java.util.HashMap;
import java.util.Map;

class ToNodesChangesImpl implements ToNodesChanges {
	
	private final Map<String, Long> countChangesMap;
	
	ToNodesChangesImpl() {
		this.countChangesMap = new HashMap<>();
	}

	@Override
	public Map<String, Long> getCountChangesMap() {
		return countChangesMap;
	}
	
	@Override
	public void addNodeType(String toType) {
		// Adding twice and removing once leaves 1, and a remove on an absent type stores -1.
		countChangesMap.put(toType, getOrCreateCount(toType) + 1);
	}
	
	@Override
	public void removeNodeType(String toType) {
		countChangesMap.put(toType, getOrCreateCount(toType) - 1);
	}
	
	private Long getOrCreateCount(String toType) {
		Long countChange = countChangesMap.get(toType);
		return countChange == null ? 0L : countChange;
	}
	
	@Override
	public String toString() {
		return countChangesMap.toString();
	}
	
}
