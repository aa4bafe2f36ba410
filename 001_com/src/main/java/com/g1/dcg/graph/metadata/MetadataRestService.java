/*
 * Serves JSON endpoints under /schema that read and change the schema of a named graph: node
 * types, relationship labels, their properties and node property indexes. Each endpoint first asks
 * the injected GraphProvider whether the graph exists. It then does its work inside a try block
 * and reports through one map holding a boolean "success" plus either "result" or "Error", which
 * is handed to asResponse. Read endpoints fetch the detailed GraphMetadata and pass it through the
 * private filter helpers. Write endpoints pick a node or edge operation from the graphType path
 * segment and return the id string the provider gives back. A RuntimeException thrown inside the
 * try is logged as a warning and becomes an Error entry instead of reaching the caller.
 */
package com.g1.dcg.graph.metadata;

import com.g1.dcg.graph.GraphProvider;
import com.g1.dcg.graph.stream.AbstractRestService;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.LogUtil;
import com.g1.dcg.manager.Manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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
import org.parboiled.common.StringUtils;

/**
 * REST-service for manipulation of database metadata (labels, type names, property names).
 */
@Path("/schema")
@Manager
public class MetadataRestService extends AbstractRestService {

    private static final Date ALWAYS_EXPIRED = new Date(0L);
    private static final Log log = LogFactory.getLog(MetadataRestService.class);
    /**
     * Injected through setGraphProvider; every endpoint dereferences it first, so it must be set
     * before any request is served.
     */
    private GraphProvider graphProvider;

    public void setGraphProvider(GraphProvider graphProvider) {
        this.graphProvider = graphProvider;
    }

    /**
     * Returns every node type of the graph, unfiltered.
     */
    @GET
    @Path("/nodes/list/{graphName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listEntityTypes(@PathParam("graphName") final String graphName) {
        // Collects the reply; every path puts success and then either result or Error into it.
        Map<String, Object> resultMap = new HashMap<>();

        // Checked outside the try, so an exception from graphExists itself is not turned into an
        // Error entry; the same holds for every endpoint below.
        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            resultMap.put("success", false);
            resultMap.put("Error", "Model does not exist " + graphName);
            return asResponse(resultMap);
        }

