/*
 * Stand-in for the host platform's audit log search: which entries a search takes, by time range,
 * by the values allowed for named fields, and by additional values.
 */
package com.pb.spectrum.api.audit.query;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FilterParameters {

    private final Date start;
    private final Date end;
    private final Map<String, Set<String>> fields;
    private final Map<String, String> additional;

    private FilterParameters(Date start, Date end, Map<String, Set<String>> fields, Map<String, String> additional) {
        this.start = start;
        this.end = end;
        this.fields = new HashMap<>(fields);
        this.additional = new HashMap<>(additional);
    }

    /**
     * Entries from start to end, both included, whose named fields each hold one of the given
     * values.
     */
    public static FilterParameters fieldsFilter(Date start, Date end, Map<String, Set<String>> filterBy) {
        return new FilterParameters(start, end, filterBy, Collections.emptyMap());
    }

    /**
     * As fieldsFilter, and the entries' additional values include the given ones.
     */
    public static FilterParameters fieldsFilterWithAdditional(Date start, Date end, Map<String, Set<String>> filterBy,
            Map<String, String> additional) {
        return new FilterParameters(start, end, filterBy, additional);
    }

    boolean matches(LogEntry entry) {
        Date timestamp = entry.getTimestamp();
        if ((start != null && timestamp.before(start)) || (end != null && timestamp.after(end))) {
            return false;
        }
        for (Map.Entry<String, Set<String>> field : fields.entrySet()) {
            if (!field.getValue().contains(fieldValue(entry, field.getKey()))) {
                return false;
            }
        }
        Map<String, String> entryAdditional = entry.getAdditional() == null ? Collections.emptyMap() : entry.getAdditional();
        for (Map.Entry<String, String> value : additional.entrySet()) {
            if (!entryAdditional.containsKey(value.getKey()) || !Objects.equals(entryAdditional.get(value.getKey()), value.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The value of an entry's field by the field's name.
     */
    static Object fieldValue(LogEntry entry, String field) {
        switch (field) {
            case "username": return entry.getUsername();
            case "timestamp": return entry.getTimestamp();
            case "module": return entry.getModule();
            case "details": return entry.getDetails();
            case "logLevel": return entry.getLogLevel();
            case "serverId": return entry.getServerId();
            case "objectId": return entry.getObjectId();
            case "objectType": return entry.getObjectType();
            case "event": return entry.getEvent();
            default: throw new IllegalArgumentException("Unknown audit log field: " + field);
        }
    }
}
