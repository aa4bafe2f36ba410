/*
 * Implements the configuration web service as a thin adapter over an injected GraphProvider. Each
 * operation forwards its arguments to the provider method of the same name, then wraps either the
 * provider's result or any thrown Exception in the matching response type, so SOAP clients receive
 * failures as response content rather than as faults. saveNamedQuery first turns XML text into a
 * NamedQueryEntity with a DOCTYPE-rejecting SAX parser and JAXB, then reuses saveNamedQueryObject.
 * Until setGraphProvider is called the field is null, and each operation reports the resulting
 * NullPointerException through its error response.
 */
package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.GraphProvider;
import com.g1.dcg.graph.monitor.EventMonitor;
import com.g1.dcg.graph.query.NamedQueryEntity;
import com.g1.dcg.manager.Manager;

import java.io.StringReader;
import java.util.Date;

import javax.jws.WebService;
import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * serviceName publishes the endpoint under the interface's name instead of the implementation
 * class name.
 */
@Manager
@WebService(
						serviceName = "GraphManagerSilverlightConfigService"
					)
public class GraphManagerSilverlightConfigServiceImpl implements GraphManagerSilverlightConfigService
{
	/**
	 * This is the class's only collaborator and its only state; it is not final and is assigned
	 * through the setter, so an instance is created first and wired afterwards.
	 */
	private GraphProvider graphProvider;
	
	/**
	 * Setter injection point; every operation reads this field at call time, so replacing it
	 * redirects all later calls.
	 */
	public void setGraphProvider(GraphProvider graphProvider)
	{
		this.graphProvider = graphProvider;
	}

	@Override
	public SilverlightBaseResponse createGraph(String graphName)
	{
		// Every void-style operation has this shape: the provider call is followed by an empty
		// response that means success, and the catch turns any Exception, checked or runtime, into
		// an error response that carries it.
		try {
			graphProvider.createGraph(graphName);
			return new SilverlightBaseResponse();
		} catch(Exception ex) {
			return new SilverlightBaseResponse(ex);
		}
	}

	@Override
	public SilverlightBaseResponse createGraphFrom(String graphName,
			String sourceGraphName)  {
		try {
			// The two trailing arguments are always false here, whereas cloneGraphFrom passes the
			// caller's copyQueries and copyMonitors flags in the same positions.
			graphProvider.createGraphFrom(graphName, sourceGraphName, false, false);
			return new SilverlightBaseResponse();
		} catch(Exception ex) {
			return new SilverlightBaseResponse(ex);
		}
	}

	@Override
	public SilverlightBaseResponse cloneGraphFrom(String graphName,
			String sourceGraphName, boolean copyQueries, boolean copyMonitors)
	{
		try {
			graphProvider.cloneGraphFrom(graphName, sourceGraphName, copyQueries, copyMonitors);
			return new SilverlightBaseResponse();
		} catch(Exception ex) {
			return new SilverlightBaseResponse(ex);
		}
	}

	@Override
	public SilverlightBaseResponse deleteGraph(String graphName)
	{
		try {
			graphProvider.deleteGraph(graphName);
			return new SilverlightBaseResponse();
		} catch(Exception ex) {
			return new SilverlightBaseResponse(ex);
		}
	}

	@Override
	public SilverlightBaseResponse clearGraph(String graphName)
	{
		try {
			graphProvider.clearGraph(graphName);
			return new SilverlightBaseResponse();
		} catch(Exception ex) {
			return new SilverlightBaseResponse(ex);
		}

	}

	@Override
	public SilverlightBaseResponse backupGraph(String graphName)
	{
		try {
			graphProvider.backupGraph(graphName);
			return new SilverlightBaseResponse();
		} catch(Exception ex) {
			return new SilverlightBaseResponse(ex);
		}

	}

	@Override
	public SilverlightStringCollectionResponse listAvailableBackups(){
		try {
			// Operations that return a result build the response directly from the provider's
			// value; if the provider throws, that constructor is never reached and the exception
			// form is returned instead.
			return new SilverlightStringCollectionResponse(graphProvider.listAvailableBackups());
		} catch(Exception ex) {
			return new SilverlightStringCollectionResponse(ex);
		}
	}

	@Override
	public SilverlightBaseResponse deleteModelBackup(String backupName) {
		try {
			graphProvider.deleteModelBackup(backupName);
			return new SilverlightBaseResponse();
		} catch(Exception ex) {
			return new SilverlightBaseResponse(ex);
		}
	}

	@Override
	public SilverlightBaseResponse restoreGraph(String graphName,
			boolean clearIfExists) {
		try {
			// clearIfExists is forwarded untouched, and this layer does no existence check of its
			// own.
			graphProvider.restoreGraph(graphName, clearIfExists);
			return new SilverlightBaseResponse();
		} catch(Exception ex) {
			return new SilverlightBaseResponse(ex);
		}

	}

	@Override
	public SilverlightStringCollectionResponse listGraphs()
	{
		try {
			return new SilverlightStringCollectionResponse(graphProvider.listGraphs());
		} catch(Exception ex) {
			return new SilverlightStringCollectionResponse(ex);
		}
	}

