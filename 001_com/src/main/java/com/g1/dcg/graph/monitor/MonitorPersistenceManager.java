/*
 * Stores each monitor as a PersistentMonitor entity through the injected EntityManager.
 * setEntityManager must run before start, which registers the entity class. Writes go through
 * transactional persist and remove. Reads query by graphName, alone or together with the monitor
 * name, using bind markers. listMonitorNames also purges records whose stored content could not be
 * converted back into a monitor.
 */
package com.g1.dcg.graph.monitor;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;

/**
 * Persistence manager for EventMonitors.
 */
public class MonitorPersistenceManager implements MonitorPersistenceProvider {

	private EntityManager entityManager;

	/**
	 * Inject the EntityManager
	 * @param entityManager to inject
	 */
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void start() {
		entityManager.registerEntity(PersistentMonitor.class);
	}

	@Override
	@Transactional
	public PersistentMonitor persist(String modelName, String monitorName, EventMonitor monitor) {
		// The wrapper puts graph and monitor name into both the composite key and the queryable
		// properties; the returned object is cast back to the entity type.
		return (PersistentMonitor) entityManager.persist(new PersistentMonitor(modelName, monitorName, monitor));
	}

	@Override
	@Transactional
	public void remove(String modelName, String monitorName) {
		// The key is rebuilt from the same two names the PersistentMonitor constructor puts into
		// monitorKey.
		entityManager.remove(PersistentMonitor.class, new PersistentMonitorKey(modelName, monitorName));
	}

	@Override
	public EventMonitor getEventMonitor(String modelName, String monitorName) {
		PersistentMonitor persistentMonitor = getMonitor(modelName, monitorName);
		if (persistentMonitor == null) {
			// getMonitor returns null both when no row matches and when more than one does, so
			// either case ends here.
			throw new IllegalArgumentException("No event monitor with name " + monitorName + " for model " + modelName);
		}
		return persistentMonitor.monitor;
	}

	private PersistentMonitor getMonitor(String modelName, String monitorName) {
		StatementBuilder builder = entityManager.createStatementBuilder();
		
		// The bind markers are filled in the order of the addParameter calls below: graph name
		// first, then monitor name, matching the order of the eq clauses.
		Select select = (Select) builder.select(PersistentMonitor.class)
				.where(StatementBuilder.and(new Clause[] { StatementBuilder.eq("graphName", StatementBuilder.bindMarker()),
						StatementBuilder.eq("name", StatementBuilder.bindMarker()) }));
		select.addParameter(modelName);
		select.addParameter(monitorName);
		
		Query<PersistentMonitor> query = entityManager.createQuery(select);
		List<PersistentMonitor> persistentMonitors = query.execute().asList();
		// Exactly one match is required; zero or several give null.
		return persistentMonitors.size() == 1 ? persistentMonitors.get(0) : null;
	}

	@Override
	public Collection<String> listMonitorNames(String modelName) {
		Collection<String> monitorsNames = new ArrayList<>();
		for (PersistentMonitor monitor : listPersistentMonitors(modelName)) {
			// monitor is null when MonitorFieldConverter.unmarshal returned null, for example for
			// an unknown root element or unparsable text.
			if (monitor.monitor != null) {
				monitorsNames.add(monitor.name);
			} else {
				// The monitor is null when its stored content could not be
				// converted. Delete the record.
				remove(modelName, monitor.name);
			}
		}
		return monitorsNames;
	}

	@Override
	public Collection<EventMonitor> listEventMonitors(String modelName) {
		// Each entity is mapped straight to its monitor field, with no null check.
		return listPersistentMonitors(modelName).stream().map(monitor -> monitor.monitor).collect(Collectors.toList());
	}

	private Collection<PersistentMonitor> listPersistentMonitors(String modelName) {
		StatementBuilder builder = entityManager.createStatementBuilder();
		
		Select select = (Select) builder.select(PersistentMonitor.class)
				.where(StatementBuilder.eq("graphName", StatementBuilder.bindMarker()));
		select.addParameter(modelName);
		
		Query<PersistentMonitor> query = entityManager.createQuery(select);
		return query.execute().asList();
	}
}
