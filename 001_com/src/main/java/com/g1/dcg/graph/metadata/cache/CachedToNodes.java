/*
 * Package-private holder that maps target node types to counts for one source node type of a
 * cached edge label. It is built empty, from a ToNodesImpl's count map, or as a copy of another
 * instance.
 */
package com.g1.dcg.graph.metadata.cache;

import com.g1.dcg.graph.metadata.impl.ToNodesImpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

class CachedToNodes implements Serializable {
	/**
	 * The reference is final, but the map itself is mutable and CachedEdgeLabel updates it in
	 * place.
	 */
	public final Map<String, Long> countMap;
	
	public CachedToNodes() {
		countMap = new HashMap<String, Long>();
	}

	public CachedToNodes(ToNodesImpl toNodesImpl) {
		countMap = new HashMap<String, Long>(toNodesImpl.getCountMap().size());
		for (Map.Entry<String, Long> countMapEntry : toNodesImpl.getCountMap().entrySet()) {
			countMap.put(countMapEntry.getKey(), countMapEntry.getValue());
		}
	}
	
	public CachedToNodes(CachedToNodes cachedToNodes) {
		countMap = new HashMap<String, Long>(cachedToNodes.countMap.size());
		for (Map.Entry<String, Long> countMapEntry : cachedToNodes.countMap.entrySet()) {
			countMap.put(countMapEntry.getKey(), countMapEntry.getValue());
		}
	}

	public boolean hasToNode(String toNode) {
		return countMap.containsKey(toNode);
	}

	@Override
	public String toString() {
		return countMap.toString();
	}
}
