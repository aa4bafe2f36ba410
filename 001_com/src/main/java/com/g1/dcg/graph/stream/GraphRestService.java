/*
 * Exposes a graph store as JAX-RS resources under /streams, and every endpoint forwards to one
 * injected GraphProvider and wraps what comes back with asResponse from the base class. Read
 * endpoints either hand back a streamer object that produces GraphML, GraphSON, metadata or query
 * results as the body, or return maps and collections built by the provider. Write, copy, backup
 * and algorithm endpoints collect their outcome in a resultMap with a success flag and, when a
 * RuntimeException is caught, an Error message, so those failures come back as a normal body
 * rather than a thrown exception. Many graph-scoped endpoints first call graphExists and answer
 * unknown names with an error body. The provider must be set through setGraphProvider before any
 * request arrives.
 */
package com.g1.dcg.graph.stream;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.graph.GraphProvider;
import com.g1.dcg.graph.MetadataQueryMonitorWrapper;
import com.g1.dcg.graph.ShortestPathsResults;
import com.g1.dcg.graph.history.ChangeEvent;
import com.g1.dcg.graph.history.EdgeChange;
import com.g1.dcg.graph.history.NodeChange;
import com.g1.dcg.graph.monitor.EventMonitor;
import com.g1.dcg.graph.neo4j.ModelResourceStreamer;
import com.g1.dcg.graph.neo4j.util.ReindexStatus;
import com.g1.dcg.graph.operations.DcgEdgeIdentifier;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.query.NamedQueryEntity;
import com.g1.dcg.graph.query.model.QueryGraphSettingsModel;
import com.g1.dcg.graph.query.model.QueryModel;
import com.g1.dcg.graph.query.model.QueryModelWrapper;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.LogUtil;
import com.g1.dcg.manager.Manager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.Encoded;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Routes resolve relative to /streams. Several getStream overloads share the template
 * /{type}/{graphName}, and JAX-RS picks among them by HTTP method and request Content-Type
 * (text/xml, application/json, text/plain). Another overload on that template therefore needs a
 * media type the others do not consume.
 */
@Path("/streams")
@Manager
public class GraphRestService extends AbstractRestService {
    private static final Date ALWAYS_EXPIRED = new Date(0);
    private static final Log log = LogFactory.getLog(GraphRestService.class);
    /**
     * This is the single collaborator for all data access. It is only assigned by setGraphProvider
     * and is never checked for null, so a request served before injection fails with a
     * NullPointerException on the first provider call.
     */
    private GraphProvider graphProvider;


    public void setGraphProvider(GraphProvider graphProvider) {
        this.graphProvider = graphProvider;
    }

    /**
     * Handles a POST whose body is an XML query string sent as text/xml. maxNodes and maxEdges
     * default to 0 and are passed unchanged to the streamer, and the fourth streamer argument is
     * fixed to true here, whereas the GET overload fills that position from fillInEdges. Unknown
     * types produce an ErrorStreamer body. Exceptions from building a streamer are wrapped in a
     * RuntimeException that names the type and the model.
     */
    @POST
    @Path("/{type}/{graphName}")
    @Consumes(MediaType.TEXT_XML)
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    public Response getStream(@PathParam("type") String type, @PathParam("graphName") String graphName,
                              @QueryParam("maxNodes") @DefaultValue("0") long maxNodes,
                              @QueryParam("maxEdges") @DefaultValue("0") long maxEdges,
                              String queryXml) {
        if (log.isDebugEnabled()) {
            log.debug("Getting Resource name=" + graphName + " path=" + type);
        }

        // The check runs before the type switch, so a missing model is reported even when the type
        // is also invalid.
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", type, graphName);
            return asResponse(new ErrorStreamer("Model does not exist: " + graphName));
        }
        
