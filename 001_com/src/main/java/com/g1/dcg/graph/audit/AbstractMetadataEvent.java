/*
 * Base for metadata audit events. It turns a stored model name, object id and event name into a
 * LogEvent of object type Metadata. The event's additional data holds the model, the subclass's
 * metadata type and whatever the subclass adds.
 */
package com.g1.dcg.graph.audit;

import com.pb.spectrum.api.audit.log.LogEvent;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractMetadataEvent implements MetadataEvent
{
	private final String modelName;
	private final String objectId;
	private final String eventType;

	AbstractMetadataEvent(String modelName, String objectId, String eventType)
	{
		this.modelName = modelName;
		this.objectId = objectId;
		this.eventType = eventType;
	}
	
	@Override
	public LogEvent getAsLogEvent()
	{
		LogEvent event = new LogEvent(objectId, GraphAuditField.METADATA, eventType);
		Map<String, String> additional = getAdditional();
		for(Map.Entry<String, String> entry : additional.entrySet())
		{
			event.additionalData(entry.getKey(), entry.getValue());
		}
		return event;
	}

	private Map<String, String> getAdditional()
	{
		Map<String, String> additional = new HashMap<String, String>();
		additional.put(GraphAuditField.MODEL, modelName);
		additional.put(GraphAuditField.METADATA_TYPE, getObjectType());
		// Subclass entries are added last, so a subclass key equal to Model or MetadataType would
		// replace the base value.
		updateAdditional(additional);
		return additional;
	}

	abstract void updateAdditional(Map<String, String> additional);
	
	abstract String getObjectType();
}
