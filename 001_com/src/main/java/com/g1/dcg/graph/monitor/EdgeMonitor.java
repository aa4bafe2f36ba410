/*
 * Holds the edge conditions of an edge-triggered monitor and hands them to the parent class
 * through getConditions, which the parent uses to build its condition expression. Custom Java
 * serialization here writes only the condition collection. The parent's own readObject/writeObject
 * handle the inherited fields.
 */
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
 * This class represents the configuration for triggering an action when edges are added, modified, or removed from a
 * graph.
 *
 * @see EdgeCondition
 */
@XmlRootElement
@XmlType(name = "EdgeMonitor")
public class EdgeMonitor extends EventMonitor {

    private static final long serialVersionUID = 3026398107519747020L;

    @XmlElementWrapper
    @XmlElement(name = "edgeCondition")
    public Collection<EdgeCondition> edgeConditions = new ArrayList<>();

    public EdgeMonitor() {
    }

    EdgeMonitor(String monitorName) {
        super(monitorName);
    }

    @Override
    Collection<? extends EventMonitorCondition> getConditions() {
        return edgeConditions;
    }

    /**
     * Reads back exactly the single object that writeObject writes, so the two methods must change
     * together.
     */
    @SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        edgeConditions = (Collection<EdgeCondition>) objectInputStream.readObject();
    }

    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(edgeConditions);
    }
}
