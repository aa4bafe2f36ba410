/*
 * Guards entity profile report settings with permission checks before handing them to a
 * persistence provider, and keeps a security entity for each graph and report in step with what is
 * stored. start builds the report security object from the injected ProductSecurityManager, so it
 * must run after setProductSecurityManager. It must also run before persist, delete or
 * getEntityProfileReport, because all of them call that object. Each report is registered as a
 * leaf under its graph's security entity, keyed by the id from getEntityProfileReportSecurityId.
 */
package com.g1.dcg.graph.report;

import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.GraphSecurityFactory;
import com.pb.spectrum.api.security.ProductSecurityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.parboiled.common.StringUtils;

public class EntityProfileReportSettingsManager implements EntityProfileReportSettingsProvider {

	private EntityProfileReportSettingsPersistenceProvider settingsPersistenceProvider;
	
	private ProductSecurityManager productSecurityManager;
	
	private GraphSecurity reportSecurity;
	
	
    public void start(){
    	reportSecurity = new GraphSecurityFactory(productSecurityManager).newEntityProfileReportSecurity();
    	reportSecurity.registerSecurityType();
	}
	
	public void setSettingsPersistenceProvider(
			EntityProfileReportSettingsPersistenceProvider settingsPersistenceProvider) {
		this.settingsPersistenceProvider = settingsPersistenceProvider;
	}
	
	public void setProductSecurityManager(
			ProductSecurityManager productSecurityManager) {
		this.productSecurityManager = productSecurityManager;
	}
	
	
	
	@Override
	public PersistentEntityProfileReportSettings persist(
			PersistentEntityProfileReportSettings settings) {
		// An empty report name counts as existing, so it skips leaf creation and goes through the
		// write check on its own id.
		boolean exists = StringUtils.isEmpty(settings.getReportName()) 
						|| settingsPersistenceProvider.getSettings(settings.getGraphName(), settings.getReportName()) != null;
		if(!exists){
			reportSecurity.checkCreate(settings.getGraphName());
			createdEntityProfileReport(settings.getGraphName(), settings.getReportName());
		}else{
			reportSecurity.checkWrite(getEntityProfileReportSecurityId(settings.getGraphName(), settings.getReportName()));
		}
		return settingsPersistenceProvider.persist(settings);
	}

	@Override
	public void delete(String modelName, String name) {
		PersistentEntityProfileReportSettings settings = settingsPersistenceProvider.getSettings(modelName, name);
		if(settings != null){
			// Permission is checked only when the report exists, so deleting a missing report does
			// nothing. The report's security entity is removed only after its stored row.
			reportSecurity.checkDelete(getEntityProfileReportSecurityId(settings.getGraphName(), settings.getReportName()));
			settingsPersistenceProvider.delete(modelName, name);
			reportSecurity.deleteModelEntity(getEntityProfileReportSecurityId(settings.getGraphName(), settings.getReportName()));
		}
	}
	
	

	@Override
	public List<String> listModelEntityProfileReportNames(String modelName) {
		return settingsPersistenceProvider.listSettings(modelName);
	}

	@Override
	public PersistentEntityProfileReportSettings getEntityProfileReport(
			String modelName, String name) {
		return reportSecurity.hasRead(getEntityProfileReportSecurityId(modelName, name)) ? 
			settingsPersistenceProvider.getSettings(modelName, name)
			: null;
	}
	
	private String getEntityProfileReportSecurityId(String modelName, String queryName){
		// For graph "sales" and report "q1" this yields "sales[EntityProfileReport].q1".
		return modelName + "[EntityProfileReport]." + queryName;
	}
	private void createdEntityProfileReport(String modelName, String queryName){
		reportSecurity.createEntityLeaf(getEntityProfileReportSecurityId(modelName, queryName), modelName);
	}
	
	@Override
	public void createdModel(String modelName) {
		reportSecurity.createEntity(modelName);
	}

	@Override
	public void deletedModel(String modelName) {
		// Each report goes through delete, so each needs delete permission and loses its security
		// entity before the graph's entity is removed.
		for(String monitorName : listModelEntityProfileReportNames(modelName)){
			delete(modelName, monitorName);
		}
		reportSecurity.deleteModelEntity(modelName);
	}

	@Override
	public void graphStarted(String graphName, Graph graph) {}

	@Override
	public void graphStopped(String graphName) {}

	@Override
	public void graphDeleted(String graphName) {
		// The names are copied before the loop. Rows are removed directly through the persistence
		// provider, with no permission check and no removal of security entities.
		Collection<String> reportNames = new ArrayList<String>(listModelEntityProfileReportNames(graphName));
		for(String reportName : reportNames){
			settingsPersistenceProvider.delete(graphName, reportName);
		}
	}
	
}
