package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.monitor.EventMonitor;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Collection of event monitors.
 *
 */
@XmlType(name = "SilverlightEventMonitorCollectionResponse")
public class SilverlightEventMonitorCollectionResponse extends SilverlightBaseResponse {

    /**
     * The return value.
     */
    private final Collection<EventMonitor> eventMonitors;

    /**
     * The default constructor.
     */
    public SilverlightEventMonitorCollectionResponse() {
        // The cast resolves the ambiguity between the collection and Exception constructors for a
        // null argument.
        this((Collection<EventMonitor>) null);
    }

    /**
     * The normal constructor.
     * @param _eventMonitor The return value.
     */
    public SilverlightEventMonitorCollectionResponse(final Collection<EventMonitor> _eventMonitor) {
        super();
        this.eventMonitors = _eventMonitor;
    }

    /**
     * The fault constructor.
     * @param exception The exception.
     */
    public SilverlightEventMonitorCollectionResponse(final Exception exception) {
        super(exception);
        // A fault never carries monitors; the field is final and stays null.
        this.eventMonitors = null;
    }

    /**
     * Returns the eventMonitor.
     * @return Returns the eventMonitor.
     */
    @XmlElementWrapper
    @XmlElement(name = "eventMonitor")
    public Collection<EventMonitor> getEventMonitors() {
        // Marshalled as eventMonitor elements inside a wrapper element; may be null for a fault or
        // when none was given.
        return this.eventMonitors;
    }

}
