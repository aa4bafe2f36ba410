/*
 * Remote contract for permission-checked report settings that also receives graph lifecycle
 * events; EntityProfileReportSettingsManager implements it on top of the persistence provider.
 */
package com.g1.dcg.graph.report;

import com.g1.dcg.graph.GraphLifeCycleListener;
import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.List;

@RemoteManager(
	     beanName = "NA.entityProfileReportSettingsManager",
	     nodeType = NodeFilter.Configuration,
	     destinationType = MessageType.PointToPoint,
	     async = false
		)
public interface EntityProfileReportSettingsProvider extends GraphLifeCycleListener{
	
	public PersistentEntityProfileReportSettings persist(PersistentEntityProfileReportSettings _export);

	public void delete(String modelName, String name);

	public List<String> listModelEntityProfileReportNames(String modelName);

	/**
	 * The shown implementation returns null when the caller lacks read permission, as well as when
	 * no report exists.
	 */
	public PersistentEntityProfileReportSettings getEntityProfileReport(String modelName, String name);

	public void createdModel(String modelName);

	public void deletedModel(String modelName);
	
}
