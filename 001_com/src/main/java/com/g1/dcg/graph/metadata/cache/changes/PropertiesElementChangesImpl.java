/*
 * Base for change records that carry property changes keyed by name plus a map of extra data.
 * Properties are created on demand through `getOrCreateProperty`, or copied in bulk by `putAll`;
 * the setters replace either map outright.
 */
package com.g1.dcg.graph.metadata.cache.changes;

import com.g1.dcg.graph.metadata.changes.GraphPropertyChanges;
import com.g1.dcg.graph.metadata.changes.PropertiesElementChanges;

import java.util.HashMap;
import java.util.Map;

public abstract class PropertiesElementChangesImpl implements PropertiesElementChanges {
	
	private Map<String, GraphPropertyChangesImpl> properties;
	private Map<String, Object> extraData;
	
	/**
	 * `extraData` stays null with this constructor.
	 */
	PropertiesElementChangesImpl(){
		properties = new HashMap<>();
	}
	
	PropertiesElementChangesImpl(Map<String, GraphPropertyChangesImpl> properties, Map<String, Object> extraData) {
		// A null properties map becomes an empty one, so `getProperty` and `createProperty` can
		// use it straight away.
		this.properties = properties == null ? new HashMap<String, GraphPropertyChangesImpl>() : properties;
		this.extraData = extraData;
	}
	
	@Override
	public Map<String, GraphPropertyChangesImpl> getProperties() {
		return properties;
	}

	@Override
	public Map<String, Object> getExtraData() {
		return extraData;
	}

	/**
	 * Only makes sure an entry exists; a new entry starts with count change 0, and an existing one
	 * is left as it is.
	 */
	void addProperty(String property) {
		getOrCreateProperty(property);
	}
	
	void removeProperty(String property) {
		getOrCreateProperty(property);
	}
	
	private GraphPropertyChangesImpl getOrCreateProperty(String property) {
		GraphPropertyChangesImpl graphProperty = getProperty(property);
		if (graphProperty == null)
			graphProperty = createProperty(property);
		return graphProperty;
	}
	
	GraphPropertyChangesImpl getProperty(String property) {
		return properties.get(property);
	}
	
	/**
	 * Replaces any existing entry under the same name with a fresh one whose count change is 0.
	 */
	GraphPropertyChangesImpl createProperty(String property) {
		GraphPropertyChangesImpl graphProperty = new GraphPropertyChangesImpl(property);
		properties.put(property, graphProperty);
		return graphProperty;
	}

	/**
	 * Copies only the name key and count change into plain `GraphPropertyChangesImpl` objects, so
	 * subtype data such as type, index type or value is not kept. Entries with the same key are
	 * replaced, and a null argument throws `NullPointerException`.
	 */
	public void putAll(Map<String, ? extends GraphPropertyChanges> properties) {
		for (Map.Entry<String, ? extends GraphPropertyChanges> entry : properties.entrySet())
			this.properties.put(entry.getKey(), new GraphPropertyChangesImpl(entry.getKey(), entry.getValue().getCountChange()));
	}
	
	/**
	 * Stores the map as given, with no null check, unlike the constructor.
	 */
	public void setProperties(Map<String, GraphPropertyChangesImpl> properties) {
		this.properties = properties;
	}
	
	public void setExtraData(Map<String, Object> extraData) {
		this.extraData = extraData;
	}
}
