package com.g1.dcg.graph;

import com.g1.dcg.graph.algo.BetweennessOptions;
import com.g1.dcg.graph.algo.ClosenessOptions;
import com.g1.dcg.graph.algo.DegreeOptions;
import com.g1.dcg.graph.algo.EigenvectorOptions;
import com.g1.dcg.graph.audit.LogEntry;
import com.g1.dcg.graph.datafederation.TableField;
import com.g1.dcg.graph.history.ChangeEvent;
import com.g1.dcg.graph.history.EdgeChange;
import com.g1.dcg.graph.history.NodeChange;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.monitor.EventMonitor;
import com.g1.dcg.graph.monitor.MonitorPermissions;
import com.g1.dcg.graph.neo4j.util.ReindexStatus;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperations;
import com.g1.dcg.graph.query.NamedQueryEntity;
import com.g1.dcg.graph.query.QueryPermissions;
import com.g1.dcg.graph.query.model.QueryGraphSettingsModel;
import com.g1.dcg.graph.query.model.QueryModel;
import com.g1.dcg.graph.report.PersistentEntityProfileReportSettings;
import com.g1.dcg.graph.theme.ThemePermissions;
import com.g1.dcg.graph.tinkerpop.expression.operator.Operator;
import com.g1.dcg.graph.visualquery.PatternQueryModel;
import com.g1.dcg.graph.visualquery.VisualQueryEntity;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.api.remoting.RemoteManagerMethod;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.jws.WebMethod;

/**
 * Provides methods for working with graphs.
 */
@RemoteManager(beanName = "NA.graphManager", nodeType = NodeFilter.Runtime, destinationType = MessageType.PointToPoint, async = false)
public interface GraphProvider
{
    /**
     * Re-indexes the models.
     * @param models The name of models to re-index.
     * @return A collection of ReindexStatus objects.
     */
    Collection<ReindexStatus> reindexModels(Collection<String> models);

    /**
     * Imports the graph metadata.
     * @param modelName The name of the model to import.
     * @param metadataWrapper The metadata, queries and monitors to import.
     */
    void importMetadata(String modelName, MetadataQueryMonitorWrapper metadataWrapper);

    /**
     * Exports the graph metadata.
     * @param modelName The name of the model to export.
     * @param includeQueries Whether the queries are exported.
     * @param monitors Whether the monitors are exported.
     * @return The exported metadata, queries and monitors.
     */
    MetadataQueryMonitorWrapper exportMetadata(String modelName, boolean includeQueries, boolean monitors);

    /**
     * Copies the queries for a graph to another graph.
     * @param sourceGraphName The graph name (e.g., "db", "db1", etc...).
     * @param targetGraphName The name of the target graph.
     */
    void copyQueries(String sourceGraphName, String targetGraphName);

    /**
     * Copies the monitors for a graph to another graph.
     * @param sourceGraphName The graph name (e.g., "db", "db1", etc...).
     * @param targetGraphName The name of the target graph.
     */
    void copyMonitors(String sourceGraphName, String targetGraphName);

    /**
     * Create an empty graph.
     * @param sourceGraphName The graph name (e.g., "db", "db1", etc...).
     */
    void createGraph(String sourceGraphName);

    /**
     * Create a graph from a backup.
     * @param sourceGraphName The graph name used for the backup.
     * @param targetGraphName The target graph name (e.g., "db", "db1", etc...).
     * @param validateBackup If true, this will validate the backup hash.
     * @param restoreFromBackup If true, restores from backup. Else, restores from distributed nodes.
     */
    void createGraphFrom(String sourceGraphName, String targetGraphName, boolean validateBackup,
        boolean restoreFromBackup);

    /**
     * Create a graph from a backup.
     * @param sourceGraphName The graph name used for the backup.
     * @param targetGraphName The target graph name (e.g., "db", "db1", etc...).
     * @param validateBackup If true, this will validate the backup hash.
     * @param restoreFromBackup If true, restores from backup. Else, restores from distributed nodes.
     */
    @RemoteManagerMethod(async = true)
    void cloneGraphFrom(String sourceGraphName, String targetGraphName, boolean validateBackup,
                        boolean restoreFromBackup);

    /**
     * Saves the graph.
     * @param modelName The name of the model to save.
     */
    @RemoteManagerMethod(async = true)
    void backupGraph(String modelName);

    /**
     * Saves the graph into the given backup name and location
     * @param modelName The name of the model to save.
     * @param isRelative if true, the name is relative, so it uses base backup location.<br>
     *                   if false, the name is absolute, so it uses it as is.
     * @param backupName is where to save the backup, relative to this input flag, see isRelative
     */
    @RemoteManagerMethod(async = true)
    void backupGraph(String modelName, boolean isRelative, String backupName);

    /**
     * Backs up all the graphs.
     * @return A map from the model name to a string indicating success or failure.
     */
    @RemoteManagerMethod(async = true)
    Map<String, String> backupAllGraphs();

