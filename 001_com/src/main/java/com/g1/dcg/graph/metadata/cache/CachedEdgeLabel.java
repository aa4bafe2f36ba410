/*
 * Persistable cache form of an edge label: its name, its count, its properties and extra data,
 * and, for each source node type, a CachedToNodes map from target node type to a pair count. It is
 * built from an EdgeLabelImpl or copied from another instance. applyToNodeChange and
 * deleteNodePair change it in place, and asEdgeLabelImpl turns it back into an EdgeLabelImpl.
 */
package com.g1.dcg.graph.metadata.cache;

import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.ToNodesImpl;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.util.HashMap;
import java.util.Map;

@NodeEntity
public class CachedEdgeLabel extends CachedPropertiesElement {
	String label;
	long count;
	/**
	 * Keyed by source node type; each value maps target node types to the count for that pair.
	 */
	Map<String, CachedToNodes> toNodesMap;
	
	public CachedEdgeLabel(){
		toNodesMap = new HashMap<String, CachedToNodes>();
	}
	
	CachedEdgeLabel(String label, long count,  Map<String, Object> extraData) {
		super(extraData);
		this.label = label;
		this.count = count;
		this.toNodesMap = new HashMap<String, CachedToNodes>();
	}
	
	public CachedEdgeLabel(EdgeLabelImpl edgeLabel) {
		super(edgeLabel.getProperties(), edgeLabel.getExtraData());
		this.label = edgeLabel.getLabel();
		this.count = edgeLabel.getCount();
		this.toNodesMap = new HashMap<String, CachedToNodes>(edgeLabel.getToNodesMap().size());
		for (Map.Entry<String, ToNodesImpl> toNodesEntry : edgeLabel.getToNodesMap().entrySet()) {
			this.toNodesMap.put(toNodesEntry.getKey(), new CachedToNodes(toNodesEntry.getValue()));  
		}
	}
	
	public CachedEdgeLabel(CachedEdgeLabel cachedEdgeLabel) {
		super(cachedEdgeLabel);
		this.label = cachedEdgeLabel.label;
		this.count = cachedEdgeLabel.count;
		this.toNodesMap = new HashMap<String, CachedToNodes>(cachedEdgeLabel.toNodesMap.size());
		for (Map.Entry<String, CachedToNodes> toNodesEntry : cachedEdgeLabel.toNodesMap.entrySet()) {
			// Each CachedToNodes is copied, so later count changes on this instance do not reach
			// the source label.
			this.toNodesMap.put(toNodesEntry.getKey(), new CachedToNodes(toNodesEntry.getValue()));  
		}
	}
	
	/**
	 * Adds countChange to the count for the fromNode->toNode pair and creates the source and
	 * target entries when they are missing. For example, a stored 5 with a change of -2 becomes 3,
	 * and a missing pair with a change of 4 becomes 4.
	 */
	void applyToNodeChange(String fromNode, String toNode, Long countChange) {
		CachedToNodes toNodes = getOrCreateToNode(fromNode);
		Long count = toNodes.countMap.get(toNode);
		// a missing or Long.MIN_VALUE count starts again from zero
		if(count == null || count == Long.MIN_VALUE)
			count = 0l;
		toNodes.countMap.put(toNode, count + countChange);
	}
	
	void deleteNodePair(String fromNode, String toNode) {
		CachedToNodes toNodes = toNodesMap.get(fromNode);
		if(toNodes != null) {
			Map<String, Long> countMap = toNodes.countMap;
			countMap.remove(toNode);
			// Removes the source entry once its last target is gone, so no source key is left
			// holding an empty map.
			if(countMap.isEmpty())
				toNodesMap.remove(fromNode);
		}
	}
	
	private CachedToNodes getOrCreateToNode(String fromNode) {
		CachedToNodes toNodes = toNodesMap.get(fromNode);
		if(toNodes == null)
			toNodesMap.put(fromNode, toNodes = new CachedToNodes());
		return toNodes;
	}
	
	/**
	 * Starts with an empty to-nodes map, then adds every stored pair count through setToNode, so
	 * the result holds the same source/target pairs as this cache.
	 */
	EdgeLabelImpl asEdgeLabelImpl() {
		EdgeLabelImpl edgeLabel = new EdgeLabelImpl(label, count, new HashMap<String, ToNodesImpl>(toNodesMap.size()), getGraphProperties(), getExtraData());
		for (Map.Entry<String, CachedToNodes> toNodesEntry : toNodesMap.entrySet()) {
			for (Map.Entry<String, Long> countEntry : toNodesEntry.getValue().countMap.entrySet()) {
				edgeLabel.setToNode(toNodesEntry.getKey(), countEntry.getKey(), countEntry.getValue());
			}
		}
		return edgeLabel;
	}
	
	public boolean hasToNode(String fromNode, String toNode) {
		CachedToNodes cachedToNodes = toNodesMap.get(fromNode);
		return cachedToNodes != null && cachedToNodes.hasToNode(toNode);
	}

	@Override
	public String toString() {
		return label + ':' + toNodesMap;
	}
}
