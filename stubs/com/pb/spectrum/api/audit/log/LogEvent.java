/*
 * Stand-in for the host platform's audit log: an event to be logged, about one object, with
 * additional named values.
 */
package com.pb.spectrum.api.audit.log;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogEvent {

    private final String objectId;
    private final String objectType;
    private final String event;
    private final Map<String, String> additional = new LinkedHashMap<>();

    public LogEvent(String objectId, String objectType, String event) {
        this.objectId = objectId;
        this.objectType = objectType;
        this.event = event;
    }

    public void additionalData(String key, String value) {
        additional.put(key, value);
    }

    public String getEvent() {
        return event;
    }

    String getObjectId() {
        return objectId;
    }

    String getObjectType() {
        return objectType;
    }

    Map<String, String> getAdditional() {
        return additional;
    }
}
