/*
 * Adds a string value to a graph property change; its count change is always 0, because only the
 * name-only parent constructor is used.
 */
package com.g1.dcg.graph.metadata.cache.changes;

public class GraphVirtualPropertyChangesImpl extends GraphPropertyChangesImpl {
	
	private String value;
	
	private GraphVirtualPropertyChangesImpl(String name) {
		super(name);
	}
	
	GraphVirtualPropertyChangesImpl(String name, String value) {
		this(name);
		this.value = value;
	}
	
	@Override
	public String toString() {
		// Shows the value instead of the count change.
		return super.getName() + ':' + value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
}
