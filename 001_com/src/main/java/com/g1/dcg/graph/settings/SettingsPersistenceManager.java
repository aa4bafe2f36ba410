/*
 * Stores setting entries through the platform EntityManager, keyed by the setting key. start
 * registers the PersistentSetting entity and must run before any persist, getSetting or
 * listSettings call.
 */
package com.g1.dcg.graph.settings;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.Collection;

import org.springframework.transaction.annotation.Transactional;

public class SettingsPersistenceManager implements SettingsPersistenceProvider {
	private EntityManager entityManager;

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void start() {
		entityManager.registerEntity(PersistentSetting.class);
	}

	@Override
	@Transactional
	public PersistentSetting persist(PersistentSetting persistentSetting) {
		return entityManager.persist(persistentSetting);
	}

	@Override
	public PersistentSetting getSetting(String key) {
		// Looks up by the @Id key; SettingsManager treats a null result as not stored.
		return entityManager.find(PersistentSetting.class, key);
	}

	@Override
	@Transactional
	public Collection<PersistentSetting> listSettings() {
		StatementBuilder builder = entityManager.createStatementBuilder();
		// Selects every stored setting with no filter.
		Query<PersistentSetting> query = entityManager.createQuery(builder.select(PersistentSetting.class));
		return query.execute().asList(); // Currently no sort by key
	}

}
