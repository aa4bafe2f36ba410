package com.g1.dcg.graph.monitor;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.Collection;

import org.springframework.transaction.annotation.Transactional;

/**
 * Provider for the persistence methods behind an EventMonitorManager.
 */
@RemoteManager(beanName = "NA.monitorPersistenceManager",
        nodeType = NodeFilter.Configuration,
        destinationType = MessageType.PointToPoint,
        async = false)
public interface MonitorPersistenceProvider {

    /**
     * Persist the event monitor, and save it to the Datastore.
     * 
     * @param graphName the name of the model
     * @param monitorName the name of the monitor
     * @param monitor the EventMonitor to persist
     * @return the PersistentMonitor
     */
    @Transactional
    PersistentMonitor persist(String graphName, String monitorName, EventMonitor monitor);

    /**
     * Remove the event monitor, and update the Datastore.
     * 
     * @param graphName the name of the model
     * @param monitorName the name of the monitor
     */
    @Transactional
    void remove(String graphName, String monitorName);

    /**
     * Get the event monitor
     * 
     * @param graphName the name of the model
     * @param monitorName the name of the monitor
     * @return the EventMonitor
     */
    EventMonitor getEventMonitor(String graphName, String monitorName);

    /**
     * Get the event monitor names.
     * 
     * @param graphName the name of the model
     * @return a collection of monitor names for the graph.
     */
    Collection<String> listMonitorNames(String graphName);

    /**
     * Get the event monitors.
     * 
     * @param graphName the name of the model
     * @return a collection of monitor for the graph.
     */
    Collection<EventMonitor> listEventMonitors(String graphName);
}
