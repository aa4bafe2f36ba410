/*
 * Requests stopping a named model. It adds no fields, so equality and hashing are the base event's
 * origin and model-name check with an exact class match.
 */
package com.g1.dcg.graph.dispatch;

public class StopModelEvent extends ModelEvent {

    public StopModelEvent() {
    }

    public StopModelEvent(String modelName, String protocol, String sourceIp, String sourcePort) {
        this.modelName = modelName;
        this.protocol = protocol;
        this.originatingIp = sourceIp;
        this.originatingPort = sourcePort;
    }

    @Override
    public String toString() {
        return "StopModelEvent{" +
            "modelName='" + modelName + '\'' +
            '}';
    }
}
