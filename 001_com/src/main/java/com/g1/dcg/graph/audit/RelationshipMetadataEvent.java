package com.g1.dcg.graph.audit;

import java.util.Map;

/**
 * Metadata event for a relationship type; it adds no fields beyond the common ones.
 */
class RelationshipMetadataEvent extends AbstractMetadataEvent implements MetadataEvent
{
	/**
	 * The class is package-private, so this public constructor can be reached only from within
	 * this package.
	 */
	public RelationshipMetadataEvent(String modelName, String objectId, String eventType)
	{
		super(modelName, objectId, eventType);
	}

	/**
	 * Nothing extra to add for a plain relationship type.
	 */
	@Override
	void updateAdditional(Map<String, String> additional)
	{
	}

	@Override
	String getObjectType()
	{
		return GraphAuditField.RELATIONSHIP;
	}
}