	@Override
	public SilverlightGraphCountsCollectionResponse listGraphsWithCounts()
	{
		try {
			return new SilverlightGraphCountsCollectionResponse(graphProvider.listGraphsWithCounts());
		} catch(Exception ex) {
			return new SilverlightGraphCountsCollectionResponse(ex);
		}
	}

	@Override
	public SilverlightStringResponse getTheme(String themeName)
	{
		try {
			return new SilverlightStringResponse(graphProvider.getTheme(themeName));
		} catch(Exception ex) {
			return new SilverlightStringResponse(ex);
		}
	}

	@Override
	public SilverlightBaseResponse saveTheme(String themeName,
			String themeContent)
	{
		try {
			graphProvider.saveTheme(themeName, themeContent);
			return new SilverlightBaseResponse();
		} catch(Exception ex) {
			return new SilverlightBaseResponse(ex);
		}
	}

	@Override
	public SilverlightBaseResponse deleteTheme(String themeName)
	{
		try {
			graphProvider.deleteTheme(themeName);
			return new SilverlightBaseResponse();
		} catch(Exception ex) {
			return new SilverlightBaseResponse(ex);
		}
	}

	@Override
	public SilverlightStringCollectionResponse listThemes()
	{
		try {
			return new SilverlightStringCollectionResponse(graphProvider.listThemes());
		} catch(Exception ex) {
			return new SilverlightStringCollectionResponse(ex);
		}
	}

	@Override
	public SilverlightThemePermissionsResponse getThemePermissions()
	{
		try {
			return new SilverlightThemePermissionsResponse(graphProvider.getThemePermissions());
		} catch(Exception ex) {
			return new SilverlightThemePermissionsResponse(ex);
		}
	}

	@Override
	public SilverlightStringCollectionResponse listMonitorNames(String graphName) {
		try {
			return new SilverlightStringCollectionResponse(graphProvider.listMonitorNames(graphName));
		} catch(Exception ex) {
			return new SilverlightStringCollectionResponse(ex);
		}
	}

	@Override
	public SilverlightEventMonitorCollectionResponse listMonitors(String graphName) {
		try {
			return new SilverlightEventMonitorCollectionResponse(graphProvider.listMonitors(graphName));
		} catch(Exception ex) {
			return new SilverlightEventMonitorCollectionResponse(ex);
		}
	}

	@Override
	public SilverlightOperatorCollectionResponse listMonitorOperators() {
		try {
			return new SilverlightOperatorCollectionResponse(graphProvider.listMonitorOperators());
		} catch(Exception ex) {
			return new SilverlightOperatorCollectionResponse(ex);
		}
	}

	@Override
	public SilverlightOperatorCollectionResponse listConditionalOperators(boolean changeMonitor) {
		try {
			// The flag is forwarded as is; the interface calls this parameter horizontal, but only
			// its position matters to the call.
			return new SilverlightOperatorCollectionResponse(graphProvider.listConditionalOperators(changeMonitor));
		} catch(Exception ex) {
			return new SilverlightOperatorCollectionResponse(ex);
		}
	}

	@Override
	public SilverlightEventMonitorResponse getMonitor(String graphName, String monitorName) {
		try {
			return new SilverlightEventMonitorResponse(graphProvider.getMonitor(graphName, monitorName));
		} catch(Exception ex) {
			return new SilverlightEventMonitorResponse(ex);
		}
	}

	@Override
	public SilverlightBaseResponse saveMonitor(String graphName, EventMonitor monitor) {
		try {
			graphProvider.saveMonitor(graphName, monitor);
			return new SilverlightBaseResponse();
		} catch(Exception ex) {
			return new SilverlightBaseResponse(ex);
		}
	}

	@Override
	public SilverlightBaseResponse deleteMonitor(String graphName, String monitorName) {
		try {
			graphProvider.deleteMonitor(graphName, monitorName);
			return new SilverlightBaseResponse();
		} catch(Exception ex) {
			return new SilverlightBaseResponse(ex);
		}
	}

	@Override
	public SilverlightBaseResponse waitForJob(String id) {
		try {
			// This call returns only after the provider's waitForJob returns or throws, so the
			// SOAP request stays open for that whole time.
			graphProvider.waitForJob(id);
			return new SilverlightBaseResponse();
		} catch(Exception ex) {
			return new SilverlightStringResponse(ex);
		}
	}

	@Override
	public SilverlightJobStatusResponse getJobStatus(String id) {
		try {
			return new SilverlightJobStatusResponse(graphProvider.getJobStatus(id));
		} catch(Exception ex) {
			return new SilverlightJobStatusResponse(ex);
		}
	}

	@Override
	public SilverlightStringCollectionResponse listNamedQueryNames(String graphName) {
		try {
			return new SilverlightStringCollectionResponse(graphProvider.listNamedQueryNames(graphName));
		} catch(Exception ex) {
			return new SilverlightStringCollectionResponse(ex);
		}
	}