    /**
     * Backs up all the graphs into the location, relative or absolute.
     * @param isRelative if true, the name is relative, so it uses base backup location.<br>
     *                   if false, the name is absolute, so it uses it as is.
     * @param pathName is where to save the backup, relative to this input flag, see isRelative
     * @return A map from the model name to a string indicating success or failure.
     */
    @RemoteManagerMethod(async = true)
    Map<String, String> backupAllGraphs(boolean isRelative, String pathName);

    /**
     * This lists the available backup files
     * @return a Collection of backup names.
     */
    Collection<String> listAvailableBackups();

    /**
     * This lists the available backup files
     * @param modelName list backups for a specific model
     * @return a Collection of backup names.
     */
    Collection<String> listAvailableBackups(String modelName);

    /**
     * Attempts to validate a backup.
     * @param modelName The model or graph name.
     * @return <code>true</code> if backup is consistent
     */
    boolean isBackupConsistent(String modelName);

    /**
     * Attempts to validate a backup.
     * @param modelName The model or graph name.
     * @param backupName The name of the backup.
     * @return <code>true</code> if backup is consistent
     */
    boolean isBackupConsistent(String modelName, String backupName);

    /**
     * Deletes the backups of the model.
     * @param modelName The model or graph name.
     */
    void deleteModelBackup(String modelName);

    /**
     * Deletes the backup of the model.
     * @param modelName The model or graph name.
     * @param backupName The name of the backup.
     */
    void deleteModelBackup(String modelName, String backupName);

    /**
     * Restore a graph based on the most recent backup.
     * @param modelName The model or graph name.
     * @param validate If true, the backup's hash will be checked.
     */
    @RemoteManagerMethod(async = true)
    void restoreGraph(String modelName, boolean validate);

    /**
     * Restore a graph based on a backup.
     * @param modelName The model or graph name.
     * @param validate If true, the backup's hash will be checked.
     * @param backupName If not null, specifies the backup file to use.
     */
    @RemoteManagerMethod(async = true)
    void restoreGraph(String modelName, boolean validate, String backupName);

    /**
     * Lists all known graphs.
     * @return A Collection of String objects.
     */
    Collection<String> listGraphs();

    /**
     * This lists all known graphs with stats.
     * @return Collection of {@link GraphCounts}
     */
    Collection<GraphCounts> listGraphsWithCounts();

    /**
     * Gets a theme.
     * @param themeName The name of the theme.
     * @return The string representation of the theme.
     */
    String getTheme(String themeName);

    /**
     * Saves a theme.
     * @param themeName The name of the theme.
     * @param themeString The string representation of the theme.
     */
    void saveTheme(String themeName, String themeString);

    /**
     * Deletes a theme.
     * @param themeName The name of the theme.
     */
    void deleteTheme(String themeName);

    /**
     * Lists all known themes.
     * @return A Collection of String objects.
     */
    Collection<String> listThemes();

    /**
     * Returns the permissions for theme management.
     * @return The theme permissions.
     */
    ThemePermissions getThemePermissions();

    /**
     * Lists all models with an active monitor.
     * @param userName The user for the query.
     * @return A Collection of String objects.
     */
    Collection<String> listMonitorNames(String userName);

    /**
     * Lists all models with an active monitor.
     * @return A Collection of EventMonitor objects.
     */
    Collection<EventMonitor> listMonitors(String modelName);

    /**
     * Returns a list of operators that can be used in monitors
     * @return A list of Operator objects
     */
    Collection<Operator> listMonitorOperators();

    /**
     * Returns a list of operators that can be used in conditions
     * @param isMonitor if use monitor or conditional operators
     * @return A list of Operator objects
     */
    Collection<Operator> listConditionalOperators(boolean isMonitor);

    /**
     * Gets the definition for a monitor.
     * @param userName The user for the query.
     * @param monitorName The name of the monitor.
     * @return An EventMonitor object.
     */
    EventMonitor getMonitor(String userName, String monitorName);

    /**
     * Saves a monitor with a name.
     * @param userName The user for the query.
     * @param monitor The monitor to save.
     */
    void saveMonitor(String userName, EventMonitor monitor);

    /**
     * Deletes an aggregating monitor with a name.
     * @param userName The user for the query.
     * @param monitorName The name of the monitor to delete.
     */
    void deleteMonitor(String userName, String monitorName);

    /**
     * Finds the status of an asynchronous job.
     * @param jobId The job identifier.
     * @return A GraphJobStatus object.
     */
    GraphJobStatus getJobStatus(String jobId);

    /**
     * Get the names for registered queries.
     * @param userName The user for the query.
     * @return A collection of query names as Strings.
     */
    Collection<String> listNamedQueryNames(String userName);

    /**
     * Returns the permissions for monitor management.
     * @param userName The user name.
     * @return The monitor permissions.
     */
    MonitorPermissions getMonitorPermissions(String userName);

    /**
     * Returns the permissions for query management.
     * @param userName The user name.
     * @return The query permissions.
     */
    QueryPermissions getQueryPermissions(String userName);

