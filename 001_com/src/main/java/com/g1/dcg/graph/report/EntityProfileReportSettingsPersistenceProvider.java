/*
 * Remote contract for the settings store, declared for a configuration node with point-to-point,
 * non-async delivery; EntityProfileReportSettingsPersistenceManager implements it.
 */
package com.g1.dcg.graph.report;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.List;

@RemoteManager(
	     beanName = "NA.entityProfileReportSettingsPersistenceManager",
	     nodeType = NodeFilter.Configuration,
	     destinationType = MessageType.PointToPoint,
	     async = false
		)
public interface EntityProfileReportSettingsPersistenceProvider {

	public PersistentEntityProfileReportSettings persist(PersistentEntityProfileReportSettings _export);

	public void delete(String modelName, String name);

	public void deleteModelReports(String modelName);

	public List<String> listSettings(String modelName);

	/**
	 * Looks up a row by the (modelName, name) pair that forms the stored composite key.
	 */
	public PersistentEntityProfileReportSettings getSettings(String modelName, String name);

}
