/*
 * Holds a property name with a signed count change; the count is 0 when only a name is given and
 * has no setter, so it is fixed once built.
 */
package com.g1.dcg.graph.metadata.cache.changes;

import com.g1.dcg.graph.metadata.changes.GraphPropertyChanges;

public class GraphPropertyChangesImpl implements GraphPropertyChanges {
	
	private final String name;
	private long countChange;
	
	GraphPropertyChangesImpl(String name) {
		this.name = name;
	}
	
	GraphPropertyChangesImpl(String name, long countChange) {
		this.name = name;
		this.countChange = countChange;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public long getCountChange() {
		return countChange;
	}

	@Override
	public String toString() {
		return name + ':' + MetadataChangesImpl.countAsString(countChange);
	}
	
}
