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

/**
 * The GraphEngine manages the graphs: it lends them out, lists, backs up, restores, clones and
 * deletes them.
 *
 */
public interface GraphEngine extends Returnable {

   /**
    * Reindexes each named model and returns one status per model.
    */
   public Collection<ReindexStatus> reindexModels(Collection<String> modelNames);

   /**
    * Import metadata into the model
    *
    * @param modelName Name of the model to import the query
    * @param metadata {@link MetadataQueryMonitorWrapper} containing the metadata
    */
   public void importMetadata(String modelName, MetadataQueryMonitorWrapper metadata);

   /**
    * Exports metadata stored in a model.
    *
    * @param modelName Name of the model to export the queries
    * @param exportToStream Should the metadata be exported to stream?
    * @param exportMonitorQueries Should the monitor queries be exported?
    * @return {@link MetadataQueryMonitorWrapper} metadata
    */
   public MetadataQueryMonitorWrapper exportMetadata(String modelName, boolean exportToStream, boolean exportMonitorQueries);

   /**
    * @param sourceModelName name of the source model to copy queries from
    * @param targetModelName name of the target model to copy queries to
    */
   public void copyQueries(String sourceModelName, String targetModelName);

   /**
    * @param sourceModelName name of the source model to copy monitors from
    * @param targetModelName name of the target model to copy monitors to
    */

   public void copyMonitors(String sourceModelName, String targetModelName);

   /**
    * Sets the factory used to build per-model metadata managers.
    */
   public void setGraphMetadataManagerFactory(GraphMetadataManagerFactory rc);

   /**
    * Set data source manager
    *
    * @param dataSourceManager
    */
   public void setDataSourceManager(DataSourceManager dataSourceManager);

   /**
    * Set event monitor manager
    *
    * @param eventMonitorManager
    */
   public void setEventMonitorManager(EventMonitorManager eventMonitorManager);

   /**
    * Sets the Entity Profile Report Settings Provider
    *
    * @param settingsProvider
    */
   public void setEntityProfileReportSettingsProvider(EntityProfileReportSettingsProvider settingsProvider);

   /**
    * Set Product Security Manager
    *
    * @param securityManagerProvider
    */
   public void setProductSecurityManager(ProductSecurityManager securityManagerProvider);

   /**
    * Security applied to model data; setModelMetadataSecurity sets a separate provider for model
    * metadata.
    */
   public void setModelSecurity(GraphSecurity securityProvider);

   public GraphSecurity getModelSecurity();

   public void setModelMetadataSecurity(GraphSecurity securityProvider);

   /**
    * Sets the named query provider
    *
    * @param namedQueryProvider
    */
   public void setNamedQueryProvider(NamedQueryProvider namedQueryProvider);

   public void setVisualQueryProvider(VisualQueryProvider visualQueryProvider);

   /**
    * Set the product event manager
    *
    * @param productEventManager
    */
   public void setProductEventManager(ProductEventManager productEventManager);

   /**
    * Set the platform info
    *
    * @param platformInfo
    */
   public void setPlatformInfo(PlatformInfo platformInfo);

   /**
    * Set the entity cache
    *
    * @param entityCacheFactory
    */
   public void setEntityCacheFactory(EntityCacheFactory entityCacheFactory);

   /**
    * Sets the factory providing locks for metadata update scenarios.
    */
   public void setLockFactory(AutoDestroyingLockFactory lockFactory);

   /**
    * Returns the manager used to audit graph changes, as set through setGraphAuditEventManager.
    */
   public GraphAuditEventManager getGraphAuditEventManager();

   /**
    * Sets the event manager used to audit graph changes
    *
    * @param eventManager
    */
   public void setGraphAuditEventManager(GraphAuditEventManager eventManager);

   public void setDataSourceFactory(DataSourceFactory dataSourceFactory);

   /**
    * Sets the DataSourceReaderFactory
    *
    * @param dbReaderFactory
    */
   public void setDataSourceReaderFactory(DataSourceReaderFactory dbReaderFactory);

   public void setAuditLogger(AuditLogger auditLogger);

   public void setAuditQuerySearch(AuditQuerySearch auditQuerySearch);

   /**
    * Marks the engine as impermanent.
    */
   public void setImpermanent(boolean isImpermanent);

   public void setGraphCounterManager(GraphCounterManager graphCounterManager);

   public void setHttpClientFactory(HttpClientFactory httpClientFactory);

   /**
    * Set Cache Provider
    *
    * @param cacheProvider
    */
   public void setCacheProvider(CacheProvider cacheProvider);

   public GraphCounterManager getGraphCounterManager();

   public String getPlatformInstanceIdentifier();

   public String getServerIp();

   public String getSpectrumHttpPort();

   public boolean isUseLocalLockFactory();

   /**
    * Check to see if a graph exists
    *
    * @param modelName
    */
   public boolean graphExists(String modelName);

   /**
    * Returns true if the graph was recently opened.
    *
    * @param modelName
    */
   public boolean recentlyOpened(String modelName);

   /**
    * Clears the recently opened flag for the given modelName
    *
    * @param modelName
    */
   public void clearRecentlyOpened(String modelName);

   /**
    * Returns true if the named model requires an upgrade.
    *
    * @param modelName
    * @return true if the model requires an upgrade, else false
    */
   public boolean requiresUpgrade(String modelName);

   /**
    * Potentially creates a graph if it does not exist.
    *
    * @param modelName the name of the model to borrow
    * @param create Should the graph be created if it doesn't exist
    * @param fast Should the graph be created without waiting or locks
    * @param access access mode
    * @return the graph
    */
   public BatchTxGraph borrowGraph(String modelName, boolean create, boolean fast, AccessMode access);

