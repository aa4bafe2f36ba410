/*
 * Builds a cached copy of a virtual edge label and turns it back into a live
 * `VirtualEdgeLabelImpl`, keeping its virtual settings alongside the edge label data held by
 * `CachedEdgeLabel`. One constructor converts a live label's settings into
 * `CachedGraphVirtualProperty` entries keyed by name; the others start with an empty map.
 * `asEdgeLabelImpl` runs the same conversion backwards and then replays every stored to-node count
 * onto the new label.
 */
package com.g1.dcg.graph.metadata.cache;

import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphVirtualPropertyImpl;
import com.g1.dcg.graph.metadata.impl.VirtualEdgeLabelImpl;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.util.HashMap;
import java.util.Map;

@NodeEntity
public class CachedVirtualEdgeLabel extends CachedEdgeLabel {
	
	private static final long serialVersionUID = -4183088140092347483L;
	
	/**
	 * Virtual settings keyed by property name; every constructor sets it, to an empty map when
	 * there is nothing to copy.
	 */
	Map<String, CachedGraphVirtualProperty> virtualSettings;

	public CachedVirtualEdgeLabel() {
		this.virtualSettings = new HashMap<>();
	}
	
	CachedVirtualEdgeLabel(String label, long count, Map<String, Object> extraData) {
		super(label, count, extraData);
		this.virtualSettings = new HashMap<>();
	}

	public CachedVirtualEdgeLabel(VirtualEdgeLabelImpl edgeLabel) {
		super(edgeLabel);
		this.virtualSettings = newVirtualProperties(edgeLabel.virtualSettings);
	}
	
	/**
	 * virtualSettings starts as an empty map here.
	 */
	public CachedVirtualEdgeLabel(CachedEdgeLabel cachedEdgeLabel) {
		super(cachedEdgeLabel);
		this.virtualSettings = new HashMap<>();
	}
	
	/**
	 * Returns an empty map for null input rather than null, so later calls to
	 * `virtualSettings.size()` or `values()` cannot fail on a missing map.
	 */
	private static Map<String, CachedGraphVirtualProperty> newVirtualProperties(Map<String, GraphVirtualPropertyImpl> graphPropertyMap) {
		Map<String, CachedGraphVirtualProperty> properties;
		if (graphPropertyMap == null) {
			properties = new HashMap<>();
		} else {
			properties = new HashMap<>(graphPropertyMap.size());
			// Keys come from each value's `getName()`, not from the source map's keys, so two
			// values with the same name leave only the last one seen.
			for (GraphVirtualPropertyImpl graphProperty : graphPropertyMap.values())
				properties.put(graphProperty.getName(), new CachedGraphVirtualProperty(graphProperty.getName(), graphProperty.value));
		}
		return properties;
	}

	@Override
	EdgeLabelImpl asEdgeLabelImpl() {
		EdgeLabelImpl edgeLabel = new VirtualEdgeLabelImpl(
				label,
				count,
				new HashMap(toNodesMap.size()),
				getGraphProperties(),
				getExtraData(),
				getGraphVirtualProperties());
		// Copies each stored count through `setToNode`, e.g. from-type "A" with `countMap` {"B"=3}
		// becomes `setToNode("A", "B", 3)`.
		for (Map.Entry<String, CachedToNodes> toNodesEntry : toNodesMap.entrySet())
			for (Map.Entry<String, Long> countEntry : toNodesEntry.getValue().countMap.entrySet())
				edgeLabel.setToNode(toNodesEntry.getKey(), countEntry.getKey(), countEntry.getValue());
		return edgeLabel;
	}
	
	public Map<String, CachedGraphVirtualProperty> getVirtualProperties() {
		return virtualSettings;
	}
	
	/**
	 * Builds a new map of fresh `GraphVirtualPropertyImpl` objects on each call, so changes to the
	 * result do not reach `virtualSettings`.
	 */
	public Map<String, GraphVirtualPropertyImpl> getGraphVirtualProperties() {
		Map<String, GraphVirtualPropertyImpl> graphPropertyMap = new HashMap<>(virtualSettings.size());
		for (CachedGraphVirtualProperty cachedGraphProperty : virtualSettings.values())
			graphPropertyMap.put(cachedGraphProperty.name, cachedGraphProperty.asGraphPropertyImpl()); 
		return graphPropertyMap;
	}
	
	public CachedGraphVirtualProperty getVirtualProperty(String propertyName) {
		return virtualSettings.get(propertyName);
	}

}
