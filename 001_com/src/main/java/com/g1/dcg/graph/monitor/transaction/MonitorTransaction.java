/*
 * Collects MonitorEvents in the order they are added and, on finish, passes the whole list to the
 * registered listener, but only when the transaction is marked successful and not marked failed.
 * Callers add events and set the flags before calling finish. If the listener throws a
 * RuntimeException, the transaction is marked failed and the same exception is rethrown.
 */
package com.g1.dcg.graph.monitor.transaction;

import com.g1.dcg.graph.monitor.EventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction may contain multiple events
 */
public class MonitorTransaction {

    private final List<MonitorEvent> events = new ArrayList<MonitorEvent>();
    private EventListener eventListener;
    private boolean success;
    private boolean failure;

    public void setListener(EventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Failure overrides success: with both flags true, the transaction counts as unsuccessful and
     * no actions run.
     */
    private boolean isSuccess() {
        return success && !failure;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setFailure(boolean failure) {
        this.failure = failure;
    }

    public void finish() {
        RuntimeException rethrowRuntimeException = null;
        try {
            if (isSuccess()) {
                if (eventListener != null) {
                    eventListener.executeActions(events);
                }
            }
        } catch (RuntimeException e) {
            this.failure = true;
            rethrowRuntimeException = e;
        }
        if (rethrowRuntimeException != null) {
            throw rethrowRuntimeException;
        }
    }

    public void addEvent(MonitorEvent monitorEvent) {
        this.events.add(monitorEvent);
    }
}
