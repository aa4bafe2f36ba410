/*
 * Serializable cache form of a named property count. It is made from a GraphPropertyImpl or copied
 * from another instance, and asGraphPropertyImpl turns it back.
 */
package com.g1.dcg.graph.metadata.cache;

import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;

import java.io.Serializable;

public class CachedGraphProperty implements Serializable{
	public String name;
	public long count;
	
	CachedGraphProperty(){};
	
	CachedGraphProperty(String name) {
		this.name = name;
	}

	public CachedGraphProperty(String name, long count) {
		this.name = name;
		this.count = count;
	}
	
	public CachedGraphProperty(GraphPropertyImpl graphProperty) {
		this(graphProperty.getName(), graphProperty.getCount());
	}

	public CachedGraphProperty(CachedGraphProperty cachedProperty) {
		this(cachedProperty.name, cachedProperty.count);
	}

	public GraphPropertyImpl asGraphPropertyImpl() {
		return new GraphPropertyImpl(name, count);
	}
	
	@Override
	public String toString() {
		// Name age with count 7 prints as age:7.
		return String.valueOf(name) + ":" + count;
	}
}
