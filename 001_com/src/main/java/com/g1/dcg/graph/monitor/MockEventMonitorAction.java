package com.g1.dcg.graph.monitor;

import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.Graph;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Mock action for a monitor.
 */
@XmlRootElement
@XmlType(name = "MockEventMonitorAction")
public class MockEventMonitorAction extends EventMonitorAction {

    private static final long serialVersionUID = 5751114045570208486L;

    /**
     * The event monitor
     */
    private EventMonitor eventMonitor;
    /**
     * Whether this action has been executed
     */
    private volatile boolean executed;

    /**
     * Constructor
     */
    public MockEventMonitorAction() {

    }

    /**
     * Constructor for the input event monitor
     * 
     * @param eventMonitor
     *            to use
     */
    public MockEventMonitorAction(EventMonitor eventMonitor) {
        this.eventMonitor = eventMonitor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.g1.dcg.graph.monitor.EventMonitorAction#execute(com.g1.dcg.graph.Graph,
     * com.g1.dcg.graph.DcgPropertyContainer,
     * com.g1.dcg.graph.DcgPropertyContainer)
     */
    @Override
    protected void execute(Graph graph, DcgPropertyContainer itemBefore, DcgPropertyContainer itemAfter) {
        executed = true;
    }

    /**
     * Check if this action has been executed, and reset the flag.
     * @return true if executed.
     */
    public boolean checkExecuted() {
        boolean executed = this.executed;
        this.executed = false;
        return executed;
    }

    /**
     * Get the name of the event monitor.
     * @return the monitor's name
     */
    @XmlTransient
    public String getMonitorName() {
        return eventMonitor.monitorName;
    }

}