        try {
            GraphMetadata graphMetadata = graphProvider.getDetailedMetadata(graphName);
            Collection<NodeType> nodeTypes = getNodeTypes(graphMetadata);
            resultMap.put("success", true);
            resultMap.put("result", nodeTypes);
        } catch (RuntimeException e) {
            // The Error text sent back comes from ExceptionUtil.getMessage, while the exception
            // itself goes to the warning log.
            LogUtil.logExceptionAsWarning(log, "Exception getting list of entity types", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Lists relationship labels, optionally narrowed to those whose node-type pairs start at
     * sourceEntityType and/or end at targetEntityType. Each non-empty filter must first name an
     * existing node type, matched exactly. Otherwise the request fails with an Error naming that
     * type before any filtering is done.
     */
    @GET
    @Path("/edges/list/{graphName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listRelationshipLabels(@PathParam("graphName") final String graphName,
                                           @QueryParam("sourceEntityType") final String sourceEntityType,
                                           @QueryParam("targetEntityType") final String targetEntityType) {

        Map<String, Object> resultMap = new HashMap<>();

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            resultMap.put("success", false);
            resultMap.put("Error", "Model does not exist " + graphName);
            return asResponse(resultMap);
        }

        try {
            GraphMetadata graphMetadata = graphProvider.getDetailedMetadata(graphName);
            // check if source and target entity types exist.

            if (!StringUtils.isEmpty(sourceEntityType) || !StringUtils.isEmpty(targetEntityType)) {
                // Fetched once and reused by both existence loops.
                Collection<NodeType> nodeTypes = graphMetadata.getNodeTypes();

                if (!StringUtils.isEmpty(sourceEntityType)) {
                    boolean found = false;
                    for (NodeType nodeType : nodeTypes) {
                        if (nodeType.getType().equals(sourceEntityType)) {
                            found = true;
                            break;
                        }
                    }
                    // Each filter is checked by a linear scan; with no match the method returns
                    // early, so the target check never runs after a failed source check.
                    if (!found) {
                        logWarning("Request for type that does not exist: ", sourceEntityType);
                        resultMap.put("success", false);
                        resultMap.put("Error", "Entity Type does not exist " + sourceEntityType);
                        return asResponse(resultMap);
                    }
                }

                if (!StringUtils.isEmpty(targetEntityType)) {
                    boolean found = false;
                    for (NodeType nodeType : nodeTypes) {
                        if (nodeType.getType().equals(targetEntityType)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        logWarning("Request for type that does not exist: ", targetEntityType);
                        resultMap.put("success", false);
                        resultMap.put("Error", "Entity Type does not exist " + targetEntityType);
                        return asResponse(resultMap);
                    }
                }
            }

            // The existence checks ignore empty strings, and so does this call: an empty filter
            // is passed as null, so it does not narrow the result.
            Collection<EdgeLabel> edgeLabels = getEdgeLabels(graphMetadata,
                    StringUtils.isEmpty(sourceEntityType) ? null : sourceEntityType,
                    StringUtils.isEmpty(targetEntityType) ? null : targetEntityType);
            resultMap.put("success", true);
            resultMap.put("result", edgeLabels);
        } catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting list of relationship labels", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Lists node properties: for one entity type when entityType is given, and with indexedOnly
     * only those that carry a real index. An unknown entityType surfaces as the RuntimeException
     * from getNodeProperties, which the catch below turns into an Error entry.
     */
    @GET
    @Path("/nodes/properties/list/{graphName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listEntityProperties(@PathParam("graphName") final String graphName,
                                         @QueryParam("entityType") final String entityType,
                                         @QueryParam("indexedOnly") final boolean indexedOnly) {

        Map<String, Object> resultMap = new HashMap<>();

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            resultMap.put("success", false);
            resultMap.put("Error", "Model does not exist " + graphName);
            return asResponse(resultMap);
        }

        try {
            GraphMetadata graphMetadata = graphProvider.getDetailedMetadata(graphName);
            Collection<TypedGraphProperty> nodeProperties = getNodeProperties(graphName, graphMetadata, entityType, indexedOnly);
            resultMap.put("success", true);
            resultMap.put("result", nodeProperties);
        } catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting list of entity properties", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Lists edge properties: all of them when relationshipLabel is absent, otherwise those of the
     * label matched case-insensitively, with counts taken from that label.
     */
    @GET
    @Path("/edges/properties/list/{graphName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listRelationshipProperties(@PathParam("graphName") final String graphName,
                                               @QueryParam("relationshipLabel") final String relationshipLabel) {

        Map<String, Object> resultMap = new HashMap<>();

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            resultMap.put("success", false);
            resultMap.put("Error", "Model does not exist " + graphName);
            return asResponse(resultMap);
        }

        try {
            GraphMetadata graphMetadata = graphProvider.getDetailedMetadata(graphName);
            // When the query parameter is absent the label arrives as null and every non-internal
            // edge property is returned.
            Collection<TypedGraphProperty> edgeProperties = getEdgeProperties(graphName, graphMetadata, relationshipLabel);
            resultMap.put("success", true);
            resultMap.put("result", edgeProperties);
        } catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting list of entity properties", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Builds a MetadataResponse with the node and edge counts, all node types and all relationship
     * labels. With verbose it adds all node properties, all edge properties and the indexed node
     * properties, each from its own pass over the metadata.
     */
    @GET
    @Path("/all/list/{graphName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listAllMetadata(@PathParam("graphName") final String graphName,
                                    @QueryParam("verbose") final boolean verbose) {

        Map<String, Object> resultMap = new HashMap<>();

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            resultMap.put("success", false);
            resultMap.put("Error", "Model does not exist " + graphName);
            return asResponse(resultMap);
        }

        try {
            MetadataResponse metadataResponse = new MetadataResponse();
            GraphMetadata graphMetadata = graphProvider.getDetailedMetadata(graphName);
            // Counts come straight from the metadata and are filled in whether or not verbose is
            // set.
            metadataResponse.entityCount = graphMetadata.getNodeCount();
            metadataResponse.relationshipCount = graphMetadata.getEdgeCount();
            metadataResponse.entityTypes = getNodeTypes(graphMetadata);
            // Null filters make getEdgeLabels keep every label unchanged.
            metadataResponse.relationshipLabels = getEdgeLabels(graphMetadata, null, null);
            if (verbose) {
                // A null entity type takes every non-internal node property and leaves counts as
                // they are.
                metadataResponse.entityProperties = getNodeProperties(graphName, graphMetadata, null, false);
                metadataResponse.relationshipProperties = getEdgeProperties(graphName, graphMetadata, null);
                metadataResponse.indexedProperties = getNodeProperties(graphName, graphMetadata, null, true);
            }

            resultMap.put("success", true);
            resultMap.put("result", metadataResponse);
        } catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception getting metadata", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    private Collection<NodeType> getNodeTypes(GraphMetadata graphMetadata) {
        return graphMetadata.getNodeTypes();
    }

    /**
     * Returns the labels that have at least one node-type pair matching the filters; with both
     * filters null every label is kept as is. A matching label is changed in place: its node-type
     * list is replaced by just the matching pairs. Source types match exactly. The target matches
     * case-insensitively when a source is also given, and exactly when it is given alone. Example:
     * pairs A->B, A->C and D->B give A->B and A->C for source A, A->B and D->B for target B, and
     * A->B for source A with target b.
     */
    private Collection<EdgeLabel> getEdgeLabels(GraphMetadata graphMetadata,
                                                String sourceEntityType,
                                                String targetEntityType) {
        Collection<EdgeLabel> edgeLabels = new ArrayList<>();
        for (EdgeLabel edgeLabel : graphMetadata.getEdgeLabels()) {
            if (sourceEntityType == null && targetEntityType == null) {
                edgeLabels.add(edgeLabel);
            } else {
                Collection<RelationshipNodesType> nodesTypes = edgeLabel.getNodesTypes();
                Collection<RelationshipNodesType> matchingNodeTypes = new ArrayList<>();
                if (sourceEntityType != null) {
                    for (RelationshipNodesType nodeType : nodesTypes) {
                        if (nodeType.getFromType().equals(sourceEntityType)) {
                            if (targetEntityType == null || nodeType.getToType().equalsIgnoreCase(targetEntityType)) {
                                matchingNodeTypes.add(nodeType);
                            }
                        }
                    }
                } else {
                    for (RelationshipNodesType nodeType : nodesTypes) {
                        if (nodeType.getToType().equals(targetEntityType)) {
                            matchingNodeTypes.add(nodeType);
                        }
                    }
                }
                // Labels with no matching pair are dropped rather than returned with an empty
                // list.
                if (matchingNodeTypes.size() > 0) {
                    edgeLabel.setNodesTypes(matchingNodeTypes);
                    edgeLabels.add(edgeLabel);
                }
            }
        }
        return edgeLabels;
    }

    /**
     * With a null entityType it returns every node property whose name does not start with _stp_,
     * with counts untouched. With an entityType it takes the first node type whose name matches
     * case-insensitively and throws a RuntimeException when none does. It then keeps only
     * properties named in that type's own list, copying that type's count onto each. Example: a
     * type whose property age has count 7 yields age with count 7, whatever the graph-wide entry
     * held. indexedOnly then drops properties whose index type is NONE or NULL.
     */
    private Collection<TypedGraphProperty> getNodeProperties(String graphName,
                                                             GraphMetadata graphMetadata,
                                                             String entityType,
                                                             boolean indexedOnly) {
        Collection<TypedGraphProperty> nodeProperties = new ArrayList<>();
        NodeType nodeType = null;
        if (entityType != null) {
            for (NodeType candidate : graphMetadata.getNodeTypes()) {
                if (candidate.getType().equalsIgnoreCase(entityType)) {
                    nodeType = candidate;
                    break;
                }
            }
            if (nodeType == null) {
                logWarning("Entity Type does not exist: ", entityType);
                throw new RuntimeException("Entity Type " + entityType + " does not exist for model " + graphName + "\"}");
            }
        }

        // A matched type whose property list is null behaves like no type at all: nothing is
        // narrowed and no counts are copied.
        Collection<GraphProperty> entityTypeProperties = nodeType != null ? nodeType.getProperties(): null;
        // Maps each name to the per-type property, so the loop below can look up a name and its
        // count directly; a repeated name keeps the last entry.
        Map<String, GraphProperty> properties = new HashMap<>();
        if (entityTypeProperties != null) {
            for (GraphProperty graphProperty : entityTypeProperties) {
                properties.put(graphProperty.getName(), graphProperty);
            }
        }

        for (TypedGraphProperty property : graphMetadata.getNodeProperties()) {
            // Don't expose internal STP properties
            if (!property.getName().startsWith("_stp_") && (entityTypeProperties == null || properties.keySet().contains(property.getName()))) {
                // Only true in the per-type case, since the map is empty otherwise; setCount
                // changes the property object held by the metadata.
                if (properties.keySet().contains(property.getName())) {
                    property.setCount(properties.get(property.getName()).getCount());
                }
                // A null index type passes this filter, since neither equals call matches it.
                if (!indexedOnly || (!PropertyIndexType.NONE.equals(property.getIndexType()) && !PropertyIndexType.NULL.equals(property.getIndexType()))) {
                    nodeProperties.add(property);
                }
            }
        }
        return nodeProperties;
    }

    /**
     * Mirrors getNodeProperties for relationship labels, without an index filter. The label is
     * matched case-insensitively, an unknown label throws, and _stp_ properties are always left
     * out. When the label's property list is non-null, only properties named in it are returned,
     * each carrying that label's count.
     */
    private Collection<TypedGraphProperty> getEdgeProperties(String graphName,
                                                             GraphMetadata graphMetadata,
                                                             String relationshipLabel) {
        Collection<TypedGraphProperty> edgeProperties = new ArrayList<>();
        EdgeLabel edgeLabel = null;
        if (relationshipLabel != null) {
            for (EdgeLabel candidate : graphMetadata.getEdgeLabels()) {
                if (candidate.getLabel().equalsIgnoreCase(relationshipLabel)) {
                    edgeLabel = candidate;
                    break;
                }
            }
            if (edgeLabel == null) {
                logWarning("Relationship Label does not exist: ", relationshipLabel);
                throw new RuntimeException("Relationship Label " + relationshipLabel + " does not exist for model " + graphName + "\"}");
            }
        }

        Collection<GraphProperty> entityTypeProperties = edgeLabel != null ? edgeLabel.getProperties(): null;
        Map<String, GraphProperty> properties = new HashMap<>();
        if (entityTypeProperties != null) {
            for (GraphProperty graphProperty : entityTypeProperties) {
                properties.put(graphProperty.getName(), graphProperty);
            }
        }

        for (TypedGraphProperty property : graphMetadata.getEdgeProperties()) {
            // Don't expose internal STP properties
            if (!property.getName().startsWith("_stp_")) {
                // No label was given, or the label has a null property list: the property is kept
                // with its graph-wide count.
                if (entityTypeProperties == null) {
                    edgeProperties.add(property);
                } else if (properties.keySet().contains(property.getName())) {
                    property.setCount(properties.get(property.getName()).getCount());
                    edgeProperties.add(property);
                }
            }
        }
        return edgeProperties;
    }

    /**
     * Sets the index kind of a node property and returns the id string from the provider.
     * indexType picks a PropertyIndexType by ordinal: the default 1 gives NONE, 2 gives EXACT and
     * 3 gives CASEINSENSITIVE.
     */
    @POST
    @Path("/nodes/indexes/modify/{graphName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response modifyPropertyIndex(@PathParam("graphName")  final String graphName,
                                        @QueryParam("propertyName") final String propertyName,
                                        @QueryParam("indexType") @DefaultValue("1") int indexType,
                                        @QueryParam("waitForComplete")
                                        @DefaultValue("false") final boolean waitForComplete) {

        Map<String, Object> resultMap = new HashMap<>();

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            resultMap.put("success", false);
            resultMap.put("Error", "Model does not exist " + graphName);
            return asResponse(resultMap);
        }

        try {
            // An ordinal below 0 or above 3 throws ArrayIndexOutOfBoundsException, a
            // RuntimeException, so the catch below turns it into an Error entry.
            PropertyIndexType propertyIndexType = PropertyIndexType.values()[indexType];
            String id = graphProvider.modifyNodePropertyIndex(graphName, propertyName, propertyIndexType, waitForComplete);
            resultMap.put("success", true);
            resultMap.put("result", id);
        } catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception modifying index type", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Renames a node type or relationship label, chosen by the graphType segment "nodes" or
     * "edges" with surrounding spaces trimmed. Only the edge branch passes sourceEntityType and
     * targetEntityType on to the provider.
     */
    @POST
    @Path("/{graphType}/types/rename/{graphName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response renameMetadataType(@PathParam("graphType")  final String graphType,
                                       @PathParam("graphName")  final String graphName,
                                       @QueryParam("sourceName") final String sourceName,
                                       @QueryParam("targetName") final String targetName,
                                       @QueryParam("sourceEntityType") final String sourceEntityType,
                                       @QueryParam("targetEntityType") final String targetEntityType,
                                       @QueryParam("waitForComplete")
                                       @DefaultValue("false") final boolean waitForComplete) {

        Map<String, Object> resultMap = new HashMap<>();

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            resultMap.put("success", false);
            resultMap.put("Error", "Model does not exist " + graphName);
            return asResponse(resultMap);
        }

        try {
            String id;
            if ("nodes".equals(graphType.trim())) {
                id = graphProvider.renameNodeType(graphName, sourceName, targetName, waitForComplete);
            } else if ("edges".equals(graphType.trim())) {
                id = graphProvider.renameEdgeType(graphName, sourceName, targetName, sourceEntityType, targetEntityType, waitForComplete);
            } else {
                // Any other segment ends here and is reported through the catch block as an Error
                // entry.
                throw new IllegalArgumentException("Unknown type");
            }
            resultMap.put("success", true);
            resultMap.put("result", id);
        } catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception deleting type", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Renames a property within typeName; as with types, only the edge branch forwards the source
     * and target entity types.
     */
    @POST
    @Path("/{graphType}/properties/rename/{graphName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response renameProperty(@PathParam("graphType")  final String graphType,
                                   @PathParam("graphName")  final String graphName,
                                   @QueryParam("typeName")  final String typeName,
                                   @QueryParam("sourceName") final String sourceName,
                                   @QueryParam("targetName") final String targetName,
                                   @QueryParam("sourceEntityType") final String sourceEntityType,
                                   @QueryParam("targetEntityType") final String targetEntityType,
                                   @QueryParam("waitForComplete")
                                   @DefaultValue("false") final boolean waitForComplete) {

        Map<String, Object> resultMap = new HashMap<>();

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            resultMap.put("success", false);
            resultMap.put("Error", "Model does not exist " + graphName);
            return asResponse(resultMap);
        }

        try {
            String id;
            if ("nodes".equals(graphType.trim())) {
                id = graphProvider.renameNodeProperty(graphName, sourceName, targetName, typeName, waitForComplete);
            } else if ("edges".equals(graphType.trim())) {
                id = graphProvider.renameEdgeProperty(graphName, sourceName, targetName, typeName, sourceEntityType, targetEntityType, waitForComplete);
            } else {
                throw new IllegalArgumentException("Unknown type");
            }
            resultMap.put("success", true);
            resultMap.put("result", id);
        } catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception renaming property", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Deletes the node type or relationship label named typeName; the edge branch also forwards
     * the entity type pair.
     */
    @POST
    @Path("/{graphType}/types/delete/{graphName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteMetadataType(@PathParam("graphType")  final String graphType,
                                       @PathParam("graphName")  final String graphName,
                                       @QueryParam("typeName")  final String typeName,
                                       @QueryParam("sourceEntityType") final String sourceEntityType,
                                       @QueryParam("targetEntityType") final String targetEntityType,
                                       @QueryParam("waitForComplete")
                                       @DefaultValue("false") final boolean waitForComplete) {

        Map<String, Object> resultMap = new HashMap<>();

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            resultMap.put("success", false);
            resultMap.put("Error", "Model does not exist " + graphName);
            return asResponse(resultMap);
        }

        try {
            String id;
            if ("nodes".equals(graphType.trim())) {
                id = graphProvider.deleteNodeType(graphName, typeName, waitForComplete);
            } else if ("edges".equals(graphType.trim())) {
                id = graphProvider.deleteEdgeType(graphName, typeName, sourceEntityType, targetEntityType, waitForComplete);
            } else {
                throw new IllegalArgumentException("Unknown type");
            }
            resultMap.put("success", true);
            resultMap.put("result", id);
        } catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception deleting type", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Deletes propertyName from typeName on nodes or edges and returns the id from the provider.
     */
    @POST
    @Path("/{graphType}/properties/delete/{graphName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteProperty(@PathParam("graphType")  final String graphType,
                                   @PathParam("graphName")  final String graphName,
                                   @QueryParam("typeName")  final  String typeName,
                                   @QueryParam("propertyName") final String propertyName,
                                   @QueryParam("sourceEntityType") final String sourceEntityType,
                                   @QueryParam("targetEntityType") final String targetEntityType,
                                   @QueryParam("waitForComplete")
                                   @DefaultValue("false") final boolean waitForComplete) {

        Map<String, Object> resultMap = new HashMap<>();

        if (!graphProvider.graphExists(graphName)) {
            logWarning("Request for model that does not exist: ", graphName);
            resultMap.put("success", false);
            resultMap.put("Error", "Model does not exist " + graphName);
            return asResponse(resultMap);
        }

        try {
            String id;
            if ("nodes".equals(graphType.trim())) {
                id = graphProvider.deleteNodeProperty(graphName, propertyName, typeName, waitForComplete);
            } else if ("edges".equals(graphType.trim())) {
                id = graphProvider.deleteEdgeProperty(graphName, propertyName, typeName, sourceEntityType, targetEntityType, waitForComplete);
            } else {
                throw new IllegalArgumentException("Unknown type");
            }
            resultMap.put("success", true);
            resultMap.put("result", id);
        } catch (RuntimeException e) {
            LogUtil.logExceptionAsWarning(log, "Exception deleting property", e);
            resultMap.put("success", false);
            resultMap.put("Error", ExceptionUtil.getMessage(e));
        }
        return asResponse(resultMap);
    }

    /**
     * Appends each argument followed by a slash, then drops the last slash, so the arguments come
     * out joined by slashes after the message. Example: the message "Request: " with arguments g1
     * and Person gives "Request: g1/Person". With no arguments the length check skips the trim and
     * the message is logged unchanged.
     */
    private void logWarning(String message, String... pathArgs) {
        StringBuilder sb = new StringBuilder(message);
        for (String pathArg: pathArgs) {
            sb.append(pathArg).append('/');
        }
        if (pathArgs.length > 0) {
            sb.setLength(sb.length() - 1);
        }
        log.warn(sb.toString());
    }
}
