/*
 * Holds the configuration for graph queries run by a stage. parseXml checks the root name,
 * unmarshals the whole document into a model with JAXB, and takes the graph name from it.
 * getQueries turns each query model into a StageQuery on its first successful call and caches the
 * list. The named query provider is passed to QueryObjectReader while that list is built, so it
 * must be set before the first getQueries call to take effect.
 */
package com.g1.component.graph;

import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.query.NamedQueryProvider;
import com.g1.dcg.graph.query.QueryObjectReader;
import com.g1.dcg.graph.query.model.QueryGraphSettingsModel;
import com.g1.dcg.graph.query.model.QueryModel;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationResults;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.JAXB;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class QueryGraphSettings extends AbstractGraphSettings
    implements Settings
{
    private static final Log log = LogFactory.getLog(QueryGraphSettings.class);

    private String graphName;
    private List<StageQuery> queries = null;
    private NamedQueryProvider namedQueryProvider;
    /**
     * Marks a getQueries call in progress; it only drives a warning log and does not block a
     * second caller.
     */
    private volatile Thread currentThread = null;
    private QueryGraphSettingsModel model;

    public String getGraphName()
    {
        return graphName;
    }

    public void setNamedQueryProvider(NamedQueryProvider namedQueryProvider)
    {
        this.namedQueryProvider = namedQueryProvider;
    }

    /**
     * Returns null when parseXml has not built a model. A GraphException while reading any query
     * stops the build and is rethrown as a StageException.
     */
    public Collection<StageQuery> getQueries()
        throws StageException
    {
        // Overlapping calls are detected only to log a warning; both callers still go on to build
        // or read the list.
        if (currentThread != null)
            log.warn("Concurrent calls to QueryGraphSettings.getQueries for model " + graphName + ".");
        currentThread = Thread.currentThread();

        try {
            if (queries == null && model != null) {
                // The list is assigned only once it is filled, so a failure part-way caches nothing.
                List<StageQuery> built = new ArrayList<StageQuery>();
                if (model.queries != null) {
                    for (QueryModel queryModel : model.queries) {
                        try {
                            StageQuery query = new StageQuery();
                            query.query = QueryObjectReader.getQuery(namedQueryProvider, graphName, queryModel, false);
                            parseDynamicGraphFields(queryModel.dynamicGraphFields, query.propertyMap);
                            built.add(query);
                        } catch (GraphException e) {
                            throw new StageException(ExceptionUtil.getMessage(e), e);
                        }
                    }
                }
                queries = built;
            }
            return queries;
        }
        finally {
            // Cleared in finally so an exception does not leave a stale marker that would cause
            // false warnings.
            currentThread = null;
        }
    }

    @Override
    protected ValidationResults parseXml(Document document)
    {
        final ValidationResults validationResults = new ValidationResults();
        final Element rootElement = document.getRootElement();

        if (!rootElement.getQName().getName().equals("QueryGraphSettings")) {
            validationResults.addError("Stage is missing the required configuration settings");
        } else {
            String asXML = document.asXML();
            // The document is serialized back to text and read by JAXB. Only the graph name is
            // checked here; queries are not resolved until getQueries runs.
            model = JAXB.unmarshal(new StringReader(asXML), QueryGraphSettingsModel.class);
            if (model.graph != null) {
                graphName = model.graph.name;
            }
            else {
                validationResults.addError("Missing graph name");
            }
        }

        return validationResults;
    }
}
