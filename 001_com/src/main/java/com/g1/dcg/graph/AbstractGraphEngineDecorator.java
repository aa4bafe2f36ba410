/*
 * Forwards every GraphEngine call unchanged to a wrapped engine held in a protected final field,
 * so an abstract subclass overrides only the calls it needs to change and inherits plain
 * pass-through for the rest. Configuration setters, model lifecycle, backup and restore, listener
 * registration and graph borrowing all reach the same inner engine, so state set through a setter
 * here lives in that engine and not in the decorator. The one method that does more than forward
 * is returnAndStopGraph, which turns a GraphException into a RuntimeException. Decorators can be
 * stacked, since the wrapped engine is typed as GraphEngine and may itself be another decorator.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.audit.GraphAuditEventManager;
import com.g1.dcg.graph.cache.CacheProvider;
import com.g1.dcg.graph.datafederation.DataSourceManager;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManagerFactory;
import com.g1.dcg.graph.monitor.EventMonitorManager;
import com.g1.dcg.graph.neo4j.util.ReindexStatus;
import com.g1.dcg.graph.query.NamedQueryProvider;
import com.g1.dcg.graph.report.EntityProfileReportSettingsProvider;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.util.lock.AutoDestroyingLockFactory;
import com.g1.dcg.graph.visualquery.VisualQueryProvider;
import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.query.AuditQuerySearch;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.http.HttpClientFactory;
import com.pb.spectrum.api.platform.PlatformInfo;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.iosdk.datasource.DataSourceReaderFactory;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

abstract class AbstractGraphEngineDecorator implements GraphEngine {

	/**
	 * Target of all delegation; subclasses read it directly to reach the undecorated behaviour
	 * from their overrides. Being final, it is fixed for the life of the decorator.
	 */
	protected final GraphEngine graphEngine;

	/**
	 * Package-private, so only classes in this package can build a decorator. The argument is
	 * stored as given with no null check, so a null engine only shows up as a NullPointerException
	 * on the first forwarded call.
	 */
	AbstractGraphEngineDecorator(GraphEngine graphEngine) {
		this.graphEngine = graphEngine;
	}

	@Override
	public Collection<ReindexStatus> reindexModels(Collection<String> modelNames) {
		// The status collection comes straight from the inner engine; nothing is filtered or
		// copied here.
		return graphEngine.reindexModels(modelNames);
	}

	@Override
	public void importMetadata(String modelName, MetadataQueryMonitorWrapper importData) {
		graphEngine.importMetadata(modelName, importData);
	}

	@Override
	public MetadataQueryMonitorWrapper exportMetadata(String modelName, boolean copyMetadataAsString, boolean copyAsQuery) {
		// The wrapper returned here is the same type importMetadata accepts, and both calls are
		// handled by the inner engine.
		return graphEngine.exportMetadata(modelName, copyMetadataAsString, copyAsQuery);
	}

	@Override
	public void copyQueries(String sourceModelName, String destinationModelName) {
		// Copying between two models is left entirely to the inner engine, including the case
		// where source and destination names are equal or a model is missing.
		graphEngine.copyQueries(sourceModelName, destinationModelName);
	}

	@Override
	public void copyMonitors(String sourceModelName, String destinationModelName) {
		graphEngine.copyMonitors(sourceModelName, destinationModelName);
	}

	@Override
	public void setGraphMetadataManagerFactory(GraphMetadataManagerFactory graphMetadataManagerFactory) {
		// The setters that follow inject collaborators into the inner engine only; the decorator
		// keeps no copy, so the matching getters read back whatever the inner engine holds.
		graphEngine.setGraphMetadataManagerFactory(graphMetadataManagerFactory);
	}

	@Override
	public void setDataSourceManager(DataSourceManager dsManager) {
		graphEngine.setDataSourceManager(dsManager);
	}

	@Override
	public void setEventMonitorManager(EventMonitorManager eventMonitorManager) {
		graphEngine.setEventMonitorManager(eventMonitorManager);
	}

	@Override
	public void setEntityProfileReportSettingsProvider(
			EntityProfileReportSettingsProvider entityProfileReportSettingsProvider) {
		graphEngine.setEntityProfileReportSettingsProvider(entityProfileReportSettingsProvider);

	}

	@Override
	public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
		graphEngine.setProductSecurityManager(productSecurityManager);

	}

	@Override
	public void setModelSecurity(GraphSecurity dcgSecurity) {
		graphEngine.setModelSecurity(dcgSecurity);
	}

	@Override
	public GraphSecurity getModelSecurity() {
		// Reads back from the inner engine, so it reflects whatever setModelSecurity passed down.
		return graphEngine.getModelSecurity();
	}


	@Override
	public void setModelMetadataSecurity(GraphSecurity dcgSecurity) {
		// Kept apart from setModelSecurity: the inner engine receives the two GraphSecurity
		// objects through different calls, and this class forwards no getter for this one.
		graphEngine.setModelMetadataSecurity(dcgSecurity);
	}

	@Override
	public void setNamedQueryProvider(NamedQueryProvider namedQueryProvider) {
		graphEngine.setNamedQueryProvider(namedQueryProvider);
	}

	@Override
	public void setVisualQueryProvider(VisualQueryProvider visualQueryProvider) {
		graphEngine.setVisualQueryProvider(visualQueryProvider);
	}

	@Override
	public void setProductEventManager(ProductEventManager productEventManager) {
		graphEngine.setProductEventManager(productEventManager);

	}

	@Override
	public void setPlatformInfo(PlatformInfo platformInfo) {
		graphEngine.setPlatformInfo(platformInfo);
	}

	@Override
	public void setEntityCacheFactory(EntityCacheFactory entityCacheFactory) {
		graphEngine.setEntityCacheFactory(entityCacheFactory);
	}

	@Override
	public void setLockFactory(AutoDestroyingLockFactory lockFactory) {
		graphEngine.setLockFactory(lockFactory);
	}

	@Override
	public void setGraphEngineSettingsManager(GraphEngineSettingsManager graphEngineSettingsManager) {
		graphEngine.setGraphEngineSettingsManager(graphEngineSettingsManager);
	}

	@Override
	public void setPlatformSettingManager(SettingManager platformSettingManager) {
		graphEngine.setPlatformSettingManager(platformSettingManager);
	}

	@Override
	public GraphAuditEventManager getGraphAuditEventManager() {
		// Returns what setGraphAuditEventManager last passed to the inner engine.
		return graphEngine.getGraphAuditEventManager();
	}

	@Override
	public void setGraphAuditEventManager(GraphAuditEventManager graphAuditEventManager) {
		graphEngine.setGraphAuditEventManager(graphAuditEventManager);
	}

	@Override
	public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
		graphEngine.setDataSourceFactory(dataSourceFactory);
	}

	@Override
	public void setDataSourceReaderFactory(DataSourceReaderFactory dataSourceReaderFactory) {
		graphEngine.setDataSourceReaderFactory(dataSourceReaderFactory);
	}

	@Override
	public void setAuditLogger(AuditLogger auditLogger) {
		graphEngine.setAuditLogger(auditLogger);
	}

	@Override
	public void setAuditQuerySearch(AuditQuerySearch auditQuerySearch) {
		graphEngine.setAuditQuerySearch(auditQuerySearch);
	}

	@Override
	public void setImpermanent(boolean b) {
		// The flag is passed straight on; the decorator keeps no copy of its own.
		graphEngine.setImpermanent(b);
	}

	@Override
	public void setGraphCounterManager(GraphCounterManager graphCounterManager) {
		graphEngine.setGraphCounterManager(graphCounterManager);

	}

	@Override
	public void setHttpClientFactory(HttpClientFactory httpClientFactory) {
		graphEngine.setHttpClientFactory(httpClientFactory);
	}

	@Override
	public void setCacheProvider(CacheProvider cacheProvider) {
		graphEngine.setCacheProvider(cacheProvider);

	}

	@Override
	public GraphCounterManager getGraphCounterManager() {
		// Reads back what setGraphCounterManager passed to the inner engine.
		return graphEngine.getGraphCounterManager();
	}

	@Override
	public String getPlatformInstanceIdentifier() {
		return graphEngine.getPlatformInstanceIdentifier();
	}

	@Override
	public String getServerIp() {
		return graphEngine.getServerIp();
	}

	@Override
	public String getSpectrumHttpPort() {
		return graphEngine.getSpectrumHttpPort();
	}

	@Override
	public boolean isUseLocalLockFactory() {
		return graphEngine.isUseLocalLockFactory();
	}

	@Override
	public boolean graphExists(String modelName) {
		return graphEngine.graphExists(modelName);
	}

	@Override
	public boolean recentlyOpened(String modelName) {
		return graphEngine.recentlyOpened(modelName);
	}

	@Override
	public void clearRecentlyOpened(String modelName) {
		graphEngine.clearRecentlyOpened(modelName);
	}

	@Override
	public boolean requiresUpgrade(String modelName) {
		return graphEngine.requiresUpgrade(modelName);
	}

	@Override
	public BatchTxGraph borrowGraph(String modelName, boolean forWrite, boolean upgradeRequired, AccessMode accessMode) {
		// Arguments pass through in the same order. Borrow and return both reach the same inner
		// engine, so a graph borrowed through a decorator can be handed back through it.
		return graphEngine.borrowGraph(modelName, forWrite, upgradeRequired, accessMode);
	}

	@Override
	public void returnGraph(Graph graph) {
		graphEngine.returnGraph(graph);
	}

	@Override
	public void returnAndStopGraph(Graph graph) {
		// A GraphException from the inner engine is rethrown wrapped in a RuntimeException with
		// the original as its cause, so callers see an unchecked exception; any other exception
		// passes through untouched.
		try {
			graphEngine.returnAndStopGraph(graph);
		} catch (GraphException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Collection<Graph> listGraphs() {
		return graphEngine.listGraphs();
	}

	@Override
	public Collection<String> listGraphNames() {
		return graphEngine.listGraphNames();
	}

	@Override
	public Collection<GraphCounts> listGraphsWithCounts() {
		return graphEngine.listGraphsWithCounts();
	}

	@Override
	public GraphMetadata getDetailedMetadata(String modelName, boolean includeSize) {
		return graphEngine.getDetailedMetadata(modelName, includeSize);
	}

	@Override
	public GraphMetadataManager getGraphMetadataManager(String modelName) {
		return graphEngine.getGraphMetadataManager(modelName);
	}

	@Override
	public String getGraphSummary(Graph graph) {
		return graphEngine.getGraphSummary(graph);
	}

	@Override
	public void getModelResource(OutputStream outputStream, String modelName, String path) {
		// The inner engine writes the resource into the caller's stream; the stream is not closed
		// here.
		graphEngine.getModelResource(outputStream, modelName, path);
	}

	@Override
	public void finishModelEvent(String modelName, String eventType, String spectrumHttpPort, String message) {
		graphEngine.finishModelEvent(modelName, eventType, spectrumHttpPort, message);

	}

	@Override
	public void backupGraph(String modelName) {
		// Each backup, restore, listing and delete overload forwards to the inner overload with
		// the same parameters. The decorator fills in no defaults for the shorter forms, so their
		// defaults are whatever the inner engine uses.
		graphEngine.backupGraph(modelName);
	}

	@Override
	public void backupGraph(String modelName, boolean createIfNotExists, String backupName) {
		graphEngine.backupGraph(modelName, createIfNotExists, backupName);
	}

	@Override
	public Map<String, String> backupAllGraphs() {
		// The map is returned as the inner engine produced it.
		return graphEngine.backupAllGraphs();
	}

	@Override
	public Map<String, String> backupAllGraphs(boolean createIfNotExists, String backupName) {
		return graphEngine.backupAllGraphs(createIfNotExists, backupName);
	}

	@Override
	public Collection<String> listAvailableBackups() {
		return graphEngine.listAvailableBackups();
	}

	@Override
	public Collection<String> listAvailableBackups(String backupPath) {
		return graphEngine.listAvailableBackups(backupPath);
	}

	@Override
	public boolean isBackupConsistent(String backupPath) {
		return graphEngine.isBackupConsistent(backupPath);
	}

	@Override
	public boolean isBackupConsistent(String backupPath, String backupName) {
		return graphEngine.isBackupConsistent(backupPath, backupName);
	}

	@Override
	public void deleteModelBackup(String modelName) {
		graphEngine.deleteModelBackup(modelName);
	}

	@Override
	public void deleteModelBackup(String modelName, String backupName) {
		graphEngine.deleteModelBackup(modelName, backupName);
	}

	@Override
	public void restoreGraph(String modelName, boolean force) {
		graphEngine.restoreGraph(modelName, force);
	}

	@Override
	public void restoreGraph(String modelName, boolean force, String backupName) {
		graphEngine.restoreGraph(modelName, force, backupName);
	}

	@Override
	public void addGraphLifeCycleListener(GraphLifeCycleListener graphLifeCycleListener) {
		// Listeners are registered on the inner engine, so removing one must go through a chain
		// that ends at that same engine.
		graphEngine.addGraphLifeCycleListener(graphLifeCycleListener);
	}

	@Override
	public void removeGraphLifeCycleListener(GraphLifeCycleListener graphLifeCycleListener) {
		graphEngine.removeGraphLifeCycleListener(graphLifeCycleListener);
	}

	@Override
	public void deleteGraph(String modelName) {
		graphEngine.deleteGraph(modelName);
	}

	@Override
	public void clearGraph(String modelName) {
		graphEngine.clearGraph(modelName);
	}

	@Override
	public void createModelFrom(String modelName, String sourcePath, boolean initFlagsOnSource, boolean initFlagsinTarget) {
		graphEngine.createModelFrom(modelName, sourcePath, initFlagsOnSource, initFlagsinTarget);
	}

	@Override
	public void cloneGraph(String fromModelName, String toModelName, boolean startOnToNew, boolean startOnFromExisting) {
		graphEngine.cloneGraph(fromModelName, toModelName, startOnToNew, startOnFromExisting);
	}

	@Override
	public void createSecurityEntities(String modelName) {
		graphEngine.createSecurityEntities(modelName);
	}

	@Override
	public void start() {
		// This class adds no checks on the order of start, stop and other calls.
		graphEngine.start();
	}

	@Override
	public void stop() {
		graphEngine.stop();
	}
}
