package com.g1.dcg.graph.audit;

import java.util.Map;

/**
 * Metadata event for a property. It records the value type and the parent type or label when they
 * are known; subclasses set which kind of parent that is.
 */
abstract class PropertyMetadataEvent extends AbstractMetadataEvent
{
	private final String type;
	private final String parent;

	/**
	 * ENTITY or RELATIONSHIP, set by the subclass.
	 */
	String parentType;

	/**
	 * parentType is still null here; the subclass constructor sets it after this returns.
	 */
	PropertyMetadataEvent(String modelName, String objectId, String eventType, String type, String parent)
	{
		super(modelName, objectId, eventType);
		this.type = type;
		this.parent = parent;
	}

	/**
	 * Delete events have no value type and update events no parent; what is unknown is left out
	 * rather than written as "null".
	 */
	@Override
	void updateAdditional(Map<String, String> additional)
	{
		if (type != null)
		{
			additional.put(GraphAuditField.PROPERTY_TYPE, type);
		}
		if (parent != null)
		{
			additional.put(GraphAuditField.PARENT, parent);
			// The parent type is written only with a parent, and it is read from the field the
			// subclass constructor set.
			additional.put(GraphAuditField.PARENT_TYPE, parentType);
		}
	}

	@Override
	String getObjectType()
	{
		return GraphAuditField.PROPERTY;
	}
}
