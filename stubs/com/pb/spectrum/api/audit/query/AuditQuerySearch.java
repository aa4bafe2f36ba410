/*
 * Stand-in for the host platform's audit log search: counts and pages through the entries that
 * an AuditLogger has kept.
 */
package com.pb.spectrum.api.audit.query;

import com.pb.spectrum.api.audit.log.AuditLogger;

import java.util.ArrayList;
import java.util.List;

public class AuditQuerySearch {

    private final AuditLogger auditLogger;

    public AuditQuerySearch(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    public long count(FilterParameters filterParameters) {
        return filter(filterParameters).size();
    }

    /**
     * The matching entries in the given order, skipping the first skipResults and returning at
     * most maxResults of the rest (all of them when maxResults is not positive).
     */
    public List<LogEntry> select(FilterParameters filterParameters, int skipResults, int maxResults, OrderParameters orderBy) {
        List<LogEntry> entries = filter(filterParameters);
        if (orderBy != null) {
            entries.sort(orderBy.comparator());
        }
        int from = Math.min(Math.max(skipResults, 0), entries.size());
        int to = maxResults > 0 ? (int) Math.min((long) from + maxResults, entries.size()) : entries.size();
        return new ArrayList<>(entries.subList(from, to));
    }

    private List<LogEntry> filter(FilterParameters filterParameters) {
        List<LogEntry> matching = new ArrayList<>();
        for (LogEntry entry : auditLogger.getLogEntries()) {
            if (filterParameters == null || filterParameters.matches(entry)) {
                matching.add(entry);
            }
        }
        return matching;
    }
}
