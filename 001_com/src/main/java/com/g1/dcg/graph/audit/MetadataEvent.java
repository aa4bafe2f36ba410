/*
 * Contract for metadata changes that render themselves as audit LogEvents.
 */
package com.g1.dcg.graph.audit;

import com.pb.spectrum.api.audit.log.LogEvent;

public interface MetadataEvent
{
    LogEvent getAsLogEvent();
}
