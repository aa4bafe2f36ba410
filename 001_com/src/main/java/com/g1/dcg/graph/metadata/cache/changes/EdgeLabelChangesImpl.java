/*
 * Records pending changes to one edge label: a signed count change, property changes from the base
 * class, and, per from-node type, per-to-type count changes held in `ToNodesChanges`.
 * `Long.MIN_VALUE` is the marker for a deletion, both for the whole label and for a single from/to
 * pair. `isDeleted` and `hasToNodes` read that marker, and `setToNode`, `addNodesType` and
 * `removeNodesType` create the from-type entry on first use.
 */
package com.g1.dcg.graph.metadata.cache.changes;

import com.g1.dcg.graph.metadata.changes.EdgeLabelChanges;
import com.g1.dcg.graph.metadata.changes.ToNodesChanges;

import java.util.HashMap;
import java.util.Map;

class EdgeLabelChangesImpl extends PropertiesElementChangesImpl implements EdgeLabelChanges {
	
	private final String label;
	private long countChange;
	/**
	 * Maps from-node type to its to-node count changes; never null after construction.
	 */
	private Map<String, ToNodesChanges> toNodesMap;
	
	EdgeLabelChangesImpl(String label) {
		this.label = label;
		this.toNodesMap = new HashMap<>();
	}
	
	EdgeLabelChangesImpl(String label, long countChange) {
		this(label);
		this.countChange = countChange;
	}
	
	EdgeLabelChangesImpl(String label, EdgeLabelChangesImpl edgeLabelChanges, Map<String, Object> extraData) {
		super(edgeLabelChanges == null ? null : edgeLabelChanges.getProperties(), extraData);		
		this.label = label;
		this.countChange = edgeLabelChanges == null ? 0L : edgeLabelChanges.countChange;
		// Shares the source's to-nodes map instead of copying it, so later edits through either
		// object are seen by both.
		this.toNodesMap = edgeLabelChanges == null || edgeLabelChanges.toNodesMap == null ? new HashMap<>() : edgeLabelChanges.toNodesMap;
	}
	
	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public long getCountChange() {
		return countChange;
	}

	@Override
	public void setDeleted() {
		// `Long.MIN_VALUE` marks the label as deleted rather than being a count.
		this.countChange = Long.MIN_VALUE;
	}
	
    @Override
	public Map<String, ToNodesChanges> getToNodesMap() {
		return toNodesMap;
	}
	
	@Override
	public boolean isDeleted(String fromNode, String toNode) {
		ToNodesChanges toNodesChanges = toNodesMap.get(fromNode);
		if (toNodesChanges != null) {
			Long countChange = toNodesChanges.getCountChangesMap().get(toNode);
			// Only the exact `Long.MIN_VALUE` marker counts as deleted. A pair whose change
			// reached -1 through `removeNodesType` is not deleted.
			return countChange != null && countChange == Long.MIN_VALUE;
		}
		return false;
	}
	
	@Override
	public boolean hasToNodes(String fromNode, String toNode) {
		ToNodesChanges toNodesChanges = toNodesMap.get(fromNode);
		if (toNodesChanges != null) {
			Long countChange = toNodesChanges.getCountChangesMap().get(toNode);
			// Returns true for any recorded change except the deletion marker, including 0 or a
			// negative count. An absent pair gives false here and in `isDeleted`.
			return countChange != null && countChange != Long.MIN_VALUE;
		}
		return false;
	}

	void addNodesType(String fromType, String toType) {
		getOrCreateToNodes(fromType).addNodeType(toType);
	}

	void removeNodesType(String fromType, String toType) {
		getOrCreateToNodes(fromType).removeNodeType(toType);
	}
	
	private ToNodesChanges getOrCreateToNodes(String fromType) {
		ToNodesChanges toNodes = toNodesMap.get(fromType);
		if (toNodes == null) {
			toNodesMap.put(fromType, toNodes = new ToNodesChangesImpl());
		}
		return toNodes;
	}

	/**
	 * Overwrites any earlier value for the pair. Passing `Long.MIN_VALUE` makes `isDeleted` true
	 * for that pair.
	 */
	void setToNode(String fromNodeType, String toNodeType, long countChange) {
		ToNodesChanges toNodes = getOrCreateToNodes(fromNodeType);
		toNodes.getCountChangesMap().put(toNodeType, countChange);
	}
	
	@Override
	public String toString() {
		return label + ':' + MetadataChangesImpl.countAsString(countChange) + toNodesMap;
	}
}