        try {
            if ("graphML".equals(type)) {
                // Placeholder tokens in the XML are turned back into literal characters before the
                // streamer sees the query. The graphMetadata branch ignores the body, so it skips
                // the substitution.
                queryXml = updateQueryXml(queryXml);
                return asResponse(new GraphMLStreamer(graphProvider, graphName, queryXml, true, maxNodes, maxEdges));
            } else if ("graphSON".equals(type)) {
                queryXml = updateQueryXml(queryXml);
                return asResponse(new GraphSONStreamer(graphProvider, graphName, queryXml, true, maxNodes, maxEdges));
            } else if ("graphMetadata".equals(type)) {
                return asResponse(new MetadataStreamer(graphProvider, graphName));
            }
            
            logWarning("Requested invalid type: ", type, graphName);
            return asResponse(new ErrorStreamer("Invalid type: " + type));
        }
        catch (Exception e) {
            throw new RuntimeException("Exception getting " + type + " stream for model " + graphName, e);
        }
    }

    /**
     * Uses the same route as the text/xml overload, but the body is deserialized into a
     * QueryModelWrapper and converted once into a QueryGraphSettingsModel shared by the GraphML
     * and GraphSON branches. The conversion runs before the type check, so a model that fails to
     * convert is reported as a wrapped exception even when the type is graphMetadata or invalid.
     */
    @POST
    @Path("/{type}/{graphName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    public Response getStream(@PathParam("type") String type, @PathParam("graphName") String graphName,
                              @QueryParam("maxNodes") @DefaultValue("0") long maxNodes,
                              @QueryParam("maxEdges") @DefaultValue("0") long maxEdges,
                              QueryModelWrapper model) {
        if (log.isDebugEnabled()) {
            log.debug("Getting Resource name=" + graphName + " path=" + type);
        }

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", type, graphName);
            return asResponse(new ErrorStreamer("Model does not exist: " + graphName));
        }
        
        try {
            QueryGraphSettingsModel queryGraphSettingsModel = QueryGraphSettingsModel.asQueryGraphSettingsModel(graphName, model);

            if ("graphML".equals(type)) {
                return asResponse(new GraphMLStreamer(graphProvider, graphName, queryGraphSettingsModel, true, maxNodes, maxEdges));
            } else if ("graphSON".equals(type)) {
                return asResponse(new GraphSONStreamer(graphProvider, graphName, queryGraphSettingsModel, true, maxNodes, maxEdges));
            } else if ("graphMetadata".equals(type)) {
                return asResponse(new MetadataStreamer(graphProvider, graphName));
            }
            
            logWarning("Requested invalid type: ", type, graphName);
            return asResponse(new ErrorStreamer("Invalid type: " + type));
        }
        catch (Exception e) {
            throw new RuntimeException("Exception getting " + type + " stream for model " + graphName, e);
        }
    }

    /**
     * The template /query/{graphName} has more literal characters than /{type}/{graphName}, so
     * JAX-RS matching prefers this method for paths that begin with query instead of treating
     * query as a stream type. Results come from QueryStreamer, which takes the caller's
     * fillInEdges and a single limit instead of separate node and edge caps; a limit of 0 is
     * passed through unchanged.
     */
    @POST
    @Path("/query/{graphName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    public Response getStream(@PathParam("graphName") String graphName,
                              @QueryParam("fillInEdges") @DefaultValue("true") boolean fillInEdges,
                              @QueryParam("limit") @DefaultValue("0") long limit,
                              QueryModelWrapper model) {
        if (log.isDebugEnabled()) {
            log.debug("Querying model " + graphName);
        }

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Querying model that does not exist: ", graphName);
            return asResponse(new ErrorStreamer("Model does not exist: " + graphName));
        }
        
        try {
            QueryGraphSettingsModel queryGraphSettingsModel = QueryGraphSettingsModel.asQueryGraphSettingsModel(graphName, model);
            return asResponse(new QueryStreamer(graphProvider, graphName, queryGraphSettingsModel, fillInEdges, limit));
        }
        catch (Exception e) {
            throw new RuntimeException("Exception querying model " + graphName, e);
        }
    }

    /**
     * The JSON body is an array of type names, while propertyName and value come from the query
     * string. timeout and maxSuggestion default to 100 and 50 and go straight to
     * getSuggestionsAsMap. Unknown models get a hand-built JSON error string, and provider
     * failures are rethrown wrapped, with the property and value in the message.
     */
    @POST
    @Path("/suggestions/{graphName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSuggestions(@PathParam("graphName") String graphName,
                                   @QueryParam("propertyName") String propertyName,
                                   @QueryParam("value") String value,
                                   List<String> types,
                                   @QueryParam("timeout") @DefaultValue("100") long timeout,
                                   @QueryParam("maxSuggestion") @DefaultValue("50") int maxSuggestion) {

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            return asResponse(graphProvider.getSuggestionsAsMap(graphName, propertyName, value, types, timeout, maxSuggestion));
        }
        catch (Exception e) {
            throw new RuntimeException("Exception getting suggestions for model " + graphName + " with property " + propertyName + " and value " + value, e);
        }
    }

    /**
     * Takes the same parameters and handles errors the same way as getSuggestions; only the
     * provider call differs, and it uses getSuggestionsAsNodeMap.
     */
    @POST
    @Path("/nodesuggestions/{graphName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getNodeSuggestions(@PathParam("graphName") String graphName,
                                       @QueryParam("propertyName") String propertyName,
                                       @QueryParam("value") String value,
                                       List<String> types,
                                       @QueryParam("timeout") @DefaultValue("100") long timeout,
                                       @QueryParam("maxSuggestion") @DefaultValue("50") int maxSuggestion) {

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            return asResponse(graphProvider.getSuggestionsAsNodeMap(graphName, propertyName, value, types, timeout, maxSuggestion));
        }
        catch (Exception e) {
            throw new RuntimeException("Exception getting suggestions for model " + graphName + " with property " + propertyName + " and value " + value, e);
        }
    }


    @POST
    @Path("/datamap/{graphName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getQueryResultAsDataMap(@PathParam("graphName") String graphName,
                                            @QueryParam("maxNodes") @DefaultValue("0") long maxNodes,
                                            @QueryParam("maxEdges") @DefaultValue("0") long maxEdges,
                                            QueryModelWrapper model) {

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            QueryModel queryModel;
            // Picks one query from the wrapper in a fixed order: ruleQuery, then customQuery, then
            // namedQuery. When several are set, the later ones are ignored. When none is set, the
            // method returns an error text with success false and never builds a streamer.
            if (model.ruleQuery != null) {
                queryModel = model.ruleQuery;
            } else if (model.customQuery != null) {
                queryModel = model.customQuery;
            } else {
                if (model.namedQuery != null) {
                    queryModel = model.namedQuery;
                } else {
                    return asResponse("{ {\"success\": false} \n {\"Error\": \"Empty query for " + graphName + "\"} \n }");
                }
            }


            // The streamer is not handed to asResponse. getQueryResult is called here instead, so
            // any exception it throws falls inside this try and is wrapped with the model name.
            DataMapJSONStreamer obj = new DataMapJSONStreamer(graphProvider, graphName, true, maxNodes, maxEdges, queryModel);
            return asResponse(obj.getQueryResult());
        }
        catch (Exception e) {
            throw new RuntimeException("Exception getting query result for model " + graphName, e);
        }
    }

    /**
     * successors and predecessors default to the text True, which still binds as true because
     * boolean query parameters are converted with Boolean.valueOf, and that ignores case. Together
     * with maxNodes and the DiscoveryParams body they configure DataMapDiscoveryJSONStreamer. As
     * with the datamap endpoint, getDiscoveryResult is evaluated here, so its failures are wrapped
     * with the model name.
     */
    @POST
    @Path("/discovery/{graphName}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getDiscoveryResultAsDataMap(@PathParam("graphName") String graphName,
                                                @QueryParam("maxNodes") @DefaultValue("0") long maxNodes,
                                                @QueryParam("successors") @DefaultValue("True") boolean successors,
                                                @QueryParam("predecessors") @DefaultValue("True") boolean predecessors,
                                                com.g1.dcg.graph.stream.DiscoveryParams discoveryParams) {

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            QueryModel queryModel = null;
            DataMapDiscoveryJSONStreamer obj = new DataMapDiscoveryJSONStreamer(graphProvider, graphName, maxNodes, successors, predecessors, discoveryParams);
            return asResponse(obj.getDiscoveryResult());
        } catch (Exception e) {
            throw new RuntimeException("Exception getting discovery result for model " + graphName, e);
        }
    }

    /**
     * Takes the same inputs as getDiscoveryResultAsDataMap, but a GraphMLDiscoveryStreamer object
     * becomes the response body instead of a result computed inside this method.
     */
    @POST
    @Path("/discoveryGraphML/{graphName}")
    @Produces({MediaType.TEXT_XML})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getDiscoveryResultAsGraphML(@PathParam("graphName") String graphName,
                                                @QueryParam("maxNodes") @DefaultValue("0") long maxNodes,
                                                @QueryParam("successors") @DefaultValue("True") boolean successors,
                                                @QueryParam("predecessors") @DefaultValue("True") boolean predecessors,
                                                com.g1.dcg.graph.stream.DiscoveryParams discoveryParams) {

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            return asResponse(new GraphMLDiscoveryStreamer(graphProvider, graphName, maxNodes, successors, predecessors, discoveryParams));
        } catch (Exception e) {
            throw new RuntimeException("Exception getting discovery result for model " + graphName, e);
        }
    }


    /**
     * Turns three placeholder tokens back into literal characters; for example,
     * a@plus@b@ampersand@c becomes a+b&c. Pattern.quote makes each token match literally.
     * Matcher.quoteReplacement is required for the backslash because replaceAll treats a bare
     * backslash in the replacement as an escape. Null input is returned as null.
     */
    private String updateQueryXml(String queryXml) {
        if (queryXml != null) {
            queryXml = queryXml.replaceAll(Pattern.quote("@backslash@"), Matcher.quoteReplacement("\\"));
            queryXml = queryXml.replaceAll(Pattern.quote("@ampersand@"), "&");
            queryXml = queryXml.replaceAll(Pattern.quote("@plus@"), "+");
        }
        return queryXml;
    }

    @POST
    @Path("/{type}/{modelName}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    public Response getStream(@PathParam("type") String type,
                              @PathParam("modelName")
                              @Encoded String modelName,
                              String resourceName) {
        String decodedModelName;
        try {
            // Every JVM must support UTF-8, so this catch only satisfies the checked exception
            // declared by decode.
            decodedModelName = URLDecoder.decode(modelName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        if (log.isDebugEnabled()) {
            log.debug("Getting Resource name=" + decodedModelName + " path=" + type);
        }

        if (!graphProvider.listGraphs().contains(decodedModelName)) {
            logWarning("Request for model that does not exist: ", type, decodedModelName);
            return asResponse(new ErrorStreamer("Model does not exist: " + decodedModelName));
        }

        try {
            if ("modelFile".equals(type)) {
                // Only null is rejected here; an empty string is passed on to
                // ModelResourceStreamer as the resource name.
                if (resourceName == null) {
                    logWarning("Missing resource name for model", type, decodedModelName);
                    return asResponse(new ErrorStreamer("Missing resource name for model: " + decodedModelName));
                }
                
                return asResponse(new ModelResourceStreamer(graphProvider, decodedModelName, resourceName));
            }

            logWarning("Requested invalid type: ", type, decodedModelName);
            return asResponse(new ErrorStreamer("Invalid type: " + type));
        }
        catch (Exception e) {
            throw new RuntimeException("Exception getting " + type + " stream for model " + decodedModelName, e);
        }

    }

    /**
     * GET variant of the stream endpoint. It takes the query from the queryXml parameter, which
     * defaults to the empty string, and passes fillInEdges through for GraphML and GraphSON. The
     * placeholder substitution is written out inline for the graphML branch only, and the graphSON
     * branch receives queryXml exactly as sent.
     */
    @GET
    @Path("/{type}/{graphName}")
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    public Response getStream(@PathParam("type") String type,
                              @PathParam("graphName") String graphName,
                              @QueryParam("queryXml") @DefaultValue("") String queryXml,
                              @QueryParam("fillInEdges") @DefaultValue("true") boolean fillInEdges,
                              @QueryParam("maxNodes") @DefaultValue("0") long maxNodes,
                              @QueryParam("maxEdges") @DefaultValue("0") long maxEdges) {

        if (log.isDebugEnabled()) {
            log.debug("Getting Resource name=" + graphName + " path=" + type);
        }

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", type, graphName);
            return asResponse(new ErrorStreamer("Model does not exist: " + graphName));
        }
        
        try {
            if("graphML".equals(type)) {
                if (queryXml != null) {
                    queryXml = queryXml.replaceAll(Pattern.quote("@backslash@"), Matcher.quoteReplacement("\\"));
                    queryXml = queryXml.replaceAll(Pattern.quote("@ampersand@"), "&");
                    queryXml = queryXml.replaceAll(Pattern.quote("@plus@"), "+");
                }
                return asResponse(new GraphMLStreamer(graphProvider, graphName, queryXml, fillInEdges, maxNodes, maxEdges));
            } else if ("graphSON".equals(type)) {
                return asResponse(new GraphSONStreamer(graphProvider, graphName, queryXml, fillInEdges, maxNodes, maxEdges));
            } else if ("graphMetadata".equals(type)) {
                return asResponse(new MetadataStreamer(graphProvider, graphName));
            }
            
            logWarning("Requested invalid type: ", type, graphName);
            return asResponse(new ErrorStreamer("Invalid type: " + type));
        }
        catch (Exception e) {
            throw new RuntimeException("Exception getting " + type + " stream for model " + graphName, e);
        }
    }

    @POST
    @Path("/{type}/{modelName}/{modelEventType}/{serverId}")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    public Response getStream(@PathParam("type") String type,
                              @PathParam("modelName")
                              @Encoded String modelName,
                              @PathParam("modelEventType")
                              @Encoded String modelEventType,
                              @PathParam("serverId")
                              @Encoded String serverId,
                              String exceptionMessage) {
        String decodedModelName;
        String decodedModelEventType;
        String decodedId;
        try {
            decodedModelName = URLDecoder.decode(modelName, "UTF-8");
            decodedModelEventType = URLDecoder.decode(modelEventType, "UTF-8");
            decodedId = URLDecoder.decode(serverId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        if (log.isDebugEnabled()) {
            log.debug("Getting Resource name=" + decodedModelName + " type=" + type);
        }
        
        try {
            if ("finishedEvent".equals(type)) {
                // finishModelEvent runs inside the StreamingOutput lambda, which means it runs
                // when the container writes the response body after this method has returned. This
                // try therefore does not see its exceptions. The output is closed without any
                // bytes being written.
                return asResponse((StreamingOutput) (output) -> {
                    graphProvider.finishModelEvent(decodedModelName, decodedModelEventType, decodedId, exceptionMessage);
                    output.close();
                });
            }
            logWarning("Requested invalid type: ", type, decodedModelName, decodedModelEventType, decodedId, exceptionMessage);
            return asResponse(new ErrorStreamer("Invalid type: " + type));
        }
        catch (Exception e) {
            throw new RuntimeException("Exception getting " + type + " stream for model " + decodedModelName, e);
        }
    }

    /**
     * Unlike getStream, this builds the whole GraphSON document as a String in getGraphSon before
     * responding. The GET form reads the query from the queryXml parameter, and its empty default
     * selects a full-graph export.
     */
    @GET
    @Path("/graph/{graphName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGraph(@PathParam("type") String type, @PathParam("graphName") String graphName,
                             @QueryParam("queryXml") @DefaultValue("") String queryXml,
                             @QueryParam("fillInEdges") @DefaultValue("true") boolean fillInEdges,
                             @QueryParam("maxNodes") @DefaultValue("0") long maxNodes,
                             @QueryParam("maxEdges") @DefaultValue("0") long maxEdges) {
        return asResponse(getGraphSon(graphName, fillInEdges, maxNodes, maxEdges, queryXml));
    }

    /**
     * POST form of getGraph, with the query as the request body. The body goes straight to
     * getGraphSon, where an empty body selects the full-graph export.
     */
    @POST
    @Path("/graph/{graphName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGraph(@PathParam("type") String type, @PathParam("graphName") String graphName,
                             @QueryParam("fillInEdges") @DefaultValue("true") boolean fillInEdges,
                             @QueryParam("maxNodes") @DefaultValue("0") long maxNodes,
                             @QueryParam("maxEdges") @DefaultValue("0") long maxEdges,
                             String queryXml) {
        return asResponse(getGraphSon(graphName, fillInEdges, maxNodes, maxEdges, queryXml));
    }

    /**
     * An empty queryXml exports the graph with only the node and edge caps applied, and
     * fillInEdges is not used in that case. Any other string is run as a query with fillInEdges.
     * RuntimeExceptions are logged with the model name and rethrown inside a new RuntimeException
     * whose cause is the original.
     */
    private String getGraphSon(String graphName, boolean fillInEdges, long maxNodes, long maxEdges, String queryXml) {
        String result;
        try {
            if (queryXml.isEmpty()) {
                result = graphProvider.getGraphSON(graphName, maxNodes, maxEdges);
            } else {
                result = graphProvider.queryGraphAsGraphSON(graphName, queryXml, true, fillInEdges, maxNodes, maxEdges);
            }
        }
        catch (RuntimeException e) {
            log.warn("Exception getting graphSON for model " + graphName, e);
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * There is no model check here. The provider's result is returned as it is, and failures are
     * logged and rethrown unchanged.
     */
    @GET
    @Path("/graphs/counts")
    @Produces({MediaType.APPLICATION_JSON})
    public Response listGraphsWithCounts() {
        try {
            return asResponse(graphProvider.listGraphsWithCounts());
        }
        catch (RuntimeException e) {
            log.warn("Exception getting list of models", e);
            throw e;
        }
    }

    /**
     * Unlike most read endpoints, this one catches exceptions of any kind and turns them into an
     * Error body built from ExceptionUtil.getMessage instead of rethrowing them.
     */
    @GET
    @Path("/graphs/{graphName}/metadata")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDetailedGraphMetadata(@PathParam("graphName") String graphName) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            return asResponse(graphProvider.getDetailedMetadata(graphName));
        }
        catch (Exception e) {
            log.warn("Exception getting metadata for model " + graphName, e);
            return asResponse("{\"Error\": \"" + ExceptionUtil.getMessage(e) + "\"}");
        }
    }

    /**
     * A null collection from the provider is reported as an error body, while an empty collection
     * is passed to asResponse unchanged.
     */
    @GET
    @Path("/graphs/{graphName}/monitors")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMonitors(@PathParam("graphName") String graphName) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            Collection<EventMonitor> monitors = graphProvider.listMonitors(graphName);
            if (monitors == null) 
                {
                    logWarning("Request for monitors that does not exist: ", graphName);
                    return asResponse("{\"Error\": \"monitors are null\"}");
                }
            return asResponse(monitors);
        }
        catch (RuntimeException e) {
            log.warn("Exception while getting monitors for model " + graphName);
            throw e;
        }
    }

    /**
     * One POST handles both save and delete: a null entity deletes the named query, and any other
     * entity is saved under queryName. Both paths answer with the same success text. Provider
     * failures are logged and rethrown rather than reported in the body.
     */
    @POST
    @Path("/graphs/{graphName}/queries/{queryName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateNamedQuery(@PathParam("graphName") String graphName, @PathParam("queryName") String queryName, NamedQueryEntity entity) {

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            if (entity == null) {
                graphProvider.deleteNamedQuery(graphName, queryName);
                return asResponse("{\"success\": true}");
            }
            else {
                graphProvider.saveNamedQueryObject(graphName, queryName, entity);
                return asResponse("{\"success\": true}");
            }
        }
        catch (RuntimeException e) {
            log.warn("Exception for model " + graphName, e);
            throw e;
        }
    }
    /**
     * A null entity from the provider means the query name is unknown and yields an Error body.
     * The log line joins the model and the query as model/query.
     */
    @GET
    @Path("/graphs/{graphName}/queries/{queryName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getNamedQuery(@PathParam("graphName") String graphName, @PathParam("queryName") String queryName) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            NamedQueryEntity namedQueryObject = graphProvider.getNamedQueryObject(graphName, queryName);
            if (namedQueryObject == null) {
                logWarning("Request for query that does not exist: ", graphName + '/' + queryName);
                return asResponse("{\"Error\": \"Query does not exist " + queryName + "\"}");
            }
            return asResponse(namedQueryObject);
        }
        catch (RuntimeException e) {
            log.warn("Exception while getting named query: " + queryName + " for model " + graphName);
            throw e;
        }
    }

    /**
     * There is no try block here, so provider exceptions propagate without the logging that the
     * neighbouring endpoints add.
     */
    @GET
    @Path("/graphs/{graphName}/queries")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response listNamedQueryNames(@PathParam("graphName") String graphName) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }
        return asResponse(graphProvider.listNamedQueryNames(graphName));
    }

    /**
     * Applies the property changes and the edge additions, updates and deletions from
     * UpdateNodeParams to the node stpId in a single provider call. resultMap is handed to the
     * provider before success is put, so anything the provider records there is returned together
     * with the flag. A missing body makes the field access throw a NullPointerException, which
     * this catch reports as success false.
     */
    @POST
    @Path("/modifyNode/{graphName}/{stpId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateNode(@PathParam("graphName") String graphName,
                               @PathParam("stpId") String stpId,
                               UpdateNodeParams updateNodeParams) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName, stpId);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }
        Map<String, Object> resultMap = new HashMap<>();

        try {
            graphProvider.updateNode(graphName, resultMap, stpId, updateNodeParams.propertyChanges, updateNodeParams.addEdges, updateNodeParams.updateEdges, updateNodeParams.deleteEdges);
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            String message = ExceptionUtil.getMessage(e);
            logWarning("Exception updating entity: ", graphName, stpId, message);
            resultMap.put("success", false);
            resultMap.put("Error", message);
        }

        return asResponse(resultMap);
    }

    /**
     * The edge is addressed by its source, its target and its own stpId from the path, and the
     * body is a flat map of property changes. It follows the same result-map contract as
     * updateNode, including the provider receiving resultMap before success is set.
     */
    @POST
    @Path("/modifyEdge/{graphName}/{sourceStpId}/{targetStpId}/{edgeStpId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateEdge(@PathParam("graphName") String graphName,
                               @PathParam("sourceStpId") String sourceStpId,
                               @PathParam("targetStpId") String targetStpId,
                               @PathParam("edgeStpId") String edgeStpId,
                               Map<String, Object> propertyChanges) {
        Map<String, Object> resultMap = new HashMap<>();

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName, sourceStpId, targetStpId, edgeStpId);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            graphProvider.updateEdge(graphName, resultMap, sourceStpId, targetStpId, edgeStpId, propertyChanges);
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            String message = ExceptionUtil.getMessage(e);
            logWarning("Exception updating relationship: ", graphName, sourceStpId, targetStpId, edgeStpId, message);
            resultMap.put("success", false);
            resultMap.put("Error", message);
        }

        return asResponse(resultMap);
    }

    /**
     * Creates the node stpId with the properties and edges from NewNodeParams. Failures, including
     * a missing body, come back as success false with the exception's message.
     */
    @POST
    @Path("/addNode/{graphName}/{stpId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response addNode(@PathParam("graphName") String graphName,
                            @PathParam("stpId") String stpId,
                            NewNodeParams newNodeParams) {
        Map<String, Object> resultMap = new HashMap<>();

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName, stpId);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            graphProvider.addNode(graphName, resultMap, stpId, newNodeParams.propertyChanges, newNodeParams.addEdges);
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            String message = ExceptionUtil.getMessage(e);
            logWarning("Exception adding new entity: ", graphName, stpId, message);
            resultMap.put("success", false);
            resultMap.put("Error", message);
        }

        return asResponse(resultMap);
    }

    /**
     * Creates the edge identified by source, target and edge stpId, with the body's properties.
     * Errors are reported the same way as in addNode.
     */
    @POST
    @Path("/addEdge/{graphName}/{sourceStpId}/{targetStpId}/{edgeStpId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response addEdge(@PathParam("graphName") String graphName,
                            @PathParam("sourceStpId") String sourceStpId,
                            @PathParam("targetStpId") String targetStpId,
                            @PathParam("edgeStpId") String edgeStpId,
                            Map<String, Object> propertyChanges) {
        Map<String, Object> resultMap = new HashMap<>();
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName, sourceStpId, targetStpId, edgeStpId);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            graphProvider.addEdge(graphName, resultMap, sourceStpId, targetStpId, edgeStpId, propertyChanges);
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            String message = ExceptionUtil.getMessage(e);
            logWarning("Exception adding new relationship: ", graphName, sourceStpId, targetStpId, edgeStpId, message);
            resultMap.put("success", false);
            resultMap.put("Error", message);
        }


        return asResponse(resultMap);
    }

    /**
     * A DELETE with no body: the node is identified only by stpId, and failures are reported as
     * success false in resultMap.
     */
    @DELETE
    @Path("/deleteNode/{graphName}/{stpId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteNode(@PathParam("graphName") String graphName,
                               @PathParam("stpId") String stpId) {
        Map<String, Object> resultMap = new HashMap<>();

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName, stpId);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            graphProvider.deleteNode(graphName, resultMap, stpId);
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            String message = ExceptionUtil.getMessage(e);
            logWarning("Exception deleting entity: ", graphName, stpId, message);
            resultMap.put("success", false);
            resultMap.put("Error", message);
        }

        return asResponse(resultMap);
    }

    /**
     * Removes one edge, addressed by source, target and edge stpId, and reports the result in the
     * same way as deleteNode.
     */
    @DELETE
    @Path("/deleteEdge/{graphName}/{sourceStpId}/{targetStpId}/{edgeStpId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteEdge(@PathParam("graphName") String graphName,
                               @PathParam("sourceStpId") String sourceStpId,
                               @PathParam("targetStpId") String targetStpId,
                               @PathParam("edgeStpId") String edgeStpId) {
        Map<String, Object> resultMap = new HashMap<>();

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName, sourceStpId, targetStpId, edgeStpId);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            graphProvider.deleteEdge(graphName, resultMap, sourceStpId, targetStpId, edgeStpId);
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            String message = ExceptionUtil.getMessage(e);
            logWarning("Exception deleting relationship: ", graphName, sourceStpId, targetStpId, edgeStpId, message);
            resultMap.put("success", false);
            resultMap.put("Error", message);
        }

        return asResponse(resultMap);
    }

    /**
     * The edge and node lists from the body are passed together to one provider call, so a single
     * success flag or Error describes the whole batch. A missing body fails inside the try and is
     * reported as success false.
     */
    @POST
    @Path("/deleteFromGraph/{graphName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteFromGraph(@PathParam("graphName") String graphName, DeleteFromGraphParams deleteFromGraphParams) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        Map<String, Object> resultMap = new HashMap<>();
        try {
            graphProvider.deleteFromGraph(graphName, resultMap, deleteFromGraphParams.deleteEdges, deleteFromGraphParams.deleteNodes);
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            String message = ExceptionUtil.getMessage(e);
            logWarning("Exception deleting batch", graphName, message);
            resultMap.put("success", false);
            resultMap.put("Error", message);
        }
        return asResponse(resultMap);
    }

    /**
     * The provider's answer goes under result. success only tells whether the check itself ran
     * without an exception.
     */
    @GET
    @Path("/nodeExists/{graphName}/{nodeId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response nodeExists(@PathParam("graphName") String graphName,
                               @PathParam("nodeId") String nodeId) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        Map<String, Object> resultMap = new HashMap<>();
        try {
            resultMap.put("result", graphProvider.nodeExists(graphName, nodeId));
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            String message = ExceptionUtil.getMessage(e);
            logWarning("Exception checking nodeExists: ", graphName, nodeId, message);
            resultMap.put("success", false);
            resultMap.put("Error", message);
        }
        return asResponse(resultMap);
    }

    /**
     * Uses edgeStpIdExists, so the edge is matched by source, target and edge stpId together. The
     * answer is reported under result, as in nodeExists.
     */
    @GET
    @Path("/edgeExists/{graphName}/{sourceNodeId}/{targetNodeId}/{edgeStpId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response edgeExists(@PathParam("graphName") String graphName,
                               @PathParam("sourceNodeId") String sourceNodeId,
                               @PathParam("targetNodeId") String targetNodeId,
                               @PathParam("edgeStpId") String edgeStpId) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        Map<String, Object> resultMap = new HashMap<>();
        try {
            resultMap.put("result", graphProvider.edgeStpIdExists(graphName, sourceNodeId, targetNodeId, edgeStpId));
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            String message = ExceptionUtil.getMessage(e);
            logWarning("Exception checking edgeExists: ", graphName, sourceNodeId, targetNodeId, edgeStpId, message);
            resultMap.put("success", false);
            resultMap.put("Error", message);
        }
        return asResponse(resultMap);
    }

    /**
     * The JSON body is taken as a raw String and stored under nodeType and key without being
     * parsed here. There is no try block, so provider exceptions propagate, and the reply is a
     * fixed success text whenever the call returns.
     */
    @POST
    @Path("/nodeExtraData/{graphName}/{nodeType}/{key}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateNodeExtraData(@PathParam("graphName") String graphName, @PathParam("nodeType") String nodeType, @PathParam("key") String key, String data) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        graphProvider.updateNodeExtraData(graphName, nodeType, key, data);

        return asResponse("{\"success\": true}");
    }

    /**
     * Edge counterpart of updateNodeExtraData, keyed by edgeLabel instead of node type, with the
     * same lack of exception handling.
     */
    @POST
    @Path("/edgeExtraData/{graphName}/{edgeLabel}/{key}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateEdgeExtraData(@PathParam("graphName") String graphName, @PathParam("edgeLabel") String edgeLabel, @PathParam("key") String key, String data) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        graphProvider.updateEdgeExtraData(graphName, edgeLabel, key, data);
        return asResponse("{\"success\": true}");
    }

    /**
     * Fetches change events for the watched node ids in the body. It then loads every node and
     * edge those events touch, so the reply carries both the events and the entities they refer
     * to.
     */
    @POST
    @Path("/newsfeed/{graphName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getNewsFeed(@PathParam("graphName") String graphName,
                                @QueryParam("maxEvents") int maxEvents,
                                Collection<String> watchedNodeIds,
                                @QueryParam("oldestDate") @DefaultValue("0") long oldestDateTimeStamp,
                                @QueryParam("newestDate") @DefaultValue("0") long newestDateTimeStamp) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        Map<String, Object> resultMap = new HashMap<>();

        try {
            // A timestamp of 0, which is the default, is passed as null rather than as a Date at
            // time zero. Any other value is read by Date as epoch milliseconds.
            Date oldestDate = oldestDateTimeStamp == 0 ? null : new Date(oldestDateTimeStamp);
            Date newestDate = newestDateTimeStamp == 0 ? null : new Date(newestDateTimeStamp);

            Collection<ChangeEvent> events = graphProvider.getNewsFeed(graphName, watchedNodeIds, maxEvents, oldestDate, newestDate);
            Set<Object> nodeIds = new HashSet<>();
            Set<Object> edgeIds = new HashSet<>();
            // Ids are gathered into sets so that an entity touched by several events is fetched
            // only once. For example, an EdgeChange e1 from a to b plus a NodeChange on a with no
            // edge changes gives nodeIds {a, b} and edgeIds {e1}.
            events.forEach((changeEvent) -> {
                if (changeEvent instanceof NodeChange) {
                    NodeChange nodeChange = (NodeChange) changeEvent;
                    nodeIds.add(nodeChange.getId());
                    nodeChange.edgeChanges.forEach((edgeChange) -> edgeIds.add(edgeChange.getId()));
                    // Connected watched nodes and edges are added only when both lists are
                    // non-null; if either one is null, neither is used.
                    if (nodeChange.connectedWatchedNodes != null && nodeChange.connectedWatchedEdges != null) {
                        nodeChange.connectedWatchedNodes.forEach(nodeIds::add);
                        nodeChange.connectedWatchedEdges.forEach(edgeIds::add);
                    }
                } else if (changeEvent instanceof EdgeChange) {
                    EdgeChange edgeChange = (EdgeChange) changeEvent;
                    edgeIds.add(edgeChange.getId());
                    nodeIds.add(edgeChange.getSourceId());
                    nodeIds.add(edgeChange.getTargetId());
                }
            });

            // The provider receives resultMap, and its result entry is then read back with an
            // unchecked cast to a map. The entry is created empty when missing, so the events
            // always end up under result.events. A result entry that is not a map throws
            // ClassCastException, which the catch reports.
            graphProvider.getIdsAsDataMap(graphName, resultMap, nodeIds, edgeIds, true);
            Map<String, Object> results = (Map) resultMap.get("result");
            if (results == null) {
                resultMap.put("result", results = new HashMap<>());
            }
            results.put("events", events);

            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting news feed for model " + graphName, e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Each edge id object from the body is turned into a DcgEdgeIdentifier from its sourceId,
     * targetId, label and key. The node ids pass through unchanged. A missing body or a missing
     * edgeIds list fails inside the try and is reported as success false.
     */
    @POST
    @Path("/subgraph/{graphName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getNodesEdgesAsMaps(@PathParam("graphName") String graphName,
                                        SubGraphParams subGraphParams) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        Map<String, Object> resultMap = new HashMap<>();

        try {
            Collection<String> nodes = subGraphParams.nodeIds;
            Set<EdgeIdentifier> edges = new HashSet<>();
            subGraphParams.edgeIds.forEach((edgeId) -> {
                edges.add(new DcgEdgeIdentifier(edgeId.sourceId, edgeId.targetId, edgeId.label, edgeId.key));
            });

            graphProvider.getNodesEdgesAsDataMap(graphName, resultMap, nodes, edges);
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting subgraph for model " + graphName, e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Searches for up to maxPaths paths (default 20) from the starting nodes in DiscoveryParams,
     * filtered by edge labels. maxPathLength defaults to 0 and timeout to 10000, and all three are
     * passed straight to the provider without checks.
     */
    @POST
    @Path("/shortestpaths/{graphName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getShortestPaths(@PathParam("graphName") String graphName,
                                     @QueryParam("maxPaths") @DefaultValue("20") int maxPaths,
                                     @QueryParam("maxPathLength") @DefaultValue("0") int maxPathLength,
                                     @QueryParam("timeout") @DefaultValue("10000") long timeout,
                                     DiscoveryParams discoveryParams) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        Map<String, Object> resultMap = new HashMap<>();

        try {
            ShortestPathsResults results = graphProvider.getShortestPaths(graphName,
                                                                          discoveryParams.getStartingNodes(),
                                                                          discoveryParams.getEdgeLabelFilters(),
                                                                          maxPaths,
                                                                          maxPathLength,
                                                                          timeout);
            // results.edgeIds holds one collection of edge ids per path. Flattening them into a
            // set means an edge shared by several paths is loaded once; for paths [e1, e2] and
            // [e1, e3] the set is {e1, e2, e3}. No node ids are requested, because the node
            // argument is an empty list.
            Set<Object> edgeIds = new HashSet<>();
            results.edgeIds.forEach((path) -> {
                path.forEach(edgeIds::add);
            });

            graphProvider.getIdsAsDataMap(graphName, resultMap, Collections.emptyList(), edgeIds, false);
            // ReasonStopped and PathCount are copied from the search result into resultMap, next
            // to whatever getIdsAsDataMap put there.
            resultMap.put("ReasonStopped", results.reasonStopped);
            resultMap.put("PathCount", results.pathCount);
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting news feed for model " + graphName, e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * The algorithm endpoints take no model name: nodes, edges and options all come from the body
     * and go to the provider. The returned NodeIdentifier collection is placed under result, and a
     * missing body is reported as success false.
     */
    @POST
    @Path("/algo/getBetweenness")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getBetweenness(BetweennessParams betweennessParams) {
        Map<String, Object> resultMap = new HashMap<>();

        try {
            Collection<NodeIdentifier> results = graphProvider.getBetweenness(betweennessParams.nodes, betweennessParams.edges, betweennessParams.options);
            resultMap.put("result", results);
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting betweenness", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Follows the same pattern as getBetweenness, using getCloseness with ClosenessParams.
     */
    @POST
    @Path("/algo/getCloseness")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCloseness(ClosenessParams closenessParams) {
        Map<String, Object> resultMap = new HashMap<>();

        try {
            Collection<NodeIdentifier> results = graphProvider.getCloseness(closenessParams.nodes, closenessParams.edges, closenessParams.options);
            resultMap.put("result", results);
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting closeness", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Follows the same pattern as getBetweenness, using getDegree with DegreeParams.
     */
    @POST
    @Path("/algo/getDegree")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDegree(DegreeParams degreeParams) {
        Map<String, Object> resultMap = new HashMap<>();

        try {
            Collection<NodeIdentifier> results = graphProvider.getDegree(degreeParams.nodes, degreeParams.edges, degreeParams.options);
            resultMap.put("result", results);
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting degree", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Follows the same pattern as getBetweenness, using getEigenvector with EigenvectorParams.
     */
    @POST
    @Path("/algo/getEigenvector")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEigenvector(EigenvectorParams eigenvectorParams) {
        Map<String, Object> resultMap = new HashMap<>();

        try {
            Collection<NodeIdentifier> results = graphProvider.getEigenvector(eigenvectorParams.nodes, eigenvectorParams.edges, eigenvectorParams.options);
            resultMap.put("result", results);
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting eigenvector", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Joins the path arguments after the message with a slash between them: the loop appends a
     * slash after each argument, and the final slash is then cut off. For example, the message
     * "Model missing: " with "graphML" and "sales" logs Model missing: graphML/sales. With no path
     * arguments the message is logged unchanged, and a null argument is appended as the text null.
     */
    private void logWarning(String message, String... pathArgs) {
        StringBuilder sb = new StringBuilder(message);
        for (String pathArg : pathArgs) {
            sb.append(pathArg).append('/');
        }
        if (pathArgs.length > 0) {
            sb.setLength(sb.length() - 1);
        }
        log.warn(sb.toString());
    }

    /**
     * Same shape as listGraphsWithCounts, but it returns only the graph names; failures are logged
     * and rethrown.
     */
    @GET
    @Path("/graphs")
    @Produces({MediaType.APPLICATION_JSON})
    public Response listGraphs() {
        Collection<String> results;
        try {
            results = graphProvider.listGraphs();
        }
        catch (RuntimeException e) {
            log.warn("Exception getting list of models", e);
            throw e;
        }
        return asResponse(results);
    }

    /**
     * Creates newGraphName from graphName through createGraphFrom; the provider takes the new name
     * as its first argument. Neither name is checked here, so a missing source or an existing
     * target shows up only as a provider exception, reported as success false.
     */
    @GET
    @Path("/graphs/copyMetadata/{graphName}/{newGraphName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response copyMetadata(@PathParam("graphName") String graphName,
                                 @PathParam("newGraphName") String newGraphName,
                                 @QueryParam("copyMonitors") @DefaultValue("true") boolean copyMonitors,
                                 @QueryParam("copyQueries") @DefaultValue("true") boolean copyQueries) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            graphProvider.createGraphFrom(newGraphName, graphName, copyQueries, copyMonitors);
            resultMap.put("result", "created new model=" + newGraphName + " from model=" + graphName + " metadata");
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception copying model", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Takes the same parameters as copyMetadata but calls cloneGraphFrom instead of
     * createGraphFrom. copyQueries and copyMonitors both default to true.
     */
    @GET
    @Path("/graphs/copy/{graphName}/{newGraphName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response copyModel(@PathParam("graphName") String graphName,
                              @PathParam("newGraphName") String newGraphName,
                              @QueryParam("copyMonitors") @DefaultValue("true") boolean copyMonitors,
                              @QueryParam("copyQueries") @DefaultValue("true") boolean copyQueries) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            graphProvider.cloneGraphFrom(newGraphName, graphName, copyQueries, copyMonitors);
            resultMap.put("result", "Model " + newGraphName + " copied from " + graphName + "");
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception copying model", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * There is no existence check here. Whatever clearGraph throws for the name comes back as
     * success false with its message.
     */
    @GET
    @Path("/graphs/clear/{graphName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response clearModel(@PathParam("graphName") String graphName) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            graphProvider.clearGraph(graphName);
            resultMap.put("result", "Model " + graphName + " cleared ");
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception clearing model " + graphName, e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Logs with log.warn directly instead of LogUtil.logExceptionAsWarning. The shape of the reply
     * body matches clearModel.
     */
    @DELETE
    @Path("/graphs/{graphName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteModel(@PathParam("graphName") String graphName) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            graphProvider.deleteGraph(graphName);
            resultMap.put("result", "Model " + graphName + " deleted");
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            log.warn("Exception deleting model " + graphName, e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Asks the provider to create security entities for the model. Failures are reported in the
     * body, not thrown.
     */
    @GET
    @Path("/graphs/createSecurity/{graphName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response createModelSecurityEntities(@PathParam("graphName") String graphName) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            graphProvider.createSecurityEntities(graphName);
            resultMap.put("result", "Security entities created for model " + graphName);
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception creating security entities for model " + graphName, e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * The metadata JSON is built first, so an unknown model fails before the output path is
     * examined. The JSON is stored under metadataWrapper in the normal replies, including those
     * that report a bad path. A blank path and an existing directory are rejected; otherwise the
     * file is written in UTF-8.
     */
    @GET
    @Path("/graphs/exportMetadata/path/{graphName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response exportMetadataToFile(@PathParam("graphName") String graphName,
                                         @QueryParam("path") @DefaultValue("") String pathToJSON,
                                         @QueryParam("copyMonitors") @DefaultValue("true") boolean copyMonitors,
                                         @QueryParam("copyQueries") @DefaultValue("true") boolean copyQueries) {
        Map<String, Object> errorMap = new HashMap<>();
        Map<String, Object> resultMap = new HashMap<>();
        try {
            String json = exportMetadata(graphName, copyMonitors, copyQueries);
            resultMap.put("metadataWrapper", json);
            File f = new File(pathToJSON);
            if ("".equals(pathToJSON.trim())) {
                logWarning("supplied output path empty");
                resultMap.put("Error", "Supplied output path is empty.");
                resultMap.put("success", false);
            } else if (f.exists() && f.isDirectory()) {
                logWarning("supplied output path is a directory");
                resultMap.put("Error", "Supplied output path is a directory. path=" + pathToJSON);
                resultMap.put("success", false);
            } else {
                // exportMetadata already returns indented text. It is parsed again with org.json
                // and written with a three-space indent.
                JSONObject j = new JSONObject(json);
                FileUtils.write(f, j.toString(3), "UTF-8");
                resultMap.put("success", true);
                resultMap.put("result", "Model " + graphName + " exported");
            }
            return asResponse(resultMap);
        } catch (Exception e) {
            log.warn("Exception exporting schema " + graphName, e);
            errorMap.put("success", false);
            errorMap.put("Error", ExceptionUtil.getMessage(e));
            return asResponse(errorMap);
        }
    }

    /**
     * Returns the indented JSON text under result as one string value rather than as a nested
     * object. Failures, including an unknown model, are reported in errorMap.
     */
    @GET
    @Path("/graphs/exportMetadata/json/{graphName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response exportMetadataToJson(@PathParam("graphName") String graphName,
                                         @QueryParam("copyMonitors") @DefaultValue("true") boolean copyMonitors,
                                         @QueryParam("copyQueries") @DefaultValue("true") boolean copyQueries) {
        Map<String, Object> errorMap = new HashMap<>();
        Map<String, Object> resultMap = new HashMap<>();
        try {
            String json = exportMetadata(graphName, copyMonitors, copyQueries);
            resultMap.put("success", true);
            resultMap.put("result", json);
            return asResponse(resultMap);
        } catch (Exception e) {
            log.warn("Exception exporting schema " + graphName, e);
            errorMap.put("success", false);
            errorMap.put("Error", ExceptionUtil.getMessage(e));
            return asResponse(errorMap);
        }
    }

    /**
     * Reads the file with FileUtils.readFileToString without a charset, so the platform default is
     * used, and hands the text to importMetadataFromJson as a plain method call. That method
     * catches its own failures, so this catch only sees the file check and read errors.
     */
    @GET
    @Path("/graphs/importMetadata/path/{graphName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response importMetadataFromFile(@PathParam("graphName") String graphName,
                                           @QueryParam("path") @DefaultValue("") String pathToJSON) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            File f = new File(pathToJSON);
            // Rejects a missing path and anything that is not a regular file. The default empty
            // path always fails here, because an empty File does not exist.
            if (!f.exists() || !f.isFile()) {
                throw new RuntimeException("invalid file " + pathToJSON);
            }
            String json = FileUtils.readFileToString(f);
            return importMetadataFromJson(graphName, json);
        }
        catch (Exception e) {
            log.warn("Exception importing model " + graphName, e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Imports only into a new model: an existing name is refused before the body is parsed. The
     * body is accepted as text/json and bound with Jackson to MetadataQueryMonitorWrapper.
     * Malformed JSON and import errors both come back as success false.
     */
    @POST
    @Path("/graphs/importMetadata/json/{graphName}")
    @Consumes("text/json")
    @Produces({MediaType.APPLICATION_JSON})
    public Response importMetadataFromJson(@PathParam("graphName") String graphName,
                                           String metadataJson) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            if (graphProvider.graphExists(graphName)) {
                throw new RuntimeException("Target model already exists: " + graphName);
            }
            ObjectMapper om = new ObjectMapper();
            MetadataQueryMonitorWrapper metadataQueryMonitorWrapper = om.readValue(metadataJson, MetadataQueryMonitorWrapper.class);
            graphProvider.importMetadata(graphName, metadataQueryMonitorWrapper);
            resultMap.put("result", "Model " + graphName + " imported from json");
            resultMap.put("success", true);
        }
        catch (Exception e) {
            log.warn("Exception importing model " + graphName, e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * After backupGraph returns, isBackupConsistent is called with the same name and path to
     * choose the message. success stays true even when inconsistencies are found, so only the
     * result text tells the two cases apart.
     */
    @GET
    @Path("/graphs/backup/{graphName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response backupModel(@PathParam("graphName") String graphName,
                                @QueryParam("full") @DefaultValue("true") boolean full,
                                @QueryParam("path") @DefaultValue("") String path) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            graphProvider.backupGraph(graphName, full, path);
            resultMap.put("result", "Model " + graphName + " backed up" + (graphProvider.isBackupConsistent(graphName, path) ? "." :
                                                                            " but inconsistencies were found. Check the inconsistency report under the models backup folder for more details."));
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception backing up model " + graphName, e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }


    /**
     * Exactly one selector must be given: either a non-blank model or all set to true. The reindex
     * statuses are returned as the body directly, without a success wrapper, and failures
     * propagate.
     */
    @GET
    @Path("/graphs/reindex")
    @Produces({MediaType.APPLICATION_JSON})
    public Response reindexModels(@QueryParam("model") @DefaultValue("") String model,
                                  @QueryParam("all") @DefaultValue("false") boolean all) {
        Map<String, Object> resultMap = new HashMap<>();
        boolean foundModel = false;
        try {
            if (!model.trim().equals(""))
                foundModel = true;

            // The expression !foundModel ^ all is true when both selectors or neither are set.
            // With model=sales and all=false it gives false ^ false = false, so the request
            // proceeds. A blank model with all=false gives true ^ false = true and throws, and
            // model=sales with all=true also throws. A blank model with all=true proceeds over
            // every graph that listGraphs returns.
            if (!foundModel ^ all)
                throw new RuntimeException("Invalid options. You must specify a model or use the all option to index all.");

            Collection<String> models = null;

            if (all)
                models = graphProvider.listGraphs();
            else {
                models = new ArrayList<>();
                models.add(model);
            }

            Collection<ReindexStatus> result = graphProvider.reindexModels(models);
            return asResponse(result);
        }
        catch (RuntimeException e) {
            throw e;
        }
    }




    /**
     * deleteIfExists defaults to true and path to the empty string, and both go to restoreGraph
     * unchanged. Failures are reported as success false.
     */
    @GET
    @Path("/graphs/backup/restore/{graphName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response restoreModel(@PathParam("graphName") String graphName,
                                 @QueryParam("deleteIfExists") @DefaultValue("true") boolean deleteIfExists,
                                 @QueryParam("path") @DefaultValue("") String path) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            graphProvider.restoreGraph(graphName, deleteIfExists, path);
            resultMap.put("result", "Model " + graphName + " restored");
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception restoring model " + graphName, e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Deletes the stored backup for graphName under the given path. Errors are reported in the
     * body rather than thrown.
     */
    @DELETE
    @Path("/graphs/backup/{graphName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteBackupModel(@PathParam("graphName") String graphName,
                                      @QueryParam("path") @DefaultValue("") String path) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            graphProvider.deleteModelBackup(graphName, path);
            resultMap.put("result", "Model backup " + graphName + " deleted ");
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception deleted backup of model " + graphName, e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Returns a map from each backup name to its consistency flag, built by
     * getBackupConsistencyMap. Failures are logged and rethrown.
     */
    @GET
    @Path("/graphs/backups")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getBackupList(@QueryParam("path") @DefaultValue("") String path) {
        try {
            Map<String, Boolean> backupsConsistencyMap = getBackupConsistencyMap(path);
            return asResponse(backupsConsistencyMap);
        }
        catch (RuntimeException e) {
            log.warn("Exception getting list of model backups", e);
            throw e;
        }
    }

    /**
     * The provider's map of strings per model is placed under result. A failure of the whole call
     * yields success false.
     */
    @GET
    @Path("/graphs/backupall")
    @Produces({MediaType.APPLICATION_JSON})
    public Response backupAllModels(@QueryParam("full") @DefaultValue("true") boolean full,
                                    @QueryParam("path") @DefaultValue("") String path) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            Map<String, String> results = graphProvider.backupAllGraphs(full, path);
            resultMap.put("result", results);
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception backing up all models", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }


    /**
     * Shared by both export endpoints. It throws for an unknown model, serializes the provider's
     * wrapper with Jackson, and then reparses the result with org.json to produce text indented by
     * three spaces. Jackson errors surface as JsonProcessingException, which both callers catch as
     * Exception.
     */
    private String exportMetadata (String graphName, boolean copyMonitors, boolean copyQueries) throws
                                                                                                 JsonProcessingException {

        if (!graphProvider.graphExists(graphName))
            throw new RuntimeException("Model doesn't exist: " + graphName);

        MetadataQueryMonitorWrapper w = graphProvider.exportMetadata(graphName, copyMonitors, copyQueries);
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(w);
        return new JSONObject(json).toString(3);
    }

    // Not a resource method: a POST to this path is served by updateEntityProfileReport, which
    // does the same.
    public Response saveEntityProfileReport(String graphName, String entityType, String settings) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            return asResponse(graphProvider.updateEntityProfileReport(entityType, graphName, entityType, settings));
        }
        catch (RuntimeException e) {
            log.warn("Exception for model " + graphName, e);
            throw e;
        }
    }

    /**
     * The raw JSON body is passed as the settings string, and the provider's return value becomes
     * the response. Failures are logged and rethrown.
     */
    @POST
    @Path("/graphs/{graphName}/entityProfileReportSettings/{entityType}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateEntityProfileReport(@PathParam("graphName") String graphName, @PathParam("entityType") String entityType, String settings) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }

        try {
            return asResponse(graphProvider.updateEntityProfileReport(entityType, graphName, entityType, settings));
        }
        catch (RuntimeException e) {
            log.warn("Exception for model " + graphName, e);
            throw e;
        }
    }

    /**
     * Lists the stored entity profile report settings for the model. Provider failures are logged
     * without the exception and then rethrown.
     */
    @GET
    @Path("/graphs/{graphName}/entityProfileReportSettings")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEntityProfileReports(@PathParam("graphName") String graphName) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }
        try {
            return asResponse(graphProvider.getEntityProfileReports(graphName));
        }
        catch (RuntimeException e) {
            log.warn("Exception while getting entity profile report settings for model " + graphName);
            throw e;
        }
    }

    /**
     * Returns the settings for a single entityType. Error handling is the same as in
     * getEntityProfileReports.
     */
    @GET
    @Path("/graphs/{graphName}/entityProfileReportSettings/{entityType}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEntityProfileReportsByType(@PathParam("graphName") String graphName, @PathParam("entityType") String entityType) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }
        try {
            return asResponse(graphProvider.getEntityProfileReport(graphName, entityType));
        }
        catch (RuntimeException e) {
            log.warn("Exception while getting entity profile report settings for model " + graphName);
            throw e;
        }
    }

    /**
     * Removes the settings for one entityType and reports the outcome as success or Error in
     * resultMap.
     */
    @DELETE
    @Path("/graphs/{graphName}/entityProfileReportSettings/{entityType}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteEntityProfileReport(@PathParam("graphName") String graphName, @PathParam("entityType") String entityType) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName + "\"}");
        }
        Map<String, Object> resultMap = new HashMap<>();
        try {
            graphProvider.deleteEntityProfileReport(graphName, entityType);
            resultMap.put("result", "Entity Profile Report Settings deleted");
            resultMap.put("success", true);
        }
        catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception deleting entity profile report for model " + graphName, e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Each listed backup is checked for consistency and keyed by its name. With an empty path, the
     * empty path itself is passed to isBackupConsistent. Otherwise the checked path is
     * path/model.<name>; for example, path bk and backup sales give bk/model.sales with the
     * platform separator.
     */
    private Map<String, Boolean> getBackupConsistencyMap (String path) {
        Map<String, Boolean> backupsConsistencyMap = new HashMap<>();
        Collection<String> backups = graphProvider.listAvailableBackups(path);
        for (String backup : backups) {
            String backupPath = path;
            if (! ("".equals(backupPath))) {
                backupPath = new File(path, "model." + backup).getPath();
            }
            backupsConsistencyMap.put(backup, graphProvider.isBackupConsistent(backup, backupPath));
        }
        return backupsConsistencyMap;
    }

}