    /**
     * This will get a named query depending on the QueryPermissions.
     * @param userName The user name.
     * @param queryName The query name.
     * @return The query
     */
    String getNamedQuery(String userName, String queryName);

    /**
     * This will delete a named query depending on the QueryPermissions.
     * @param userName The user name.
     * @param queryName The query name.
     */
    void deleteNamedQuery(String userName, String queryName);

    /**
     * This will list all job statuses within the given dates.
     * @param startDate The start date of jobs to display
     * @param endDate The end date of jobs to display
     * @return Collection of {@link GraphJobStatus}
     */
    Collection<GraphJobStatus> listJobStatus(Date startDate, Date endDate);

    /**
     * Returns the contents of a model's graph.
     * @param modelName The model name for the query.
     * @return A String.
     */
    String getGraphString(String modelName);

    /**
     * This will get the entire model in {@link com.g1.dcg.graph.GraphFormat#GraphSON}
     * @param modelName The model name.
     * @param offset
     * @param maxItems
     * <p>For example, to retrieve nodes 511 through 550, specify offset: 510 maxItems: 40</p>
     * @return the String of the output
     */
    String getGraphSON(String modelName, long offset, long maxItems);

    /**
     * This will get the graph in {@link com.g1.dcg.graph.GraphFormat#GraphML}
     * @param modelName The model name for the query.
     * @param offset The offset into the graph to export. Zero-based.
     * @param maxItems The size of the graph to export.
     * @return The graph as GraphML.
     */
    String getGraphML(String modelName, long offset, long maxItems);

    /**
     * Saves the graph for a model in GraphML format to a file on the server.
     * @param modelName The model name.
     * @param fileName The file name.
     */
    void saveGraphMLToFile(String modelName, String fileName);

    /**
     * This will query the graph in {@link com.g1.dcg.graph.GraphFormat#GraphSON}
     * @param modelName The model name.
     * @param cypher The cypher query
     * @param includeEdgeObjects Include edges in the output
     * @param includeIds Include ids in the output
     * @param offset
     * @param maxItems
     * <p>For example, to retrieve nodes 511 through 550, specify offset: 510 maxItems: 40</p>
     * @return the String of the output
     */
    String queryGraphAsGraphSON(String modelName, String cypher, boolean includeEdgeObjects, boolean includeIds, long offset, long maxItems);

    /**
     * This will query the graph in {@link com.g1.dcg.graph.GraphFormat#GraphML}
     * @param modelName The model name.
     * @param cypher The cypher query
     * @param includeEdgeObjects Include edges in the output
     * @param includeIds Include ids in the output
     * @param offset
     * @param maxItems
     * <p>For example, to retrieve nodes 511 through 550, specify offset: 510 maxItems: 40</p>
     * @return the String of the output
     */
    String queryGraphAsGraphML(String modelName, String cypher, boolean includeEdgeObjects, boolean includeIds, long offset, long maxItems);

    /**
     * This will query the graph in {@link com.g1.dcg.graph.GraphFormat#StringArray} format
     * @param modelName The model name.
     * @param cypher The cypher query
     * @param includeEdgeObjects Include edges in the output
     * @param includeIds Include ids in the output
     * @param offset The offset into the results.
     * <p>For example, to retrieve nodes 511 through 550, specify offset: 510 maxItems: 40</p>
     * @param maxItems The maximum number of nodes and edges to export.
     * @return the String of the output
     */
    String[] queryGraphAsStringArray(String modelName, String cypher, boolean includeEdgeObjects, boolean includeIds, long offset, long maxItems);

    /**
     * This will signal the end of the event
     * @param modelName The model name.
     * @param monitorCategory The monitor category.
     * @param statusCategory The status category.
     * @param userName The user name.
     */
    void finishModelEvent(String modelName, String monitorCategory, String statusCategory, String userName);

    /**
     * This will parse an ANTLR rule query
     * @param ruleSet The rules
     * @return the String of the output
     */
    String parseRuleQuery(String ruleSet);

    /**
     * This method will directly update one or more properties for a node or edge type.
     * @param modelName The model name.
     * @param list The property operations to apply.
     */
    void updateProperties(String modelName, Collection<PropertyOperations> list);

    /**
     * Updates a "virtual" node with extra data.
     * @param modelName The model name.
     * @param virtualNodeType The node type.
     * @param queryName The query name used to create the node.
     * @param extraData The opaque data object for the node.
     */
    void updateNodeExtraData(String modelName, String virtualNodeType, String queryName, Object extraData);

    /**
     * Updates a "virtual" edge with extra data.
     * @param modelName The model name.
     * @param virtualEdgeType The edge type.
     * @param queryName The query name used to create the edge.
     * @param extraData The opaque data object for the edge.
     */
    void updateEdgeExtraData(String modelName, String virtualEdgeType, String queryName, Object extraData);

    /**
     * Calculates eigenvectors for all nodes (or edges) and adds each value to the node (or edge) properties.
     * @param modelName The model name.
     * @param options EigenvectorOptions with input for the algorithm
     * @return Returns the status of the operation.
     */
    String runEigenvector(String modelName, EigenvectorOptions options);

