/*
 * Composite identifier pairing a graph name with a report name for stored report settings.
 */
package com.g1.dcg.graph.report;

import com.pb.spectrum.api.persistence.CompositeId;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

@CompositeId
public class PersistentEntityProfileReportSettingsKey implements Serializable {

	@Property
	public String reportName;
	
	@Property
	public String graphName;
	
	public PersistentEntityProfileReportSettingsKey(){}
	
	/**
	 * Parameters come graph name first, the opposite of the field order.
	 */
	public PersistentEntityProfileReportSettingsKey(String graphName, String reportName){
		this.reportName = reportName;
		this.graphName = graphName;
	}
}
