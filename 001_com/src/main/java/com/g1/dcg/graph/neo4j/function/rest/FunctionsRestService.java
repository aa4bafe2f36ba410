/*
 * Exposes the graph top-N queries as JSON GET endpoints under /functions. Each method only maps
 * path and query parameters onto the matching FunctionsProvider call and wraps the result with the
 * inherited asResponse. Omitted query parameters take fixed defaults: n 10, asc false, direction
 * "both", timeout 60000. The provider must be injected through the setter before any request
 * arrives, because every endpoint dereferences it. Endpoints that share a prefix are told apart
 * only by how many path segments follow it.
 */
package com.g1.dcg.graph.neo4j.function.rest;

import com.g1.dcg.graph.neo4j.function.FunctionsProvider;
import com.g1.dcg.graph.stream.AbstractRestService;
import com.g1.dcg.manager.Manager;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/functions")
@Manager
public class FunctionsRestService extends AbstractRestService {
    /**
     * The FunctionsProvider interface is annotated as a synchronous point-to-point remote manager.
     * Each request therefore waits here for its answer, bounded by the timeout it passes on.
     */
    private FunctionsProvider functionsProvider;

    /**
     * Setter injection; the field stays null until this is called, and the handlers below have no
     * fallback.
     */
    public void setFunctionsProvider(final FunctionsProvider functionsProvider) {
        this.functionsProvider = functionsProvider;
    }

