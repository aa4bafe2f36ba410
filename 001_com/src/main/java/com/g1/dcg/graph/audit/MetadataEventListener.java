package com.g1.dcg.graph.audit;

import com.g1.dcg.graph.Graph;
import com.pb.spectrum.api.audit.log.AuditLogger;

/**
 * Writes a graph's metadata change events to the audit log.
 */
public class MetadataEventListener
{
	private AuditLogger auditLogger;

	void setAuditLogger(AuditLogger auditLogger)
	{
		this.auditLogger = auditLogger;
	}
	
	/**
	 * With a null graph or no audit logger, nothing is registered, so no graph calls this
	 * listener.
	 */
	void setGraph(Graph graph)
	{
		// Let the graph know to call ours if changes are made to the models metadata
		if (graph != null && auditLogger != null)
		{
			graph.getGraphMetadataManager().setMetadataEventListener(this);
		}
	}

	public void metadataChangeEvent(MetadataEvent metadataEvent)
	{
		if (auditLogger != null)
		{
			auditLogger.log(GraphAuditField.MODULE_NAME, AuditLogger.Level.INFO, metadataEvent.getAsLogEvent());
		}
	}
}
