package com.g1.dcg.graph.neo4j.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.PropertyContainer;

/**
 * Properties of a node or relationship that lives in memory only, outside any database, so that
 * the graph algorithms can run on given nodes and edges.
 */
abstract class MemoryContainer implements PropertyContainer{

	/**
	 * Null values may be stored. containsKey, not get, tells a key set to null apart from an
	 * absent one.
	 */
	protected final Map<String, Object> properties = new HashMap<>();


	/**
	 * In-memory elements belong to no database.
	 */
	@Override
	public GraphDatabaseService getGraphDatabase(){
		throw new UnsupportedOperationException("getGraphDatabase() not implemented");
	}


	@Override
	public boolean hasProperty(final String key){
		return properties.containsKey(key);
	}


	@Override
	public Object getProperty(final String key){
		if(!properties.containsKey(key))
			throw new NotFoundException("No property " + key + " on " + this);
		return properties.get(key);
	}


	@Override
	public Object getProperty(final String key, final Object defaultValue){
		// A key stored with a null value returns null, not the default.
		return properties.containsKey(key) ? properties.get(key) : defaultValue;
	}


	@Override
	public void setProperty(final String key, final Object value){
		properties.put(key, value);
	}


	@Override
	public Object removeProperty(final String key){
		return properties.remove(key);
	}


	@Override
	public Iterable<String> getPropertyKeys(){
		// A copy, so the caller can iterate while properties change, and cannot remove keys
		// through it.
		return new ArrayList<>(properties.keySet());
	}


	/**
	 * Keys that are not set are left out of the returned map.
	 */
	@Override
	public Map<String, Object> getProperties(final String... keys){
		final Map<String, Object> result = new HashMap<>();
		for(final String key : keys){
			if(properties.containsKey(key))
				result.put(key, properties.get(key));
		}
		return result;
	}


	@Override
	public Map<String, Object> getAllProperties(){
		// A shallow copy: changing the returned map does not change this element.
		return new HashMap<>(properties);
	}
}
