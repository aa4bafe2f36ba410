/*
 * Stored record for one entity profile report: the graph it belongs to, its name, an entity type
 * and a settings string, addressed by a composite key of graph name and report name.
 */
package com.g1.dcg.graph.report;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

@NodeEntity(name="graph_entity_profile_report")
public class PersistentEntityProfileReportSettings implements Serializable {

	@Id
	public PersistentEntityProfileReportSettingsKey reportSettingsKey;

	@Property
	private String reportName;

	@Property
	private String graphName;
	
	@Property
	private String entityType;
	
	@Property
	private String settings;

	
	public PersistentEntityProfileReportSettings(){
		
	}
	
	public PersistentEntityProfileReportSettings(String reportName, String graphName, String entityType, String settings) {
		this.reportSettingsKey = new PersistentEntityProfileReportSettingsKey(graphName, reportName);
		setName(reportName);
		setGraphName(graphName);
		setEntityType(entityType);
		setSettings(settings);
	}
	
	public String getReportName() {
		return reportName;
	}

	public void setName(String name) {
		this.reportName = name;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public String getSettings() {
		return settings;
	}

	public void setSettings(String settings) {
		this.settings = settings;
	}

	public String getGraphName() {
		return graphName;
	}

	public void setGraphName(String graphName) {
		this.graphName = graphName;
	}

	@Override
	public int hashCode() {
		// Equality and hashing use only graphName and reportName, the same fields as the key, so
		// entity type and settings play no part; a null name hashes as 0.
		int result = graphName != null ? graphName.hashCode() : 0;
		result = 31 * result + (reportName != null ? reportName.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PersistentEntityProfileReportSettings that = (PersistentEntityProfileReportSettings) o;

		// Two null report names compare equal, and the same holds for graph names on the next
		// line.
		if (reportName != null ? !reportName.equals(that.reportName) : that.reportName != null) return false;
		return graphName != null ? graphName.equals(that.graphName) : that.graphName == null;

	}
	
}
