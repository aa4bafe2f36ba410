/*
 * Publishes graph operations through a JAX-WS web service named GraphManagerSilverlightService by
 * forwarding each call to the GraphProvider held in graphProvider. That field is the only one and
 * the only state shared between calls. All operations but getAuditingStatus make the provider call
 * inside a try block. They wrap either its result or the caught exception in a response of the
 * same class, so a provider failure returns normally to the client instead of becoming a SOAP
 * fault. The query overloads fill in fixed defaults and funnel into queryGraphOpt,
 * queryAsGraphMLOpt and queryAsStringArrayOpt. setGraphProvider must run before any operation is
 * invoked.
 */
package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.GraphProvider;
import com.g1.dcg.graph.algo.BetweennessOptions;
import com.g1.dcg.graph.algo.ClosenessOptions;
import com.g1.dcg.graph.algo.DegreeOptions;
import com.g1.dcg.graph.algo.EigenvectorOptions;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperations;
import com.g1.dcg.manager.Manager;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;

/**
 * Implements the Silverlight Graph Manager web service.
 *
 */
@Manager
@WebService(serviceName = "GraphManagerSilverlightService")
public class GraphManagerSilverlightServiceImpl implements GraphManagerSilverlightService {
    /**
     * The graph provider to use.
     */
    private GraphProvider graphProvider;

