/*
 * Records a node type's pending count change together with the property changes and extra data
 * kept by the base class, with `Long.MIN_VALUE` as the deletion marker. The constructors differ
 * only in which parts they set; any constructor that does not take a count leaves it at 0.
 */
package com.g1.dcg.graph.metadata.cache.changes;

import com.g1.dcg.graph.metadata.changes.NodeTypeChanges;

import java.util.Map;

public class NodeTypeChangesImpl extends PropertiesElementChangesImpl implements NodeTypeChanges {
	
	private final String type;
	private long countChange;
	
	NodeTypeChangesImpl(String type) {
		this.type = type;
	}
	
	NodeTypeChangesImpl(String type, long countChange) {
		this.type = type;
		this.countChange = countChange;
	}
	
	/**
	 * Leaves `countChange` at 0; only properties and extra data are set.
	 */
	NodeTypeChangesImpl(String type, Map<String, GraphPropertyChangesImpl> propertyChanges, Map<String, Object> extraData) {
		super(propertyChanges, extraData);
		this.type = type;		
	}

	NodeTypeChangesImpl(String type, long countChange, Map<String, GraphPropertyChangesImpl> properties, Map<String, Object> extraData) {
		super(properties, extraData);
		this.type = type;
		this.countChange = countChange;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public long getCountChange() {
		return countChange;
	}

	@Override
	public void setDeleted() {
		// `Long.MIN_VALUE` stands for a deleted type, not a count.
		this.countChange = Long.MIN_VALUE;
	}
	
	@Override
    public String toString() {
        return "" + type + ':' + MetadataChangesImpl.countAsString(countChange);
    }
}