   /**
    * Returns a graph and stops it.
    *
    * @param graph the graph to be returned
    */
   public void returnAndStopGraph(Graph graph);

   /**
    * List all available graphs (list of {@link Graph} objects.
    *
    * @return {@link Graph} available.
    */
   public Collection<Graph> listGraphs();

   /**
    * List all available graphs
    *
    * @return names of graphs available
    */
   public Collection<String> listGraphNames();

   /**
    * List all available graphs with counts.
    *
    * @return counts of the graphs available
    */
   public Collection<GraphCounts> listGraphsWithCounts();

   /**
    * Gets all the counts : nodes and edges for a graph
    *
    * @param modelName Specify the model name
    * @return returns the detailed information of all the nodes types and the edges types of the graph
    */
   public GraphMetadata getDetailedMetadata(String modelName, boolean fullDetails);

   /**
    * Returns the metadata manager associated with the model
    *
    * @param modelName the name of the model whose metadata is to be obtained
    * @return the metadata manager
    */
   public GraphMetadataManager getGraphMetadataManager(String modelName);

   /**
    * Returns a text summarizing the given graph.
    */
   public String getGraphSummary(Graph graph);

   /**
    * Writes the named resource file of the model to the given stream.
    */
   public void getModelResource(OutputStream out, String filename, String modelName);

   /**
    * Marks the named event of the model as finished.
    */
   public void finishModelEvent(String modelName, String eventType, String eventHandle, String eventName);

   /**
    * Backs up the graph.
    * See {@link GraphEngine#backupGraph(String, boolean, String)}
    * 
    * @param modelName - the name of the model
    */
   public void backupGraph(String modelName);

   /**
    * Backs up the graph.
    * 
    * @param modelName
    * @param init - whether this backup is used for initialization.
    * @param zipName - if non-null, the name that will be used for the resulting zip file.
    */
   public void backupGraph(String modelName, boolean init, String zipName);

   /**
    * Verify that this backup exists and all .lock files are removed by the end of the backup process.
    * 
    * @param zipName the full path to this backup
    * @return whether the backup is consistent
    */
   public boolean isBackupConsistent(String zipName);

   /**
    * Verify that this backup exists and all .lock files are removed by the end of the backup process.
    * 
    * @param zipName the full path to this backup
    * @return whether the backup is consistent
    */
   public boolean isBackupConsistent(String zipName, String modelName);

   /**
    * Backs up every graph and returns a map keyed by model name.
    */
   public Map<String, String> backupAllGraphs();

   /**
    *
    * @param init True if this is called by startup in IS mode
    * @param zipName If not null, the name of the active backup so that zip file is not created again
    */
   public Map<String, String> backupAllGraphs(boolean init, String zipName);

   /**
    * Lists the backups on hand; the overload narrows them to one model.
    */
   public Collection<String> listAvailableBackups();

   public Collection<String> listAvailableBackups(String modelName);

   public void deleteModelBackup(String modelName);

   /**
    * Deletes one named backup of the model, where the single-argument form does not name a zip.
    */
   public void deleteModelBackup(String modelName, String zipName);

   public void restoreGraph(String modelName, boolean init);

   /**
    * Restores the model, from the named zip when one is given.
    */
   public void restoreGraph(String modelName, boolean init, String zipName);

   public void addGraphLifeCycleListener(GraphLifeCycleListener listener);

   public void removeGraphLifeCycleListener(GraphLifeCycleListener listener);

   public void setGraphEngineSettingsManager(GraphEngineSettingsManager settingsMgr);

   public void setPlatformSettingManager(SettingManager platformSettingManager);

   void deleteGraph(String modelName);

   void clearGraph(String modelName);

   /**
    * Makes a new model from a source model, optionally copying its data and its security.
    */
   void createModelFrom(String newModelName, String sourceModelName, boolean copyData, boolean copySecurity);

   /**
    * Copies a graph under a new name, optionally carrying over its saved queries and event
    * monitors.
    */
   void cloneGraph(String sourceModelName, String newModelName, boolean copyQueries, boolean copyEventMonitors);

   /**
    * Creates the security entities for the named model.
    */
   void createSecurityEntities(String modelName);

   public void start();

   public void stop();

   enum AccessMode {
      /**
       * Modes a graph can be borrowed under; permitsSharedWrite, permitsRead and isReadOnly each
       * test against fixed constants, so a new mode must be checked against all three.
       */
      NULL, READ_ONLY, SHARED_WRITE, LOCK_WRITE, INITIAL_LOAD, STOP, CLONE;

      /**
       * READ_ONLY counts as permitting shared write, so a read-only borrower can coexist with
       * shared writers; only LOCK_WRITE, INITIAL_LOAD, STOP, CLONE and NULL return false here.
       */
      public boolean permitsSharedWrite(){
         return this.equals(READ_ONLY) || this.equals(SHARED_WRITE);
      }
      public boolean permitsRead(){
         // Everything except INITIAL_LOAD, STOP and CLONE permits reads, including NULL and
         // LOCK_WRITE; adding a new constant makes it readable unless it is listed here.
         return this!=INITIAL_LOAD && this!=STOP && this!=CLONE;
      }
      /**
       * Only READ_ONLY is read-only; SHARED_WRITE and LOCK_WRITE both permit writes even though
       * SHARED_WRITE also passes permitsSharedWrite.
       */
      public boolean isReadOnly(){
         return this.equals(READ_ONLY);
      }
   }
}