    /**
     * Calculates closeness for all nodes (or edges) and adds each value to the node (or edge) properties.
     * @param modelName The model name.
     * @param options ClosenessOptions with input for the algorithm
     * @return Returns the status of the operation.
     */
    String runCloseness(String modelName, ClosenessOptions options);

    /**
     * Calculates betweenness for all nodes (or edges) and adds each value to the node (or edge) properties.
     * @param modelName The model name.
     * @param options BetweennessOptions with input for the algorithm
     * @return Returns the status of the operation.
     */
    String runBetweenness(String modelName, BetweennessOptions options);

    /**
     * Calculates degree for all nodes (or edges) and adds each value to the node (or edge) properties.
     * @param modelName The model name.
     * @param options DegreeOptions with input for the algorithm
     * @return Returns the status of the operation.
     */
    String runDegree(String modelName, DegreeOptions options);

    /**
     * Calculates eigenvectors for a sub-graph of nodes and edges.
     * @param nodes Nodes as node identifiers.
     * @param edges Edges as edge identifiers.
     * @param options EigenvectorOptions with input for the algorithm
     * @return Returns nodes in a list.
     */
    Collection<NodeIdentifier> getEigenvector(Collection<NodeIdentifier> nodes,
        Collection<EdgeIdentifier> edges, EigenvectorOptions options);

    /**
     * Calculates closeness for a sub-graph of nodes and edges.
     * @param nodes Nodes as node identifiers.
     * @param edges Edges as edge identifiers.
     * @param options ClosenessOptions with input for the algorithm
     * @return Returns nodes in a list.
     */
    Collection<NodeIdentifier> getCloseness(Collection<NodeIdentifier> nodes,
        Collection<EdgeIdentifier> edges, ClosenessOptions options);

    /**
     * Calculates betweenness for a sub-graph of nodes and edges.
     * @param nodes Nodes as node identifiers.
     * @param edges Edges as edge identifiers.
     * @param options BetweennessOptions with input for the algorithm
     * @return Returns nodes as a list.
     */
    Collection<NodeIdentifier> getBetweenness(Collection<NodeIdentifier> nodes,
        Collection<EdgeIdentifier> edges, BetweennessOptions options);

    /**
     * This will return the audit log
     * @param modelName The model name.
     * @param offset
     * @param limit
     * @param startDate
     * @param endDate
     * @return The audit log
     */
    List<LogEntry> getGraphAuditLogEntryHistory(String modelName, int offset, int limit, Date startDate, Date endDate) throws Exception;

    /**
     * This will return the audit log for graph metadata
     * @param modelName The model name.
     * @param offset
     * @param limit
     * @param startDate
     * @param endDate
     * @return The audit log
     */
    public List<LogEntry> getGraphMetadataAuditLogEntryHistory(String modelName, int offset, int limit, Date startDate, Date endDate) throws Exception;

    /**
     * This will return the graph audit log history count
     * @param modelName The model name.
     * @return The number of elements in the audit log
     */
    long getGraphAuditLogEntryHistoryCount(String modelName, Date startDate, Date endDate) throws Exception;

    /**
     * This will return the graph metadata audit log history count
     * @param modelName The model name.
     * @return The number of elements in the audit log
     */
    long getGraphMetadataAuditLogEntryHistoryCount(String modelName, Date startDate, Date endDate) throws Exception;

    /**
     * This will return the auditing status
     * @return The auditing status
     */
    int getAuditingStatus();

    /**
     * This will return a list of changes for the given node
     * @param modelName The model name
     * @param stpId The stpId of the node
     * @return List of {@link com.g1.dcg.graph.history.NodeChange}
     */
    List<NodeChange> getNodeChanges(String modelName, String stpId);

    /**
     * This will return a list of changes for the given edge
     * @param modelName The model name
     * @param edgeType The type of the edge
     * @param sourceStpId The stpId of the source node
     * @param targetostpId The stpId of the target node
     * @param edgeName The name of the edge
     * @return List of {@link com.g1.dcg.graph.history.EdgeChange}
     */
    List<EdgeChange> getEdgeChanges(String modelName, String edgeType, String sourceStpId, String targetostpId, String edgeName);

    /**
     * This will remove a property for all edges of a specific type.
     * @param modelName The model name.
     * @param edgeType The type of the edge
     * @param propertyName The name of the property to remove
     * @param removeFromPropertyOrder
     * @return A log message
     */
    String deleteEdgeProperty(String modelName, String edgeType, String propertyName, String sourceStpId,
        String targetstpId, boolean removeFromPropertyOrder);

    /**
     * This will rename a property for all edges of a specific type.
     * @param modelName The model name.
     * @param edgeType The type of the edge
     * @param oldPropertyName
     * @param newPropertyName
     * @param removeFromPropertyOrder
     * @return A log message
     */
    String renameEdgeProperty(String modelName, String edgeType, String oldPropertyName, String newPropertyName,
        String sourceStpId, String targetstpId, boolean removeFromPropertyOrder);