	@Override
	public SilverlightQueryPermissionsResponse getQueryPermissions(String graphName) {
		try {
			return new SilverlightQueryPermissionsResponse(graphProvider.getQueryPermissions(graphName));
		} catch(Exception ex) {
			return new SilverlightQueryPermissionsResponse(ex);
		}
	}

	@Override
	public SilverlightStringResponse getNamedQuery(String graphName,
			String queryName) {
		try {
			return new SilverlightStringResponse(graphProvider.getNamedQuery(graphName, queryName));
		} catch(Exception ex) {
			return new SilverlightStringResponse(ex);
		}
	}

	@Override
	public SilverlightBaseResponse saveNamedQuery(String graphName,
			String queryName, String queryXml) {
		// Parsing runs here, outside any try block, so a DataBindingException from
		// unmarshalNamedQuery propagates to the caller; only the save itself is wrapped, by
		// saveNamedQueryObject.
		return saveNamedQueryObject(graphName, queryName, unmarshalNamedQuery(queryXml));
	}

	@Override
	public SilverlightBaseResponse saveNamedQueryObject(String graphName,
			String queryName, NamedQueryEntity query) {
		try {
			graphProvider.saveNamedQueryObject(graphName, queryName, query);
			return new SilverlightBaseResponse();
		} catch(Exception ex) {
			return new SilverlightStringResponse(ex);
		}

	}

	@Override
	public SilverlightBaseResponse deleteNamedQuery(String graphName,
			String queryName) {
		try {
			graphProvider.deleteNamedQuery(graphName, queryName);
			return new SilverlightBaseResponse();
		} catch(Exception ex) {
			return new SilverlightStringResponse(ex);
		}

	}

	@Override
	public SilverlightCollectionJobStatusResponse listJobStatus(Date fromDate,
			Date toDate) {
		try {
			// Both dates are passed straight through, with no ordering or null check at this
			// layer.
			return new SilverlightCollectionJobStatusResponse(graphProvider.listJobStatus(fromDate, toDate));
		} catch(Exception ex) {
			return new SilverlightCollectionJobStatusResponse(ex);
		}

	}

	@Override
	public SilverlightMonitorPermissionsResponse getMonitorPermissions(
			String graphName) {
		try {
			return new SilverlightMonitorPermissionsResponse(graphProvider.getMonitorPermissions(graphName));
		} catch(Exception ex) {
			return new SilverlightMonitorPermissionsResponse(ex);
		}
	}

	@Override
	public SilverlightStringCollectionResponse listDataSources() {
		try {
			return new SilverlightStringCollectionResponse(graphProvider.listDataSources());
		} catch(Exception ex) {
			return new SilverlightStringCollectionResponse(ex);
		}
	}

	@Override
	public SilverlightStringCollectionResponse listDataSourceSchemas(
			String dataSourceName) {
		try {
			return new SilverlightStringCollectionResponse(graphProvider.listDataSourceSchemas(dataSourceName));
		} catch(Exception ex) {
			return new SilverlightStringCollectionResponse(ex);
		}
	}

	@Override
	public SilverlightStringCollectionResponse listDataSourceSchemaTables(
			String dataSourceName, String schema) {
		try {
			return new SilverlightStringCollectionResponse(graphProvider.listDataSourceSchemaTables(dataSourceName, schema));
		} catch(Exception ex) {
			return new SilverlightStringCollectionResponse(ex);
		}
	}

	@Override
	public SilverlightTableFieldCollectionResponse listDataSourceTableFields(
			String dataSourceName, String tableName) {
		try {
			return new SilverlightTableFieldCollectionResponse(graphProvider.listDataSourceTableFields(dataSourceName, tableName));
		} catch(Exception ex) {
			return new SilverlightTableFieldCollectionResponse(ex);
		}
	}

	/**
	 * Converts query XML text into a NamedQueryEntity. A SAX parser is configured explicitly and
	 * handed to JAXB inside a SAXSource, so the document is read by this parser with its settings
	 * rather than by one JAXB would create itself.
	 */
	private static NamedQueryEntity unmarshalNamedQuery(String queryXml) {
		try {
			// parser rejects DOCTYPE declarations so no external entities are resolved
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// JAXB matches elements by namespace-qualified name, so the reader must report
			// namespaces for binding to find the annotated elements.
			factory.setNamespaceAware(true);
			// If the underlying parser does not recognise this feature, setFeature throws a
			// SAXException subtype, and the catch below turns it into a DataBindingException, so
			// parsing never proceeds without the restriction.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			// The StringReader supplies already-decoded characters, so any encoding declaration in
			// the XML is not used to decode bytes; JAXB.unmarshal reports its own binding failures
			// as DataBindingException.
			return JAXB.unmarshal(new SAXSource(reader, new InputSource(new StringReader(queryXml))), NamedQueryEntity.class);
		} catch(ParserConfigurationException | SAXException ex) {
			// Wrapping in the unchecked DataBindingException lets this method declare no checked
			// exceptions, and it makes parser setup failures look the same as JAXB's own failures.
			throw new DataBindingException(ex);
		}
	}
}