    /**
     * Sets the graph provider to use.
     * @param graphProvider The graph provider.
     */
    public void setGraphProvider(final GraphProvider graphProvider) {
        // Stores the provider with no null check. Until this runs, every wrapped operation catches
        // the resulting NullPointerException and returns it as a fault response, while
        // getAuditingStatus lets it escape.
        this.graphProvider = graphProvider;
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse getGraphString(final String graphName) {
        // The provider call sits inside the try so that any Exception, checked or runtime, reaches
        // the client through the response instead of leaving the web method. Error subclasses are
        // not caught by this block.
        try {
            // On success the provider's string becomes the response payload, and this method adds
            // no conversion of its own.
            return new SilverlightStringResponse(this.graphProvider.getGraphString(graphName));
        } catch (Exception ex) {
            // The same response class is built from the exception, so the declared return type
            // holds on both paths and the client must inspect the response to tell success from
            // failure.
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse getGraphML(
            final String graphName,
            final long numberOfGraphMLNodes,
            final long numberOfGraphMLEdges) {
        try {
            // Both limits are forwarded as given, with no check here for zero or negative values,
            // so their range rules are whatever GraphProvider.getGraphML applies.
            return new SilverlightStringResponse(this.graphProvider.getGraphML(graphName, numberOfGraphMLNodes, numberOfGraphMLEdges));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse getGraphMetadata(final String graphName) {
        try {
            // getDetailedMetadata below calls a different provider method and wraps its result in
            // SilverlightGraphMetadataResponse instead of a string response.
            return new SilverlightStringResponse(this.graphProvider.getGraphMetadata(graphName));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightGraphMetadataResponse getDetailedMetadata(final String graphName) {
        try {
            return new SilverlightGraphMetadataResponse(this.graphProvider.getDetailedMetadata(graphName));
        } catch (Exception ex) {
            // The fault path uses the metadata response's exception constructor, so callers get
            // the failure in the same type they expect on success.
            return new SilverlightGraphMetadataResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse queryGraph(
            final String graphName,
            final String query) {
        // Delegates with queryIsXml fixed to false, so queryGraph(g, q) behaves exactly like
        // queryGraphOpt(g, q, false) and shares its error handling.
        return this.queryGraphOpt(graphName, query, false);
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse queryGraphOpt(
            final String graphName,
            final String query,
            final boolean queryIsXml) {
        try {
            // This is the single provider call for both plain-query overloads. The flag is handed
            // over unchanged, so how the query text is read is decided by the provider.
            return new SilverlightStringResponse(this.graphProvider.queryGraph(
                    graphName,
                    query,
                    queryIsXml));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse queryGraphAsGraphML(
            final String graphName,
            final String query,
            final long numberOfGraphMLNodes,
            final long numberOfGraphMLEdges) {
        // First hop of a two-step chain. queryIsXml is fixed to false here, and fillInEdges is
        // then fixed to false by queryGraphAsGraphMLOpt. So queryGraphAsGraphML(g, q, 100, 200)
        // ends as queryAsGraphMLOpt(g, q, false, false, 100, 200).
        return this.queryGraphAsGraphMLOpt(
            graphName,
            query,
            false,
            numberOfGraphMLNodes,
            numberOfGraphMLEdges);
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse queryGraphAsGraphMLOpt(
            final String graphName,
            final String query,
            final boolean queryIsXml,
            final long numberOfGraphMLNodes,
            final long numberOfGraphMLEdges) {
        // Adds fillInEdges as false while keeping the caller's queryIsXml, so all four GraphML
        // query overloads reach the provider only through queryAsGraphMLOpt.
        return this.queryAsGraphMLOpt(
            graphName,
            query,
            queryIsXml,
            false,
            numberOfGraphMLNodes,
            numberOfGraphMLEdges);
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse queryAsGraphML(
            final String graphName,
            final String query,
            final boolean fillInEdges,
            final long numberOfGraphMLNodes,
            final long numberOfGraphMLEdges) {
        // Mirror of the previous overload: here the caller picks fillInEdges and queryIsXml is the
        // one fixed to false.
        return this.queryAsGraphMLOpt(
            graphName,
            query,
            false,
            fillInEdges,
            numberOfGraphMLNodes,
            numberOfGraphMLEdges);
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse queryAsGraphMLOpt(
            final String graphName,
            final String query,
            final boolean queryIsXml,
            final boolean fillInEdges,
            final long numberOfGraphMLNodes,
            final long numberOfGraphMLEdges) {
        // This is the only method in the GraphML chain that calls the provider, so this one try
        // block covers every GraphML query overload.
        try {
            // Argument order is queryIsXml before fillInEdges, then the node limit before the edge
            // limit. Swapping the two booleans or the two longs would still compile, so keep this
            // order when editing.
            return new SilverlightStringResponse(this.graphProvider.queryGraphAsGraphML(
                graphName,
                query,
                queryIsXml,
                fillInEdges,
                numberOfGraphMLNodes,
                numberOfGraphMLEdges));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringArrayResponse queryGraphAsStringArray(
            final String graphName,
            final String query,
            final long numberOfGraphMLNodes,
            final long numberOfGraphMLEdges) {
        // Same defaulting as the GraphML chain: queryIsXml is false here, fillInEdges is false in
        // the next hop, and the chain ends in queryAsStringArrayOpt. The limit parameters keep
        // their GraphML names even though the result is a string array.
        return this.queryGraphAsStringArrayOpt(
            graphName,
            query,
            false,
            numberOfGraphMLNodes,
            numberOfGraphMLEdges);
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringArrayResponse queryGraphAsStringArrayOpt(
            final String graphName,
            final String query,
            final boolean queryIsXml,
            final long numberOfGraphMLNodes,
            final long numberOfGraphMLEdges) {
        // Fixes fillInEdges to false and keeps queryIsXml from the caller.
        return this.queryAsStringArrayOpt(
            graphName,
            query,
            queryIsXml,
            false,
            numberOfGraphMLNodes,
            numberOfGraphMLEdges);
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringArrayResponse queryAsStringArray(
            final String graphName,
            final String query,
            final boolean fillInEdges,
            final long numberOfGraphMLNodes,
            final long numberOfGraphMLEdges) {
        // The caller chooses fillInEdges, and queryIsXml is fixed to false.
        return this.queryAsStringArrayOpt(
            graphName,
            query,
            false,
            fillInEdges,
            numberOfGraphMLNodes,
            numberOfGraphMLEdges);
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringArrayResponse queryAsStringArrayOpt(
            final String graphName,
            final String query,
            final boolean queryIsXml,
            final boolean fillInEdges,
            final long numberOfGraphMLNodes,
            final long numberOfGraphMLEdges) {
        // Sole provider call for the four string-array query overloads, so an exception from any
        // of them becomes a SilverlightStringArrayResponse fault here.
        try {
            // Uses the same argument order as the GraphML variant; only the provider method and
            // the wrapper type differ.
            return new SilverlightStringArrayResponse(this.graphProvider.queryGraphAsStringArray(
                graphName,
                query,
                queryIsXml,
                fillInEdges,
                numberOfGraphMLNodes,
                numberOfGraphMLEdges));
        } catch (Exception ex) {
            return new SilverlightStringArrayResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse parseRuleQuery(final String ruleQueryXml) {
        try {
            // The second argument is fixed to true, so callers of this web operation cannot choose
            // another value. The rule query XML itself is forwarded as received.
            return new SilverlightStringResponse(this.graphProvider.parseRuleQuery(ruleQueryXml,
                true));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse runEigenvector(final String graphName, final EigenvectorOptions options) {
        try {
            // Addresses the graph by name, whereas getEigenvector below passes node and edge
            // collections supplied by the caller. options is forwarded without a null check.
            return new SilverlightStringResponse(this.graphProvider.runEigenvector(graphName, options));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse runCloseness(final String graphName, final ClosenessOptions options) {
        try {
            // Same name-based pattern as runEigenvector, with ClosenessOptions forwarded as given.
            return new SilverlightStringResponse(this.graphProvider.runCloseness(graphName, options));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse runBetweenness(final String graphName, final BetweennessOptions options) {
        try {
            // Same name-based pattern, with BetweennessOptions forwarded as given.
            return new SilverlightStringResponse(this.graphProvider.runBetweenness(graphName, options));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse runDegree(final String graphName, final DegreeOptions options) {
        try {
            // Same name-based pattern, with DegreeOptions forwarded as given.
            return new SilverlightStringResponse(this.graphProvider.runDegree(graphName, options));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightNodeIdentifierCollectionResponse getEigenvector(final Collection<NodeIdentifier> nodes, 
            final Collection<EdgeIdentifier> edges, final EigenvectorOptions options) {
        try {
            // Works on the node and edge identifiers sent by the caller rather than a graph name.
            // The provider's collection result is wrapped in
            // SilverlightNodeIdentifierCollectionResponse.
            return new SilverlightNodeIdentifierCollectionResponse(this.graphProvider.getEigenvector(nodes, edges, options));
        } catch (Exception ex) {
            return new SilverlightNodeIdentifierCollectionResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightNodeIdentifierCollectionResponse getCloseness(final Collection<NodeIdentifier> nodes,
            final Collection<EdgeIdentifier> edges, final ClosenessOptions options) {
        try {
            // Same collection-based pattern as getEigenvector, using ClosenessOptions.
            return new SilverlightNodeIdentifierCollectionResponse(this.graphProvider.getCloseness(nodes, edges, options));
        } catch (Exception ex) {
            return new SilverlightNodeIdentifierCollectionResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightNodeIdentifierCollectionResponse getBetweenness(final Collection<NodeIdentifier> nodes,
            final Collection<EdgeIdentifier> edges, final BetweennessOptions options) {
        try {
            // Same collection-based pattern, using BetweennessOptions.
            return new SilverlightNodeIdentifierCollectionResponse(this.graphProvider.getBetweenness(nodes, edges, options));
        } catch (Exception ex) {
            return new SilverlightNodeIdentifierCollectionResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightNodeIdentifierCollectionResponse getDegree(final Collection<NodeIdentifier> nodes,
            final Collection<EdgeIdentifier> edges, final DegreeOptions options) {
        try {
            // Same collection-based pattern, using DegreeOptions.
            return new SilverlightNodeIdentifierCollectionResponse(this.graphProvider.getDegree(nodes, edges, options));
        } catch (Exception ex) {
            return new SilverlightNodeIdentifierCollectionResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightBaseResponse updateProperties(
            final String graphName,
            final Collection<PropertyOperations> propertyOperationsList) {
        try {
            // The provider returns nothing used here, so reaching the next line means the call
            // completed without throwing.
            this.graphProvider.updateProperties(graphName, propertyOperationsList);
            // A no-argument base response marks success with no payload. If the provider throws
            // partway through the list, the fault response is returned instead, and this layer
            // does nothing to undo operations already applied.
            return new SilverlightBaseResponse();
        } catch (Exception ex) {
            return new SilverlightBaseResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightBaseResponse updateGraph(
            final String graphName,
            final Collection<GraphOperation> graphOperationList) {
        try {
            // Same success-or-fault shape as updateProperties, applied to the list of graph
            // operations.
            this.graphProvider.updateGraph(graphName, graphOperationList);
            return new SilverlightBaseResponse();
        } catch (Exception ex) {
            return new SilverlightBaseResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightBaseResponse updateMetadata(
            final String graphName,
            final Collection<GraphOperation> graphOperationList) {
        try {
            // Takes GraphOperation items like updateGraph but hands them to the provider's
            // metadata update.
            this.graphProvider.updateMetadata(graphName, graphOperationList);
            return new SilverlightBaseResponse();
        } catch (Exception ex) {
            return new SilverlightBaseResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightAuditLogEntryCollectionResponse getGraphAuditLogHistory(final String graphName, final int page,
            final int pageSize, final Date beginDate, final Date endDate) {
        try {
            // The provider method here is getGraphAuditLogEntryHistory. page, pageSize and the
            // date range are forwarded without validation, so the provider alone decides what null
            // dates or a zero page size do.
            return new SilverlightAuditLogEntryCollectionResponse(this.graphProvider.getGraphAuditLogEntryHistory(graphName, page, pageSize, beginDate, endDate));
        } catch (Exception ex) {
            return new SilverlightAuditLogEntryCollectionResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightAuditLogEntryCollectionResponse getGraphMetadataAuditLogHistory(final String graphName, final int page,
            final int pageSize, final Date beginDate, final Date endDate) {
        try {
            // Metadata counterpart of the history query, with the same paging and date parameters
            // and the same response type.
            return new SilverlightAuditLogEntryCollectionResponse(this.graphProvider.getGraphMetadataAuditLogEntryHistory(graphName, page, pageSize, beginDate, endDate));
        } catch (Exception ex) {
            return new SilverlightAuditLogEntryCollectionResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightLongResponse getGraphAuditLogHistoryCount(final String graphName, final Date beginDate,
            final Date endDate) {
        try {
            // Takes no page arguments, so it can be paired with the paged call to work out the
            // page count. For example, 45 entries at pageSize 20 give 3 pages.
            return new SilverlightLongResponse(this.graphProvider.getGraphAuditLogEntryHistoryCount(graphName, beginDate, endDate));
        } catch (Exception ex) {
            return new SilverlightLongResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightLongResponse getGraphMetadataAuditLogHistoryCount(final String graphName, final Date beginDate,
            final Date endDate) {
        try {
            // Metadata counterpart of the count, over the same date range.
            return new SilverlightLongResponse(this.graphProvider.getGraphMetadataAuditLogEntryHistoryCount(graphName, beginDate, endDate));
        } catch (Exception ex) {
            return new SilverlightLongResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightIntegerResponse getAuditingStatus() {
        // Unlike the other operations, this call is not wrapped in a try block. An exception from
        // the provider, including a NullPointerException when no provider was set, is not turned
        // into a fault response and propagates out of the method.
        return new SilverlightIntegerResponse(this.graphProvider.getAuditingStatus());
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightNodeChangeCollectionResponse getNodeChangeHistory(
            final String graphName,
            final String stpId) {
        try {
            // stpId is forwarded as given, and the provider's getNodeChanges decides which changes
            // it matches.
            return new SilverlightNodeChangeCollectionResponse(this.graphProvider.getNodeChanges(
                graphName,
                stpId));
        } catch (Exception e) {
            return new SilverlightNodeChangeCollectionResponse(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightEdgeChangeCollectionResponse getEdgeChangeHistory(
            final String graphName,
            final String sourceStpId,
            final String targetStpId,
            final String label,
            final String key) {
        try {
            // The edge is named by source and target ids plus label and key, in the order the
            // provider expects. Reordering these four strings would still compile.
            return new SilverlightEdgeChangeCollectionResponse(this.graphProvider.getEdgeChanges(
                graphName,
                sourceStpId,
                targetStpId,
                label,
                key));
        } catch (Exception e) {
            return new SilverlightEdgeChangeCollectionResponse(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse deleteNodeProperty(final String graphName, final String propertyName, final String stpId) {
        try {
            // The trailing false is fixed and callers cannot set it. Passing stpId is the only
            // difference from deletePropertyFromAllNode, which passes null in the same position.
            return new SilverlightStringResponse(this.graphProvider.deleteNodeProperty(graphName, propertyName, stpId, false));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse deleteEdgeProperty(final String graphName, final String propertyName, final String edgeType) {
        try {
            // edgeType fills the third position, followed by two nulls and the fixed false.
            // deletePropertyFromAllEdge differs only by passing null for edgeType as well.
            return new SilverlightStringResponse(this.graphProvider.deleteEdgeProperty(graphName, propertyName, edgeType, null, null, false));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse deleteNodeType(final String graphName, final String stpId) {
        try {
            // Forwards stpId with the fixed false and no other defaults.
            return new SilverlightStringResponse(this.graphProvider.deleteNodeType(graphName, stpId, false));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse deleteEdgeType(final String graphName, final String edgeType) {
        try {
            // The two nulls after edgeType match the ones deleteEdgeProperty and renameEdgeType
            // pass in the same positions.
            return new SilverlightStringResponse(this.graphProvider.deleteEdgeType(graphName, edgeType, null, null, false));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse deletePropertyFromAllNode(final String graphName, final String propertyName) {
        try {
            // Same provider call as deleteNodeProperty with null in the stpId position, so the
            // provider decides what a null id selects.
            return new SilverlightStringResponse(this.graphProvider.deleteNodeProperty(graphName, propertyName, null, false));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse deletePropertyFromAllEdge(final String graphName, final String propertyName) {
        try {
            // Same provider call as deleteEdgeProperty with null in the edgeType position as well
            // as the two after it.
            return new SilverlightStringResponse(this.graphProvider.deleteEdgeProperty(graphName, propertyName, null, null, null, false));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse modifyNodePropertyIndex(final String graphName, final String propertyName, final PropertyIndexType indexType) {
        try {
            // indexType is passed without a null check. It is followed by the fixed false that
            // every delete, rename and index call in this class passes last.
            return new SilverlightStringResponse(this.graphProvider.modifyNodePropertyIndex(graphName, propertyName, indexType, false));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse renameNodeProperty(final String graphName, final String oldPropertyName, final String newPropertyName, final String stpId) {
        try {
            // stpId is forwarded as given. renamePropertyFromAllNode below passes null in this
            // position instead.
            return new SilverlightStringResponse(this.graphProvider.renameNodeProperty(graphName, oldPropertyName, newPropertyName, stpId, false));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse renamePropertyFromAllNode(final String graphName, final String oldPropertyName, final String newDefault) {
        try {
            // newDefault travels in the position renameNodeProperty uses for newPropertyName, and
            // stpId is null.
            return new SilverlightStringResponse(this.graphProvider.renameNodeProperty(graphName, oldPropertyName, newDefault, null, false));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse renameEdgeProperty(final String graphName, final String oldPropertyName, final String newPropertyName, final String edgeType) {
        try {
            // edgeType is followed by two nulls, the same trailing pattern as the edge delete
            // calls.
            return new SilverlightStringResponse(this.graphProvider.renameEdgeProperty(graphName, oldPropertyName, newPropertyName, edgeType, null, null, false));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse renamePropertyFromAllEdge(final String graphName, final String oldPropertyName, final String newDefault) {
        try {
            // Passes null for edgeType and the two following positions, with newDefault in the
            // new-name position.
            return new SilverlightStringResponse(this.graphProvider.renameEdgeProperty(graphName, oldPropertyName, newDefault, null, null, null, false));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse renameNodeType(final String graphName, final String oldName, final String newName) {
        try {
            // Old and new names are forwarded in that order; swapping them would still compile.
            return new SilverlightStringResponse(this.graphProvider.renameNodeType(graphName, oldName, newName, false));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringResponse renameEdgeType(final String graphName, final String oldName, final String newName) {
        try {
            // Same old-then-new order, followed by two nulls and the fixed false.
            return new SilverlightStringResponse(this.graphProvider.renameEdgeType(graphName, oldName, newName, null, null, false));
        } catch (Exception ex) {
            return new SilverlightStringResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightStringCollectionResponse getSuggestions(
            final String graphName,
            final String nodePropertyName,
            final String startsWith,
            final List<String> stps,
            final long timeoutMilliseconds,
            final int maxResults) {
        try {
            // All six arguments pass straight through. timeoutMilliseconds and maxResults are not
            // range-checked here, so a zero or negative value reaches the provider as is.
            return new SilverlightStringCollectionResponse(this.graphProvider.getSuggestions(graphName, nodePropertyName, startsWith, stps, timeoutMilliseconds, maxResults));
        } catch (Exception ex) {
            return new SilverlightStringCollectionResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightBooleanResponse nodeExists(final String graphName, final String uniqueIdentifier) {
        try {
            // On failure, SilverlightBooleanResponse's fault constructor sets returnValue to
            // false. A false value alone therefore does not show that the node is absent; only the
            // carried exception separates the two cases.
            return new SilverlightBooleanResponse(this.graphProvider.nodeExists(graphName, uniqueIdentifier));
        } catch (Exception ex) {
            return new SilverlightBooleanResponse(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SilverlightBooleanResponse edgeExists(
            final String graphName,
            final String sourceUniqueIdentifier,
            final String targetUniqueIdentifier,
            final String label,
            final String key) {
        try {
            // Edge lookup by source, target, label and key. The same false-on-fault rule applies
            // as for nodeExists.
            return new SilverlightBooleanResponse(this.graphProvider.edgeExists(graphName, sourceUniqueIdentifier, targetUniqueIdentifier, label, key));
        } catch (Exception ex) {
            return new SilverlightBooleanResponse(ex);
        }
    }
}
