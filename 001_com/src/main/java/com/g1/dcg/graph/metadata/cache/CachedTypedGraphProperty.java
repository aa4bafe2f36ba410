/*
 * Cached property description that adds a type string and an index type to the name and count. It
 * is converted from and back to TypedGraphPropertyImpl.
 */
package com.g1.dcg.graph.metadata.cache;

import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;

public class CachedTypedGraphProperty extends CachedGraphProperty{
	public String type;
	public PropertyIndexType indexType;
	
	public CachedTypedGraphProperty(){};
	
	CachedTypedGraphProperty(String name, long count, String type, PropertyIndexType indexType) {
		super(name, count);
		this.type = type;
		this.indexType = indexType;
	}
	
	CachedTypedGraphProperty(TypedGraphPropertyImpl typedGraphProperty) {
		this(typedGraphProperty.getName(), typedGraphProperty.getCount(), typedGraphProperty.getType(), typedGraphProperty.getIndexType());
	}
	
	TypedGraphPropertyImpl asTypedGraphPropertyImpl() {
		// Note the argument order: TypedGraphPropertyImpl takes name, type, index type, then
		// count, unlike this class's own constructor.
		return new TypedGraphPropertyImpl(name, type, indexType, count);
	}
	
	@Override
	public String toString() {
		return name + ':' + type + '(' + count + "):" + indexType;
	}
}
