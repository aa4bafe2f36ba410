/*
 * Contract for handing a single LogEvent to audit logging.
 */
package com.g1.dcg.graph.audit;

import com.pb.spectrum.api.audit.log.LogEvent;

public interface GraphAuditLogger
{
	public void log(LogEvent logEvent);
}
