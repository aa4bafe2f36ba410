package com.g1.dcg.graph.audit;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;

/**
 * Log entry containing details of a specific audit logged event.
 */
@XmlType(name="logEntry")
public class LogEntry implements com.pb.spectrum.api.audit.query.LogEntry
{
	/**
	 * The username for the identity performing the event.
	 */
	public String username;

	/**
	 * The timestamp indicating the time that the event was performed.
	 */
	public Date timestamp;

	/**
	 * The module.
	 */
	public String module;

	/**
	 * Any additional details included with the event.
	 */
	public String details;

	/**
	 * The tags for the audit log entry.
	 */
	public Set<String> tags;

	/**
	 * Mapping of additional attributes included with the event.
	 */
	public Map<String, String> additional;
	
	/**
	 * The log level for the entry.
	 */
	public String logLevel;
	
	/**
	 * The id of the server that logged the event.
	 */
	public String serverId;

	/**
	 * The object id.
	 */
	public String objectId;

	/**
	 * The object type.
	 */
	public String objectType;

	/**
	 * The event related to the log entry.
	 */
	public String event;
	
	/**
	 * No-argument constructor for XML binding.
	 */
	public LogEntry()
	{
		
	}
	
	/**
	 * Copies every field; tags and additional refer to the same collections as the source entry.
	 */
	public LogEntry(com.pb.spectrum.api.audit.query.LogEntry entry)
	{
		username = entry.getUsername();
		timestamp = entry.getTimestamp();
		module = entry.getModule();
		details = entry.getDetails();
		tags = entry.getTags();
		additional = entry.getAdditional();
		logLevel = entry.getLogLevel();
		serverId = entry.getServerId();
		objectId = entry.getObjectId();
		objectType = entry.getObjectType();
		event = entry.getEvent();
	}

	@Override
	public String getUsername()
	{
		return username;
	}

	@Override
	public Date getTimestamp()
	{
		return timestamp;
	}

	@Override
	public String getModule()
	{
		return module;
	}

	@Override
	public String getDetails()
	{
		return details;
	}

	@Override
	public Set<String> getTags()
	{
		return tags;
	}

	@Override
	public Map<String, String> getAdditional()
	{
		return additional;
	}

	@Override
	public String getLogLevel()
	{
		return logLevel;
	}

	@Override
	public String getServerId()
	{
		return serverId;
	}

	@Override
	public String getObjectId()
	{
		return objectId;
	}

	@Override
	public String getObjectType()
	{
		return objectType;
	}

	@Override
	public String getEvent()
	{
		return event;
	}
	
	
}