    /**
     * This will rename a node type.
     * @param modelName The model name.
     * @param oldNodeType
     * @param newNodeType
     * @param removeFromKeyTypes
     * @return A log message
     */
    String renameNodeType(String modelName, String oldNodeType, String newNodeType, boolean removeFromKeyTypes);

    /**
     * This will rename an edge type.
     * @param modelName The model name.
     * @param oldEdgeType
     * @param newEdgeType
     * @param removeFromKeyTypes
     * @return A log message
     */
    String renameEdgeType(String modelName, String oldEdgeType, String sourceType, String targetType,
        String newEdgeType, boolean removeFromKeyTypes);

    /**
     * This will list all datasources
     * @return list of datasources
     */
    public List<String> listDataSources();

    /**
     * This will list the schemas of the datasource
     * @param DataSourceName name of the datasource to list schemas of
     * @return list of schemas
     */
    public List<String> listDataSourceSchemas(String DataSourceName);

    /**
     * This will list the tables of the schema
     * @param DataSourceName name of the datasource to list schemas of
     * @param schemaName name of the schema to list tables of
     * @return list of tables
     */
    public List<String> listDataSourceSchemaTables(String DataSourceName, String schemaName);

    /**
     * This will list the fields of the table
     * @param DataSourceName name of the datasource
     * @param tableName name of the table to list fields of
     * @return list of fields
     */
    public List<TableField> listDataSourceTableFields(String DataSourceName, String tableName);

    /**
     * Returns suggestions for the query.
     *
     * @param modelName
     * @param nodeType
     * @param property
     * @param searchTerms
     * @param sort
     * @param limit
     */
    Collection<String> getSuggestions(String modelName, String nodeType, String property,
        List<String> searchTerms, long limit, int sort);

    /**
     * Returns suggestions for the query.
     *
     * @param modelName
     * @param nodeType
     * @param property
     * @param searchTerms
     * @param sort
     * @param limit
     */
    public DataMap getSuggestionsAsNodeMap(String modelName, String nodeType, String property,
        List<String> searchTerms, long limit, int sort);

    /**
     * Validates the stpIds are new for an edge.
     * @param modelName
     * @param edgeType
     * @return boolean
     */
    boolean edgeStpIdExists(String modelName, String edgeType, String stp_source_id, String stp_target_id);

    /**
     * @param modelName
     * @param nodeProperties
     * @param edgeType
     * @param edgeTypeFK
     * @param edgeSourceId
     * @param edgeProperties
     */
    void updateEdge(String modelName, Map<String, Object> nodeProperties,
                    String edgeType, String edgeTypeFK, String edgeSourceId, Map<String, Object> edgeProperties);

    /**
     * Delete nodes and edges given a list of parameters.
     *
     * @param modelName
     * @param nodeParams The node deletion params
     * @param fullEdges The edges by their identifiers
     * @param fullNodes The nodes by their identifiers
     */
    void deleteFromGraph(String modelName, Map<String, Object> nodeParams, List<EdgeIdentifier> fullEdges,
        List<NodeIdentifier> fullNodes);

    /**
     * @param modelName
     * @param nodeProperties
     * @param fullEdges
     * @param fullNodes
     */
    public void getNodesEdgesAsDataMap(String modelName, Map<String, Object> nodeProperties,
        Collection<String> fullEdges, Collection<EdgeIdentifier> fullNodes);

    /**
     * Gets all edges including the full nodes at each end
     * If only the ids are needed use getIdsAsDataMap.
     * @param modelName
     * @param properties
     * @param nodeIds Warning if set to null this could be the entire graph.
     * @param edgeIds Warning if set to null this could be the entire graph.
     * @param allEdgeData full edge data otherwise use junction edge data only
     */
    public void getIdsAsDataMap(String modelName, Map<String, Object> properties, Collection<Object> nodeIds,
        Collection<Object> edgeIds, boolean allEdgeData);

    /**
     * Check if a graph exists.
     * @param graphName The model or graph name.
     * @return <code>true</code> if graph exists.
     */
    boolean graphExists(String graphName);

    /**
     * Executes a query and writes the results to an OutputStream.
     * @param modelName
     * @param graphName Name of DynamicContent
     * @param out
     * @param querySettings
     * @param showQuery
     * @param offset
     * @param maxItems
     */
    void queryGraphAsGraphTypeWithQueryObject(String modelName, String graphName, OutputStream out,
        QueryGraphSettingsModel querySettings, boolean showQuery, long offset, long maxItems);

    /**
     * Executes a query and writes the results to an OutputStream.
     * @param modelName
     * @param out
     * @param querySettings
     * @param includeEdgeObjects
     * @param maxItems
     */
    void queryGraphAsGraphTypeWithQueryObject(String modelName, OutputStream out,
        QueryGraphSettingsModel querySettings, boolean includeEdgeObjects, long maxItems);

    /**
     * @param modelName
     * @param out
     */
    void getGraphML(String modelName, OutputStream out, long offset, long maxItems);

