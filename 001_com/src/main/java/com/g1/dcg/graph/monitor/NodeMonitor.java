package com.g1.dcg.graph.monitor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Event definition for monitoring change to a node. The list of NodeCondition
 * are the conditions which trigger the events.
 */
@XmlRootElement
@XmlType(name = "NodeMonitor")
public class NodeMonitor extends EventMonitor {

    private static final long serialVersionUID = 2758046767370579606L;
    /**
     * Collection of conditions to evaluate
     */
    @XmlElementWrapper
    @XmlElement(name = "nodeCondition")
    public Collection<NodeCondition> nodeConditions = new ArrayList<>();

    /**
     * Constructor
     */
    public NodeMonitor() {
    }

    /**
     * Constructor for the input monitor name
     * @param monitorName name of the monitor
     */
    NodeMonitor(String monitorName) {
        super(monitorName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.g1.dcg.graph.monitor.EventMonitor#getConditions()
     */
    @Override
    Collection<? extends EventMonitorCondition> getConditions() {
        return nodeConditions;
    }

    /**
     * Custom deserialization: reads the node conditions.
     */
    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // The cast is unchecked; the stream content is trusted to be a collection of node
        // conditions.
        nodeConditions = (Collection<NodeCondition>) objectInputStream.readObject();
    }

    /**
     * Custom serialization: writes the node conditions.
     */
    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(this.nodeConditions);
    }
}
