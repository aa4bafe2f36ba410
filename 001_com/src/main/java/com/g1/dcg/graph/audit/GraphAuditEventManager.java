/*
 * Holds the audit switches for graph models and applies them. A settings change is first recorded
 * as an Audit entry when a value really changes. It is then dispatched as a
 * GraphAuditEventChangeEvent, which comes back through handleEvent to update the flags. log
 * filters model events by those flags before passing them to the AuditLogger, and the query
 * methods build filters for model or metadata entries. Running graphs are tracked so that,
 * whenever general and metadata logging are both on, each gets a per-model MetadataEventListener.
 * setSettingsManager must run before start, which reads the initial values.
 */
package com.g1.dcg.graph.audit;

import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphLifeCycleListener;
import com.g1.dcg.graph.settings.BooleanSettingDataType;
import com.g1.dcg.graph.settings.Setting;
import com.g1.dcg.graph.settings.SettingType;
import com.g1.dcg.graph.settings.SettingsChangedListener;
import com.g1.dcg.graph.settings.SettingsManager;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.api.audit.query.AuditQuerySearch;
import com.pb.spectrum.api.audit.query.FilterParameters;
import com.pb.spectrum.api.audit.query.OrderParameters;
import com.pb.spectrum.api.event.ProductEventException;
import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.api.event.ProductEventManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class GraphAuditEventManager implements GraphLifeCycleListener, SettingsChangedListener, ProductEventListener,
		GraphAuditEventProvider
{
	/**
	 * Static, so one history flag is shared by every instance in the JVM and can be read through
	 * maintainingHistory without an instance. Volatile makes a write from one thread visible to
	 * others.
	 */
	private static volatile boolean doHistory;

	private boolean doLogging;
	private boolean includeLogReads;
	private boolean doMetadataLogging;
	/**
	 * One listener per model name, created lazily by getMetadataEventListener and cleared when
	 * metadata logging goes from on to off.
	 */
	private final Map<String, MetadataEventListener> metadataEventListenerMap = new HashMap<String, MetadataEventListener>();
	/**
	 * Running graphs keyed by model name, kept so listeners can be attached later when auditing is
	 * switched on; entries leave on stop or delete.
	 */
	private final Map<String, Graph> startedGraphs = new HashMap<String, Graph>();
	
	private AuditLogger auditLogger;
	private AuditQuerySearch auditQuerySearch;
	private ProductEventManager productEventManager;
	private SettingsManager settingsManager;

	public void setAuditLogger(AuditLogger auditLogger)
	{
		this.auditLogger = auditLogger;
	}

	public void setAuditQuerySearch(AuditQuerySearch auditQuerySearch)
	{
		this.auditQuerySearch = auditQuerySearch;
	}

	/**
	 * Registering for GraphAuditEventChangeEvent is what routes dispatched setting changes back
	 * into handleEvent; dispatchChangeEvent calls this manager without a null check, so
	 * settingsChanged needs one set.
	 */
	public void setProductEventManager(ProductEventManager productEventManager)
	{
		this.productEventManager = productEventManager;
		if(this.productEventManager != null)
		{
			this.productEventManager.registerListener(GraphAuditEventChangeEvent.class, this);
		}
	}

	/**
	 * Must be non-null. It is subscribed for the four types in SETTING_TYPES, and must be set
	 * before start reads the initial values through it.
	 */
	public void setSettingsManager(SettingsManager settingsManager)
	{
		settingsManager.addSettingsChangeListener(this, SETTING_TYPES);
		this.settingsManager = settingsManager;
	}

	public void start()
	{
		refreshSettings();
	}

	/**
	 * Clears only the static history flag; the logging flags and tracked graphs keep their values.
	 */
	public void reset()
	{
		doHistory = false;
	}

	@Override
	public void settingsChanged(List<Setting> settings)
	{
		// Log all the changed settings
		for(Setting setting : settings)
		{
			// Each new value is compared with the current field before the dispatch below updates
			// it, so an entry is written only for a real transition and unchanged values produce
			// none.
			switch(setting.key)
			{
			case CREATE_MODEL_AUDIT_LOGS:
				logAuditChangeEvent(doLogging, (Boolean) setting.value, "Graph Auditing");
				break;
			case INCLUDE_MODEL_READ_EVENTS:
				logAuditChangeEvent(includeLogReads, (Boolean) setting.value, "Graph Auditing Read Events");
				break;
			case CREATE_MODEL_METADATA_AUDIT_LOGS:
				logAuditChangeEvent(doMetadataLogging, (Boolean) setting.value, "Graph Metadata Auditing");
				break;
			}
		}
		
		// Dispatch an event so we can set our own internal settings
		dispatchChangeEvent(new GraphAuditEventChangeEvent(settings));
	}

	// Method handles starting and stopping all of our graph metadata audit listeners
	private void refreshDoMetadataLogging(boolean doMetadataLogging)
	{
		// The old value is kept so only a real transition acts; setting the same value twice does
		// nothing.
		boolean wasDoMetadataLogging = this.doMetadataLogging;
		this.doMetadataLogging = doMetadataLogging;
		if (wasDoMetadataLogging && ! doMetadataLogging)
		{
			// On to off: each listener gets setGraph(null), then the map is emptied, so a later
			// switch on builds fresh listeners with the current audit logger.
			for(String modelName : metadataEventListenerMap.keySet())
			{
				MetadataEventListener eventListener = getMetadataEventListener(modelName);
				eventListener.setGraph(null);
			}
			metadataEventListenerMap.clear();
		}
		else if (! wasDoMetadataLogging && doMetadataLogging)
		{
			// Off to on: every running graph is offered a listener, though
			// tryStartMetadataAuditing also requires doLogging.
			for(String modelName : startedGraphs.keySet())
			{
				tryStartMetadataAuditing(modelName, startedGraphs.get(modelName));
			}
		}
	}

	// Log events when some of the settings change - whose results might not be logged since auditing is currently turned off
	private void logAuditChangeEvent(boolean oldValue, boolean newValue, String additionalDataKey)
	{
		if (oldValue != newValue)
		{
			// The entry has a null object id and object type Audit, and goes straight to
			// doLogEvent past the doLogging gate, so switching auditing off is itself recorded.
			// Example: doLogging true and new value false give an Update entry with Graph Auditing
			// = Off.
			LogEvent logEvent = new LogEvent(null, AUDIT__AUDIT_TYPE, "Update");
			logEvent.additionalData(additionalDataKey, newValue ? "On" : "Off");
			doLogEvent(logEvent);
		}
	}

	// Tell everyone else in the cluster about changes to our settings
	private void dispatchChangeEvent(GraphAuditEventChangeEvent event)
	{
		try
		{
			// A ProductEventException is rethrown unchecked with the event text and cause, so
			// settingsChanged fails after its audit entries were already written.
			productEventManager.dispatchSynch(event);
		}
		catch(ProductEventException e)
		{
			throw new RuntimeException("Failed dispatching event: " + event.toString() + ": " + ExceptionUtil.getMessage(e), e);
		}
	}

	@Override
	public void handleEvent(Serializable event)
	{
		if(event instanceof GraphAuditEventChangeEvent)
		{
			// Actually update our internal settings since we were notified of a change through a spectrum event
			refreshSettings((GraphAuditEventChangeEvent) event);
		}
	}

	private void refreshSettings(GraphAuditEventChangeEvent event)
	{
		// Only keys present in the event change; other flags keep their values. If logging and
		// metadata logging are both turned on in one event, whichever is processed second attaches
		// the listeners, since tryStartMetadataAuditing checks both.
		for(Setting setting : event.getSettings())
		{
			switch(setting.key)
			{
			case CREATE_MODEL_AUDIT_LOGS:
				boolean wasDoLogging = doLogging;
				doLogging = (Boolean) setting.value;
				// Only an off-to-on change attaches listeners to running graphs; on to off just
				// clears the flag, so later log calls write nothing and no new listener is
				// attached.
				if (! wasDoLogging && doLogging)
				{
					for(String modelName : startedGraphs.keySet())
					{
						tryStartMetadataAuditing(modelName, startedGraphs.get(modelName));
					}
				}
				break;
			case INCLUDE_MODEL_READ_EVENTS:
				includeLogReads = (Boolean) setting.value;
				break;
			case CREATE_MODEL_METADATA_AUDIT_LOGS:
				refreshDoMetadataLogging((Boolean) setting.value);
				break;
			case TRACK_HISTORY:
				doHistory = (Boolean) setting.value;
				break;
			}
		}
	}

	// Get the initial settings for the component
	private void refreshSettings()
	{
		// doLogging is assigned before refreshDoMetadataLogging because the attach step there,
		// through tryStartMetadataAuditing, reads it. Each value comes from getOrSetDefaultSetting
		// with the matching SettingType declared below.
		doLogging = (Boolean) settingsManager.getOrSetDefaultSetting(SETTING_CREATE_MODEL_AUDIT_LOGS).value;
		includeLogReads = (Boolean) settingsManager.getOrSetDefaultSetting(SETTING_INCLUDE_MODEL_READ_EVENTS).value;
		refreshDoMetadataLogging((Boolean) settingsManager.getOrSetDefaultSetting(SETTING_CREATE_MODEL_METADATA_AUDIT_LOGS).value);
		doHistory = (Boolean) settingsManager.getOrSetDefaultSetting(SETTING_TRACK_HISTORY).value;
	}

	public void log(LogEvent logEvent)
	{
		// With doLogging off nothing is written, whatever includeLogReads says. Example:
		// includeLogReads false drops an event named Read but writes one named Update.
		if (doLogging)
		{
			// Log the event if read logging is on - or, if it is not a read event
			if (includeLogReads || ! "Read".equals(logEvent.getEvent()))
			{
				doLogEvent(logEvent);
			}
		}
	}

	private void doLogEvent(LogEvent logEvent)
	{
		// With no AuditLogger set, events are dropped without an error.
		if (auditLogger != null)
		{
			auditLogger.log(GraphAuditField.MODULE_NAME, AuditLogger.Level.INFO, logEvent);
		}
	}

	public long countModelLogEntries(String modelName, Date start, Date end) throws Exception
	{
		long count = 0;
		// Returns 0 when no AuditQuerySearch is set.
		if(auditQuerySearch != null)
		{
			count = auditQuerySearch.count(getModelFilterParameters(modelName, start, end));
		}
		return count;
	}

	public List<com.g1.dcg.graph.audit.LogEntry> listModelLogEntries(String modelName, int skipResults, int maxResults, Date start, Date end)
			throws Exception
	{
		FilterParameters filterParameters = getModelFilterParameters(modelName, start, end);
		// Ordered on the timestamp field; skipResults and maxResults go straight to select for
		// paging.
		OrderParameters orderBy = new OrderParameters("timestamp", false);
		List<com.g1.dcg.graph.audit.LogEntry> entries = new ArrayList<com.g1.dcg.graph.audit.LogEntry>();
		if(auditQuerySearch != null)
		{
			List<com.pb.spectrum.api.audit.query.LogEntry> logEntries = auditQuerySearch.select(filterParameters, skipResults, maxResults,
					orderBy);
			// Each platform entry is copied into this package's LogEntry, which implements the
			// same interface; with no AuditQuerySearch the list stays empty.
			entries.addAll(logEntries.stream().map(logEntry -> new LogEntry(logEntry)).collect(Collectors.toList()));
		}
		return entries;
	}

	private FilterParameters getModelFilterParameters(String modelName, Date start, Date end)
	{
		// Matches model-level entries: objectId equal to the model name, objectType Model and
		// module MODULE_NAME.
		Set<String> graphs = new HashSet<String>();
		graphs.add(modelName);
		Set<String> types = new HashSet<String>();
		types.add(GraphAuditField.MODEL);
		Set<String> modules = new HashSet<String>();
		modules.add(GraphAuditField.MODULE_NAME);
		Map<String, Set<String>> filterBy = new HashMap<String, Set<String>>();
		filterBy.put(GraphAuditField.OBJECT_ID, graphs);
		filterBy.put(GraphAuditField.OBJECT_TYPE, types);
		filterBy.put(GraphAuditField.MODULE, modules);
		// A null start becomes the epoch and a null end the current time, so passing both as null
		// covers every entry up to now.
		start = start == null ? new Date(0) : start;
		end = end == null ? new Date() : end;
		return FilterParameters.fieldsFilter(start, end, filterBy);
	}

	public long countModelMetadataLogEntries(String modelName, Date start, Date end) throws Exception
	{
		long count = 0;
		if(auditQuerySearch != null)
		{
			count = auditQuerySearch.count(getModelMetadataFilterParameters(modelName, start, end));
		}
		return count;
	}

	public List<com.g1.dcg.graph.audit.LogEntry> listModelMetadataLogEntries(String modelName, int skipResults, int maxResults, Date start,
			Date end) throws Exception
	{
		FilterParameters filterParameters = getModelMetadataFilterParameters(modelName, start, end);
		OrderParameters orderBy = new OrderParameters("timestamp", false);
		List<com.g1.dcg.graph.audit.LogEntry> entries = new ArrayList<com.g1.dcg.graph.audit.LogEntry>();
		if(auditQuerySearch != null)
		{
			List<com.pb.spectrum.api.audit.query.LogEntry> logEntries = auditQuerySearch.select(filterParameters, skipResults, maxResults,
					orderBy);
			entries.addAll(logEntries.stream().map(logEntry -> new LogEntry(logEntry)).collect(Collectors.toList()));
		}
		return entries;
	}

	private FilterParameters getModelMetadataFilterParameters(String modelName, Date start, Date end)
	{
		// Metadata entries carry the model only in their additional data, under the Model key that
		// AbstractMetadataEvent writes, so the model is matched there rather than on objectId.
		Set<String> types = new HashSet<String>();
		types.add(GraphAuditField.METADATA);
		Set<String> modules = new HashSet<String>();
		modules.add(GraphAuditField.MODULE_NAME);
		Map<String, Set<String>> filterBy = new HashMap<String, Set<String>>();
		filterBy.put(GraphAuditField.OBJECT_TYPE, types);
		filterBy.put(GraphAuditField.MODULE, modules);
		Map<String, String> additional = new HashMap<String, String>();
		additional.put(GraphAuditField.MODEL, modelName);
		start = start == null ? new Date(0) : start;
		end = end == null ? new Date() : end;
		return FilterParameters.fieldsFilterWithAdditional(start, end, filterBy, additional);
	}

	private MetadataEventListener getMetadataEventListener(String modelName)
	{
		// The listener receives the audit logger held at creation time; a later setAuditLogger
		// call does not reach listeners that already exist.
		MetadataEventListener eventListener = metadataEventListenerMap.get(modelName);
		if (eventListener == null)
		{
			eventListener = new MetadataEventListener();
			eventListener.setAuditLogger(auditLogger);
			metadataEventListenerMap.put(modelName, eventListener);
		}
		return eventListener;
	}
	
	@Override
	public void graphStarted(String modelName, Graph graph)
	{
		// The graph is recorded even while auditing is off, so a later switch on can attach a
		// listener to it.
		startedGraphs.put(modelName, graph);
		// Start the metadata auditing immediately
		tryStartMetadataAuditing(modelName, graph);
	}

	private void tryStartMetadataAuditing(String modelName, Graph graph)
	{
		// Both flags are required; with either off the graph is only tracked.
		if (doLogging && doMetadataLogging)
		{
			// Get an audit listener for this model - and tell the graph to use it for model metadata change events
			MetadataEventListener eventListener = getMetadataEventListener(modelName);
			eventListener.setGraph(graph);
		}
	}

	@Override
	public void graphStopped(String modelName)
	{
		// Only drops tracking; the model's listener, if any, stays in metadataEventListenerMap.
		startedGraphs.remove(modelName);
	}

	@Override
	public void graphDeleted(String modelName)
	{
		// Same as graphStopped: only tracking is dropped.
		startedGraphs.remove(modelName);
	}

	/**
	 * Changes this instance only; no audit entry or dispatch is made.
	 */
	public void setIncludeLogReads(boolean includeLogReads)
	{
		this.includeLogReads = includeLogReads;
	}

	public int getAuditingStatus()
	{
		// Bit flags: 1 for logging, 2 for metadata logging (counted only when logging is on), 8
		// for history. Example: logging and metadata on, history off gives 1 + 2 = 3; logging off
		// with metadata and history on gives 8.
		int status = 0;
		if(doLogging)
		{
			status++;
			if(doMetadataLogging)
			{
				status += 2;
			}
		}
		if(doHistory)
		{
			status += 8;
		}
		return status;
	}

	public void setAuditingStatus(int status)
	{
		// Decodes the same bits: 11 turns all three on and 0 turns all off. Only the flags change;
		// no listener is attached or detached and no entry or dispatch is made. Status 10 sets
		// metadata on with logging off, which getAuditingStatus then reports as 8.
		doLogging = (status & 0x1) == 0x1;
		doMetadataLogging = (status & 0x2) == 0x2;
		doHistory = (status & 0x8) == 0x8;
	}

	@Override
	public boolean historyEnabled()
	{
		// This is the one method of GraphAuditEventProvider.
		return doHistory;
	}

	/**
	 * Returns this so setters can be chained. Like the other setters it assigns the field without
	 * the transition handling of the settings path.
	 */
	public GraphAuditEventManager setDoLogging(boolean doLogging)
	{
		this.doLogging = doLogging;
		return this;
	}
	
	public GraphAuditEventManager setDoMetadataLogging(boolean doMetadataLogging)
	{
		this.doMetadataLogging = doMetadataLogging;
		return this;
	}
	
	public GraphAuditEventManager setDoHistory(boolean doHistory)
	{
		// Writes the static field, so the flag changes for every instance.
		GraphAuditEventManager.doHistory = doHistory;
		return this;
	}

	public static boolean maintainingHistory()
	{
		return doHistory;
	}

	/**
	 * Object type for entries that record changes to the audit settings themselves.
	 */
	private static final String AUDIT__AUDIT_TYPE = "Audit";
	/**
	 * These keys are the setting.key values matched by the switches in settingsChanged and
	 * refreshSettings.
	 */
	public static final String CREATE_MODEL_AUDIT_LOGS = "createModelAuditLogs";
	public static final String INCLUDE_MODEL_READ_EVENTS = "includeModelReadEvents";
	public static final String CREATE_MODEL_METADATA_AUDIT_LOGS = "createModelMetadataAuditLogs";
	public static final String TRACK_HISTORY = "trackHistory";

	private static final SettingType SETTING_CREATE_MODEL_AUDIT_LOGS = new SettingType(
			CREATE_MODEL_AUDIT_LOGS, BooleanSettingDataType.getInstance(),
			true);
	private static final SettingType SETTING_INCLUDE_MODEL_READ_EVENTS = new SettingType(
			INCLUDE_MODEL_READ_EVENTS, BooleanSettingDataType.getInstance(),
			false);
	private static final SettingType SETTING_CREATE_MODEL_METADATA_AUDIT_LOGS = new SettingType(
			CREATE_MODEL_METADATA_AUDIT_LOGS, BooleanSettingDataType.getInstance(),
			true);
	private static final SettingType SETTING_TRACK_HISTORY = new SettingType(
			TRACK_HISTORY, BooleanSettingDataType.getInstance(),
			false);
	/**
	 * The setting types subscribed to in setSettingsManager.
	 */
	private static final SettingType[] SETTING_TYPES = new SettingType[] {
			SETTING_CREATE_MODEL_AUDIT_LOGS,
			SETTING_CREATE_MODEL_METADATA_AUDIT_LOGS,
			SETTING_INCLUDE_MODEL_READ_EVENTS,
			SETTING_TRACK_HISTORY
			};

}