    /**
     * Writes a GraphML graph to an OutputStream.
     * @param modelName
     * @param out The OutputStream to use.
     * @param cypher The cypher query to use with Cypher
     * @param includeEdgeObjects Include edges in the output
     * @param includeIds Include ids in the output
     * @param offset The offset into the results.
     * @param maxItems The maximum number of nodes and edges to export.
     */
    void queryGraphAsGraphML(String modelName, OutputStream out, String cypher,
        boolean includeEdgeObjects, boolean includeIds, long offset, long maxItems);

    /**
     * Writes a graphSON graph to an OutputStream.
     * @param modelName
     * @param out The OutputStream to use.
     * @param cypher The cypher query to use with Cypher
     * @param includeEdgeObjects Include edges in the output
     * @param includeIds Include ids in the output
     * @param offset The offset into the results.
     * @param maxItems The maximum number of nodes and edges to export.
     */
    public void queryGraphAsGraphSON(String modelName, OutputStream out, String cypher,
        boolean includeEdgeObjects, boolean includeIds, long offset, long maxItems);

    /**
     * Writes a graphSON graph to an OutputStream.
     * @param modelName
     * @param out The OutputStream to use.
     * @param offset The offset into the graph.
     * @param maxItems The maximum number of nodes and edges to export.
     */
    public void getGraphSON(String modelName, OutputStream out, long offset, long maxItems);

    /**
     * Returns suggestions for the query.
     * @param modelName
     * @param nodeType
     * @param property
     * @param searchTerms
     * @param sort
     * @param limit
     */
    public DataMap getSuggestionsAsMap(String modelName, String nodeType, String property,
        List<String> searchTerms, long limit, int sort);

    /**
     * Runs a query and writes the results into a DataMap.
     * @param modelName
     * @param result The DataMap to fill
     * @param query The query to run
     * @param showQuery
     * @param offset The offset into the results.
     * @param maxItems The maximum number of nodes and edges to export.
     */
    void queryGraphAsDataMapWithQueryObject(String modelName, DataMap result, QueryModel query,
        boolean showQuery, long offset, long maxItems);

    /**
     * Discovers the graph around the starting nodes and writes it into a DataMap.
     *
     * @param modelName
     * @param dataMap The DataMap to fill
     * @param starting_nodes The nodes to start from
     * @param maxItems The maximum number of nodes and edges to return.
     */
    void discoverGraphAsDataMap(String modelName, DataMap dataMap, List<Object> starting_nodes,
        long maxItems, boolean includeInEdges, boolean includeOutEdges,
        List<String> relationshipTypes, List<Object> endingNodes,
        List<Object> nodeTypes);

    /**
     * Discover graph writes a GraphML graph to an OutputStream.
     * @param modelName
     * @param out The OutputStream to use.
     * @param starting_nodes The nodes to start from
     * @param maxItems The maximum number of nodes and edges to export.
     */
    void discoverGraphAsGraphML(String modelName, OutputStream out, List<Object> starting_nodes,
        long maxItems, boolean includeInEdges, boolean includeOutEdges,
        List<String> relationshipTypes, List<Object> endingNodes,
        List<Object> nodeTypes);

    /**
     * @param resourceName
     * @param reportName
     * @param out
     */
    void getModelResource(String resourceName, String reportName, OutputStream out);

    /**
     * Creates a serializable GraphMetadata object (does not replace the current one).
     * @param modelName The model or graph name.
     * @return A GraphMetadata object.
     */
    GraphMetadata getDetailedMetadata(String modelName);

    /**
     * Gets the definition for a named query.
     * @param userName The user for the query.
     * @param queryName The name of the query.
     * @return A NamedQuery object.
     */
    NamedQueryEntity getNamedQueryObject(String userName, String queryName);

    /**
     * This will update a node and edges simultaneously.
     * See also updateEdge(..)
     *
     * See also {@link #updateGraph(String, java.util.Collection)} for another way to make these same modifications.
     *
     * @param userName The user name.
     * @param nodeProperties Node properties.
     * @param nodeType Node type.
     * @param nodeProperties2 Node properties.
     * @param edgeToAdd Edges to be added.
     * @param edgeToRemove Edges to be removed.
     * @param edgeToUpdate Edges to be update or null.
     */
    void updateNode(String userName, Map<String, Object> nodeProperties,
        String nodeType, Map<String, Object> nodeProperties2, Collection<EdgeIdentifier> edgeToAdd,
        Collection<EdgeIdentifier> edgeToRemove, Collection<EdgeIdentifier> edgeToUpdate);

    /**
     * This will create a node and add edges simultaneously.
     * See also updateEdge(..)
     * @param userName The user name.
     * @param nodeProperties Node properties.
     * @param nodeType Node type.
     * @param nodeProperties2 Node properties.
     * @param edges Edges
     */
    void addNode(String userName, Map<String, Object> nodeProperties,
        String nodeType, Map<String, Object> nodeProperties2, Collection<EdgeIdentifier> edges);

