/*
 * Stores entity profile report settings through the platform EntityManager, addressing each row by
 * a composite key of graph name and report name. start registers the entity class with the
 * manager. The other methods then build keys, or where-clauses on the graphName property, to
 * persist, find, list or remove rows.
 */
package com.g1.dcg.graph.report;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.ArrayList;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class EntityProfileReportSettingsPersistenceManager implements EntityProfileReportSettingsPersistenceProvider{

	private EntityManager entityManager;
	
	public void setEntityManager(EntityManager entityManager){
		this.entityManager = entityManager;
	}
	
	public void start(){
		entityManager.registerEntity(PersistentEntityProfileReportSettings.class);
	}

	@Transactional
	@Override
	public PersistentEntityProfileReportSettings persist(
			PersistentEntityProfileReportSettings setting) {
		return (PersistentEntityProfileReportSettings) entityManager.persist(setting);
	}

	@Transactional
	@Override
	public void delete(String modelName, String name) {
		// The key constructor takes the graph name first, matching the (modelName, name) order of
		// this method.
		PersistentEntityProfileReportSettingsKey key = new PersistentEntityProfileReportSettingsKey(modelName, name);
		entityManager.remove(PersistentEntityProfileReportSettings.class, key);
	}

	@Override
	public void deleteModelReports(String modelName) {
		StatementBuilder builder = entityManager.createStatementBuilder();
		Delete delete = builder.delete(PersistentEntityProfileReportSettings.class);
		// Removes every row of the model in one statement rather than one remove per key.
		delete.where(StatementBuilder.eq("graphName", modelName));
		entityManager.remove(delete);
	}

	@Transactional
	@Override
	public List<String> listSettings(String modelName) {
		StatementBuilder builder = entityManager.createStatementBuilder();
		Query<PersistentEntityProfileReportSettings> query = entityManager.createQuery((Select) builder.select(
				PersistentEntityProfileReportSettings.class).where(StatementBuilder.eq("graphName", modelName)));
		List<PersistentEntityProfileReportSettings> reports = query.execute().asList();
		// Only report names are returned; if the query yields no rows, the list stays empty.
		List<String> reportNames = new ArrayList<String>();
		for (PersistentEntityProfileReportSettings settings : reports) {
			reportNames.add(settings.getReportName());
		}
		return reportNames;
	}

	@Transactional
	@Override
	public PersistentEntityProfileReportSettings getSettings(String modelName,
			String name) {
		PersistentEntityProfileReportSettingsKey key = new PersistentEntityProfileReportSettingsKey(modelName, name);
		// The untyped find result is cast; EntityProfileReportSettingsManager treats a null result
		// as a missing report.
		return (PersistentEntityProfileReportSettings) entityManager.find(PersistentEntityProfileReportSettings.class, key);
	}




}
