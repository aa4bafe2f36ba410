/*
 * Extends a property change with a type string and an index type, both of which can be changed
 * through setters.
 */
package com.g1.dcg.graph.metadata.cache.changes;

import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.changes.TypedGraphPropertyChanges;

public class TypedGraphPropertyChangesImpl extends GraphPropertyChangesImpl implements TypedGraphPropertyChanges {
	
	private String type;
	private PropertyIndexType indexType;

	/**
	 * The count change starts at 0, because only the name-only parent constructor is called.
	 */
	TypedGraphPropertyChangesImpl(String name, String type, PropertyIndexType indexType){
		super(name);
		this.type = type;
		this.indexType = indexType;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public PropertyIndexType getIndexType() {
		return indexType;
	}
	
	@Override
	public String toString() {
		// Formats as name:type(count):indexType, with the count rendered by
		// `MetadataChangesImpl.countAsString`.
		return this.getName() + ':' + type + '(' + MetadataChangesImpl.countAsString(this.getCountChange()) + "):" + indexType;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setIndexType(PropertyIndexType indexType) {
		this.indexType = indexType;
	}
}
