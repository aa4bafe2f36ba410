/*
 * Abstract base for cached schema elements, holding a property map keyed by property name and a
 * free-form extra-data map. Every constructor builds new maps and turns a null source into an
 * empty map, so an element does not share its maps with the object it was made from.
 * getGraphProperties and getExtraData also hand out new maps, while getProperties returns the live
 * property map.
 */
package com.g1.dcg.graph.metadata.cache;

import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@NodeEntity
public abstract class CachedPropertiesElement implements Serializable {
	Map<String, CachedGraphProperty> properties;
	Map<String, Object> extraData;

	public CachedPropertiesElement() {
		properties = new HashMap<String, CachedGraphProperty>();
		extraData = new HashMap<String, Object>();
	}

	CachedPropertiesElement(CachedPropertiesElement cachedPropertiesElement) {
		properties = newPropertiesFromCacheProperties(cachedPropertiesElement.properties);
		extraData = newExtraData(cachedPropertiesElement.extraData);
	}

	CachedPropertiesElement(Map<String, Object> extraData) {
		properties = new HashMap<String, CachedGraphProperty>();
		this.extraData = newExtraData(extraData);
	}

	CachedPropertiesElement(Map<String, GraphPropertyImpl> graphPropertyMap, Map<String, Object> extraData) {
		properties = newPropertiesFromGraphProperties(graphPropertyMap);
		this.extraData = newExtraData(extraData);
	}

	/**
	 * Copies each cached property and keys the copy by the property's own name, not by the key it
	 * had in the source map.
	 */
	private static Map<String, CachedGraphProperty> newPropertiesFromCacheProperties(Map<String, CachedGraphProperty> chachedPropertyMap) {
		Map<String, CachedGraphProperty> properties;
		if (chachedPropertyMap == null)
			properties = new HashMap<String, CachedGraphProperty>();
		else {
			properties = new HashMap<String, CachedGraphProperty>(chachedPropertyMap.size());
			for (CachedGraphProperty cachedProperty : chachedPropertyMap.values()) {
				properties.put(cachedProperty.name, new CachedGraphProperty(cachedProperty));
			}
		}
		return properties;
	}

	private static Map<String, CachedGraphProperty> newPropertiesFromGraphProperties(Map<String, GraphPropertyImpl> graphPropertyMap) {
		Map<String, CachedGraphProperty> properties;
		if (graphPropertyMap == null)
			properties = new HashMap<String, CachedGraphProperty>();
		else {
			properties = new HashMap<String, CachedGraphProperty>(graphPropertyMap.size());
			for (GraphPropertyImpl graphProperty : graphPropertyMap.values()) {
				properties.put(graphProperty.getName(), new CachedGraphProperty(graphProperty));
			}
		}
		return properties;
	}

	private static HashMap<String, Object> newExtraData(Map<String, Object> extraData) {
		// This is a shallow copy: the map is new, but its values are the same objects as in the
		// source.
		return extraData == null ? new HashMap<String, Object>() : new HashMap<String, Object>(extraData);
	}

	/**
	 * Returns the live map, so changes made through it alter this element.
	 */
	public Map<String, CachedGraphProperty> getProperties() {
		return properties;
	}

	/**
	 * Converts each cached property into a GraphPropertyImpl and collects the results in a new map
	 * keyed by name.
	 */
	public Map<String, GraphPropertyImpl> getGraphProperties() {
		Map<String, GraphPropertyImpl> graphPropertyMap = new HashMap<String, GraphPropertyImpl>(properties.size());
		for (CachedGraphProperty cachedGraphProperty : properties.values()) {
			graphPropertyMap.put(cachedGraphProperty.name, cachedGraphProperty.asGraphPropertyImpl());
		}
		return graphPropertyMap;
	}

	/**
	 * Returns a copy, so adding or removing keys on the result does not touch this element's map.
	 */
	HashMap<String, Object> getExtraData() {
		return new HashMap<String, Object>(extraData);
	}

	public CachedGraphProperty getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	public boolean containsProperty(String propertyName) {
		return properties.containsKey(propertyName);
	}
}