    /**
     * Ranks entities of entityType by how many relationshipLabel relationships connect them to
     * otherEntityType. It offers no asc parameter, so the provider call has no ordering argument.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/topNcount/{graphName}/{entityType}/{relationshipLabel}/{otherEntityType}")
    public Response getTopNRelationshipCount(@PathParam("graphName") final String graphName,
                                             @PathParam("entityType") final String entityType,
                                             @PathParam("relationshipLabel") final String relationshipLabel,
                                             @PathParam("otherEntityType") final String otherEntityType,
                                             @QueryParam("n") @DefaultValue("10") final int n,
                                             @QueryParam("timeout") @DefaultValue("60000") final long timeout) {
        return asResponse(functionsProvider.getTopNRelationshipCount(graphName, entityType, relationshipLabel,
                otherEntityType, n, timeout));
    }

    /**
     * Four segments after /topNaverage route here and average a property stored on the
     * relationships themselves. Example: /topNaverage/g/Person/RATED/score?n=5 asks for the five
     * highest-scoring Person rows.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/topNaverage/{graphName}/{entityType}/{relationshipLabel}/{property}")
    public Response getTopNRelatedRelationshipPropertyAverage(@PathParam("graphName") final String graphName,
                                                              @PathParam("entityType") final String entityType,
                                                              @PathParam("relationshipLabel") final String relationshipLabel,
                                                              @PathParam("property") final String property,
                                                              @QueryParam("n") @DefaultValue("10") final int n,
                                                              @QueryParam("asc") @DefaultValue("false") final boolean asc,
                                                              @QueryParam("timeout") @DefaultValue("60000") final long timeout) {
        return asResponse(functionsProvider.getTopNRelatedRelationshipPropertyAverage(graphName, entityType,
                relationshipLabel, property, n, asc, timeout));
    }

    /**
     * Five segments after /topNaverage route here instead; the property is then averaged over the
     * related otherEntityType entities rather than over the relationships.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/topNaverage/{graphName}/{entityType}/{relationshipLabel}/{otherEntityType}/{property}")
    public Response getTopNRelatedEntityPropertyAverage(@PathParam("graphName") final String graphName,
                                                        @PathParam("entityType") final String entityType,
                                                        @PathParam("relationshipLabel") final String relationshipLabel,
                                                        @PathParam("otherEntityType") final String otherEntityType,
                                                        @PathParam("property") final String property,
                                                        @QueryParam("n") @DefaultValue("10") final int n,
                                                        @QueryParam("asc") @DefaultValue("false") final boolean asc,
                                                        @QueryParam("timeout") @DefaultValue("60000") final long timeout) {
        return asResponse(functionsProvider.getTopNRelatedEntityPropertyAverage(graphName, entityType,
                relationshipLabel, otherEntityType, property, n, asc, timeout));
    }

    /**
     * Ranks entities of one type by a single property value, highest first unless asc=true is
     * given.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/topNvalue/{graphName}/{entityType}/{property}")
    public Response getTopNEntityProperty(@PathParam("graphName") final String graphName,
                                          @PathParam("entityType") final String entityType,
                                          @PathParam("property") final String property,
                                          @QueryParam("n") @DefaultValue("10") final int n,
                                          @QueryParam("asc") @DefaultValue("false") final boolean asc,
                                          @QueryParam("timeout") @DefaultValue("60000") final long timeout) {
        return asResponse(functionsProvider.getTopNEntityProperty(graphName, entityType, property, n,
                asc, timeout));
    }

    /**
     * Same query without an entity type: null is passed as entityType, so the provider receives no
     * type restriction from this route.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/topNvalue/{graphName}/{property}")
    public Response getTopNEntityProperty(@PathParam("graphName") final String graphName,
                                          @PathParam("property") final String property,
                                          @QueryParam("n") @DefaultValue("10") final int n,
                                          @QueryParam("asc") @DefaultValue("false") final boolean asc,
                                          @QueryParam("timeout") @DefaultValue("60000") final long timeout) {
        return asResponse(functionsProvider.getTopNEntityProperty(graphName, null, property, n,
                asc, timeout));
    }

    /**
     * Counts how often each property value occurs, passing null as entityType. The request has no
     * asc option: ordering is whatever the provider returns.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/topNValueCounts/{graphName}/{property}")
    public Response getTopNEntityPropertyValues(@PathParam("graphName") final String graphName,
                                                @PathParam("property") final String property,
                                                @QueryParam("n") @DefaultValue("10") final int n,
                                                @QueryParam("timeout") @DefaultValue("60000") final long timeout) {
        return asResponse(functionsProvider.getTopNEntityPropertyValues(graphName, null, property, n, timeout));
    }

    /**
     * Typed variant of the value-count query; entityType from the path is passed through
     * unchanged.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/topNValueCounts/{graphName}/{entityType}/{property}")
    public Response getTopNEntityPropertyValues(@PathParam("graphName") final String graphName,
                                                @PathParam("entityType") final String entityType,
                                                @PathParam("property") final String property,
                                                @QueryParam("n") @DefaultValue("10") final int n,
                                                @QueryParam("timeout") @DefaultValue("60000") final long timeout) {
        return asResponse(functionsProvider.getTopNEntityPropertyValues(graphName, entityType, property, n, timeout));
    }

    /**
     * Ranks entities across the whole graph by number of connections. The direction string goes to
     * the provider as given, "both" when omitted.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/topNConnected/{graphName}")
    public Response getTopNConnected(@PathParam("graphName") final String graphName,
                                     @QueryParam("n") @DefaultValue("10") final int n,
                                     @QueryParam("asc") @DefaultValue("false") final boolean asc,
                                     @QueryParam("direction") @DefaultValue("both") final String direction,
                                     @QueryParam("timeout") @DefaultValue("60000") final long timeout) {
        return asResponse(functionsProvider.getTopNConnected(graphName, n, asc, direction, timeout));
    }

    /**
     * Restricts the connection ranking to one entity type; the remaining parameters behave as in
     * the graph-wide form.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/topNConnected/{graphName}/{entityType}")
    public Response getTopNConnected(@PathParam("graphName") final String graphName,
                                     @PathParam("entityType") final String entityType,
                                     @QueryParam("n") @DefaultValue("10") final int n,
                                     @QueryParam("asc") @DefaultValue("false") final boolean asc,
                                     @QueryParam("direction") @DefaultValue("both") final String direction,
                                     @QueryParam("timeout") @DefaultValue("60000") final long timeout) {
        return asResponse(functionsProvider.getTopNConnected(graphName, entityType, n, asc, direction, timeout));
    }

    /**
     * Counts only connections through relationshipLabel. Example:
     * /topNConnected/g/Person/KNOWS?direction=out counts outgoing KNOWS relationships for Person
     * entities.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/topNConnected/{graphName}/{entityType}/{relationshipLabel}")
    public Response getTopNConnected(@PathParam("graphName") final String graphName,
                                     @PathParam("entityType") final String entityType,
                                     @PathParam("relationshipLabel") final String relationshipLabel,
                                     @QueryParam("n") @DefaultValue("10") final int n,
                                     @QueryParam("asc") @DefaultValue("false") final boolean asc,
                                     @QueryParam("direction") @DefaultValue("both") final String direction,
                                     @QueryParam("timeout") @DefaultValue("60000") final long timeout) {
        return asResponse(functionsProvider.getTopNConnected(graphName, entityType, relationshipLabel, n, asc,
                direction, timeout));
    }

}
