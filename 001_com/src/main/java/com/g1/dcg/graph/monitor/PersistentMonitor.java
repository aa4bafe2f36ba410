/*
 * Entity stored as graph_monitor, with a composite key of graph and monitor name. It also carries
 * separate name and graphName properties, indexed for MonitorPersistenceManager's queries. The
 * monitor itself is stored as XML text through MonitorFieldConverter.
 */
package com.g1.dcg.graph.monitor;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Index;
import com.pb.spectrum.api.persistence.Indexes;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

/**
 * Persistence wrapper for EventMonitors.
 */
@NodeEntity(name = "graph_monitor")
@Indexes({ @Index(fields = { "name" }), @Index(fields = { "graphName" }) })
public class PersistentMonitor implements Serializable {

	/**
	 * Key of the monitor
	 */
	@Id
	public PersistentMonitorKey monitorKey;

	/**
	 * name of monitor
	 */
	@Property
	public String name;

	/**
	 * name of graph
	 */
	@Property
	public String graphName;

	/**
	 * content of monitor
	 */
	@Property(converter = MonitorFieldConverter.class)
	public EventMonitor monitor;

	/**
	 * Constructor
	 */
	public PersistentMonitor() {
	}

	// Both names go into the key, which remove uses, and into the plain properties that the select
	// queries filter on.
	public PersistentMonitor(String graphName, String name, EventMonitor monitor) {
		this.monitorKey = new PersistentMonitorKey();
		this.monitorKey.graphName = graphName;
		this.monitorKey.monitorName = name;
		this.graphName = graphName;
		this.name = name;
		this.monitor = monitor;
	}

	/**
	 * hash code for the persistence monitor
	 */
	@Override
	public int hashCode() {
		// Only name feeds the hash, so instances that equals treats as equal share a hash.
		return name != null ? name.hashCode() : 0;
	}

	/**
	 * equals for the persistence monitor
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		PersistentMonitor that = (PersistentMonitor) obj;

		// With a non-null name, only the names are compared. A monitor "m" in graph A therefore
		// equals a monitor "m" in graph B.
		return name != null ? name.equals(that.name)
				: that.name != null && graphName != null ? graphName.equals(that.graphName) : that.graphName == null;

	}
}
