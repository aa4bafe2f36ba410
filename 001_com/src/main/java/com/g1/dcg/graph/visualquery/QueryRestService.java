/*
 * Exposes visual queries over HTTP under /visual. Three POST endpoints run either a pattern model
 * or a raw Cypher string against a named graph and stream the result; four more endpoints read,
 * save, delete and list the stored queries of a graph. Every endpoint first asks the injected
 * GraphProvider whether the graph exists, and if it does not, it logs a warning and answers with
 * an error body. The query endpoints wrap a streamer in asResponse; the storage endpoints delegate
 * to GraphProvider. setGraphProvider must be called before any request is served.
 */
package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.GraphProvider;
import com.g1.dcg.graph.stream.AbstractRestService;
import com.g1.dcg.manager.Manager;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/visual")
@Manager
public class QueryRestService extends AbstractRestService {
    private static final Log log = LogFactory.getLog(QueryRestService.class);

    /**
     * Set through setGraphProvider and used by every endpoint, starting with graphExists.
     */
    private GraphProvider graphProvider;

    public void setGraphProvider(GraphProvider graphProvider) {
        this.graphProvider = graphProvider;
    }

    /**
     * Runs a pattern model through VisualQueryStreamer. limit is 0 when the query parameter is
     * absent and is passed to the streamer unchanged. An exception thrown while the streamer is
     * being built is wrapped in a RuntimeException that names the graph.
     */
    @POST
	@Path("/query/{graphName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getStream(
            @PathParam("graphName") String graphName,
            @QueryParam("limit") @DefaultValue("0") long limit,
            PatternQueryModel patternQuery
            ) {
        if (log.isDebugEnabled()) {
            log.debug("Querying model " + graphName);
        }
        if (!graphProvider.graphExists(graphName)) {
            logWarning(
                    "Querying model that does not exist: ",
                    graphName);
            // For a missing graph, the message goes out through ErrorStreamer in place of query
            // results.
            return asResponse(new ErrorStreamer("Model does not exist: "
                    + graphName));
        }

        try {
            return asResponse(new VisualQueryStreamer(
                    graphProvider, graphName, patternQuery, limit));
        } catch (Exception e) {
            throw new RuntimeException("Exception querying model " + graphName, e);
        }
    }

    /**
     * Same flow as getStream, but the model goes to VisualCypherQueryStreamer. Because a model is
     * set, that streamer takes its model branch when it writes.
     */
    @POST
    @Path("/query2/{graphName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getCypherStream(
            @PathParam("graphName") String graphName,
            @QueryParam("limit") @DefaultValue("0") long limit,
            PatternQueryModel patternQuery
            ) {
        if (log.isDebugEnabled()) {
            log.debug("Querying model " + graphName);
        }
        if (!graphProvider.graphExists(graphName)) {
            logWarning(
                    "Querying model that does not exist: ",
                    graphName);
            return asResponse(new ErrorStreamer("Model does not exist: "
                    + graphName));
        }

        try {
            return asResponse(new VisualCypherQueryStreamer(
                    graphProvider, graphName, patternQuery, limit));
        } catch (Exception e) {
            throw new RuntimeException("Exception querying model " + graphName, e);
        }
    }

    /**
     * Overload that takes the request body as a raw Cypher string. The streamer's string
     * constructor leaves the model null, which selects the string branch when the output is
     * written.
     */
    @POST
    @Path("/query/cypher/{graphName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getCypherStream(
            @PathParam("graphName") String graphName,
            @QueryParam("limit") @DefaultValue("0") long limit,
            String cypherQuery
            ) {
        if (log.isDebugEnabled()) {
            log.debug("Querying model " + graphName);
        }
        if (!graphProvider.graphExists(graphName)) {
            logWarning(
                    "Querying model that does not exist: ",
                    graphName);
            return asResponse(new ErrorStreamer("Model does not exist: "
                    + graphName));
        }

        try {
            return asResponse(new VisualCypherQueryStreamer(
                    graphProvider, graphName, cypherQuery, limit));
        } catch (Exception e) {
            throw new RuntimeException("Exception querying model " + graphName, e);
        }
    }

    /**
     * Saves the body as the named query, replacing any stored one. A null entity deletes the query
     * instead. Both paths return the same success JSON.
     */
    @POST
    @Path("/graphs/{graphName}/queries/{queryName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateVisualQuery(
            @PathParam("graphName") String graphName,
            @PathParam("queryName") String queryName,
            VisualQueryEntity entity) {

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName
                    + "\"}");
        }
        try {

            if (entity == null) {
                graphProvider.deleteVisualQuery(graphName, queryName);
                return asResponse("{\"success\": true}");
            } 
            graphProvider.saveVisualQueryObject(graphName, queryName, entity);
            return asResponse("{\"success\": true}");
        } catch (RuntimeException e) {
            log.warn("Exception for model " + graphName, e);
            throw e;
        }
    }

    @DELETE
    @Path("/graphs/{graphName}/queries/{queryName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteVisualQuery(
            @PathParam("graphName") String graphName,
            @PathParam("queryName") String queryName) {

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName
                    + "\"}");
        }
        try {
            graphProvider.deleteVisualQuery(graphName, queryName);
            return asResponse("{\"success\": true}");
        } catch (RuntimeException e) {
            log.warn("Exception for model " + graphName, e);
            throw e;
        }
    }

    /**
     * Returns the stored entity as JSON. If the provider returns null, it logs the graph and query
     * path and answers with an Error body naming the query.
     */
    @GET
    @Path("/graphs/{graphName}/queries/{queryName}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getVisualQuery(
            @PathParam("graphName") String graphName,
            @PathParam("queryName") String queryName) {

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName
                    + "\"}");
        }
        try {
            VisualQueryEntity namedQueryObject = graphProvider.getVisualQueryObject(
                    graphName, queryName);
            if (namedQueryObject == null) {
                logWarning("Request for query that does not exist: ", graphName
                        + '/' + queryName);
                return asResponse("{\"Error\": \"Query does not exist "
                        + queryName + "\"}");
            }
            return asResponse(namedQueryObject);
        } catch (RuntimeException e) {
            log.warn("Exception while getting visual query: " + queryName
                    + " for model " + graphName);
            throw e;
        }
    }

    /**
     * Unlike the other storage endpoints, this one does not catch exceptions, so failures from
     * listVisualQueryNames propagate without a log entry here.
     */
    @GET
    @Path("/graphs/{graphName}/queries")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response listVisualQueryNames(
            @PathParam("graphName") String graphName) {
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            return asResponse("{\"Error\": \"Model does not exist " + graphName
                    + "\"}");
        }
        return asResponse(graphProvider.listVisualQueryNames(graphName));
    }

    /**
     * Appends each path argument followed by a slash, then removes the trailing slash. For
     * example, the message "Request: " with arguments g and q logs "Request: g/q". With no
     * arguments the message is logged unchanged.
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

}