    /**
     * @param userName The user name.
     * @param nodeProperties Source node properties.
     * @param edgeTypeFK Edge type.
     * @param edgeSourceToAdd The source stpId.
     * @param edgeTargetToAdd The target stpId.
     * @param nodeProperties2 Edge properties.
     */
    void addEdge(String userName, Map<String, Object> nodeProperties,
                 String edgeTypeFK, String edgeSourceToAdd, String edgeTargetToAdd, Map<String, Object> nodeProperties2);

    /**
     * @param userName The user name.
     * @param nodeProperties Node properties.
     * @param nodeType Node type.
     */
    void deleteNode(String userName, Map<String, Object> nodeProperties, String nodeType);

    /**
     * Deletes all edges matching a condition.
     * @param userName The user name.
     * @param nodeProperties Source node properties.
     * @param edgeTypeFK Edge type.
     * @param edgeSourceNode The source stpId
     * @param edgeTargetNode The target stpId
     */
    void deleteEdge(String userName, Map<String, Object> nodeProperties, String edgeTypeFK,
        String edgeSourceNode, String edgeTargetNode);

    /**
     * This will check if a node exists in the backend
     * @param nodeName stp_id of node
     */
    boolean nodeExists(String userName, String nodeName);

    /**
     * This will check if an edge exists in the backend
     * @param edgeName name of the edge
     */
    boolean edgeExists(String userName, String sourceId, String edgeName, String edgeTypeFK, String targetStpId);

    /**
     * This will get all changes made to nodes and edges in a model update period
     * @param eventMonitor the EventMonitor for which we are interested in updates on its models
     * @param timestampFrom from timestamp
     * @return Collection of {@link com.g1.dcg.graph.history.ChangeEvent}
     */
    Collection<ChangeEvent> getNewsFeed(String eventMonitor, Collection<String> modelOrGraphs,
        int maxNumEvents, Date timestampFrom, Date timestampTo);

    /**
     * Clears the graph.
     * @param modelName The model or graph name.
     */
    @RemoteManagerMethod(async = true)
    void clearGraph(String modelName);

    /**
     * Calculates degree for a sub-graph of nodes and edges.
     * @param nodes Nodes as node identifiers.
     * @param edges Edges as edge identifiers.
     * @param options DegreeOptions with input for the algorithm
     * @return Returns nodes in a list.
     */
    Collection<NodeIdentifier> getDegree(Collection<NodeIdentifier> nodes,
        Collection<EdgeIdentifier> edges, DegreeOptions options);

    /**
     * Deletes the graph.
     * @param modelName The model or graph name.
     */
    @RemoteManagerMethod(async = true)
    void deleteGraph(String modelName);

    /**
     * Saves a named query.
     * @param userName The user for the query.
     * @param queryName The name of the query.
     * @param query The query to save.
     */
    void saveNamedQueryObject(String userName, String queryName, NamedQueryEntity query);

    /**
     * Finds the shortest paths from the starting nodes.
     * @param modelOrGraph
     * @param startingNodes
     * @param filterEdgeTypes
     * @param minPathLength
     * @param maxPathLength
     * @param maxItems
     */
    ShortestPathsResults getShortestPaths(String modelOrGraph,
        List<Object> startingNodes, Collection<String> filterEdgeTypes, int minPathLength, int maxPathLength,
        long maxItems);

    /**
     * Writes the graph metadata to an OutputStream.
     * @param modelName The model name.
     * @param out The OutputStream to use.
     */
    void getGraphMetadata(String modelName, OutputStream out);

    /**
     * Runs a query and returns a string result.
     * @param modelName The model or graph name.
     * @param query The query statement.
     * @param showQuery A flag for whether the query should be included in the results.
     */
    String queryGraph(String modelName, String query, boolean showQuery);

    /**
     * This will parse an ANTLR rule query
     * @param ruleSet The rules
     * @param showWarnings whether warnings are shown
     * @return the String of the output
     */
    public String parseRuleQuery(String ruleSet, boolean showWarnings);

    /**
     * Updates the graph using a list of GraphOperations and potentially multiple model types.
     * @param modelName The model name.
     * @param operations A list of GraphOperations (node and edge operations).
     */
    void updateGraph(String modelName, Collection<GraphOperation> operations);

    /**
     * Updates node and edge metadata using a list of operations and potentially multiple model types.
     * @param modelName The model name.
     * @param operations A list of operations (node and edge operations).
     */
    void updateMetadata(String modelName, Collection<GraphOperation> operations);

    /**
     * This will remove a node property for all nodes of a given type.
     * @param modelName The model name.
     * @param nodeType The type of the node
     * @param propertyName The name of the property to remove
     * @param removeFromPropertyOrder
     * @return A log message
     */
    String deleteNodeProperty(String modelName, String nodeType, String propertyName, boolean removeFromPropertyOrder);

    /**
     * This will remove a node type
     * @param modelName The model name.
     * @param nodeType The type of the node
     * @param removeFromKeyTypes
     * @return A log message
     */
    String deleteNodeType(String modelName, String nodeType, boolean removeFromKeyTypes);

