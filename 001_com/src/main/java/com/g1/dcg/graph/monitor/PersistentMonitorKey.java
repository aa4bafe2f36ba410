package com.g1.dcg.graph.monitor;

import com.pb.spectrum.api.persistence.CompositeId;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

/**
 * Composite key for persisted EventMonitors.
 */
@CompositeId
public class PersistentMonitorKey implements Serializable {

	/**
	 * Name of graph containing the monitor
	 */
	@Property
	public String graphName;

	/**
	 * Name of the monitor
	 */
	@Property
	public String monitorName;

	/**
	 * Constructor
	 */
	public PersistentMonitorKey() {

	}

	/**
	 * Constructor for the key, sets the graphName and monitorName
	 * @param graphName
	 *            to use
	 * @param monitorName
	 *            to use
	 */
	public PersistentMonitorKey(String graphName, String monitorName) {
		this.graphName = graphName;
		this.monitorName = monitorName;
	}
}
