package com.g1.dcg.graph.audit;

/**
 * Property event whose parent is a relationship type.
 */
class RelationshipPropertyMetadataEvent extends PropertyMetadataEvent
{
	RelationshipPropertyMetadataEvent(String modelName, String objectId, String eventType, String type, String parent)
	{
		super(modelName, objectId, eventType, type, parent);
		// Set after super() returns, so the superclass constructor must not read it.
		parentType = GraphAuditField.RELATIONSHIP;
	}
}
