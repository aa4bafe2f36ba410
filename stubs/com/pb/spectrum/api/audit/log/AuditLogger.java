/*
 * Stand-in for the host platform's audit log: keeps, in memory, an entry for every event logged,
 * with the module, level, time, the current user and this server's id; AuditQuerySearch answers
 * searches over them.
 */
package com.pb.spectrum.api.audit.log;

import com.pb.spectrum.api.audit.query.LogEntry;
import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.api.security.ProductSecurityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuditLogger {

    public enum Level {
        INFO
    }

    private final ProductSecurityManager securityManager;
    private final PlatformInfo platformInfo;
    private final List<LogEntry> entries = new ArrayList<>();

    /**
     * Either argument may be null; the entries then have no user or no server id.
     */
    public AuditLogger(ProductSecurityManager securityManager, PlatformInfo platformInfo) {
        this.securityManager = securityManager;
        this.platformInfo = platformInfo;
    }

    public void log(String module, Level level, LogEvent logEvent) {
        Entry entry = new Entry();
        entry.username = securityManager == null ? null : securityManager.getCurrentLoggedInUsername();
        entry.timestamp = new Date();
        entry.module = module;
        entry.logLevel = level.name();
        entry.serverId = platformInfo == null ? null : platformInfo.getInstanceIdentifier();
        entry.objectId = logEvent.getObjectId();
        entry.objectType = logEvent.getObjectType();
        entry.event = logEvent.getEvent();
        entry.additional = Collections.unmodifiableMap(new LinkedHashMap<>(logEvent.getAdditional()));
        synchronized (entries) {
            entries.add(entry);
        }
    }

    /**
     * The entries logged so far, oldest first.
     */
    public List<LogEntry> getLogEntries() {
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }

    private static final class Entry implements LogEntry {
        private String username;
        private Date timestamp;
        private String module;
        private String logLevel;
        private String serverId;
        private String objectId;
        private String objectType;
        private String event;
        private Map<String, String> additional;

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public Date getTimestamp() {
            return new Date(timestamp.getTime());
        }

        @Override
        public String getModule() {
            return module;
        }

        @Override
        public String getDetails() {
            return null;
        }

        @Override
        public Set<String> getTags() {
            return Collections.emptySet();
        }

        @Override
        public Map<String, String> getAdditional() {
            return additional;
        }

        @Override
        public String getLogLevel() {
            return logLevel;
        }

        @Override
        public String getServerId() {
            return serverId;
        }

        @Override
        public String getObjectId() {
            return objectId;
        }

        @Override
        public String getObjectType() {
            return objectType;
        }

        @Override
        public String getEvent() {
            return event;
        }
    }
}
