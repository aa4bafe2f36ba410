/*
 * Stand-in for the host platform's audit log: one logged event, as a search returns it.
 */
package com.pb.spectrum.api.audit.query;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface LogEntry {

    String getUsername();

    Date getTimestamp();

    String getModule();

    String getDetails();

    Set<String> getTags();

    Map<String, String> getAdditional();

    String getLogLevel();

    String getServerId();

    String getObjectId();

    String getObjectType();

    String getEvent();
}
