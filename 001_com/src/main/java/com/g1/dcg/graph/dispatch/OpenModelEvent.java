/*
 * Requests opening a named model and carries three flags: createNewGraph, clearMetadataStore and
 * impermanent. As in the other event types, these flags join the base identity in equals and
 * hashCode.
 */
package com.g1.dcg.graph.dispatch;

public class OpenModelEvent extends ModelEvent {

    public boolean createNewGraph;

    public boolean clearMetadataStore;

    public boolean impermanent;

    public OpenModelEvent() {
    }

    public OpenModelEvent(String modelName, String protocol, String sourceIp, String sourcePort, boolean createNewGraph,
                          boolean clearMetadataStore, boolean impermanent) {
        this.modelName = modelName;
        this.protocol = protocol;
        this.originatingIp = sourceIp;
        this.originatingPort = sourcePort;
        this.createNewGraph = createNewGraph;
        this.clearMetadataStore = clearMetadataStore;
        this.impermanent = impermanent;
    }

    @Override
    public int hashCode() {
        // Each flag adds 1 or 0 after a multiply by 31, so with only impermanent set the result is
        // 29791 times the base hash plus 1.
        int result = super.hashCode();
        result = 31 * result + (createNewGraph ? 1 : 0);
        result = 31 * result + (clearMetadataStore ? 1 : 0);
        result = 31 * result + (impermanent ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        OpenModelEvent that = (OpenModelEvent) o;

        // All three flags must match, on top of the inherited origin and model-name check.
        return (createNewGraph == that.createNewGraph) && (clearMetadataStore == that.clearMetadataStore) && impermanent == that.impermanent;
    }

    @Override
    public String toString() {
        return "OpenModelEvent{" +
            "modelName='" + modelName + '\'' +
            ", createNewGraph=" + createNewGraph +
            ", clearMetadataStore=" + clearMetadataStore +
            ", impermanent=" + impermanent +
            '}';
    }
}
