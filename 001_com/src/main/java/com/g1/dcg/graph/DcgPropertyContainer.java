/*
 * Defines the accessors that graph nodes and edges share. These cover identity (id and stpId),
 * provenance (user, superseding user, parent relationship and stpId, master stpId, create event),
 * start and end timestamps (nullable, defaulted and nanosecond forms), and map-style property
 * access, with keySet and attributes variants that take a CachingSecurity argument.
 */
package com.g1.dcg.graph;

import java.util.Map;

public interface DcgPropertyContainer {

    Object getId();

    String getUser();

    String getSupersededByUser();

    String getStpId();

    String getParentRelationship();

    String getParentStpId();

    String getMasterStpId();

    String getCreateEvent();

    Long getStartTimestamp();

    long getStartTimestamp(long defaultValue);

    long getStartTimestampNanos();

    Long getEndTimestamp();

    long getEndTimestamp(long defaultValue);

    long getEndTimestampNanos();

    int size();

    boolean isEmpty();

    boolean containsKey(String key);

    Object get(String key);

    void put(String key, Object value);

    Object getProperty(String key);

    void setProperty(String key, Object value);

    void remove(String key);

    void putAll(Map<String, ?> m);

    Iterable<String> keySet();

    Iterable<String> keySet(CachingSecurity cachingSecurity);

    Map<String, Object> attributes();

    Map<String, Object> attributes(CachingSecurity cachingSecurity);
}
