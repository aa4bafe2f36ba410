/*
 * Builds a cached copy of a virtual node type and turns it back into a live `VirtualNodeTypeImpl`,
 * storing virtual settings as `CachedGraphVirtualProperty` entries keyed by name. Settings are
 * copied in only by the constructor that takes a `VirtualNodeTypeImpl`; every other constructor
 * starts with an empty map. `asNodeTypeImpl` passes type, count, properties, extra data and
 * freshly converted virtual settings to the live constructor.
 */
package com.g1.dcg.graph.metadata.cache;

import com.g1.dcg.graph.metadata.impl.GraphVirtualPropertyImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.VirtualNodeTypeImpl;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.util.HashMap;
import java.util.Map;

@NodeEntity
public class CachedVirtualNodeType extends CachedNodeType {
	
	/**
	 * Never null after construction, because every constructor assigns a map.
	 */
	Map<String, CachedGraphVirtualProperty> virtualSettings;

	public CachedVirtualNodeType() {
		this.virtualSettings = new HashMap<>();
	}

	CachedVirtualNodeType(String type, long count, Map<String, Object> extraData) {
		super(type, count, extraData);
		this.virtualSettings = new HashMap<>();
	}

	/**
	 * virtualSettings starts empty after this constructor.
	 */
	public CachedVirtualNodeType(CachedNodeType cachedNodeType) {
		super(cachedNodeType);
		this.virtualSettings = new HashMap<>();
	}
	
	public CachedVirtualNodeType(VirtualNodeTypeImpl virtualNodeType) {
		super(virtualNodeType);
		this.virtualSettings = newVirtualProperties(virtualNodeType.getVirtualSettings());
	}
	
	/**
	 * A null source gives an empty map. Otherwise each entry is keyed by the property's own name,
	 * so a name that repeats keeps only the last value.
	 */
	private static Map<String, CachedGraphVirtualProperty> newVirtualProperties(Map<String, GraphVirtualPropertyImpl> graphPropertyMap) {
		Map<String, CachedGraphVirtualProperty> properties;
		if (graphPropertyMap == null) {
			properties = new HashMap<>();
		} else {
			properties = new HashMap<>(graphPropertyMap.size());
			for (GraphVirtualPropertyImpl graphProperty : graphPropertyMap.values())
				properties.put(graphProperty.getName(), new CachedGraphVirtualProperty(graphProperty.getName(), graphProperty.value));
		}
		return properties;
	}

	@Override
	public NodeTypeImpl asNodeTypeImpl() {
		// Unlike the edge label version, no to-node counts are replayed here; the virtual settings
		// are rebuilt by `getGraphVirtualProperties`.
		NodeTypeImpl nodeType = new VirtualNodeTypeImpl(type, count, getGraphProperties(), getExtraData(), getGraphVirtualProperties());
		return nodeType;
	}
	
	public Map<String, CachedGraphVirtualProperty> getVirtualProperties() {
		return virtualSettings;
	}
	
	/**
	 * Returns a new map on each call, so callers cannot alter the cached settings through it.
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
