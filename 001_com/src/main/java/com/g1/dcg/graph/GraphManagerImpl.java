/*
 * Exposes graph-model administration, querying, element editing, schema-change jobs, analytics and
 * stored-artifact handling as one service, published as a web service and as JMX managed
 * operations, by delegating to an injected graph engine and several providers. Most graph
 * operations borrow a graph from the engine in an access mode that fits the work: READ_ONLY for
 * reads, SHARED_WRITE for element edits, LOCK_WRITE for metadata changes and creation. Each
 * borrowed graph goes back either through try-with-resources or through returnGraph in a finally
 * block. Many entry points call checkLicense first. Query entry points turn a raw script, an XML
 * settings document or a query model into a script plus a bindings map, then hand them to shared
 * helpers that write GraphML, GraphSON, strings or DataMaps. Every collaborator field starts null
 * and is filled by a setter, so each public method needs its setters to have run first.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.algo.BetweennessOptions;
import com.g1.dcg.graph.algo.ClosenessOptions;
import com.g1.dcg.graph.algo.DegreeOptions;
import com.g1.dcg.graph.algo.EigenvectorOptions;
import com.g1.dcg.graph.algo.GraphJobFactory;
import com.g1.dcg.graph.audit.GraphAuditEventManager;
import com.g1.dcg.graph.audit.LogEntry;
import com.g1.dcg.graph.datafederation.DataSourceManager;
import com.g1.dcg.graph.datafederation.TableField;
import com.g1.dcg.graph.history.ChangeEvent;
import com.g1.dcg.graph.history.EdgeChange;
import com.g1.dcg.graph.history.NodeChange;
import com.g1.dcg.graph.job.GraphJobManager;
import com.g1.dcg.graph.job.GraphJobMonitor;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.ToNodesImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.VirtualEdgeLabelImpl;
import com.g1.dcg.graph.metadata.job.GraphSchemaChangeJobFactory;
import com.g1.dcg.graph.monitor.EventMonitor;
import com.g1.dcg.graph.monitor.EventMonitorManager;
import com.g1.dcg.graph.monitor.MonitorPermissions;
import com.g1.dcg.graph.neo4j.PathFinder;
import com.g1.dcg.graph.neo4j.algo.NeoDegreeRun;
import com.g1.dcg.graph.neo4j.algo.NeoEigenvectorRun;
import com.g1.dcg.graph.neo4j.algo.NeoGraphJobFactory;
import com.g1.dcg.graph.neo4j.algo.YFilesBetweennessRun;
import com.g1.dcg.graph.neo4j.algo.YFilesClosenessRun;
import com.g1.dcg.graph.neo4j.util.ReindexStatus;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperations;
import com.g1.dcg.graph.parser.GraphMLWriter;
import com.g1.dcg.graph.parser.GraphSONWriter;
import com.g1.dcg.graph.query.NamedQueryEntity;
import com.g1.dcg.graph.query.NamedQueryProvider;
import com.g1.dcg.graph.query.Query;
import com.g1.dcg.graph.query.QueryBuilderFactory;
import com.g1.dcg.graph.query.QueryObjectReader;
import com.g1.dcg.graph.query.QueryPermissions;
import com.g1.dcg.graph.query.QueryUtil;
import com.g1.dcg.graph.query.RelationshipAnalysisSettings;
import com.g1.dcg.graph.query.model.QueryGraphSettingsModel;
import com.g1.dcg.graph.query.model.QueryModel;
import com.g1.dcg.graph.query.model.Rule;
import com.g1.dcg.graph.report.EntityProfileReportSettingsProvider;
import com.g1.dcg.graph.report.PersistentEntityProfileReportSettings;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.GraphSecurityFactory;
import com.g1.dcg.graph.stream.JsonUtils;
import com.g1.dcg.graph.theme.ThemePermissions;
import com.g1.dcg.graph.theme.ThemeProvider;
import com.g1.dcg.graph.tinkerpop.DcgNodeWrapper;
import com.g1.dcg.graph.tinkerpop.expression.operator.Operator;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.LogUtil;
import com.g1.dcg.graph.visualquery.PatternQueryModel;
import com.g1.dcg.graph.visualquery.VisualCypherQueryObjectReader;
import com.g1.dcg.graph.visualquery.VisualQueryEntity;
import com.g1.dcg.graph.visualquery.VisualQueryObjectReader;
import com.g1.dcg.graph.visualquery.VisualQueryProvider;
import com.g1.dcg.graph.visualquery.VisualQueryUtil;
import com.g1.dcg.license.License;
import com.g1.dcg.license.LicenseException;
import com.g1.dcg.license.LicenseFactory;
import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.ValidationResults;
import com.pb.spectrum.api.security.ProductSecurityManager;

import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.xml.bind.JAXB;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;
import org.parboiled.common.StringUtils;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

import util.DiscoveryResultUtil;
import util.QueryOperations;
import util.QueryResultUtil;

import static com.g1.dcg.graph.GraphEngine.AccessMode.LOCK_WRITE;
import static com.g1.dcg.graph.GraphEngine.AccessMode.READ_ONLY;
import static com.g1.dcg.graph.GraphEngine.AccessMode.SHARED_WRITE;
import static com.g1.dcg.graph.metadata.PropertyIndexType.NONE;
import static com.g1.dcg.graph.metadata.PropertyIndexType.NULL;

@WebService(serviceName = "GraphManagerService")
@Manager
@ManagedResource(
        objectName = "com.pb.spectrum.hub:service=HubConfigManager",
        description = "Hub Config Manager")
public class GraphManagerImpl implements GraphManager {
    /**
     * Feature code handed to License.check inside checkLicense; the license object itself is
     * opened with LICENSED_MODULE, which holds the same string but is private.
     */
    public static final String LICENSED_FEATURE = "NAM";
    /**
     * Binding key under which getBindingsForQuery exposes the query's own DataMap to the script;
     * the raw-script path with EMPTY_BINDINGS has no such entry.
     */
    private static final String DATA = "data";
    /**
     * Binding key for the DataMapFactory; getBindingsForQuery and the raw visual-query overload
     * both put it in.
     */
    private static final String DATA_FACTORY = "factory";
    /**
     * Binding key for the GraphEngineSettingsManager, set next to the factory key in every
     * bindings map built here.
     */
    private static final String GRAPH_SETTINGS = "settings";
    private static final String LICENSED_MODULE = "NAM";
    /**
     * Shared empty bindings used when a query arrives as raw script text rather than XML; it is
     * the unmodifiable Collections.EMPTY_MAP, so code further down must not add entries to it, and
     * scripts on that path get none of the factory, settings or data bindings.
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, Object> EMPTY_BINDINGS = Collections.EMPTY_MAP;
    /**
     * Logger named after the GraphManager interface rather than this class, so log settings keyed
     * on that name govern the warnings written here.
     */
    private static final Log log = LogFactory.getLog(GraphManager.class);

    /**
     * Central collaborator: lends graphs by name and access mode, and handles model lifecycle,
     * backups, metadata, model security and some visual queries. The graphs it lends are
     * AutoCloseable, which most newer methods here use instead of calling returnGraph by hand.
     */
    private AutoReturningGraphEngine graphEngine = null;
    /**
     * Source of job status and the blocking wait used by waitForJob, getJobStatus and
     * listJobStatus.
     */
    private GraphJobMonitor graphJobMonitor = null;
    private ThemeProvider themeProvider = null;
    private EventMonitorManager eventMonitorManager = null;
    /**
     * Stores named queries; also passed into the XML and query-model readers so a stored query can
     * be resolved while a script is being built.
     */
    private NamedQueryProvider namedQueryProvider = null;
    private VisualQueryProvider visualQueryProvider = null;
    private EntityProfileReportSettingsProvider entityProfileReportSettingsProvider = null;
    private LicenseFactory licenseFactory = null;
    /**
     * Receives every asynchronous job built here, analytics and schema changes alike, and returns
     * the string handed back to callers.
     */
    private GraphJobManager graphJobManager = null;
    /**
     * Not injected directly: setProductSecurityManager builds it, and the analytics methods call
     * checkExecute on it before doing any work.
     */
    private GraphSecurity graphSecurity;
    private GraphAuditEventManager graphAuditEventManager;
    /**
     * Declared as the factory interface, though its setter narrows the accepted argument to one
     * concrete factory class.
     */
    private GraphJobFactory graphJobFactory;
    /**
     * Builds the schema-change jobs for deleting, renaming and re-indexing types, labels and
     * properties.
     */
    private GraphSchemaChangeJobFactory schemaChangeJobFactory;
    private DataSourceManager dataSourceManager;
    private GraphEngineSettingsManager graphEngineSettingsManager;
    /**
     * Used to create result DataMaps and also placed into script bindings so scripts can build
     * maps of their own.
     */
    private DataMapFactory dataMapFactory;


    /**
     * Auto-starts the configured models unless GraphEngineFactory.HA_MODE is set, passing true to
     * GraphAutoStart.startGraphs; the GraphAutoStart is built around the engine, so setGraphEngine
     * must already have run.
     */
    @WebMethod(exclude = true)
    public void start() {
        if (!GraphEngineFactory.HA_MODE) {
            try {
                GraphAutoStart graphAutoStart = new GraphAutoStart(graphEngine);
                graphAutoStart.startGraphs(true);
            } catch (Exception e) {
                log.warn("Unable to auto-start models: "
                        + ExceptionUtil.getMessage(e), e);
            }
        }
    }


    /**
     * Shutdown is handed to the engine alone; none of the other collaborators is stopped here.
     */
    @WebMethod(exclude = true)
    public void stop() {
        graphEngine.stop();
    }


    @WebMethod(exclude = true)
    public void setDataSourceManager(DataSourceManager dataSourceManager) {
        this.dataSourceManager = dataSourceManager;
    }


    @WebMethod(exclude = true)
    public void setGraphEngine(AutoReturningGraphEngine graphEngine) {
        this.graphEngine = graphEngine;
    }


    @WebMethod(exclude = true)
    public void setGraphEngineSettingsManager(GraphEngineSettingsManager graphEngineSettingsManager) {
        this.graphEngineSettingsManager = graphEngineSettingsManager;
    }


    @WebMethod(exclude = true)
    public void setDataMapFactory(DataMapFactory dataMapFactory) {
        this.dataMapFactory = dataMapFactory;
    }


    @WebMethod(exclude = true)
    public void setGraphJobMonitor(GraphJobMonitor graphJobMonitor) {
        this.graphJobMonitor = graphJobMonitor;
    }


    @WebMethod(exclude = true)
    public void setThemeProvider(ThemeProvider themeProvider) {
        this.themeProvider = themeProvider;
    }


    @WebMethod(exclude = true)
    public void setEventMonitorManager(EventMonitorManager eventMonitorManager) {
        this.eventMonitorManager = eventMonitorManager;
    }


    @WebMethod(exclude = true)
    public void setNamedQueryProvider(NamedQueryProvider namedQueryProvider) {
        this.namedQueryProvider = namedQueryProvider;
    }


    @WebMethod(exclude = true)
    public void setVisualQueryProvider(VisualQueryProvider visualQueryProvider) {
        this.visualQueryProvider = visualQueryProvider;
    }


    @WebMethod(exclude = true)
    public void setEntityProfileReportSettingsProvider(EntityProfileReportSettingsProvider entityProfileReportSettingsProvider) {
        this.entityProfileReportSettingsProvider = entityProfileReportSettingsProvider;
    }


    /**
     * The parameter type is the concrete job factory rather than the GraphJobFactory interface the
     * field holds, so injection has to supply that class.
     */
    @WebMethod(exclude = true)
    public void setGraphJobFactory(NeoGraphJobFactory graphJobFactory) {
        this.graphJobFactory = graphJobFactory;
    }


    @WebMethod(exclude = true)
    public void setSchemaChangeJobFactory(GraphSchemaChangeJobFactory schemaChangeJobFactory) {
        this.schemaChangeJobFactory = schemaChangeJobFactory;
    }


    @WebMethod(exclude = true)
    public void setLicenseFactory(LicenseFactory licenseFactory) {
        this.licenseFactory = licenseFactory;
    }


    @WebMethod(exclude = true)
    public void setGraphJobManager(GraphJobManager graphJobManager) {
        this.graphJobManager = graphJobManager;
    }


    /**
     * Instead of keeping the security manager, wraps it in an algorithm-security object and at
     * once registers the execute security type; calling this setter again replaces graphSecurity
     * and repeats the registration.
     */
    @WebMethod(exclude = true)
    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.graphSecurity = new GraphSecurityFactory(productSecurityManager).newAlgorithmSecurity();
        graphSecurity.registerExecuteSecurityType();
    }


    @WebMethod(exclude = true)
    public void setGraphAuditEventManager(GraphAuditEventManager graphAuditEventManager) {
        this.graphAuditEventManager = graphAuditEventManager;
    }


    /**
     * Pattern shared by most delegating methods in this class: call the engine, log any
     * RuntimeException as a warning with context, then rethrow the same exception so callers see
     * its original type.
     */
    @Override
    public Collection<ReindexStatus> reindexModels(Collection<String> models) {
        try {
            final Collection<ReindexStatus> list = graphEngine.reindexModels(models);
            return list;
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception reindexing models", e);
            throw e;
        }
    }


    /**
     * Hands a metadata bundle, of the same type exportMetadata returns, to the engine for the
     * named model; failures are logged and rethrown.
     */
    @Override
    public void importMetadata(String graphName, MetadataQueryMonitorWrapper metadataQueryMonitorWrapper) {
        try {
            graphEngine.importMetadata(graphName, metadataQueryMonitorWrapper);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception backing up metadata for model " + graphName, e);
            throw e;
        }
    }


    /**
     * Unlike most engine calls here, there is no logging wrapper, so exceptions pass straight
     * through; the two flags decide whether monitors and queries go into the bundle.
     */
    @Override
    @WebMethod(exclude = true)
    public MetadataQueryMonitorWrapper exportMetadata(String sourceGraph, boolean copyMonitors, boolean copyQueries) {
        return graphEngine.exportMetadata(sourceGraph, copyMonitors, copyQueries);
    }


    /**
     * Copies the source model's stored queries to the target model through the engine, with no
     * logging wrapper.
     */
    @Override
    @WebMethod(exclude = true)
    public void copyQueries(String sourceGraphName, String targetGraphName) {
        graphEngine.copyQueries(sourceGraphName, targetGraphName);
    }


    /**
     * Same as copyQueries, for event monitors.
     */
    @Override
    @WebMethod(exclude = true)
    public void copyMonitors(final String sourceGraphName, final String targetGraphName) {
        graphEngine.copyMonitors(sourceGraphName, targetGraphName);
    }


    /**
     * Creates a model by borrowing it with createIfMissing set under LOCK_WRITE and closing the
     * borrow at once. The existence check runs first so an existing name raises GraphException
     * instead of simply borrowing the existing model.
     */
    @Override
    @ManagedOperation(description = "Create a new model with the given logical name")
    @ManagedOperationParameter(name = "modelName", description = "Model Name")
    public void createGraph(String graphName) {
        if (this.graphExists(graphName)) {
            throw new GraphException("Model exists: " + graphName);
        }

        try {
            // createIfMissing=true and clearIfExists=false are what make the borrow create the
            // model; try-with-resources gives the graph back as soon as the block ends.
            try (final AutoReturningGraph graph = this.graphEngine.borrowGraph(graphName, true, false, LOCK_WRITE)) {
                // just creating
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception creating model: " + graphName, e);
            throw e;
        }
    }


    /**
     * Creates a new model from another model's metadata; the two flags are passed unchanged to the
     * engine to decide whether queries and monitors come along.
     */
    @Override
    @ManagedOperation(description = "Create a new model using metadata from an existing model")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "graphName", description = "Model Name")
            ,@ManagedOperationParameter(name = "sourceGraphName", description = "Source Model Name")
            ,@ManagedOperationParameter(name = "copyQuery", description = "copy queries")
            ,@ManagedOperationParameter(name = "copyMonitor", description = "copy monitors")
    })
    public void createGraphFrom(String graphName, String sourceGraphName, boolean copyQuery, boolean copyMonitor) {
        try {
            graphEngine.createModelFrom(graphName, sourceGraphName,copyQuery,copyMonitor);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception creating model " + graphName + " from model " + sourceGraphName, e);
            throw e;
        }
    }


    /**
     * The engine call takes the source first and the new name second, the reverse of this method's
     * parameter order, so keep the arguments swapped when editing.
     */
    @Override
    @ManagedOperation(description = "Copy an existing model to a new model")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "graphName", description = "New Model Name")
            ,@ManagedOperationParameter(name = "sourceGraphName", description = "Source Model Name")
            ,@ManagedOperationParameter(name = "copyQuery", description = "Whether to copy queries")
            ,@ManagedOperationParameter(name = "copyMonitor", description = "Whether to copy Monitors")
    })
    public void cloneGraphFrom(String graphName, String sourceGraphName, boolean copyQuery, boolean copyMonitor) {
        try {
            graphEngine.cloneGraph(sourceGraphName, graphName,copyQuery,copyMonitor);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception cloning model " + sourceGraphName + " to model " + graphName, e);
            throw e;
        }
    }


    /**
     * Removal is left entirely to the engine; a failure is logged with the model name and
     * rethrown.
     */
    @Override
    @ManagedOperation(description = "Delete the model with given logical name")
    @ManagedOperationParameter(name = "modelName", description = "Model Name")
    public void deleteGraph(String graphName) {
        try {
            graphEngine.deleteGraph(graphName);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception deleting model " + graphName, e);
            throw e;
        }
    }


    /**
     * The engine does the clearing; only the logging wrapper is added here.
     */
    @Override
    @ManagedOperation(description = "Clear the model with given logical name and all its history while keeping the metadata and monitors.")
    @ManagedOperationParameter(name = "modelName", description = "Model Name")
    public void clearGraph(String graphName) {
        try {
            graphEngine.clearGraph(graphName);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception clearing model " + graphName, e);
            throw e;
        }
    }


    /**
     * Overload with no full flag and no path; the engine's single-argument backup decides both.
     */
    @Override
    @WebMethod(exclude = true)
    public void backupGraph(String graphName) {
        try {
            graphEngine.backupGraph(graphName);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception backing up model " + graphName, e);
            throw e;
        }
    }


    /**
     * Passes the full flag and backup path to the engine unchanged.
     */
    @Override
    @WebMethod(exclude = true)
    public void backupGraph(String graphName, boolean full, String backupPath) {
        try {
            graphEngine.backupGraph(graphName, full, backupPath);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception backing up model " + graphName, e);
            throw e;
        }
    }


    /**
     * The engine's string-to-string result map is returned as is; only a thrown RuntimeException
     * is logged here, so entries inside the map are not written to the log.
     */
    @Override
    @WebMethod(exclude = true)
    public Map<String, String> backupAllGraphs() {
        try {
            final Map<String, String> errors = graphEngine.backupAllGraphs();
            return errors;
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception backing up all models", e);
            throw e;
        }
    }


    /**
     * Same as the no-argument form, with the full flag and backup path passed through.
     */
    @Override
    @WebMethod(exclude = true)
    public Map<String, String> backupAllGraphs(boolean full, String backupPath) {
        try {
            final Map<String, String> errors = graphEngine.backupAllGraphs(full, backupPath);
            return errors;
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception backing up all models", e);
            throw e;
        }
    }


    /**
     * Lists backups from the engine's default location; the overload below takes an explicit root.
     */
    @Override
    @WebMethod(exclude = true)
    public Collection<String> listAvailableBackups() {
        try {
            return graphEngine.listAvailableBackups();
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting list of available backups", e);
            throw e;
        }
    }


    @Override
    @WebMethod(exclude = true)
    public Collection<String> listAvailableBackups(String backupRoot) {
        try {
            return graphEngine.listAvailableBackups(backupRoot);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting list of available backups", e);
            throw e;
        }
    }


    /**
     * Asks the engine whether the backup for the model is consistent, using its default backup
     * location.
     */
    @Override
    @WebMethod(exclude = true)
    public boolean isBackupConsistent(String graphName) {
        try {
            return graphEngine.isBackupConsistent(graphName);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception checking consistency of backup for model " + graphName, e);
            throw e;
        }
    }


    @Override
    @WebMethod(exclude = true)
    public boolean isBackupConsistent(String graphName, String backupRoot) {
        try {
            return graphEngine.isBackupConsistent(graphName, backupRoot);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception checking consistency of backup for model " + graphName, e);
            throw e;
        }
    }


    /**
     * Takes a backup directory name, not a model name, and hands it to the engine for deletion.
     */
    @Override
    @WebMethod(exclude = true)
    public void deleteModelBackup(String backupDirectory) {
        try {
            graphEngine.deleteModelBackup(backupDirectory);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception deleting model backup " + backupDirectory, e);
            throw e;
        }
    }


    @Override
    @WebMethod(exclude = true)
    public void deleteModelBackup(String backupDirectory, String backupRoot) {
        try {
            graphEngine.deleteModelBackup(backupDirectory, backupRoot);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception deleting model backup " + backupDirectory, e);
            throw e;
        }
    }


    /**
     * Restores from a backup directory rather than a model name; overwrite goes to the engine,
     * which decides what happens when the target model already exists.
     */
    @Override
    @WebMethod(exclude = true)
    public void restoreGraph(String backupDirectory, boolean overwrite) {
        try {
            graphEngine.restoreGraph(backupDirectory, overwrite);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception restoring model " + backupDirectory, e);
            throw e;
        }
    }


    @Override
    @WebMethod(exclude = true)
    public void restoreGraph(String backupDirectory, boolean overwrite, String backupRoot) {
        try {
            graphEngine.restoreGraph(backupDirectory, overwrite, backupRoot);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception restoring model " + backupDirectory, e);
            throw e;
        }
    }


    /**
     * Names come straight from the engine; no license check is made for listing.
     */
    @Override
    @ManagedOperation(description = "List all defined models")
    public Collection<String> listGraphs() {
        try {
            return this.graphEngine.listGraphNames();
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting list of models", e);
            throw e;
        }
    }


    /**
     * Each GraphCounts entry comes from the engine as built there.
     */
    @Override
    @ManagedOperation(description = "List all defined models along with their node and edge counts")
    public Collection<GraphCounts> listGraphsWithCounts() {
        try {
            return this.graphEngine.listGraphsWithCounts();
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting list of models", e);
            throw e;
        }
    }


    /**
     * Reads counts through the model's metadata manager, fetched by name from the engine, without
     * borrowing the graph itself.
     */
    @ManagedOperation(description = "Get node and edge counts for the given model")
    @ManagedOperationParameter(name = "modelName", description = "Model Name")
    public GraphCounts getGraphCounts(String graphName) {
        try {
            final GraphMetadataManager graphMetadataManager = graphEngine.getGraphMetadataManager(graphName);
            return graphMetadataManager.getGraphCounts();
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting counts for model " + graphName, e);
            throw e;
        }
    }


    /**
     * Theme methods pass straight to the theme provider, with no license check and no logging
     * wrapper; themes are kept as strings under a name.
     */
    @Override
    @ManagedOperation(description = "Returns the theme with the given name")
    @ManagedOperationParameter(name = "themeName", description = "The name of the theme")
    public String getTheme(final String name) {
        return this.themeProvider.getTheme(name);
    }


    @Override
    @ManagedOperation(description = "Saves a theme to the server.  Replaces existing theme if exists, creates otherwise.")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "themeName", description = "The name of the theme")
            ,@ManagedOperationParameter(name = "query", description = "The data (in XML format) representing the theme")
    })
    public void saveTheme(final String name, final String xml) {
        this.themeProvider.saveTheme(name, xml);
    }


    @Override
    @ManagedOperation(description = "Delete the theme with the given name from the server")
    @ManagedOperationParameter(name = "themeName", description = "The name of the theme")
    public void deleteTheme(final String name) {
        this.themeProvider.deleteTheme(name);
    }


    /**
     * All theme names the provider holds, independent of any model.
     */
    @Override
    @ManagedOperation(description = "Returns a collection of all theme names saved on the server")
    public Collection<String> listThemes() {
        return this.themeProvider.listThemes();
    }


    @Override
    @ManagedOperation(description = "Returns permissions information for Themes")
    public ThemePermissions getThemePermissions() {
        return this.themeProvider.getThemePermissions();
    }


    /**
     * Monitor methods delegate to the event monitor manager by model name, with no license check
     * and no logging wrapper.
     */
    @Override
    @ManagedOperation(description = "Returns a collection of all event monitor names for the given model saved on the server")
    @ManagedOperationParameter(name = "modelName", description = "Model Name")
    public Collection<String> listMonitorNames(String graphName) {
        return this.eventMonitorManager.listMonitorNames(graphName);
    }


    @Override
    public Collection<EventMonitor> listMonitors(String graphName) {
        return this.eventMonitorManager.listMonitors(graphName);
    }


    /**
     * Monitors get the change conditionals included, so this returns the same list as
     * listConditionalOperators(true).
     */
    @Override
    public Collection<Operator> listMonitorOperators() {
        return Operator.listOperators(true);
    }


    /**
     * With false, the change conditionals are left out of the returned operator list.
     */
    @Override
    public Collection<Operator> listConditionalOperators(final boolean includeChangeConditionals) {
        return Operator.listOperators(includeChangeConditionals);
    }


    @Override
    public EventMonitor getMonitor(String graphName, String name) {
        return this.eventMonitorManager.getMonitor(graphName, name);
    }


    /**
     * The whole monitor object goes to the manager under the model name; any replacement of an
     * existing monitor is the manager's concern.
     */
    @Override
    public void saveMonitor(String graphName, EventMonitor eventMonitor) {
        this.eventMonitorManager.saveMonitor(graphName, eventMonitor);
    }


    @Override
    @ManagedOperation(description = "Delete the monitor with the given name for the given model from the server")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "monitorName", description = "The name of the monitor")
    })
    public void deleteMonitor(String graphName, String name) {
        this.eventMonitorManager.deleteMonitor(graphName, name);
    }


    /**
     * Blocking is done by the job monitor; InterruptedException is declared and passes through
     * without being logged, since only RuntimeException is caught.
     */
    @Override
    public void waitForJob(String jobId) throws InterruptedException {
        try {
            this.graphJobMonitor.waitForJob(jobId);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception waiting for job " + jobId, e);
            throw e;
        }
    }


    /**
     * Status lookup by the job string that the run and schema-change methods return.
     */
    @Override
    public GraphJobStatus getJobStatus(String jobId) {
        try {
            return this.graphJobMonitor.getJobStatus(jobId);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting status for job " + jobId, e);
            throw e;
        }
    }


    /**
     * Names only; fetch the content with getNamedQuery or getNamedQueryObject.
     */
    @Override
    public Collection<String> listNamedQueryNames(String graphName) {
        try {
            return this.namedQueryProvider.listQueryNames(graphName);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting queries for model: " + graphName, e);
            throw e;
        }
    }


    @Override
    public MonitorPermissions getMonitorPermissions(String model) {
        try {
            return eventMonitorManager.getMonitorPermissions(model);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting monitor permissions for model: " + model, e);
            throw e;
        }
    }


    @Override
    public QueryPermissions getQueryPermissions(String model) {
        try {
            return namedQueryProvider.getQueryPermissions(model);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting query permissions for model: " + model, e);
            throw e;
        }
    }


    /**
     * Returns the stored query marshalled to XML by JAXB; when the provider has no such query the
     * writer stays empty and the result is an empty string, not null.
     */
    @Override
    public String getNamedQuery(String graphName, String queryName) {
        final StringWriter sw = new StringWriter();
        final NamedQueryEntity entity = this.getNamedQueryObject(graphName, queryName);
        if (entity != null) {
            JAXB.marshal(entity, sw);
        }

        return sw.toString();
    }


    /**
     * The provider's entity is returned as is, or null when it has none; failures are logged with
     * model and query name.
     */
    @Override
    public NamedQueryEntity getNamedQueryObject(String graphName, String queryName) {
        try {
            return this.namedQueryProvider.getQuery(graphName, queryName);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting named query: " + graphName + '/' + queryName, e);
            throw e;
        }
    }


    /**
     * Parses the XML into a NamedQueryEntity with JAXB first; a malformed document makes JAXB
     * throw before the provider is reached, and that failure is not logged because it happens
     * outside the try in saveNamedQueryObject.
     */
    @Override
    public void saveNamedQuery(String graphName, String queryName, String query) {
        this.saveNamedQueryObject(graphName, queryName, JAXB.unmarshal(new StringReader(query), NamedQueryEntity.class));
    }


    @Override
    public void saveNamedQueryObject(String graphName, String queryName, NamedQueryEntity modelQuery) {
        try {
            this.namedQueryProvider.saveQuery(graphName, queryName, modelQuery);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception saving named query: " + graphName + '/' + queryName, e);
            throw e;
        }
    }


    /**
     * Deletion by model and query name; a failure is logged with both names and rethrown.
     */
    @Override
    public void deleteNamedQuery(String graphName, String queryName) {
        try {
            this.namedQueryProvider.deleteQuery(graphName, queryName);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception deleting named query: " + graphName + '/' + queryName, e);
            throw e;
        }
    }


    /**
     * Both dates go straight to the job monitor, which decides how the range is applied.
     */
    @Override
    public Collection<GraphJobStatus> listJobStatus(Date startDate, Date endDate) {
        try {
            return this.graphJobMonitor.listJobStatus(startDate, endDate);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting jobs in range " + startDate + '-' + endDate, e);
            throw e;
        }
    }


    /**
     * License first, then a read-only borrow whose toString is the description; try-with-resources
     * gives the graph back even when toString throws.
     */
    @Override
    @ManagedOperation(description = "Retrieve a description of the model with the given logical name")
    @ManagedOperationParameter(name = "modelName", description = "Model Name")
    public String getGraphString(String graphName) {
        this.checkLicense();

        try {
            try (final AutoReturningGraph graph = this.borrowGraph(graphName, false, false, READ_ONLY)) {
                return graph.toString();
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting model string for model " + graphName, e);
            throw e;
        }
    }


    /**
     * Uses the manual borrow-and-return pattern: the graph is borrowed by hand, a RuntimeException
     * from the export is logged and folded into a GraphException, returnGraph runs in finally and
     * may fold in its own failure, and throwNonNull rethrows whatever was collected. The final
     * return null is reached only if an exception was collected and throwNonNull came back without
     * throwing.
     */
    @Override
    @ManagedOperation(description = "Retrieve a GraphML representation of the model with the given logical name")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "maxEntities", description = "Maximum number of entities to return, 0 for no limit")
            ,@ManagedOperationParameter(name = "maxRelationships", description = "Maximum number of relationships to return, 0 for no limit")
    })
    public String getGraphSON(String graphName, long maxNodes, long maxEdges) {
        this.checkLicense();
        // Held outside the try so finally can return it; it stays null when the borrow itself
        // fails, and returnGraph then skips the return step.
        Graph graph = null;
        // Collects failures from both the export and the graph return, so a failure while
        // returning the graph does not hide the export's own failure.
        GraphException exception = null;
        try {
            graph = this.borrowGraph(graphName, false, false, READ_ONLY);
            // A new CachingSecurity around the engine's model security is built on each call, so
            // nothing it holds carries over from one request to the next.
            return GraphSONWriter.exportGraphSON(graph, maxNodes, maxEdges, new CachingSecurity(graphEngine.getModelSecurity()));
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting GraphML for model " + graphName, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(graphName, graph, exception);
        }

        ExceptionUtil.throwNonNull(exception);
        return null;
    }


    /**
     * Same flow as the string getGraphSON but through the GraphML writer; zero limits are passed
     * on unchanged here.
     */
    @Override
    @ManagedOperation(description = "Retrieve a GraphML representation of the model with the given logical name")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "maxEntities", description = "Maximum number of entities to return, 0 for no limit")
            ,@ManagedOperationParameter(name = "maxRelationships", description = "Maximum number of relationships to return, 0 for no limit")
    })
    public String getGraphML(String graphName, long maxNodes, long maxEdges) {
        this.checkLicense();
        Graph graph = null;
        GraphException exception = null;
        try {
            graph = this.borrowGraph(graphName, false, false, READ_ONLY);
            return GraphMLWriter.exportGraphML(graph, maxNodes, maxEdges, new CachingSecurity(graphEngine.getModelSecurity()));
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting GraphML for model " + graphName, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(graphName, graph, exception);
        }

        ExceptionUtil.throwNonNull(exception);
        return null;
    }


    /**
     * Writes GraphSON to the caller's stream instead of building a string; limits pass through
     * unchanged, unlike the GraphML stream variant below.
     */
    @Override
    @WebMethod(exclude = true)
    public void getGraphSON(String graphName, OutputStream os, long maxNodes, long maxEdges) {
        this.checkLicense();
        Graph graph = null;
        GraphException exception = null;
        try {
            graph = this.borrowGraph(graphName, false, false, READ_ONLY);
            GraphSONWriter.exportGraphSON(graph, os, maxNodes, maxEdges, new CachingSecurity(graphEngine.getModelSecurity()));
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting GraphSON for model " + graphName, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(graphName, graph, exception);
        }

        ExceptionUtil.throwNonNull(exception);
    }


    @Override
    @WebMethod(exclude = true)
    public void getGraphML(String graphName, OutputStream os, long maxNodes, long maxEdges) {
        this.checkLicense();
        Graph graph = null;
        GraphException exception = null;
        try {
            graph = this.borrowGraph(graphName, false, false, READ_ONLY);
            // In this stream variant a zero limit becomes 1000 before export, so maxNodes=0 and
            // maxEdges=50 reach the writer as 1000 and 50; the string overload and both GraphSON
            // variants pass zero on unchanged.
            if (maxNodes == 0) {
                maxNodes = 1000L;
            }
            if (maxEdges == 0) {
                maxEdges = 1000L;
            }
            GraphMLWriter.exportGraphML(graph, os, maxNodes, maxEdges, new CachingSecurity(graphEngine.getModelSecurity()));
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting GraphML for model " + graphName, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(graphName, graph, exception);
        }

        ExceptionUtil.throwNonNull(exception);
    }


    /**
     * Writes to a server-side path chosen by the caller; no node or edge limits exist on this path
     * because the file writer takes none.
     */
    @Override
    @ManagedOperation(description = "Write a GraphML representation of the model to the server's physical disk (security risk)")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "path", description = "Full path to output graphML file")
    })
    public void saveGraphMLToFile(String graphName, String path) {
        this.checkLicense();
        Graph graph = null;
        GraphException exception = null;
        try {
            graph = this.borrowGraph(graphName, false, false, READ_ONLY);
            GraphMLWriter.exportGraphMLToFile(graph, path, new CachingSecurity(graphEngine.getModelSecurity()));
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception exporting GraphML to file for model " + graphName, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(graphName, graph, exception);
        }

        ExceptionUtil.throwNonNull(exception);
    }


    /**
     * Metadata is produced by the GraphML writer from a read-only borrow and returned as a string,
     * filtered through a fresh CachingSecurity.
     */
    @Override
    @ManagedOperation(description = "Retrieve an xml representation of the model metadata with the given logical name")
    @ManagedOperationParameter(name = "modelName", description = "Model Name")
    public String getGraphMetadata(String graphName) {
        this.checkLicense();
        Graph graph = null;
        GraphException exception = null;
        try {
            graph = this.borrowGraph(graphName, false, false, READ_ONLY);
            return GraphMLWriter.exportMetadata(graph, new CachingSecurity(graphEngine.getModelSecurity()));
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting metadata for model " + graphName, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(graphName, graph, exception);
        }

        ExceptionUtil.throwNonNull(exception);
        return null;
    }


    /**
     * No license check and no borrow: the engine builds the metadata object directly, with true
     * passed as its second argument.
     */
    @Override
    @ManagedOperation(description = "Retrieve an object representation of the model metadata with the given logical name")
    @ManagedOperationParameter(name = "modelName", description = "Model Name")
    public GraphMetadata getDetailedMetadata(String graphName) {
        try {
            return graphEngine.getDetailedMetadata(graphName, true);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting metadata for model " + graphName, e);
            throw e;
        }
    }


    /**
     * Streaming counterpart of the string getGraphMetadata; unlike that overload it does not call
     * checkLicense.
     */
    @Override
    @WebMethod(exclude = true)
    public void getGraphMetadata(String graphName, OutputStream os) {
        Graph graph = null;
        GraphException exception = null;
        try {
            graph = this.borrowGraph(graphName, false, false, READ_ONLY);
            GraphMLWriter.exportMetadata(graph, os, new CachingSecurity(graphEngine.getModelSecurity()));
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting metadata for model " + graphName, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(graphName, graph, exception);
        }

        ExceptionUtil.throwNonNull(exception);
    }


    /**
     * Runs a script against a read-only borrow and renders its result as text, using the same
     * manual borrow-and-return flow as the export methods.
     */
    @Override
    @ManagedOperation(description = "Query a model with the given logical name returning a textual list of the result")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "query", description = "Gremlin query, eg: g.idx('entities')[['Type':'person']].out('Manages')")
            ,@ManagedOperationParameter(name = "queryIsXml", description = "Whether query is XML (or gremlin)")
    })
    public String queryGraph(String graphName, String query, boolean queryIsXml) {
        this.checkLicense();

        Long limit = null;
        final Map<String, Object> bindings;
        // With queryIsXml the argument is a settings document: it becomes a Query whose script,
        // bindings and result limit replace the raw text. Otherwise the text is the script, with
        // EMPTY_BINDINGS and a null limit.
        if (queryIsXml) {
            final Query q = this.getScriptFromQueryXml(query);
            query = q.getScript();
            bindings = this.getBindingsForQuery(q);
            limit = q.getLimit();
        } else {
            bindings = EMPTY_BINDINGS;
        }

        Graph graph = null;
        // Turns each literal backslash-n pair into a real newline, so the four characters a,
        // backslash, n, b run as a, newline, b; Pattern.quote is needed because a lone backslash
        // is special in a regular expression.
        final String escapedQuery = query.replaceAll(Pattern.quote("\\n"), "\n");
        GraphException exception = null;
        try {
            graph = this.borrowGraph(graphName, false, false, READ_ONLY);
            final Object result = QueryUtil.queryGraphInTx(graph, escapedQuery, bindings, limit);
            // Arrays and collections go through deepToString so nested arrays show their contents;
            // any other result, including null, goes through String.valueOf, which yields the text
            // null for a null result.
            if (result instanceof Object[]) {
                return Arrays.deepToString((Object[]) result);
            } else if (result instanceof Collection) {
                return Arrays.deepToString(((Collection<?>) result).toArray());
            }

            return String.valueOf(result);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception querying model " + graphName + ", query=" + escapedQuery, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(graphName, graph, exception);
        }

        ExceptionUtil.throwNonNull(exception);
        return null;
    }


    /**
     * Shares the stream path with the GraphML variant through queryGraphAsGraphType, which picks
     * the writer by the format string.
     */
    @Override
    @WebMethod(exclude = true)
    public void queryGraphAsGraphSON(String graphName, OutputStream os, String query, boolean queryIsXml,
                                     boolean fillInRelationships, long maxEntities, long maxRelationships) {
        queryGraphAsGraphType("graphSON", graphName, os, query, queryIsXml,
                fillInRelationships, maxEntities, maxRelationships);
    }


    @Override
    @ManagedOperation(description = "Query a model with the given logical name returning a GraphML representation of the sub-graph")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "query", description = "Gremlin query")
            ,@ManagedOperationParameter(name = "queryIsXml", description = "Whether query is XML (or gremlin)")
            ,@ManagedOperationParameter(name = "fillInRelationships", description = "Add all relationships that connect the returned entities")
            ,@ManagedOperationParameter(name = "maxEntities", description = "Maximum number of entities to return, 0 for no limit")
            ,@ManagedOperationParameter(name = "maxRelationships", description = "Maximum number of relationships to return, 0 for no limit")
    })
    public String queryGraphAsGraphSON(String graphName, String query, boolean queryIsXml,
                                   boolean fillInRelationships, long maxEntities, long maxRelationships) {
        this.checkLicense();

        Long limit = null;
        Map<String, Object> bindings;
        if (queryIsXml) {
            final Query q = this.getScriptFromQueryXml(query);
            query = q.getScript();
            bindings = this.getBindingsForQuery(q);
            limit = q.getLimit();
        } else {
            bindings = EMPTY_BINDINGS;
        }

        Graph graph = null;
        final String escapedQuery = query.replaceAll(Pattern.quote("\\n"), "\n");
        GraphException exception = null;
        try {
            graph = this.borrowGraph(graphName, false, false, READ_ONLY);
            return QueryUtil.queryGraphAsGraphSON(
                    graph, escapedQuery, bindings, limit, fillInRelationships,
                    maxEntities, maxRelationships, new CachingSecurity(graphEngine.getModelSecurity()));
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception querying model " + graphName + ", query=" + escapedQuery, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(graphName, graph, exception);
        }

        ExceptionUtil.throwNonNull(exception);
        return null;
    }


    @Override
    @ManagedOperation(description = "Query a model with the given logical name returning a GraphML representation of the sub-graph")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "query", description = "Gremlin query")
            ,@ManagedOperationParameter(name = "queryIsXml", description = "Whether query is XML (or gremlin)")
            ,@ManagedOperationParameter(name = "fillInRelationships", description = "Add all relationships that connect the returned entities")
            ,@ManagedOperationParameter(name = "maxEntities", description = "Maximum number of entities to return, 0 for no limit")
            ,@ManagedOperationParameter(name = "maxRelationships", description = "Maximum number of relationships to return, 0 for no limit")
    })
    public String queryGraphAsGraphML(String graphName, String query, boolean queryIsXml,
                                      boolean fillInRelationships, long maxEntities, long maxRelationships) {
        this.checkLicense();

        Long limit = null;
        Map<String, Object> bindings;
        if (queryIsXml) {
            final Query q = this.getScriptFromQueryXml(query);
            query = q.getScript();
            bindings = this.getBindingsForQuery(q);
            limit = q.getLimit();
        } else {
            bindings = EMPTY_BINDINGS;
        }

        Graph graph = null;
        final String escapedQuery = query.replaceAll(Pattern.quote("\\n"), "\n");
        GraphException exception = null;
        try {
            graph = this.borrowGraph(graphName, false, false, READ_ONLY);
            return QueryUtil.queryGraphAsGraphML(
                    graph, escapedQuery, bindings, limit, fillInRelationships,
                    maxEntities, maxRelationships, new CachingSecurity(graphEngine.getModelSecurity()));
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception querying model " + graphName + ", query=" + escapedQuery, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(graphName, graph, exception);
        }

        ExceptionUtil.throwNonNull(exception);
        return null;
    }


    /**
     * Stream form; queryGraphAsGraphType does the license check and query preparation before
     * dispatching on the string graphML.
     */
    @Override
    @WebMethod(exclude = true)
    public void queryGraphAsGraphML(String graphName, OutputStream os, String query, boolean queryIsXml,
                                    boolean fillInRelationships, long maxEntities, long maxRelationships) {
        queryGraphAsGraphType("graphML", graphName, os, query, queryIsXml,
                fillInRelationships, maxEntities, maxRelationships);
    }


    @Override
    @ManagedOperation(description = "Query a model with the given logical name returning a textual list of the result and graphML if a list of nodes and edges is returned")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "query", description = "Gremlin query, eg: g.idx('entities')[['Type':'person']].out('Manages')")
            ,@ManagedOperationParameter(name = "queryIsXml", description = "Whether query is XML (or gremlin)")
            ,@ManagedOperationParameter(name = "fillInRelationships", description = "Add all relationships that connect the returned entities")
            ,@ManagedOperationParameter(name = "maxEntities", description = "Maximum number of entities to return, 0 for no limit")
            ,@ManagedOperationParameter(name = "maxRelationships", description = "Maximum number of relationships to return, 0 for no limit")
    })
    public String[] queryGraphAsStringArray(String graphName, String query, boolean queryIsXml,
                                            boolean fillInRelationships, long maxEntities, long maxRelationships) {
        this.checkLicense();

        Long limit = null;
        Map<String, Object> bindings;
        if (queryIsXml) {
            final Query q = this.getScriptFromQueryXml(query);
            query = q.getScript();
            bindings = this.getBindingsForQuery(q);
            limit = q.getLimit();
        } else {
            bindings = EMPTY_BINDINGS;
        }

        Graph graph = null;
        final String escapedQuery = query.replaceAll(Pattern.quote("\\n"), "\n");
        GraphException exception = null;
        try {
            graph = this.borrowGraph(graphName, false, false, READ_ONLY);
            return QueryUtil.queryGraphAsStringArray(
                    graph, escapedQuery, bindings, limit, fillInRelationships,
                    maxEntities, maxRelationships, new CachingSecurity(graphEngine.getModelSecurity()));
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception querying model " + graphName + ", query=" + escapedQuery, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(graphName, graph, exception);
        }

        ExceptionUtil.throwNonNull(exception);
        return null;
    }


    /**
     * The engine's argument order puts the stream first, ahead of the model name and resource
     * type.
     */
    @Override
    public void getModelResource(String graphName, String resourceType, OutputStream os) {
        try {
            this.graphEngine.getModelResource(os, graphName, resourceType);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting model resource", e);
            throw e;
        }
    }


    /**
     * Passed to the engine without a try, so failures reach the caller unlogged.
     */
    @Override
    public void finishModelEvent(String graphName, String resourceType, String resourceName, String result) {
        this.graphEngine.finishModelEvent(graphName, resourceType, resourceName, result);
    }


    /**
     * Defaults filterGraphForRulesUI to false and delegates to the two-argument overload.
     */
    @Override
    @ManagedOperation(description = "Parse the XML for a RuleQuery (used in QueryBuilder), returning a Gremlin script")
    @ManagedOperationParameter(name = "ruleQueryXml", description = "XML for the RuleQuery, with rule as the root element")
    public String parseRuleQuery(final String ruleQueryXml) {
        return this.parseRuleQuery(ruleQueryXml, false);
    }


    /**
     * Borrowed under SHARED_WRITE, the mode used here for element edits, rather than the
     * LOCK_WRITE used for metadata updates; the graph applies the whole batch of property
     * operations, and failures are merged and rethrown as in the export methods.
     */
    @Override
    public void updateProperties(String graphName, Collection<PropertyOperations> propertyOperationsList) {
        this.checkLicense();

        Graph graph = null;
        GraphException exception = null;
        try {
            graph = this.graphEngine.borrowGraph(graphName, false, false, SHARED_WRITE);
            graph.updateProperties(propertyOperationsList);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception updating properties for model " + graphName, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(graphName, graph, exception);
        }

        ExceptionUtil.throwNonNull(exception);
    }


    /**
     * Same flow as updateProperties, with the graph applying a list of general graph operations.
     */
    @Override
    public void updateGraph(String graphName, Collection<GraphOperation> graphOperationList) {
        this.checkLicense();

        Graph graph = null;
        GraphException exception = null;
        try {
            graph = this.graphEngine.borrowGraph(graphName, false, false, SHARED_WRITE);
            graph.updateGraph(graphOperationList);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception updating model " + graphName, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(graphName, graph, exception);
        }

        ExceptionUtil.throwNonNull(exception);
    }


    /**
     * Metadata changes take LOCK_WRITE; the update goes through the engine's metadata manager
     * while the borrowed graph is held, and runFallibleOperation flags the graph's transaction as
     * failed before try-with-resources closes it.
     */
    @Override
    public void updateMetadata(String graphName, Collection<GraphOperation> graphOperationList) {
        this.checkLicense();

        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(graphName, false, false, LOCK_WRITE)) {
                this.runFallibleOperation(graph, () -> this.graphEngine.getGraphMetadataManager(graphName).updateMetadata(graphOperationList));
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception updating metadata for model " + graphName, e);
            throw e;
        }
    }


    /**
     * Same locked pattern as updateMetadata, writing one extra-data entry under key for the given
     * node type.
     */
    @Override
    public void updateNodeExtraData(String graphName, String type, String key, Object extraData) {
        this.checkLicense();

        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(graphName, false, false, LOCK_WRITE)) {
                this.runFallibleOperation(graph, () -> this.graphEngine.getGraphMetadataManager(graphName).updateNodeExtraData(type, key, extraData));
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception updating entity extra data for model " + graphName, e);
            throw e;
        }
    }


    /**
     * Same locked pattern as updateMetadata, writing one extra-data entry under key for the given
     * relationship label.
     */
    @Override
    public void updateEdgeExtraData(String graphName, String label, String key, Object extraData) {
        this.checkLicense();

        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(graphName, false, false, LOCK_WRITE)) {
                this.runFallibleOperation(graph, () -> this.graphEngine.getGraphMetadataManager(graphName).updateEdgeExtraData(label, key, extraData));
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception updating relationship extra data for model " + graphName, e);
            throw e;
        }
    }


    /**
     * Runs the action and, on a RuntimeException, passes that exception to graph.failTx before
     * rethrowing it; callers invoke it inside their borrow, so failTx happens before the graph is
     * closed.
     */
    private void runFallibleOperation(final BatchTxGraph graph, final Runnable runnable) {
        try {
            runnable.run();
        } catch (final RuntimeException e) {
            graph.failTx(e);
            throw e;
        }
    }


    /**
     * Analytics runs are guarded by the execute permission, checked with a null argument, rather
     * than by checkLicense; the job is built for the named model and submitted, and the string
     * from submitJob is returned for use with the job-status methods.
     */
    @Override
    public String runEigenvector(String graphName, EigenvectorOptions options) {
        graphSecurity.checkExecute(null);
        return graphJobManager.submitJob(graphJobFactory.newEigenvector(graphName, options));
    }


    /**
     * Same guarded submit path as runEigenvector, for closeness.
     */
    @Override
    public String runCloseness(String graphName, ClosenessOptions options) {
        graphSecurity.checkExecute(null);
        return graphJobManager.submitJob(graphJobFactory.newCloseness(graphName, options));
    }


    /**
     * Same guarded submit path as runEigenvector, for betweenness.
     */
    @Override
    public String runBetweenness(String graphName, BetweennessOptions options) {
        graphSecurity.checkExecute(null);
        return graphJobManager.submitJob(graphJobFactory.newBetweenness(graphName, options));
    }


    /**
     * Same guarded submit path as runEigenvector, for degree.
     */
    @Override
    public String runDegree(String graphName, DegreeOptions options) {
        graphSecurity.checkExecute(null);
        return graphJobManager.submitJob(graphJobFactory.newDegree(graphName, options));
    }


    /**
     * Runs synchronously on the node and edge identifiers the caller supplies rather than on a
     * stored model, returning the node identifiers from getNodeCentralities.
     */
    @Override
    public Collection<NodeIdentifier> getEigenvector(Collection<NodeIdentifier> nodes, Collection<EdgeIdentifier> edges, EigenvectorOptions options) {
        graphSecurity.checkExecute(null);
        return new NeoEigenvectorRun(options).getNodeCentralities(nodes, edges);
    }


    /**
     * Synchronous like getEigenvector, but closeness and betweenness use a different family of run
     * classes from eigenvector and degree.
     */
    @Override
    public Collection<NodeIdentifier> getCloseness(Collection<NodeIdentifier> nodes, Collection<EdgeIdentifier> edges, ClosenessOptions options) {
        graphSecurity.checkExecute(null);
        return new YFilesClosenessRun(options).getNodeCentralities(nodes, edges);
    }


    @Override
    public Collection<NodeIdentifier> getBetweenness(Collection<NodeIdentifier> nodes, Collection<EdgeIdentifier> edges, BetweennessOptions options) {
        graphSecurity.checkExecute(null);
        return new YFilesBetweennessRun(options).getNodeCentralities(nodes, edges);
    }


    @Override
    public Collection<NodeIdentifier> getDegree(Collection<NodeIdentifier> nodes, Collection<EdgeIdentifier> edges, DegreeOptions options) {
        graphSecurity.checkExecute(null);
        return new NeoDegreeRun(options).getNodeCentralities(nodes, edges);
    }


    /**
     * Paged audit queries pass straight to the audit manager; page and pageSize are not checked
     * here, and checked exceptions propagate as declared.
     */
    @Override
    public List<LogEntry> getGraphAuditLogEntryHistory(String modelName, int page, int pageSize, Date from, Date thru) throws Exception {
        return this.graphAuditEventManager.listModelLogEntries(modelName, page, pageSize, from, thru);
    }


    @Override
    public List<LogEntry> getGraphMetadataAuditLogEntryHistory(String modelName, int page, int pageSize, Date from, Date thru) throws Exception {
        return this.graphAuditEventManager.listModelMetadataLogEntries(modelName, page, pageSize, from, thru);
    }


    /**
     * Count over the same model and date range as the paged listing, with no paging arguments.
     */
    @Override
    public long getGraphAuditLogEntryHistoryCount(String modelName, Date from, Date thru) throws Exception {
        return this.graphAuditEventManager.countModelLogEntries(modelName, from, thru);
    }


    @Override
    public long getGraphMetadataAuditLogEntryHistoryCount(String modelName, Date startDate, Date endDate) throws Exception {
        return this.graphAuditEventManager.countModelMetadataLogEntries(modelName, startDate, endDate);
    }


    /**
     * Returns the audit manager's int status as is.
     */
    @Override
    public int getAuditingStatus() {
        return this.graphAuditEventManager.getAuditingStatus();
    }


    /**
     * History read under READ_ONLY with the manual borrow-and-return pattern; a failure while
     * returning the graph is merged with any lookup failure.
     */
    @Override
    public List<NodeChange> getNodeChanges(String modelName, String nodeId) {
        Graph graph = null;
        GraphException exception = null;
        try {
            graph = this.graphEngine.borrowGraph(modelName, false, false, READ_ONLY);
            return graph.getNodeChanges(nodeId);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting Node Changes " + " for model " + modelName, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(modelName, graph, exception);
        }

        ExceptionUtil.throwNonNull(exception);
        return null;
    }


    /**
     * An edge's history is looked up by source id, target id, label and key rather than by a
     * single edge id.
     */
    @Override
    public List<EdgeChange> getEdgeChanges(String modelName, String sourceStpId, String targetStpId, String label, String key) {
        Graph graph = null;
        GraphException exception = null;
        try {
            graph = this.graphEngine.borrowGraph(modelName, false, false, READ_ONLY);
            return graph.getEdgeChanges(sourceStpId, targetStpId, label, key);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting Edge Changes for model " + modelName, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(modelName, graph, exception);
        }

        ExceptionUtil.throwNonNull(exception);
        return null;
    }


    /**
     * Validates against the schema on a read-only borrow, releases the graph, then submits a
     * schema-change job; validation therefore reflects the schema at the moment of the check, not
     * when the job runs.
     */
    @Override
    @ManagedOperation(description = "Removes entity property from model for given entity type")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "propertyName", description = "Entity property to be removed")
            ,@ManagedOperationParameter(name = "type", description = "Entity type")
            ,@ManagedOperationParameter(name = "waitForComplete", description = "Whether the job should wait to complete")
    })
    public String deleteNodeProperty(String modelName, String propertyName, String type, boolean waitForComplete) {
        this.checkLicense();
        // Names starting with _stp are rejected before any graph is borrowed.
        isStpProperty(propertyName, "Cannot delete property (" + propertyName + ")");
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(modelName, false, false, READ_ONLY)) {
                // A property used as the source or target id setting of a virtual relationship
                // cannot be deleted.
                hasVirtualRelationship(graph, propertyName, "Cannot delete property (" + propertyName + ")");
                // An empty or null type means a model-wide delete, needing only the property; with
                // a type, the type must exist as well, though the property is still checked
                // against the model-wide property map rather than that type's own properties.
                if (StringUtils.isEmpty(type)) {
                    doesNodePropertyExist(graph, propertyName, "Cannot delete property (" + propertyName + ")");
                } else {
                    doesNodeTypeExist(graph, type, "Cannot remove a property from (" + type + ")");
                    doesNodePropertyExist(graph, propertyName, "Cannot remove property (" + propertyName + ") from (" + type + ")");
                }
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception borrowing model " + modelName, e);
            throw e;
        }
        // waitForComplete goes to the job manager; the returned string comes from submitJob in
        // either case.
        return graphJobManager.submitJob(schemaChangeJobFactory.createDeleteNodePropertyJob(modelName, propertyName, type), waitForComplete);
    }


    /**
     * Unlike the node variant, no virtual-relationship check is made; an empty label still lets
     * the source and target type filters be checked across all labels in doesEdgePropertyExist.
     */
    @Override
    @ManagedOperation(description = "Removes relationship property from model for given relationship")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "propertyName", description = "Relationship property to be removed")
            ,@ManagedOperationParameter(name = "label", description = "Relationship label")
            ,@ManagedOperationParameter(name = "sourceEntityType", description = "Only for this source Entity Type")
            ,@ManagedOperationParameter(name = "targetEntityType", description = "Only for this target Entity Type")
            ,@ManagedOperationParameter(name = "waitForComplete", description = "Whether the job should wait to complete")
    })
    public String deleteEdgeProperty(String modelName, String propertyName, String label, String sourceType, String targetType, boolean waitForComplete) {
        this.checkLicense();
        isStpProperty(propertyName, "Cannot delete property (" + propertyName + ")");
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(modelName, false, false, READ_ONLY)) {
                // An empty label is turned into null for the property check, selecting the
                // all-labels branch there.
                if (StringUtils.isEmpty(label)) {
                    doesEdgePropertyExist(graph, propertyName, null, sourceType, targetType, "Cannot delete property (" + propertyName + ")");
                } else {
                    doesEdgeLabelExist(graph, label, "Cannot remove a property from (" + label + ")");
                    doesEdgePropertyExist(graph, propertyName, label, sourceType, targetType, "Cannot remove property (" + propertyName + ") from (" + label + ")");
                }
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception borrowing model " + modelName, e);
            throw e;
        }
        return graphJobManager.submitJob(schemaChangeJobFactory.createDeleteEdgePropertyJob(modelName, propertyName, label, sourceType, targetType), waitForComplete);
    }


    /**
     * The types argument is checked as a single key of the node-type map, so it must match one
     * existing type name exactly.
     */
    @Override
    @ManagedOperation(description = "Removes entities from model for given entity types")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "types", description = "Entity type")
            ,@ManagedOperationParameter(name = "waitForComplete", description = "Whether the job should wait to complete")
    })
    public String deleteNodeType(String modelName, String types, boolean waitForComplete) {
        this.checkLicense();
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(modelName, false, false, READ_ONLY)) {
                doesNodeTypeExist(graph, types, "Cannot delete entity type (" + types + ")");
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception borrowing model " + modelName, e);
            throw e;
        }
        return graphJobManager.submitJob(schemaChangeJobFactory.createDeleteNodeTypeJob(modelName, types), waitForComplete);
    }


    /**
     * Only the label is validated; sourceType and targetType reach the job unchecked.
     */
    @Override
    @ManagedOperation(description = "Removes relationships from model for given relationship labels")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "label", description = "Relationship label")
            ,@ManagedOperationParameter(name = "sourceEntityType", description = "Only for this source Entity Type")
            ,@ManagedOperationParameter(name = "targetEntityType", description = "Only for this target Entity Type")
            ,@ManagedOperationParameter(name = "waitForComplete", description = "Whether the job should wait to complete")
    })
    public String deleteEdgeType(String modelName, String label, String sourceType, String targetType, boolean waitForComplete) {
        this.checkLicense();
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(modelName, false, false, READ_ONLY)) {
                doesEdgeLabelExist(graph, label, "Cannot delete relationship label (" + label + ")");
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception borrowing model " + modelName, e);
            throw e;
        }
        return graphJobManager.submitJob(schemaChangeJobFactory.createDeleteEdgeTypeJob(modelName, label, sourceType, targetType), waitForComplete);
    }


    /**
     * Checks run on a read-only borrow before the index job is submitted; the property name must
     * not start with _stp.
     */
    @Override
    public String modifyNodePropertyIndex(String modelName, String propertyName, PropertyIndexType indexType, boolean waitForComplete) {
        this.checkLicense();
        isStpProperty(propertyName, "Cannot modify index on property (" + propertyName + ")");
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(modelName, false, false, READ_ONLY)) {
                // Removing an index, requested as NULL or NONE, is refused for properties that map
                // virtual relationships; adding or changing an index is allowed for them.
                if(indexType == NULL || indexType == NONE) {
                    hasVirtualRelationship(graph, propertyName, "Cannot remove index for property (" + propertyName + ")");
                }
                doesNodePropertyExist(graph, propertyName, "Cannot modify index on property (" + propertyName + ")");
                // Only CASEINSENSITIVE is restricted, and only to string-typed properties;
                // doesNodePropertyExist runs first so the lookup inside finds an entry.
                verifyNodePropertyIndexType(graph, propertyName, indexType, "Cannot modify index on property (" + propertyName + ")");
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception borrowing model " + modelName, e);
            throw e;
        }
        return graphJobManager.submitJob(schemaChangeJobFactory.createModifyNodePropertyIndexJob(modelName, propertyName, indexType), waitForComplete);
    }


    /**
     * Both names must lie outside the _stp space; the old name must exist and the new must not,
     * both checked model-wide even when a type is given.
     */
    @Override
    @ManagedOperation(description = "Renames entity property for given entity")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "oldPropertyName", description = "Old property name")
            ,@ManagedOperationParameter(name = "newPropertyName", description = "New property name")
            ,@ManagedOperationParameter(name = "type", description = "Entity type (null for all types)")
            ,@ManagedOperationParameter(name = "waitForComplete", description = "Whether the job should wait to complete")
    })
    public String renameNodeProperty(String modelName, String oldPropertyName, String newPropertyName, String type, boolean waitForComplete) {
        this.checkLicense();
        isStpProperty(oldPropertyName, "Cannot rename property (" + oldPropertyName + ")");
        isStpProperty(newPropertyName, "Cannot rename property (" + oldPropertyName + ") to (" + newPropertyName + ")");
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(modelName, false, false, READ_ONLY)) {
                hasVirtualRelationship(graph, oldPropertyName, "Cannot rename property (" + oldPropertyName + ")");
                // Unlike deleteNodeProperty, this tests for null rather than emptiness, so an
                // empty type string is looked up as a type name.
                if (type != null) {
                    doesNodeTypeExist(graph, type, "Cannot rename property for entity type " + type);
                }
                doesNodePropertyExist(graph, oldPropertyName, "Cannot rename property (" + oldPropertyName + ")");
                doesNodePropertyNotExist(graph, newPropertyName, "Cannot rename property (" + oldPropertyName + ") to (" + newPropertyName + ")");
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception borrowing model " + modelName, e);
            throw e;
        }
        return graphJobManager.submitJob(schemaChangeJobFactory.createRenameNodePropertyJob(modelName, oldPropertyName, newPropertyName, type), waitForComplete);
    }


    /**
     * Mirrors renameNodeProperty for relationships, with no virtual-relationship check; the old
     * property is checked against the label and type filters, the new name model-wide.
     */
    @Override
    @ManagedOperation(description = "Renames relationship property for given relationship")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "oldPropertyName", description = "Old property name")
            ,@ManagedOperationParameter(name = "newPropertyName", description = "New property name")
            ,@ManagedOperationParameter(name = "label", description = "Relationship label (null for all labels)")
            ,@ManagedOperationParameter(name = "sourceEntityType", description = "Only for this source Entity Type")
            ,@ManagedOperationParameter(name = "targetEntityType", description = "Only for this target Entity Type")
            ,@ManagedOperationParameter(name = "waitForComplete", description = "Whether the job should wait to complete")
    })
    public String renameEdgeProperty(String modelName, String oldPropertyName, String newPropertyName, String label, String sourceType, String targetType, boolean waitForComplete) {
        this.checkLicense();
        isStpProperty(oldPropertyName, "Cannot rename property (" + oldPropertyName + ")");
        isStpProperty(newPropertyName, "Cannot rename property (" + oldPropertyName + ") to (" + newPropertyName + ")");
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(modelName, false, false, READ_ONLY)) {
                if (label != null) {
                    doesEdgeLabelExist(graph, label, "Cannot rename property for relationship " + label);
                }
                doesEdgePropertyExist(graph, oldPropertyName, label, sourceType, targetType, "Cannot rename property (" + oldPropertyName + ")");
                doesEdgePropertyNotExist(graph, newPropertyName, "Cannot rename property (" + oldPropertyName + ") to (" + newPropertyName + ")");
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception borrowing model " + modelName, e);
            throw e;
        }
        return graphJobManager.submitJob(schemaChangeJobFactory.createRenameEdgePropertyJob(modelName, oldPropertyName, newPropertyName, label, sourceType, targetType), waitForComplete);
    }


    /**
     * The old type must exist and the new one must not before the rename job is submitted.
     */
    @Override
    @ManagedOperation(description = "Renames a entity type")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "oldType", description = "Old type")
            ,@ManagedOperationParameter(name = "newType", description = "New type")
            ,@ManagedOperationParameter(name = "waitForComplete", description = "Whether the job should wait to complete")
    })
    public String renameNodeType(String modelName, String oldType, String newType, boolean waitForComplete) {
        this.checkLicense();
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(modelName, false, false, READ_ONLY)) {
                doesNodeTypeExist(graph, oldType, "Cannot rename entity type (" + oldType + ")");
                doesNodeTypeNotExist(graph, newType, "Cannot rename entity type (" + oldType + ") to (" + newType + ")");
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception borrowing model " + modelName, e);
            throw e;
        }
        return graphJobManager.submitJob(schemaChangeJobFactory.createRenameNodeJob(modelName, oldType, newType), waitForComplete);
    }


    /**
     * Validation is by label alone; the source and target types only narrow the job.
     */
    @Override
    @ManagedOperation(description = "Renames a relationship label")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "modelName", description = "Model Name")
            ,@ManagedOperationParameter(name = "oldLabel", description = "Old label")
            ,@ManagedOperationParameter(name = "newLabel", description = "New label")
            ,@ManagedOperationParameter(name = "sourceEntityType", description = "Only for this source Entity Type")
            ,@ManagedOperationParameter(name = "targetEntityType", description = "Only for this target Entity Type")
            ,@ManagedOperationParameter(name = "waitForComplete", description = "Whether the job should wait to complete")
    })
    public String renameEdgeType(String modelName, String oldLabel, String newLabel, String sourceType, String targetType, boolean waitForComplete) {
        this.checkLicense();
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(modelName, false, false, READ_ONLY)) {
                doesEdgeLabelExist(graph, oldLabel, "Cannot rename relationship label (" + oldLabel + ")");
                doesEdgeLabelNotExist(graph, newLabel, "Cannot rename relationship label (" + oldLabel + ") to (" + newLabel + ")");
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception borrowing model " + modelName, e);
            throw e;
        }
        return graphJobManager.submitJob(schemaChangeJobFactory.createRenameEdgeJob(modelName, oldLabel, newLabel, sourceType, targetType), waitForComplete);
    }


    /**
     * Builds the Query from a settings model, resolving named queries through the provider, then
     * runs it through queryGraph with the caller's format string; the backslash-n conversion
     * happens inside queryGraph, not here.
     */
    @Override
    @WebMethod(exclude = true)
    public void queryGraphAsGraphTypeWithQueryObject(String graphType, String graphName, OutputStream os, QueryGraphSettingsModel queryGraphSettingsModel,
                                                     boolean relationshipFillIn, long entityLimit, long relationshipLimit) {
        this.checkLicense();

        final Query query = QueryObjectReader.getQuery(queryGraphSettingsModel, namedQueryProvider);
        String escapedQuery = query.getScript();
        Map<String, Object> bindings = this.getBindingsForQuery(query);
        Long limit = query.getLimit();

        queryGraph(graphType, graphName, os, relationshipFillIn, entityLimit, relationshipLimit, escapedQuery, bindings, limit);
    }


    @Override
    @WebMethod(exclude = true)
    public void queryGraphAsGraphTypeWithQueryObject(String graphName, OutputStream os, QueryGraphSettingsModel queryGraphSettingsModel,
                                                     boolean relationshipFillIn, long limit) {
        this.checkLicense();

        final Query query = QueryObjectReader.getQuery(queryGraphSettingsModel, namedQueryProvider);
        String escapedQuery = query.getScript();
        Map<String, Object> bindings = this.getBindingsForQuery(query);
        // A missing query limit counts as Long.MAX_VALUE so the smaller of the two wins: caller
        // 500 with query limit 200 gives 200, and caller 500 with no query limit gives 500. Entity
        // and relationship caps go in as 0 and the output format is GraphSON.
        long queryLimit = (query.getLimit() == null ? Long.MAX_VALUE : query.getLimit());

        queryGraph("graphSON", graphName, os, relationshipFillIn, 0L, 0L, escapedQuery, bindings, (limit < queryLimit ? limit : queryLimit));
    }


    /**
     * Builds the script from a pattern model with the engine's help; the limit is combined as in
     * the overload above, with relationship fill-in turned off.
     */
    @Override
    @WebMethod(exclude = true)
    public void queryGraphAsGraphTypeWithVisualQueryObject(String graphName, OutputStream os, PatternQueryModel patternQueryModel, long limit) {
        this.checkLicense();

        final Query query = VisualQueryObjectReader.getQuery(graphName, patternQueryModel, this.graphEngine);
        String escapedQuery = query.getScript();
        Map<String, Object> bindings = this.getBindingsForQuery(query);
        long queryLimit = (query.getLimit() == null ? Long.MAX_VALUE : query.getLimit());

        queryGraph("graphSON", graphName, os, false, 0L, 0L, escapedQuery, bindings, (limit < queryLimit ? limit : queryLimit));
    }


    @Override
    @WebMethod(exclude = true)
    public void queryGraphAsGraphTypeWithVisualCypherQueryObject(String graphName, OutputStream os, PatternQueryModel patternQueryModel, long relationshipLimit) {
        this.checkLicense();

        // relationshipLimit feeds both the reader that builds the script and the run itself, and
        // no minimum against the query's own limit is taken; the graph is borrowed inside
        // VisualQueryUtil from the engine, not here.
        final Query query = VisualCypherQueryObjectReader.getQuery(graphName, patternQueryModel, this.graphEngine, relationshipLimit);
        String escapedQuery = query.getScript();
        Map<String, Object> bindings = this.getBindingsForQuery(query);

        VisualQueryUtil.queryGraphAsGraphSON(graphEngine, graphName, os, false, 0L, 0L, escapedQuery, bindings, relationshipLimit);
    }


    @Override
    @WebMethod(exclude = true)
    public void queryGraphAsGraphTypeWithVisualCypherQueryObject(String graphName, OutputStream os, String query, long relationshipLimit) {
        // Runs caller-supplied text with the factory, settings and collection-utils bindings but
        // no data binding, and without a license check.
        Map<String, Object> bindings = new HashMap<>();
        bindings.put(DATA_FACTORY, dataMapFactory);
        bindings.put(GRAPH_SETTINGS, graphEngineSettingsManager);
        CollectionUtils collectionUtils = new CollectionUtils(dataMapFactory);
        bindings.put("privateCollectionUtils", collectionUtils);

        VisualQueryUtil.queryGraphAsGraphSON(graphEngine, graphName, os, false, 0L, 0L, query, bindings, relationshipLimit);
    }


    @Override
    public void queryGraphAsDataMapWithQueryObject(String graphName, DataMap resultDataMap, QueryModel queryModel,
                                                   boolean relationshipFillIn, long maxNodes, long maxEdges) {
        this.checkLicense();

        // The query model is turned into a script with false as the reader's last flag, escaped,
        // and run into resultDataMap by QueryResultUtil on a read-only borrow.
        final Query query = QueryObjectReader.getQuery(namedQueryProvider, graphName, queryModel, false);
        String escapedQuery = query.getScript();
        Map<String, Object> bindings = this.getBindingsForQuery(query);
        Long limit = query.getLimit();

        escapedQuery = escapedQuery.replaceAll(Pattern.quote("\\n"), "\n");

        try {
            try (AutoReturningGraph graph = borrowGraph(graphName, false, false, READ_ONLY)) {
                QueryResultUtil.queryGraphAsDataMap(graph, resultDataMap,
                        maxNodes, bindings, limit, escapedQuery, dataMapFactory);
            }
        }  catch (final RuntimeException e) {
            // The script is logged on its own line after the model name so multi-line scripts stay
            // readable.
            LogUtil.logExceptionAsWarning(log, "Exception querying model " + graphName + ", query:" + System.lineSeparator() + escapedQuery, e);
            throw e;
        }
    }


    /**
     * Start node ids, direction flags, label and property filters and a relationship cap go to
     * DiscoveryResultUtil, which writes GraphML to the stream through a fresh CachingSecurity.
     */
    @Override
    public void discoverGraphAsGraphML(String graphName, OutputStream os, List<Object> nodeIds, long maxRelations, boolean outBound, boolean inBound,
                                       List<String> labels, List<Object> labelProperties, List<Object> edgeProperties) {
        this.checkLicense();

        try {
            try (AutoReturningGraph graph = borrowGraph(graphName, false, false, READ_ONLY)) {
                DiscoveryResultUtil.discoverGraphAsGraphML(graph, os, nodeIds, maxRelations, outBound, inBound,
                        labels, labelProperties, edgeProperties, new CachingSecurity(graphEngine.getModelSecurity()));
            }
        }  catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception discovering model " + graphName + ", nodes:" + System.lineSeparator() + nodeIds.toString(), e);
            throw e;
        }
    }


    /**
     * Same inputs as the GraphML form, but results fill resultDataMap using the factory, and no
     * security wrapper is passed.
     */
    @Override
    public void discoverGraphAsDataMap(String graphName, DataMap resultDataMap, List<Object> nodeIds, long maxRelations, boolean outBound, boolean inBound,
                                       List<String> labels, List<Object> labelProperties, List<Object> edgeProperties) {
        this.checkLicense();

        try {
            try (AutoReturningGraph graph = borrowGraph(graphName, false, false, READ_ONLY)) {
                DiscoveryResultUtil.discoverGraphAsDataMap(graph, resultDataMap, nodeIds, maxRelations, outBound, inBound,
                        labels, labelProperties, edgeProperties, dataMapFactory);
            }
        }  catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception discovering model " + graphName + ", nodes:" + System.lineSeparator() + nodeIds.toString(), e);
            throw e;
        }
    }


    /**
     * The rule XML is unmarshalled outside the try, so JAXB errors are not logged here; only
     * failures while building the query are logged and rethrown.
     */
    @Override
    @WebMethod(exclude = true)
    public String parseRuleQuery(final String ruleQueryXml, final boolean filterGraphForRulesUI) {
        final Rule rule = JAXB.unmarshal(new StringReader(ruleQueryXml), Rule.class);
        try {
            final Query queryModel = QueryBuilderFactory.getQuery(rule, filterGraphForRulesUI);
            String query = queryModel.getScript();

            return query;
        } catch (RuntimeException ex) {
            LogUtil.logExceptionAsWarning(log, "Exception thrown while parsing query xml ", ex);
            throw ex;
        }
    }


    /**
     * Data-source browsing goes from source to schema to table; these methods delegate without
     * license checks or logging.
     */
    @Override
    @ManagedOperation(description = "Lists dataSources for use with virtualization")
    public List<String> listDataSources() {
        return dataSourceManager.listDataSources();
    }


    @Override
    public List<String> listDataSourceSchemas(final String dataSource) {
        return dataSourceManager.listDataSourceSchemas(dataSource);
    }


    @Override
    public List<String> listDataSourceSchemaTables(final String dataSource, final String schema) {
        return dataSourceManager.listDataSourceSchemaTables(dataSource, schema);
    }


    /**
     * Fields are listed by data source and table only, with no schema argument.
     */
    @Override
    public List<TableField> listDataSourceTableFields(final String dataSource, final String table) {
        return dataSourceManager.listDataSourceTableFields(dataSource, table);
    }


    /**
     * Reuses the map-building path and keeps only the keys, which are the distinct property values
     * found; a null map gives an empty list.
     */
    @Override
    public Collection<String> getSuggestions(final String model, final String propertyName, final String query,
            final List<String> types, final long maxTimeInMillis, final int maxResults) {
        final DataMap suggestionsMap = this.getSuggestionsAsMap(model, propertyName, query, types, maxTimeInMillis, maxResults);

        return suggestionsMap == null ? Collections.emptyList() : new ArrayList<>(suggestionsMap.keySet());
    }


    @Override
    public boolean graphExists(String graphName) {
        return this.graphEngine.graphExists(graphName);
    }


    /**
     * Returns a borrowed graph to the engine and folds any failure from that into the pending
     * exception, returning the combined value so callers throw once after finally; a null graph,
     * left by a failed borrow, is skipped.
     */
    private GraphException returnGraph(String graphName, Graph graph, GraphException exception) {
        try {
            if (graph != null) {
                this.graphEngine.returnGraph(graph);
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting GraphML for model " + graphName, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        }
        return exception;
    }


    /**
     * Opens a license for the module code, checks the feature code, and closes the license in
     * finally whether or not the check passed; either failure becomes a RuntimeException carrying
     * the cause, and a failure in newLicense leaves no license to close.
     */
    @WebMethod(exclude = true)
    private void checkLicense() {
        final License license;
        try {
            license = licenseFactory.newLicense(LICENSED_MODULE);
        } catch (LicenseException e) {
            throw new RuntimeException("Unable to create new license for Network Analysis Module: " + ExceptionUtil.getMessage(e), e);
        }

        try {
            license.check(LICENSED_FEATURE);
        } catch (LicenseException e) {
            throw new RuntimeException("Product not licensed for Network Analysis Module: " + ExceptionUtil.getMessage(e), e);
        } finally {
            license.close();
        }
    }


    /**
     * Parses the settings XML with named-query support; failed validation throws GraphException
     * with the validation results in its message, otherwise the inner Query is returned.
     */
    private Query getScriptFromQueryXml(final String sbXml) {
        final RelationshipAnalysisSettings s = new RelationshipAnalysisSettings();
        s.setNamedQueryProvider(namedQueryProvider);
        final ValidationResults validationResults = s.initialize(sbXml);

        if (!validationResults.isSuccess()) {
            throw new GraphException("Could not construct query. " + validationResults);
        }
        return s.getQuery().query;
    }


    /**
     * Builds a new mutable map on each call holding four entries: the factory under factory, the
     * settings manager under settings, a new CollectionUtils under privateCollectionUtils, and the
     * query's DataMap under data. Scripts reach these values by those names, so renaming a key
     * changes what a script can see.
     */
    private Map<String, Object> getBindingsForQuery(Query query) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put(DATA_FACTORY, dataMapFactory);
        bindings.put(GRAPH_SETTINGS, graphEngineSettingsManager);
        final CollectionUtils collectionUtils = new CollectionUtils(dataMapFactory);
        bindings.put("privateCollectionUtils", collectionUtils);
        bindings.put(DATA, query.getDataMap());
        return bindings;
    }


    /**
     * Shared body of the two stream query methods: license, then XML or raw preparation exactly as
     * in queryGraph, then the format-dispatching helper.
     */
    private void queryGraphAsGraphType(String graphType, String graphName, OutputStream os, String query, boolean queryIsXml,
                                       boolean fillInRelationships, long maxEntities, long maxRelationships) {
        this.checkLicense();

        Long limit = null;
        Map<String, Object> bindings;
        if (queryIsXml) {
            final Query q = this.getScriptFromQueryXml(query);
            query = q.getScript();
            bindings = this.getBindingsForQuery(q);
            limit = q.getLimit();
        } else {
            bindings = EMPTY_BINDINGS;
        }

        queryGraph(graphType, graphName, os, fillInRelationships, maxEntities, maxRelationships, query, bindings, limit);
    }


    /**
     * Borrows read-only, converts backslash-n to newlines, and dispatches on the exact strings
     * graphML or graphSON; any other value throws GraphException inside the try, so it is logged,
     * merged and rethrown after the graph is returned.
     */
    private void queryGraph(String graphType, String graphName, OutputStream os, boolean fillInRelationships, long maxEntities, long maxRelationships,
                            String query, Map<String, Object> bindings, Long limit) {
        Graph graph = null;
        final String escapedQuery = query.replaceAll(Pattern.quote("\\n"), "\n");
        GraphException exception = null;
        try {
            graph = this.borrowGraph(graphName, false, false, READ_ONLY);
            switch (graphType) {
                case "graphML":
                    QueryUtil.queryGraphAsGraphML(
                            graph, os, escapedQuery, bindings, limit, fillInRelationships,
                            maxEntities, maxRelationships, new CachingSecurity(graphEngine.getModelSecurity()));
                    break;
                case "graphSON":
                    QueryUtil.queryGraphAsGraphSON(
                            graph, os, escapedQuery, bindings, limit, fillInRelationships,
                            maxEntities, maxRelationships, new CachingSecurity(graphEngine.getModelSecurity()));
                    break;
                default:
                    throw new GraphException("Invalid Graph Type");
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception querying model " + graphName, e);
            exception = ExceptionUtil.addGraphException(exception, e);
        } finally {
            exception = this.returnGraph(graphName, graph, exception);
        }
        ExceptionUtil.throwNonNull(exception);
    }


    /**
     * Borrows with createIfMissing under LOCK_WRITE, so an absent model is created, then applies
     * the sample metadata operations before writing the sample elements into the graph.
     */
    @WebMethod(exclude = true)
    @ManagedOperation(description = "Add a predefined set of nodes to an existing model")
    @ManagedOperationParameter(name = "modelName", description = "Model Name")
    public void populateGraph(String graphName) {
        this.checkLicense();
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(graphName, true, false,
                    LOCK_WRITE)) {
                final Collection<GraphOperation> metadataOperations = SampleDataGenerator
                        .getMetadataOperations();
                GraphMetadataManager graphMetadataManager = graphEngine.getGraphMetadataManager(graphName);
                graphMetadataManager.updateMetadata(metadataOperations);
                SampleDataGenerator.populateGraph(graph);
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception thrown while populating model " + graphName, e);
            throw e;
        }
    }


    /**
     * Same sequence as populateGraph, using the other sample metadata set and sample data.
     */
    @WebMethod(exclude = true)
    @ManagedOperation(description = "Add a predefined set of nodes to an existing model")
    @ManagedOperationParameter(name = "modelName", description = "Model Name")
    public void createTinkerGraph(String graphName) {
        this.checkLicense();
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(graphName, true, false,
                    LOCK_WRITE)) {
                final Collection<GraphOperation> metadataOperations = SampleDataGenerator
                        .getTinkerMetadataOperations();
                GraphMetadataManager graphMetadataManager = graphEngine.getGraphMetadataManager(graphName);
                graphMetadataManager.updateMetadata(metadataOperations);
                SampleDataGenerator.createTinkerGraph(graph);
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception thrown while populating model " + graphName, e);
            throw e;
        }
    }


    /**
     * Thin pass-through to the engine so the query methods read more briefly; it adds no handling
     * of its own.
     */
    private AutoReturningGraph borrowGraph(String graphName, boolean createIfMissing, boolean clearIfExists, GraphEngine.AccessMode accessMode) {
        return this.graphEngine.borrowGraph(graphName, createIfMissing, clearIfExists, accessMode);
    }


    /**
     * Returns early when the schema reports all relationships as physical; otherwise, for each
     * virtual edge label, throws when either its source-id or target-id setting equals the
     * property name exactly, naming the label in the message.
     */
    private void hasVirtualRelationship(AutoReturningGraph graph, String propertyName, String errorMsg) {
        GraphMetadataImpl graphMetadata = graph.getGraphMetadataManager().getGraphSchema();

        if (graphMetadata.allRelationshipsArePhysical()) {
            return;
        }

        Map<String, EdgeLabelImpl> edgeLabels = graphMetadata.getEdgeLabels();
        for (Map.Entry<String, EdgeLabelImpl> edgeLabel : edgeLabels.entrySet()) {
            EdgeLabelImpl value = edgeLabel.getValue();
            if (value instanceof VirtualEdgeLabelImpl) {
                VirtualEdgeLabelImpl virtualEdgeLabel = (VirtualEdgeLabelImpl) value;
                if (virtualEdgeLabel.virtualSettings.get("_stp_virtual_entity_source_id").value.equals(propertyName) ||
                        virtualEdgeLabel.virtualSettings.get("_stp_virtual_entity_target_id").value.equals(propertyName)) {
                    throw new GraphException(errorMsg + ". It has been used to map virtual relationship (" +
                            ((VirtualEdgeLabelImpl) value).getLabel() + ")");
                }
            }
        }
    }


    /**
     * Throws with ". It does not exist" appended unless the type is a key of the schema's node
     * types; for example, Cannot delete entity type (X) becomes Cannot delete entity type (X). It
     * does not exist.
     */
    private void doesNodeTypeExist(final AutoReturningGraph graph, final String type, String errorMsg) {
        final Map<String, NodeTypeImpl> nodes =
                graph.getGraphMetadataManager().getGraphSchema().getNodeTypes();

        if (nodes.keySet().contains(type)) {
            return;
        } else {
            throw new GraphException(errorMsg + ". It does not exist");
        }
    }


    /**
     * Inverse of doesNodeTypeExist: throws with ". It already exists" when the type is already a
     * key.
     */
    private void doesNodeTypeNotExist(final AutoReturningGraph graph, final String type, String errorMsg) {
        final Map<String, NodeTypeImpl> nodes =
                graph.getGraphMetadataManager().getGraphSchema().getNodeTypes();

        if (!nodes.keySet().contains(type)) {
            return;
        } else {
            throw new GraphException(errorMsg + ". It already exists");
        }
    }


    /**
     * Checks the model-wide node property map, not any one type's properties.
     */
    private void doesNodePropertyExist(final AutoReturningGraph graph, String propertyName, String errorMsg) {
        final Map<String, TypedGraphPropertyImpl> nodeProperties =
                graph.getGraphMetadataManager().getGraphSchema().getNodeProperties();

        if (nodeProperties.keySet().contains(propertyName)) {
            return;
        } else {
            throw new GraphException(errorMsg + ". It does not exist");
        }
    }


    /**
     * Inverse of doesNodePropertyExist, appending ". It already exists"; used to block rename
     * targets.
     */
    private void doesNodePropertyNotExist(AutoReturningGraph graph, String propertyName, String errorMsg) {
        final Map<String, TypedGraphPropertyImpl> nodeProperties =
                graph.getGraphMetadataManager().getGraphSchema().getNodeProperties();

        if (!nodeProperties.keySet().contains(propertyName)) {
            return;
        } else {
            throw new GraphException(errorMsg + ". It already exists");
        }
    }


    /**
     * Label lookup is by exact key in the schema's edge-label map.
     */
    private void doesEdgeLabelExist(final AutoReturningGraph graph, final String label, String errorMsg) {
        GraphMetadataImpl graphMetadata = graph.getGraphMetadataManager().getGraphSchema();
        final Map<String, EdgeLabelImpl> edgeLabels = graphMetadata.getEdgeLabels();

        if (edgeLabels.keySet().contains(label)) {
            return;
        } else {
            throw new GraphException(errorMsg + ". It does not exist");
        }
    }


    /**
     * Inverse of doesEdgeLabelExist; used so a rename cannot land on an existing label.
     */
    private void doesEdgeLabelNotExist(final AutoReturningGraph graph, final String label, String errorMsg) {
        final Map<String, EdgeLabelImpl> edgeLabels =
                graph.getGraphMetadataManager().getGraphSchema().getEdgeLabels();

        if (!edgeLabels.keySet().contains(label)) {
            return;
        } else {
            throw new GraphException(errorMsg + ". It already exists");
        }
    }


    /**
     * Checks in up to three levels: the property must exist somewhere in the schema; with a label,
     * that label must carry it; with a source or target type, some endpoint pair of the label, or
     * of any label carrying the property when no label is given, must match. An empty type string
     * acts as a wildcard in the pair matching.
     */
    private void doesEdgePropertyExist(AutoReturningGraph graph, String propertyName, String label, String sourceType, String targetType, String errorMsg) {
        final Map<String, TypedGraphPropertyImpl> edgeProperties =
                graph.getGraphMetadataManager().getGraphSchema().getEdgeProperties();

        if (edgeProperties.keySet().contains(propertyName)) {
            if (label != null) {
                // The label is expected to be present: the callers here check doesEdgeLabelExist
                // first whenever they pass a non-null label.
                EdgeLabelImpl edgeLabel = graph.getGraphMetadataManager().getGraphSchema().getEdgeLabels().get(label);

                if (edgeLabel.getProperties().keySet().contains(propertyName)) {
                    // With a label but neither type given, leaving this if ends the method without
                    // error.
                    if (sourceType != null || targetType != null) {
                        boolean exists = false;
                        Map<String, ToNodesImpl> toNodesMap = edgeLabel.getToNodesMap();

                        // toNodesMap is keyed by source type and each count map by target type;
                        // with sourceType Person and an empty targetType, any Person entry holding
                        // at least one target key sets exists. The break leaves only the inner
                        // loop, and later iterations cannot reset exists.
                        for (Map.Entry<String, ToNodesImpl> e : toNodesMap.entrySet()) {
                            String key = e.getKey();
                            Map<String, Long> countMap = e.getValue().getCountMap();

                            if (StringUtils.isEmpty(sourceType) || key.equals(sourceType)) {
                                for (String k : countMap.keySet()) {
                                    if (StringUtils.isEmpty(targetType) || k.equals(targetType)) {
                                        exists = true;

                                        break;
                                    }
                                }
                            }
                        }

                        if (!exists) {
                            // The message names the label and each non-null type filter, e.g. ".
                            // It does not exist on label: knows, sourceEntityType: Person".
                            errorMsg = errorMsg + ". It does not exist on label: " + label;

                            if (sourceType != null) {
                                errorMsg += ", sourceEntityType: " + sourceType;
                            }

                            if (targetType != null) {
                                errorMsg += ", targetEntityType: " + targetType;
                            }

                            throw new GraphException(errorMsg);
                        } else {
                            return;
                        }
                    }
                } else {
                    // The label exists but does not list the property among its own properties;
                    // the message gets no suffix here.
                    throw new GraphException(errorMsg);
                }
            } else if (sourceType != null || targetType != null) {
                final Map<String, EdgeLabelImpl> edgeLabels =
                        graph.getGraphMetadataManager().getGraphSchema().getEdgeLabels();
                boolean exists = false;

                for (EdgeLabelImpl edgeLabel : edgeLabels.values()) {
                    if (edgeLabel.getProperties().keySet().contains(propertyName)) {
                        Map<String, ToNodesImpl> toNodesMap = edgeLabel.getToNodesMap();

                        for (Map.Entry<String, ToNodesImpl> e : toNodesMap.entrySet()) {
                            String key = e.getKey();
                            Map<String, Long> countMap = e.getValue().getCountMap();

                            if (StringUtils.isEmpty(sourceType) || key.equals(sourceType)) {
                                for (String k : countMap.keySet()) {
                                    if (StringUtils.isEmpty(targetType) || k.equals(targetType)) {
                                        exists = true;

                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (exists) {
                        break;
                    }
                }

                if (!exists) {
                    errorMsg =  errorMsg + ". It does not exist";

                    if (sourceType != null) {
                        errorMsg += ", sourceEntityType: " + sourceType;
                    }

                    if (targetType != null) {
                        errorMsg += ", targetEntityType: " + targetType;
                    }

                    throw new GraphException(errorMsg);
                } else {
                    return;
                }
            } else {
                // The property exists and neither a label nor a type filter was given.
                return;
            }
        } else {
            // Not even the model-wide edge property map has the name.
            throw new GraphException(errorMsg + ". It does not exist");
        }
    }


    /**
     * Checks only the model-wide edge property map, whatever label or types the caller's rename
     * targets.
     */
    private void doesEdgePropertyNotExist(AutoReturningGraph graph, String propertyName, String errorMsg) {
        final Map<String, TypedGraphPropertyImpl> edgeProperties =
                graph.getGraphMetadataManager().getGraphSchema().getEdgeProperties();

        if (!edgeProperties.keySet().contains(propertyName)) {
            return;
        } else {
            throw new GraphException(errorMsg + ". It already exists");
        }
    }


    /**
     * A guard despite its name: throws for any name starting with _stp, a case-sensitive prefix
     * test, such as _stp_type, and returns otherwise.
     */
    private void isStpProperty(String propertyName, String errorMsg) {
        if (!propertyName.startsWith("_stp")) {
            return;
        } else {
            throw new GraphException(errorMsg +". _stp are reserved property names");
        }
    }


    /**
     * Only the CASEINSENSITIVE index is restricted, to properties whose type is exactly the string
     * string; every other index type passes.
     */
    private void verifyNodePropertyIndexType(AutoReturningGraph graph, String propertyName, PropertyIndexType indexType, String errorMsg) {

        final Map<String, TypedGraphPropertyImpl> nodeProperties =
                graph.getGraphMetadataManager().getGraphSchema().getNodeProperties();

        TypedGraphPropertyImpl nodeProperty = nodeProperties.get(propertyName);

        if(!"string".equals(nodeProperty.getType()) && PropertyIndexType.CASEINSENSITIVE.equals(indexType)) {
            throw new GraphException(errorMsg +". Only properties of type string can be indexed as Case Insensitive");
        }
    }


    /**
     * Value mode: the result maps each matching value to the _stp_type of every vertex that
     * carried it.
     */
    @Override
    public DataMap getSuggestionsAsMap(String graphName, String propertyName, String query,
            List<String> types, long maxTimeInMillis, int maxResults) {
        return this.getSuggestionsAsMap(graphName, propertyName, query, types, maxTimeInMillis, maxResults, false);
    }


    /**
     * Node mode: the result holds the matched vertices themselves, converted by
     * QueryResultUtil.copyResult.
     */
    @Override
    public DataMap getSuggestionsAsNodeMap(String graphName, String propertyName, String query,
            List<String> types, long maxTimeInMillis, int maxResults) {
        return this.getSuggestionsAsMap(graphName, propertyName, query, types, maxTimeInMillis, maxResults, true);
    }


    private DataMap getSuggestionsAsMap(String graphName, String propertyName, String query,
                                        List<String> types, long maxTimeInMillis, int maxResults, boolean returnNodes) {
        this.checkLicense();

        DataMap result = dataMapFactory.create();
        // A null or empty query returns an empty map without borrowing the graph or touching the
        // schema.
        if (query == null || "".equals(query)) {
            return result;
        }

        // A negative maxResults becomes 0, which the loop below treats as no cap.
        maxResults = (maxResults <= 0 ? 0 : maxResults);
        // An endTime of 0 means no deadline; maxTimeInMillis 250 sets the deadline 250 ms from
        // now, checked only after each vertex, so one slow lookup can still run past it.
        long endTime = (maxTimeInMillis <= 0 ? 0 : (System.currentTimeMillis() + maxTimeInMillis));

        try (AutoReturningGraph graph = borrowGraph(graphName, false, false, READ_ONLY)) {
            List<HasContainer> hasContainers = new ArrayList<>();
            // The prefix predicate comes from QueryOperations.sw applied to the query text and is
            // tested against propertyName.
            hasContainers.add(new HasContainer(propertyName, QueryOperations.sw(query)));
            if (types != null && !types.isEmpty()) {
                // One type uses P.eq and several use P.within on _stp_type; a null or empty list
                // adds no type filter.
                P<String> predicate = types.size() == 1 ? P.eq(types.get(0)) : P.within(new ArrayList<>(types));
                hasContainers.add(new HasContainer("_stp_type", predicate));
            }
            final CachingSecurity cachingSecurity = new CachingSecurity(graphEngine.getModelSecurity());
            // Each raw node is wrapped in a DcgNodeWrapper that shares one CachingSecurity;
            // maxResults is also handed to the lookup, and the iterator is closed by
            // try-with-resources.
            try (final CloseableIterator<Vertex> vi = graph.lookupVertices(hasContainers, true, maxResults,
                    nodeInterface -> new DcgNodeWrapper(graph, nodeInterface, cachingSecurity))) {
                for (final Vertex vertex : (Iterable<Vertex>) () -> vi) {
                    // The value becomes the map key through String.valueOf, so a vertex lacking
                    // the property is grouped under the text null.
                    String text = String.valueOf(vertex.property(propertyName).orElse(null));
                    // In node mode each key collects the vertices with that value; otherwise it
                    // collects their _stp_type values, which can repeat.
                    if (returnNodes) {
                        List<Vertex> vertices = (List<Vertex>) result.get(text);
                        if (vertices == null) {
                            result.put(text, vertices = new ArrayList<>());
                        }
                        vertices.add(vertex);
                    } else {
                        List<String> types2 = (List<String>) result.get(text);
                        if (types2 == null) {
                            result.put(text, types2 = new ArrayList<>());
                        }
                        String type = (String) vertex.property("_stp_type").orElse(null);
                        types2.add(type);
                    }
                    // The cap counts distinct keys, not vertices: with maxResults 3 and values a,
                    // a, b, c the loop stops after c, holding four vertices under three keys.
                    if (maxResults != 0 && result.size() >= maxResults) {
                        break;
                    } else if (endTime != 0 && (System.currentTimeMillis() >= endTime)) {
                        break;
                    }
                }
                // Node mode flattens every list into one nodes entry, then copyResult builds the
                // final map from it; the intermediate maps are cleared once copied.
                if (returnNodes) {
                    DataMap result2 = dataMapFactory.create();
                    List<Vertex> vertices = new ArrayList<>();
                    for (String key : result.keySet()) {
                        vertices.addAll((List<Vertex>) result.get(key));
                    }
                    result.clear();
                    result2.put("nodes", vertices);
                    DataMap result3 = dataMapFactory.create();
                    QueryResultUtil.copyResult(dataMapFactory, result3, null, result2, true);
                    result2.clear();
                    result = result3;
                }
            }
            return result;
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting suggestions for model " + graphName, e);
            throw e;
        }
    }


    /**
     * A null lookup and ElementNotFoundException both count as absent; the latter is caught ahead
     * of the general handler, so absence is not logged as a warning.
     */
    @Override
    public boolean nodeExists(final String model, final String id) {
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(model, false, false, READ_ONLY)) {
                final NodeInterface node = graph.getNode(DcgNode.newNode(id));

                return node != null;
            }
        } catch (final ElementNotFoundException ignore) {
            return false;
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(GraphManagerImpl.log, "Exception locating entity " + model, e);
            throw e;
        }
    }


    /**
     * Builds an edge from the id only to read its label and key, then checks existence by source,
     * target, label and key.
     */
    @Override
    public boolean edgeStpIdExists(final String model, final String sourceId, final String targetId, final String id) {
        final EdgeInterface edge = DcgEdge.newEdge(id, DcgNode.newNode(sourceId), DcgNode.newNode(targetId));

        return this.edgeExists(model, sourceId, targetId, edge.getLabel(), edge.getKey());
    }


    /**
     * Same absence rules as nodeExists, looking up the edge by endpoints, label and key.
     */
    @Override
    public boolean edgeExists(final String model, final String sourceId, final String targetId, final String label, final String key) {
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(model, false, false, READ_ONLY)) {
                final EdgeInterface edge = graph.getEdge(DcgNode.newNode(sourceId), DcgNode.newNode(targetId), label, key);

                return edge != null;
            }
        } catch (final ElementNotFoundException ignore) {
            return false;
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(GraphManagerImpl.log, "Exception locating relationship " + model, e);
            throw e;
        }
    }


    /**
     * Upserts one node's properties, then removes, adds and changes edges in that order within one
     * operation under SHARED_WRITE, and commits once. Afterwards resultMap is filled with the node
     * and with the added and changed edges as read back after the commit; removed edges do not
     * appear in it.
     */
    @Override
    public void updateNode(final String model, final Map<String, Object> resultMap, final String id,
                           final Map<String, Object> properties, final Collection<EdgeIdentifier> newEdges,
                           final Collection<EdgeIdentifier> changedEdges, final Collection<EdgeIdentifier> removedEdges) {
       final List<NodeInterface> responseNodes = new ArrayList<>();
       final List<EdgeInterface> responseEdges = new ArrayList<>();
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(model, false, false, SHARED_WRITE)) {
                // The node must already exist, and this is checked before newOperation, so a
                // missing node fails before any change begins.
                if (graph.getNode(DcgNode.newNode(id)) == null) {
                    throw new RuntimeException("Entity " + id + " does not exist.");
                }
                graph.newOperation();
                final NodeInterface node = DcgNode.newNode(id);
                if (properties != null) {
                    // The caller's properties go through JsonUtils.parseAndUpdateJsonData with the
                    // schema's node property map before their entries are copied onto the node.
                    JsonUtils.parseAndUpdateJsonData(properties,
                            graph.getGraphMetadataManager().getGraphSchema().getNodeProperties());
                    node.putAll(properties);
                }
                // The node passed to upsertNode is built only from the id and the given
                // properties; with null properties just the id is upserted.
                graph.upsertNode(node);

                // remove edges
                if (removedEdges != null) {
                    for (final EdgeIdentifier data : removedEdges) {
                        final EdgeInterface newEdge = DcgEdge.newEdge(data.id,
                                DcgNode.newNode(data.source.id), DcgNode.newNode(data.target.id));
                        final NodeInterface sourceNode = graph.getNode(DcgNode.newNode(data.source.id));
                        if (sourceNode == null) {
                            throw new RuntimeException("Source entity " + data.source.id + " does not exist.");
                        }
                        final NodeInterface targetNode = graph.getNode(DcgNode.newNode(data.target.id));
                        if (targetNode == null) {
                            throw new RuntimeException("Target entity " + data.target.id + " does not exist.");
                        }
                        // Each removal needs both endpoints and the existing edge; the first
                        // missing piece throws and ends the whole call before commit is reached.
                        final EdgeInterface oldEdge = graph.getEdge(sourceNode, targetNode, newEdge.getLabel(), newEdge.getKey());
                        if (oldEdge == null) {
                            throw new RuntimeException("Relationship " + newEdge + " does not exist.");
                        }
                        graph.deleteEdge(newEdge);
                    }
                }

                // create edges
                if (newEdges != null) {
                    for (final EdgeIdentifier data : newEdges) {
                        final EdgeInterface newEdge = DcgEdge.newEdge(data.id, DcgNode.newNode(data.source.id), DcgNode.newNode(data.target.id));
                        if (data.properties != null) {
                            JsonUtils.parseAndUpdateJsonData(data.properties,
                                    graph.getGraphMetadataManager().getGraphSchema().getEdgeProperties());
                            newEdge.putAll(data.properties);
                        }
                        // New edges are added without an existence check here; how a duplicate is
                        // handled is left to the graph's addEdge.
                        graph.addEdge(newEdge);
                    }
                }

                // update edges
                if (changedEdges != null) {
                    for (final EdgeIdentifier data : changedEdges) {
                        final EdgeInterface newEdge = DcgEdge.newEdge(data.id, DcgNode.newNode(data.source.id), DcgNode.newNode(data.target.id));
                        final NodeInterface sourceNode = graph.getNode(DcgNode.newNode(data.source.id));
                        if (sourceNode == null) {
                            throw new RuntimeException("Source entity " + data.source.id + " does not exist.");
                        }
                        final NodeInterface targetNode = graph.getNode(DcgNode.newNode(data.target.id));
                        if (targetNode == null) {
                            throw new RuntimeException("Target entity " + data.target.id + " does not exist.");
                        }
                        // Changed edges must already exist, checked by endpoints, label and key,
                        // before their properties are upserted.
                        final EdgeInterface oldEdge = graph.getEdge(sourceNode, targetNode, newEdge.getLabel(), newEdge.getKey());
                        if (oldEdge == null) {
                            throw new RuntimeException("Relationship " + newEdge + " does not exist.");
                        }
                        if (data.properties != null) {
                            JsonUtils.parseAndUpdateJsonData(data.properties,
                                    graph.getGraphMetadataManager().getGraphSchema().getEdgeProperties());
                            newEdge.putAll(data.properties);
                        }
                        graph.upsertEdge(newEdge);
                    }
                }

                // One commit covers the node and all edge work.
                graph.commit();

                // Read back after commit so the response shows stored state; the node is fetched
                // here by its id string rather than by a built node.
                responseNodes.add(graph.getNode(id));
                if (newEdges != null) {
                    for (final EdgeIdentifier data : newEdges) {
                        responseEdges.add(graph.getEdge(DcgEdge.newEdge(data.id,
                                DcgNode.newNode(data.source.id), DcgNode.newNode(data.target.id))));
                    }
                }
                if (changedEdges != null) {
                    for (final EdgeIdentifier data : changedEdges) {
                        responseEdges.add(graph.getEdge(DcgEdge.newEdge(data.id,
                                DcgNode.newNode(data.source.id), DcgNode.newNode(data.target.id))));
                    }
                }
                DiscoveryResultUtil.getNodesEdgesAsDataMap(graph, resultMap,
                        responseNodes, responseEdges, dataMapFactory, false);
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(GraphManagerImpl.log, "Exception updating " + model + " entity " + id, e);
            throw e;
        }
    }


    @Override
    public void updateEdge(final String model, final Map<String, Object> resultMap, final String fromId, final String toId,
                           final String relationshipId, final Map<String, Object> properties) {
        final List<NodeInterface> responseNodes = new ArrayList<>();
        final List<EdgeInterface> responseEdges = new ArrayList<>();
        // Built before the try so the catch can name the edge in its log message.
        final EdgeInterface edge = DcgEdge.newEdge(relationshipId, DcgNode.newNode(fromId), DcgNode.newNode(toId));
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(model, false, false, SHARED_WRITE)) {
                final NodeInterface sourceNode = graph.getNode(DcgNode.newNode(fromId));
                if (sourceNode == null) {
                    throw new RuntimeException("Source entity " + fromId + " does not exist.");
                }
                final NodeInterface targetNode = graph.getNode(DcgNode.newNode(toId));
                if (targetNode == null) {
                    throw new RuntimeException("Target entity " + toId + " does not exist.");
                }
                // The edge must already exist before any change starts; its properties are then
                // upserted and committed on their own.
                if (graph.getEdge(sourceNode, targetNode, edge.getLabel(), edge.getKey()) == null) {
                    throw new RuntimeException("Relationship " + edge + " does not exist.");
                }
                graph.newOperation();
                if (properties != null) {
                    JsonUtils.parseAndUpdateJsonData(properties, graph.getGraphMetadataManager().getGraphSchema().getEdgeProperties());
                    edge.putAll(properties);
                }
                graph.upsertEdge(edge);
                graph.commit();
                responseEdges.add(graph.getEdge(edge));
                DiscoveryResultUtil.getNodesEdgesAsDataMap(graph, resultMap, responseNodes, responseEdges, dataMapFactory, false);
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(GraphManagerImpl.log, "Exception updating " + model + " relationship " + edge, e);
            throw e;
        }
    }


    @Override
    public void addNode(final String model, final Map<String, Object> resultMap, final String id,
                        final Map<String, Object> properties, final Collection<EdgeIdentifier> newEdges) {
        final List<NodeInterface> responseNodes = new ArrayList<>();
        final List<EdgeInterface> responseEdges = new ArrayList<>();
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(model, false, false, SHARED_WRITE)) {
                // Refuses an id that already exists; otherwise the node and its new edges are
                // written in one operation with one commit.
                if (graph.getNode(DcgNode.newNode(id)) != null) {
                    throw new RuntimeException("Entity " + id + " already exists.");
                }
                graph.newOperation();
                final NodeInterface node = DcgNode.newNode(id);
                if (properties != null) {
                    JsonUtils.parseAndUpdateJsonData(properties,
                            graph.getGraphMetadataManager().getGraphSchema().getNodeProperties());
                    node.putAll(properties);
                }
                graph.addNode(node);

                // create edges
                if (newEdges != null) {
                    for (final EdgeIdentifier data : newEdges) {
                        final EdgeInterface newEdge = DcgEdge.newEdge(data.id, DcgNode.newNode(data.source.id), DcgNode.newNode(data.target.id));
                        if (data.properties != null) {
                            JsonUtils.parseAndUpdateJsonData(data.properties,
                                    graph.getGraphMetadataManager().getGraphSchema().getEdgeProperties());
                            newEdge.putAll(data.properties);
                        }
                        graph.addEdge(newEdge);
                    }
                }

                graph.commit();

                // Response elements are read after commit, listing the new node and each new edge.
                responseNodes.add(graph.getNode(id));
                if (newEdges != null) {
                    for (final EdgeIdentifier data : newEdges) {
                        responseEdges.add(graph.getEdge(DcgEdge.newEdge(data.id,
                                DcgNode.newNode(data.source.id), DcgNode.newNode(data.target.id))));
                    }
                }
                DiscoveryResultUtil.getNodesEdgesAsDataMap(graph, resultMap,
                        responseNodes, responseEdges, dataMapFactory, false);
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(GraphManagerImpl.log, "Exception adding " + model + " entity " + id, e);
            throw e;
        }
    }


    @Override
    public void addEdge(String model, Map<String, Object> resultMap, final String fromId, final String toId,
                        final String relationshipId, final Map<String, Object> properties) {
        final List<NodeInterface> responseNodes = new ArrayList<>();
        final List<EdgeInterface> responseEdges = new ArrayList<>();
        final EdgeInterface edge = DcgEdge.newEdge(relationshipId, DcgNode.newNode(fromId), DcgNode.newNode(toId));
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(model, false, false, SHARED_WRITE)) {
                final NodeInterface sourceNode = graph.getNode(DcgNode.newNode(fromId));
                if (sourceNode == null) {
                    throw new RuntimeException("Source entity " + fromId + " does not exist.");
                }
                final NodeInterface targetNode = graph.getNode(DcgNode.newNode(toId));
                if (targetNode == null) {
                    throw new RuntimeException("Target entity " + toId + " does not exist.");
                }
                // Refuses an edge whose endpoints, label and key already match a stored edge.
                if (graph.getEdge(sourceNode, targetNode, edge.getLabel(), edge.getKey()) != null) {
                    throw new RuntimeException("Relationship " + edge + " already exists.");
                }
                graph.newOperation();
                if (properties != null) {
                    JsonUtils.parseAndUpdateJsonData(properties,
                            graph.getGraphMetadataManager().getGraphSchema().getEdgeProperties());
                    edge.putAll(properties);
                }
                graph.addEdge(edge);
                graph.commit();
                responseEdges.add(graph.getEdge(edge));
                DiscoveryResultUtil.getNodesEdgesAsDataMap(graph, resultMap, responseNodes, responseEdges, dataMapFactory, false);
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(GraphManagerImpl.log, "Exception adding " + model + " relationship " + edge, e);
            throw e;
        }
    }


    @Override
    public void deleteNode(String model, Map<String, Object> resultMap, String id) {
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(model, false, false, SHARED_WRITE)) {
                final List<NodeInterface> responseNodes = new ArrayList<>();
                final List<EdgeInterface> responseEdges = new ArrayList<>();
                final NodeInterface node = graph.getNode(DcgNode.newNode(id));
                if (node == null) {
                    throw new RuntimeException("Entity " + id + " does not exist.");
                }
                responseNodes.add(node);
                // resultMap is filled before deletion, while the node can still be read; after the
                // delete there would be nothing to describe.
                DiscoveryResultUtil.getNodesEdgesAsDataMap(graph, resultMap, responseNodes, responseEdges, dataMapFactory, false);
                graph.newOperation();
                graph.deleteNode(node.getId(), true);
                graph.commit();
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(GraphManagerImpl.log, "Exception deleting " + model + " entity " + id, e);
            throw e;
        }
    }


    @Override
    public void deleteEdge(final String model, final Map<String, Object> resultMap, final String fromId, final String toId,
                           final String relationshipId) {
        final EdgeInterface edge = DcgEdge.newEdge(relationshipId, DcgNode.newNode(fromId), DcgNode.newNode(toId));
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(model, false, false, SHARED_WRITE)) {
                final List<NodeInterface> responseNodes = new ArrayList<>();
                final List<EdgeInterface> responseEdges = new ArrayList<>();
                final NodeInterface sourceNode = graph.getNode(DcgNode.newNode(fromId));
                if (sourceNode == null) {
                    throw new RuntimeException("Source entity " + fromId + " does not exist.");
                }
                final NodeInterface targetNode = graph.getNode(DcgNode.newNode(toId));
                if (targetNode == null) {
                    throw new RuntimeException("Target entity " + toId + " does not exist.");
                }
                if (graph.getEdge(sourceNode, targetNode, edge.getLabel(), edge.getKey()) == null) {
                    throw new RuntimeException("Relationship " + edge + " does not exist.");
                }
                // The edge built from the ids, not the stored one, goes into the result, which is
                // filled before the delete runs.
                responseEdges.add(edge);
                DiscoveryResultUtil.getNodesEdgesAsDataMap(graph, resultMap, responseNodes, responseEdges, dataMapFactory, false);
                graph.newOperation();
                graph.deleteEdge(edge);
                graph.commit();
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(GraphManagerImpl.log, "Exception deleting " + model + " relationship " + edge, e);
            throw e;
        }
    }


    /**
     * Folds a committed batch's results into the caller's map and empties the batch map for reuse,
     * so entries are merged only after their batch has committed.
     */
    private void mergeAndClearBatchResultMap(final Map<String, Object> resultMap, final Map<String, Object> batchResultMap) {
        DiscoveryResultUtil.mergeBatchResults(this.dataMapFactory, resultMap, batchResultMap);
        batchResultMap.clear();
    }


    /**
     * Deletes relationships first, then entities, in batches: before each item, once the graph
     * reports no remaining transaction count, it commits, merges that batch's results and starts a
     * new batch. A missing element throws midway, and batches committed before that stay committed
     * with their results already in resultMap.
     */
    @Override
    public void deleteFromGraph(final String model, final Map<String, Object> resultMap, final List<EdgeIdentifier> relationships,
                                final List<NodeIdentifier> entities) {
        try {
            try (AutoReturningGraph graph = this.graphEngine.borrowGraph(model, false, false, SHARED_WRITE)) {
                Map<String, Object> batchResultMap = new HashMap<>();

                // Begins the batch whose remaining count getRemainingTxCount reports before each
                // item.
                graph.startBatch();

                for (final EdgeIdentifier data : relationships) {
                    if (graph.getRemainingTxCount() <= 0) {
                        graph.commit();
                        mergeAndClearBatchResultMap(resultMap, batchResultMap);
                        graph.startBatch();
                    }
                    final String fromId = data.source.id;
                    final String toId = data.target.id;
                    final String relationshipId = data.id;
                    final EdgeInterface edge = DcgEdge.newEdge(relationshipId, DcgNode.newNode(fromId), DcgNode.newNode(toId));
                    final List<NodeInterface> responseNodes = new ArrayList<>();
                    final List<EdgeInterface> responseEdges = new ArrayList<>();
                    final NodeInterface sourceNode = graph.getNode(DcgNode.newNode(fromId));
                    if (sourceNode == null) {
                        throw new RuntimeException("Source entity " + fromId + " does not exist.");
                    }
                    final NodeInterface targetNode = graph.getNode(DcgNode.newNode(toId));
                    if (targetNode == null) {
                        throw new RuntimeException("Target entity " + toId + " does not exist.");
                    }
                    if (graph.getEdge(sourceNode, targetNode, edge.getLabel(), edge.getKey()) == null) {
                        throw new RuntimeException("Relationship " + edge + " does not exist.");
                    }
                    responseEdges.add(edge);
                    // Details of each deleted element are captured into the batch map before the
                    // delete itself, while the element can still be read.
                    DiscoveryResultUtil.getDeletedNodesEdgesAsDataMap(graph, batchResultMap,
                            responseNodes, responseEdges, dataMapFactory);
                    graph.newOperation();
                    graph.deleteEdge(edge);
                }

                for (NodeIdentifier data : entities) {
                    if (graph.getRemainingTxCount() <= 0) {
                        graph.commit();
                        mergeAndClearBatchResultMap(resultMap, batchResultMap);
                        graph.startBatch();
                    }
                    String id = data.id;
                    final List<NodeInterface> responseNodes = new ArrayList<>();
                    final List<EdgeInterface> responseEdges = new ArrayList<>();
                    final NodeInterface node = graph.getNode(DcgNode.newNode(id));
                    if (node == null) {
                        throw new RuntimeException("Entity " + id + " does not exist.");
                    }
                    responseNodes.add(node);
                    DiscoveryResultUtil.getDeletedNodesEdgesAsDataMap(graph, batchResultMap,
                            responseNodes, responseEdges, dataMapFactory);
                    graph.newOperation();
                    // The node is deleted by its stored id with true as the second argument, after
                    // its details were captured.
                    graph.deleteNode(node.getId(), true);
                }

                // Final commit covers the last, possibly partial, batch; its results are merged
                // only after it succeeds.
                graph.commit();
                mergeAndClearBatchResultMap(resultMap, batchResultMap);
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(GraphManagerImpl.log, "Exception deleting from " + model, e);
            throw e;
        }
    }


    /**
     * Turns the ids and edge identifiers into node and edge objects before borrowing, then
     * DiscoveryResultUtil reads them from a read-only graph into resultMap.
     */
    @Override
    public void getNodesEdgesAsDataMap(String graphName, Map<String, Object> resultMap, Collection<String> nodeIds, final Collection<EdgeIdentifier> edgeDataCollection) {
        this.checkLicense();

        List<NodeInterface> nodes = nodeIds.stream().map(DcgNode::newNode).collect(Collectors.toList());
        List<EdgeInterface> edges = edgeDataCollection.stream().map(DcgEdge::newEdge).collect(Collectors.toList());
        try {
            try (AutoReturningGraph graph = borrowGraph(graphName, false, false, READ_ONLY)) {
                DiscoveryResultUtil.getNodesEdgesAsDataMap(graph, resultMap, nodes, edges, dataMapFactory, false);
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting sub-graph for model " + graphName, e);
            throw e;
        }
    }


    /**
     * The id collections and includeDeletedIds go to DiscoveryResultUtil unchanged, on a read-only
     * borrow.
     */
    @Override
    public void getIdsAsDataMap(String graphName, Map<String, Object> resultMap, Collection<Object> nodeIds,
                                final Collection<Object> edgeIds, boolean includeDeletedIds) {
        this.checkLicense();

        try {
            try (AutoReturningGraph graph = borrowGraph(graphName, false, false, READ_ONLY)) {
                DiscoveryResultUtil.getIdsAsDataMap(graph, resultMap, nodeIds, edgeIds, dataMapFactory, includeDeletedIds);
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting sub-graph for model " + graphName, e);
            throw e;
        }
    }


    /**
     * Reads change events on a read-only borrow with no license check; the count and date bounds
     * are applied by the graph.
     */
    @Override
    @WebMethod(exclude = true)
    public Collection<ChangeEvent> getNewsFeed(String graphName, Collection<String> nodeIds, int maxEvents, Date oldestDate, Date newestDate) {
        try {
            try (AutoReturningGraph graph = graphEngine.borrowGraph(graphName, false, false, READ_ONLY)) {
                return graph.getNewsFeed(nodeIds, maxEvents, oldestDate, newestDate);
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting news feed " + graphName, e);
            throw e;
        }
    }


    /**
     * The path finder is built from the graph, so the search runs while the read-only borrow is
     * held; each path is reduced to the ids of its edges in order, and the finder's stop reason
     * travels with the result.
     */
    @Override
    @WebMethod(exclude = true)
    public ShortestPathsResults getShortestPaths(final String graphName, final List<Object> nodeIds,
                                                 final Collection<String> labels, final int maxPaths, final int maxPathLength,
                                                 final long maxTimeInMillis) {
        try {
            try (AutoReturningGraph graph = graphEngine.borrowGraph(graphName, false, false, READ_ONLY)) {
                final PathFinder pathFinder = graph.getPathFinder(nodeIds, labels, maxPaths, maxPathLength, maxTimeInMillis);
                final Collection<List<EdgeInterface>> paths = pathFinder.findShortestPaths();
                final int pathCount = paths.size();
                final List<List<Object>> edgeIds = paths.stream()
                        .map(GraphManagerImpl::toPathByIds)
                        .collect(Collectors.toList());
                final String reason = pathFinder.getReasonStopped();

                return new ShortestPathsResults(edgeIds, pathCount, reason);
            }
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting shortest paths " + graphName, e);
            throw e;
        }
    }


    /**
     * Keeps edge order, so the ids list the path from its first edge to its last.
     */
    private static List<Object> toPathByIds(final List<EdgeInterface> path) {
        return path.stream()
                .map(edge -> edge.getId())
                .collect(Collectors.toList());
    }


    /**
     * Explicitly published as a web method; delegates to the engine with no license check or
     * logging.
     */
    @Override
    @WebMethod
    public void createSecurityEntities(final String model) {
        this.graphEngine.createSecurityEntities(model);
    }


    /**
     * Visual queries are stored through their own provider, apart from named queries; failures are
     * logged with model and query name.
     */
    @Override
    public void saveVisualQueryObject(String graphName, String queryName, VisualQueryEntity visualQueryEntity) {
        try {
            this.visualQueryProvider.saveQuery(graphName, queryName, visualQueryEntity);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception saving visual query: " + graphName + '/' + queryName, e);
            throw e;
        }
    }


    @Override
    public Collection<String> listVisualQueryNames(String graphName) {
        try {
            return this.visualQueryProvider.listQueryNames(graphName);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting queries for model: " + graphName, e);
            throw e;
        }
    }


    /**
     * Like getNamedQuery: JAXB XML for a stored visual query, or an empty string when the provider
     * has none.
     */
    @Override
    public String getVisualQuery(String graphName, String queryName) {
        StringWriter sw = new StringWriter();
        VisualQueryEntity entity = this.getVisualQueryObject(graphName, queryName);
        if (entity != null) {
            JAXB.marshal(entity, sw);
        }

        return sw.toString();
    }


    @Override
    public VisualQueryEntity getVisualQueryObject(String graphName, String queryName) {
        try {
            return this.visualQueryProvider.getQuery(graphName, queryName);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting named query: " + graphName + '/' + queryName, e);
            throw e;
        }
    }


    @Override
    public void deleteVisualQuery(String graphName, String queryName) {
        try {
            this.visualQueryProvider.deleteQuery(graphName, queryName);
        } catch (final RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception deleting named query: " + graphName + '/' + queryName, e);
            throw e;
        }
    }


    /**
     * Wraps the four values in a new settings object and returns whatever the provider's persist
     * call gives back.
     */
    @Override
    public PersistentEntityProfileReportSettings updateEntityProfileReport(final String name, final String graphName,
                                                                           final String entityType, final String settings) {
        return this.entityProfileReportSettingsProvider.persist(new PersistentEntityProfileReportSettings(name, graphName, entityType, settings));
    }


    @Override
    public List<String> getEntityProfileReports(final String graphName) {
        return this.entityProfileReportSettingsProvider.listModelEntityProfileReportNames(graphName);
    }


    /**
     * Reports are looked up by model and report id.
     */
    @Override
    public PersistentEntityProfileReportSettings getEntityProfileReport(final String graphName, final String reportId) {
        return this.entityProfileReportSettingsProvider.getEntityProfileReport(graphName, reportId);
    }


    @Override
    public void deleteEntityProfileReport(final String graphName, final String reportId) {
        this.entityProfileReportSettingsProvider.delete(graphName, reportId);
    }
}
