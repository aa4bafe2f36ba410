package com.g1.dcg.graph.monitor;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.monitor.notification.EmailAction;
import com.g1.dcg.graph.monitor.service.ServiceAction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * This class represents an action to execute if a set of conditions within a {@link EventMonitor} are matched.
 * <p>
 * All actions must declare their supported subclasses by using the @XmlSeeAlso annotation:
 * <pre>
 * &#64;XmlType(name = "EventMonitorAction")
 * &#64;XmlSeeAlso({FirstAction.class, SecondAction.class})
 * public abstract class EventMonitorAction {
 *      // abstract class
 * }
 * </pre>
 * <p>
 * Subclasses must be annotated with:
 * <pre>
 * &#64;XmlRootElement
 * &#64;XmlType(name = "FirstAction")
 * public class FirstAction extends EventMonitorAction {
 *      // concrete action class
 * }
 * </pre>
 *
 * @see EventMonitor#actions
 */
@XmlType(name = "EventMonitorAction")
@XmlSeeAlso(value = {EmailAction.class, ServiceAction.class, MockEventMonitorAction.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes(value = {
        @JsonSubTypes.Type(value = EmailAction.class, name = "emailAction"),
        @JsonSubTypes.Type(value = ServiceAction.class, name = "serviceAction"),
        @JsonSubTypes.Type(value = MockEventMonitorAction.class, name = "mockEventMonitorAction")
})
public abstract class EventMonitorAction implements Serializable {

    private static final long serialVersionUID = -6608413968390503408L;
    private static final double OBJECT_VERSION = 1.0;

    // Runs with the graph and the before and after items; for adds and removes one side is a
    // placeholder node or edge.
    protected abstract void execute(Graph g, DcgPropertyContainer itemBefore, DcgPropertyContainer itemAfter);

    private void readObject(ObjectInputStream objectInputStream) throws IOException {
        double objectVersion = objectInputStream.readDouble();
        // Only version 1.0 is accepted; any other value aborts deserialization.
        if (objectVersion != OBJECT_VERSION) {
            throw new IllegalArgumentException("Unsupported EventMonitorAction version (expected " + OBJECT_VERSION + "): " + objectVersion);
        }
    }

    // Writes just the version marker; subclasses serialize their own fields.
    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeDouble(OBJECT_VERSION);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
