package com.g1.dcg.graph.monitor;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * This class represents the configuration for triggering an action when a graph's nodes or edges are added, modified,
 * or removed.
 *
 * @see NodeMonitor
 * @see EdgeMonitor
 */
@XmlType(name = "EventMonitor")
@XmlSeeAlso(value = {NodeMonitor.class, EdgeMonitor.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes(value = {
        @JsonSubTypes.Type(value = NodeMonitor.class, name = "nodeMonitor"),
        @JsonSubTypes.Type(value = EdgeMonitor.class, name = "edgeMonitor")
})
public abstract class EventMonitor implements Serializable {

    private static final long serialVersionUID = 5464070345101323973L;

    // Versions read back by readObject; OBJECT_VERSION is what writeObject emits.
    private static final String OBJECT_VERSION_1_0 = "1.0";
    private static final String OBJECT_VERSION_1_1 = "1.1";
    private static final String OBJECT_VERSION = "1.2";

    /**
     * The unique name for this monitor.
     */
    public String monitorName;

    /**
     * Set to 'true' to have this monitor enabled, which is the default. When set to 'false' or 'no', the monitor will
     * not be executed even in its conditions are met.
     */
    public boolean enabled = true;

    /**
     * Set to 'true' to have this monitor's actions run after the transaction completes. When set to 'false' or 'no',
     * which is the default, the monitor's actions will be executed in the transaction.
     */
    public boolean runAfterTransactionComplete;

    /**
     * Set to 'true' to have this monitor's actions run asynchronously when this monitor is fired. When set to 'false'
     * or 'no', which is the default, the monitor's actions will be executed synchronously.
     */
    public boolean runAsynchronously;

    /**
     * The list of actions to perform if the condition is matched. When executed, a monitor's actions will be triggered
     * with before and after node or edge instances to allow for actions such as sending an email on failure, or updating
     * a property value.
     *
     * @see EventMonitorAction
     */
    @XmlElementWrapper
    @XmlElementRef
    public Collection<EventMonitorAction> actions = new ArrayList<>();

    private String conditionExpression = null;

    public EventMonitor() {
    }

    EventMonitor(String monitorName) {
        this.monitorName = monitorName;
    }

    abstract Collection<? extends EventMonitorCondition> getConditions();

    // Built once and cached; synchronized because listener threads may ask for it together. Later
    // condition changes are not picked up.
    synchronized String getConditionExpression() {
        if (conditionExpression == null) {
            final Collection<? extends EventMonitorCondition> conditions = getConditions();
            // Capacity guesses about 120 characters per condition.
            final StringBuilder expressionBuilder = new StringBuilder(120 * conditions.size());
            expressionBuilder.append("import com.g1.cdq.util.StringUtil\n");
            expressionBuilder.append('(');

            boolean addedSomething = false;
            final HashSet<String> properties = new HashSet<>();
            for (EventMonitorCondition condition : conditions) {
                // Precondition order matters: the shared set stops a property from being checked
                // twice, and || joins later checks.
                addedSomething = condition.appendPrecondition(expressionBuilder, properties) || addedSomething;
            }
            // Result shape: "(p1 != p1' || p2 != p2') && (conditions)", so the conditions, OR
            // terms included, only run when a referenced property changed.
            if (addedSomething) {
                expressionBuilder.append(") && (");
            } else {
                // Erase the "(" since it wasn't needed
                expressionBuilder.deleteCharAt(expressionBuilder.lastIndexOf("("));
            }

            for (EventMonitorCondition condition : conditions) {
                condition.appendExpression(expressionBuilder);
            }
            if (addedSomething) {
                expressionBuilder.append(')');
            }
            conditionExpression = expressionBuilder.toString();
        }
        return conditionExpression;
    }

    @Override
    public String toString() {
        return monitorName;
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // The version is stored as a double, so "1.2" is written as 1.2 and read back through
        // String.valueOf as "1.2".
        String objectVersion = String.valueOf(objectInputStream.readDouble());
        // Specify defaults for newer fields (dependant on version # not being considered)
        // When adding new fields to this class, make sure to create the field, update the expected OBJECT_VERSION,
        // and add a new case in the switch below for that version.
        enabled = true;
        runAfterTransactionComplete = false;
        runAsynchronously = false;
        // Cases fall through from newest to oldest, each reading the fields added in its version.
        // The read order must mirror writeObject.
        switch (objectVersion) {
            case OBJECT_VERSION:
                enabled = objectInputStream.readBoolean();
                // fall through
            case OBJECT_VERSION_1_1:
                runAfterTransactionComplete = objectInputStream.readBoolean();
                runAsynchronously = objectInputStream.readBoolean();
                // fall through
            case OBJECT_VERSION_1_0:
                // No new attributes
                break;
            default:
                throw new IllegalArgumentException("Unsupported EventMonitor version (expected " + OBJECT_VERSION + "): " + objectVersion);
        }
        monitorName = objectInputStream.readUTF();
        actions = (Collection<EventMonitorAction>) objectInputStream.readObject();
    }

    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        // Fields after the version must stay in this order, as readObject reads them back
        // positionally.
        objectOutputStream.writeDouble(Double.parseDouble(OBJECT_VERSION));
        objectOutputStream.writeBoolean(enabled);
        objectOutputStream.writeBoolean(runAfterTransactionComplete);
        objectOutputStream.writeBoolean(runAsynchronously);
        objectOutputStream.writeUTF(monitorName);
        objectOutputStream.writeObject(actions);
    }
}
