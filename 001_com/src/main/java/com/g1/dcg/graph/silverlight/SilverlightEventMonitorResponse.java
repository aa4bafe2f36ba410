package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.monitor.EventMonitor;

import javax.xml.bind.annotation.XmlType;

/**
 * The return value of the event monitor.
 *
 */
@XmlType(name = "SilverlightEventMonitorResponse")
public class SilverlightEventMonitorResponse extends SilverlightBaseResponse {

    /**
     * The return value.
     */
    private EventMonitor returnValue;

    /**
     * The default constructor.
     */
    public SilverlightEventMonitorResponse() {
        // The cast selects the EventMonitor constructor over the Exception one for a null
        // argument.
        this((EventMonitor) null);
    }

    /**
     * The normal constructor.
     * @param _eventMonitor The return value.
     */
    public SilverlightEventMonitorResponse(final EventMonitor _eventMonitor) {
        super();
        this.returnValue = _eventMonitor;
    }

    /**
     * The fault constructor.
     * @param exception The exception.
     */
    public SilverlightEventMonitorResponse(final Exception exception) {
        super(exception);
        // A fault response has no monitor, so a null value may mean either an error or no result.
        this.returnValue = null;
    }

    /**
     * Returns the value.
     * @return Returns the value.
     */
    public EventMonitor getReturnValue() {
        return this.returnValue;
    }

    /**
     * Sets the value.
     * @param _return The value.
     */
    public void setReturnValue(final EventMonitor _return) {
        this.returnValue = _return;
    }

}
