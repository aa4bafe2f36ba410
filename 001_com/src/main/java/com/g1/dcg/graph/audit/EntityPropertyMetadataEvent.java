/*
 * Audit event for a change to an entity property; it adds the index type to the inherited property
 * data when one is given.
 */
package com.g1.dcg.graph.audit;

import com.g1.dcg.graph.metadata.PropertyIndexType;

import java.util.Map;

class EntityPropertyMetadataEvent extends PropertyMetadataEvent
{
	private final PropertyIndexType propertyIndexType;
	
	EntityPropertyMetadataEvent(
			String modelName, String objectId, String eventType, 
			String type, String parent, PropertyIndexType propertyIndexType)
	{
		super(modelName, objectId, eventType, type, parent);
		this.propertyIndexType = propertyIndexType;
		// Assigns the inherited parentType field after the superclass constructor has run.
		parentType = GraphAuditField.ENTITY;
	}
	
	@Override
	void updateAdditional(Map<String, String> additional)
	{
		super.updateAdditional(additional);
		// Delete events are built with a null index type, so their entries carry no IndexType key.
		if (propertyIndexType != null)
		{
			additional.put(GraphAuditField.PROPERTY_INDEX_TYPE, propertyIndexType.toString());
		}
	}
}
