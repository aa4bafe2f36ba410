/*
 * Cached property that holds a string value alongside its name. Its constructors leave the
 * inherited count at zero, and asGraphPropertyImpl builds a GraphVirtualPropertyImpl from the name
 * and value only.
 */
package com.g1.dcg.graph.metadata.cache;

import com.g1.dcg.graph.metadata.impl.GraphVirtualPropertyImpl;

public class CachedGraphVirtualProperty extends CachedGraphProperty {
	public String value;

	public CachedGraphVirtualProperty() {}

	private CachedGraphVirtualProperty(String name) {
		super(name);
	}
	
	public CachedGraphVirtualProperty(String name, String value) {
		this(name);
		this.value = value;
	}
	
	@Override
	public GraphVirtualPropertyImpl asGraphPropertyImpl() {
		return new GraphVirtualPropertyImpl(name, value);
	}
	
	@Override
	public String toString() {
		return name + ":" + value;
	}
}
