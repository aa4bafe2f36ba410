/*
 * Audit event for a change to an entity type: metadata type Entity, with nothing added beyond the
 * base model and type entries.
 */
package com.g1.dcg.graph.audit;

import java.util.Map;

class EntityMetadataEvent extends AbstractMetadataEvent implements MetadataEvent
{
	public EntityMetadataEvent(String modelName, String objectId, String eventType)
	{
		super(modelName, objectId, eventType);
	}

	@Override
	void updateAdditional(Map<String, String> additional)
	{
	}

	@Override
	String getObjectType()
	{
		return GraphAuditField.ENTITY;
	}	
}
