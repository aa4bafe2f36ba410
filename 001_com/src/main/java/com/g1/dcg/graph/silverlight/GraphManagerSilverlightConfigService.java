/*
 * Declares a SOAP web service contract, through the JAX-WS @WebService annotation, for
 * administering graphs and their surrounding configuration: creating, copying, clearing, deleting,
 * backing up and restoring graphs, plus themes, event monitors, named queries, job tracking and
 * browsing data sources down to table fields. Every operation returns a Silverlight response type,
 * and in GraphManagerSilverlightConfigServiceImpl each one delegates to a GraphProvider and folds
 * any exception into that response instead of throwing.
 */
package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.monitor.EventMonitor;
import com.g1.dcg.graph.query.NamedQueryEntity;

import java.util.Date;

import javax.jws.WebService;

@WebService
public interface GraphManagerSilverlightConfigService {

	public SilverlightBaseResponse createGraph(String graphName);
	public SilverlightBaseResponse createGraphFrom(String graphName, String sourceGraphName);
	/**
	 * Unlike createGraphFrom, this takes two flags that let the caller choose whether queries and
	 * monitors come along, and the implementation forwards both unchanged.
	 */
	public SilverlightBaseResponse cloneGraphFrom(String graphName, String sourceGraphName, boolean copyQueries, boolean copyMonitors);
	public SilverlightBaseResponse deleteGraph(String graphName);
	public SilverlightBaseResponse clearGraph(String graphName);
	public SilverlightBaseResponse backupGraph(String graphName);
	public SilverlightStringCollectionResponse listAvailableBackups();
	public SilverlightBaseResponse deleteModelBackup(String backupName);
	/**
	 * Takes a graph name, while backups are listed and deleted by backup name; clearIfExists is
	 * passed to the provider unchanged.
	 */
	public SilverlightBaseResponse restoreGraph(String graphName, boolean clearIfExists);
	public SilverlightStringCollectionResponse listGraphs();
	public SilverlightGraphCountsCollectionResponse listGraphsWithCounts();
	public SilverlightStringResponse getTheme(String themeName);
	public SilverlightBaseResponse saveTheme(String themeName, String themeXml);
	public SilverlightBaseResponse deleteTheme(String themeName);
	public SilverlightStringCollectionResponse listThemes();
	public SilverlightThemePermissionsResponse getThemePermissions();
	public SilverlightStringCollectionResponse listMonitorNames(String graphName);
	public SilverlightEventMonitorCollectionResponse listMonitors(String graphName);
	public SilverlightOperatorCollectionResponse listMonitorOperators();
	public SilverlightOperatorCollectionResponse listConditionalOperators(boolean horizontal);
	public SilverlightEventMonitorResponse getMonitor(String graphName, String monitorName);
	public SilverlightBaseResponse saveMonitor(String graphName, EventMonitor monitor);
	public SilverlightBaseResponse deleteMonitor(String graphName, String monitorName);
	/**
	 * Carries no payload on success, so the base response only tells whether the call completed
	 * without an exception.
	 */
	public SilverlightBaseResponse waitForJob(String id);
	public SilverlightJobStatusResponse getJobStatus(String id);
	public SilverlightStringCollectionResponse listNamedQueryNames(String graphName);
	public SilverlightQueryPermissionsResponse getQueryPermissions(String graphName);
	public SilverlightStringResponse getNamedQuery(String graphName, String queryName);
	/**
	 * Takes the query as XML text, while saveNamedQueryObject takes an already-bound
	 * NamedQueryEntity; the implementation parses the text and then delegates to the object form.
	 */
	public SilverlightBaseResponse saveNamedQuery(String graphName, String queryName, String queryXml);
	public SilverlightBaseResponse saveNamedQueryObject(String graphName, String queryName, NamedQueryEntity query);
	public SilverlightBaseResponse deleteNamedQuery(String graphName, String queryName);
	public SilverlightCollectionJobStatusResponse listJobStatus(Date fromDate, Date toDate);
	public SilverlightMonitorPermissionsResponse getMonitorPermissions(String graphName);
	public SilverlightStringCollectionResponse listDataSources();
	public SilverlightStringCollectionResponse listDataSourceSchemas(String dataSourceName);
	public SilverlightStringCollectionResponse listDataSourceSchemaTables(String dataSourceName,
			String schema);
	public SilverlightTableFieldCollectionResponse listDataSourceTableFields(
			String dataSourceName, String tableName);
}
