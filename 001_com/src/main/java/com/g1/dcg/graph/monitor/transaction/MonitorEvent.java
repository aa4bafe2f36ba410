/*
 * Holds one change recorded by a monitor: which monitor saw it, the monitor and change kinds as
 * strings, and the item's property container before and after the change, all in final public
 * fields set only by the constructor.
 */
package com.g1.dcg.graph.monitor.transaction;

import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.monitor.EventMonitor;

/**
 * A single change recorded within a monitor transaction
 */
public class MonitorEvent {
    public final EventMonitor eventMonitor;
    public final String monitorType;
    public final String changeType;
    public final DcgPropertyContainer itemBefore;
    public final DcgPropertyContainer itemAfter;

    public MonitorEvent(EventMonitor eventMonitor, String monitorType, String changeType, DcgPropertyContainer itemBefore, DcgPropertyContainer itemAfter) {
        this.eventMonitor = eventMonitor;
        this.monitorType = monitorType;
        this.changeType = changeType;
        this.itemBefore = itemBefore;
        this.itemAfter = itemAfter;
    }
}
