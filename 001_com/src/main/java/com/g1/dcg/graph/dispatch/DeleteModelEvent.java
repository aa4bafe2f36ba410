/*
 * Carries a request to delete a named model, plus a clearing flag, from the originating server's
 * address to the servers that handle model events. Equality and hashing extend the base event's
 * identity with that flag.
 */
package com.g1.dcg.graph.dispatch;

public class DeleteModelEvent extends ModelEvent {

    /**
     * This flag is part of equals and hashCode, so two deletes of the same model from the same
     * origin differ when it differs.
     */
    public boolean clearing;

    public DeleteModelEvent() {
    }

    public DeleteModelEvent(String modelName, String protocol, String sourceIp, String sourcePort, boolean clearing) {
        this.modelName = modelName;
        this.protocol = protocol;
        this.originatingIp = sourceIp;
        this.originatingPort = sourcePort;
        this.clearing = clearing;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (clearing ? 1 : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DeleteModelEvent that = (DeleteModelEvent) o;

        return clearing == that.clearing;
    }

    @Override
    public String toString() {
        return "DeleteModelEvent{" +
            "modelName='" + modelName + '\'' +
            ", clearing=" + clearing +
            '}';
    }
}