    /**
     * This will remove an edge type
     * @param modelName The model name.
     * @param edgeType The type of the edge
     * @param removeFromKeyTypes
     * @return A log message
     */
    String deleteEdgeType(String modelName, String edgeType, String sourceType, String targetType, boolean removeFromKeyTypes);

    /**
     * This will create/remove an index on a property for all nodes of a given type.
     * @param modelName The model name.
     * @param nodeType The type of the node
     * @param indexType The index to modify
     * @param createIndex Add or remove indexes
     * @return A log message
     */
    String modifyNodePropertyIndex(String modelName, String nodeType, PropertyIndexType indexType, boolean createIndex);

    /**
     * This will rename a property for all nodes of a specific type.
     * @param modelName The model name.
     * @param nodeType The type of the node to update
     * @param oldPropertyName
     * @param newPropertyName
     * @param removeFromPropertyOrder
     * @return A log message
     */
    String renameNodeProperty(String modelName, String nodeType, String oldPropertyName, String newPropertyName, boolean removeFromPropertyOrder);

    /**
     * This method simply returns a String of the entity metadata.
     * It is not a hierarchical structure like {@link com.g1.dcg.graph.metadata.GraphMetadata}
     * @param modelName The model name.
     * @return metadata
     */
    String getGraphMetadata(String modelName);

    /**
     * This method executes a query and writes the output to a OutputStream in the {@link com.g1.dcg.graph.GraphFormat}.
     * @param modelName The model name.
     * @param output The OutputStream to use
     * @param patternQueryModel The PatternQueryModel containing the query
     * @param maxItems The maximum number of nodes and edges to export.
     */
    void queryGraphAsGraphTypeWithVisualQueryObject(String modelName, OutputStream output, PatternQueryModel patternQueryModel, long maxItems);

    /**
     * Blocks until the job is complete.
     * @param jobId The job identifier.
     * @throws InterruptedException If the thread is interrupted before the job has completed.
     */
    void waitForJob(String jobId) throws InterruptedException;

    /**
     * This method creates the security entities for the specified model.
     * @param modelName The model name.
     */
    void createSecurityEntities(String modelName);

    /**
     * This method executes a query and writes the output to an {@link java.io.OutputStream} in the {@link com.g1.dcg.graph.GraphFormat}.
     * @param modelName The model name.
     * @param os The OutputStream to use
     * @param patternQueryModel
     * @param maxItems The maximum number of nodes and edges to export.
     */
    @WebMethod(exclude = true)
    void queryGraphAsGraphTypeWithVisualCypherQueryObject(String modelName, OutputStream os, PatternQueryModel patternQueryModel, long maxItems);

    /**
     * This method executes a query and writes the output to an {@link java.io.OutputStream} in the {@link com.g1.dcg.graph.GraphFormat}.
     * @param modelId The model name.
     * @param output The OutputStream to use
     * @param cypherQueryString The query to execute
     * @param maxItems The maximum number of nodes and edges to export.
     */
    void queryGraphAsGraphTypeWithVisualCypherQueryObject(String modelId, OutputStream output, String cypherQueryString, long maxItems);

    /**
     * Saves a visual query.
     * @param modelName The name of the model.
     * @param queryName The name of the query.
     * @param visualQuery The query to save.
     */
    void saveVisualQueryObject(String modelName, String queryName, VisualQueryEntity visualQuery);

    /**
     * List visual queries for the specified model
     * @param modelName The model to query on
     * @return The names of the visual queries
     */
    Collection<String> listVisualQueryNames(String modelName);

    /**
     * Get a visual query
     * @param modelName The model to query on
     * @param queryName The name of the visual query to retrieve
     * @return The visual query as a string
     */
    String getVisualQuery(String modelName, String queryName);

    /**
     * Get a visual query object
     * @param modelName The model to query on
     * @param queryName The name of the visual query to retrieve
     * @return The visual query object
     */
    VisualQueryEntity getVisualQueryObject(String modelName, String queryName);

    /**
     * Delete a visual query.
     * @param modelName The model to query on
     * @param queryName The name of the visual query to delete
     */
    void deleteVisualQuery(String modelName, String queryName);

    /**
     * Add or update a report.
     * @param modelName The model name.
     * @param entityName The name of the entity.
     * @param category The category of the report.
     * @param url The URL of the report.
     * @return The report settings.
     */
    PersistentEntityProfileReportSettings updateEntityProfileReport(String modelName, String entityName, String category, String url);

    /**
     * Get all the reports for an entity in a model
     * @param modelName The model name.
     * @return A list of report names.
     */
    List<String> getEntityProfileReports(String modelName);

    /**
     * Get the report settings.
     * @param modelName The model name.
     * @param reportName The name of the report.
     * @return The report.
     */
    PersistentEntityProfileReportSettings getEntityProfileReport(String modelName, String reportName);

    /**
     * Remove a report for an entity in a model.
     * @param modelName The model name.
     * @param reportName The name of the report.
     */
    void deleteEntityProfileReport(String modelName, String reportName);
}
