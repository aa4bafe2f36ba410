package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.audit.LogEntry;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Response for getting an audit log history.
 *
 */
@XmlType(name = "SilverlightAuditLogEntryCollectionResponse")
public class SilverlightAuditLogEntryCollectionResponse extends SilverlightBaseResponse {
    /**
     * The log entries.
     */
    private final Collection<LogEntry> auditlogs;

    /**
     * The default constructor.
     */
    public SilverlightAuditLogEntryCollectionResponse() {
        // The cast picks the collection constructor; a bare null would be ambiguous with the
        // Exception constructor.
        this((Collection<LogEntry>) null);
    }

    /**
     * The normal constructor.
     * @param _auditlogs The list of datum.
     */
    public SilverlightAuditLogEntryCollectionResponse(final Collection<LogEntry> _auditlogs) {
        super();
        this.auditlogs = _auditlogs;
    }

    /**
     * The fault constructor.
     * @param exception The exception.
     */
    public SilverlightAuditLogEntryCollectionResponse(final Exception exception) {
        super(exception);
        // A fault response never carries log entries, so check the exception before reading
        // getAuditLogs.
        this.auditlogs = null;
    }

    /**
     * Gets the list of auditlogs.
     * @return Returns the auditlogs.
     */
    @XmlElementWrapper
    @XmlElement(name = "auditlogEntry")
    public Collection<LogEntry> getAuditLogs() {
        // Marshalled as a wrapper element holding one auditlogEntry element per entry; may be
        // null.
        return this.auditlogs;
    }

}
