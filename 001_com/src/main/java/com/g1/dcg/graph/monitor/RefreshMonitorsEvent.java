package com.g1.dcg.graph.monitor;

import java.io.Serializable;

/**
 * Event to announce that the monitors of a model changed, so every server reloads them.
 */
public class RefreshMonitorsEvent implements Serializable {

	/**
	 * Set once, so the event names the same model on every server it reaches.
	 */
	private final String graphName;

	public RefreshMonitorsEvent(String graphName) {
		this.graphName = graphName;
	}

	public String getGraphName() {
		return graphName;
	}

}
