/*
 * Declares a second JAX-WS web service contract for reading, querying, analysing and editing graph
 * content. Read and query operations return serialized text or string arrays, with offset and
 * limit parameters for paging. Each query method has an Opt twin that adds an optimizeQuery flag,
 * and the queryAs variants add a property flag. Centrality algorithms come in two forms: one runs
 * against a named graph, and one works over caller-supplied node and edge collections. The rest
 * covers batched property, graph and metadata updates, audit history with matching count calls,
 * change history for single nodes and edges, and schema edits that delete or rename types and
 * properties.
 */
package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.algo.BetweennessOptions;
import com.g1.dcg.graph.algo.ClosenessOptions;
import com.g1.dcg.graph.algo.DegreeOptions;
import com.g1.dcg.graph.algo.EigenvectorOptions;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperations;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;

@WebService
public interface GraphManagerSilverlightService {
	
	public SilverlightStringResponse getGraphString(String graphName);
	/**
	 * Paging uses long offset and limit here and in the query methods, while the audit log methods
	 * below use int for both.
	 */
	public SilverlightStringResponse getGraphML(String graphName, long offset, long limit);
	public SilverlightStringResponse getGraphMetadata(String graphName);
	public SilverlightGraphMetadataResponse getDetailedMetadata(String graphName);
	public SilverlightStringResponse queryGraph(String graphName, String query);
	/**
	 * Takes the same parameters as queryGraph plus optimizeQuery; each Opt variant below relates
	 * to its plain counterpart in the same way.
	 */
	public SilverlightStringResponse queryGraphOpt(String graphName, String query, boolean optimizeQuery);
	public SilverlightStringResponse queryGraphAsGraphML(String graphName, String query, long offset, long limit);
	public SilverlightStringResponse queryGraphAsGraphMLOpt(String graphName, String query, boolean optimizeQuery,
		long offset, long limit);
	/**
	 * Differs from queryGraphAsGraphML only by the property flag, which is placed before the
	 * paging arguments.
	 */
	public SilverlightStringResponse queryAsGraphML(String graphName,
			String query, boolean property, long offset, long limit);
	public SilverlightStringResponse queryAsGraphMLOpt(String graphName,
			String query, boolean property, boolean optimizeQuery, long offset, long limit);
	public SilverlightStringArrayResponse queryGraphAsStringArray(String graphName, String query, long offset, long limit);
	public SilverlightStringArrayResponse queryGraphAsStringArrayOpt(String graphName, String query, boolean optimizeQuery,
			long offset, long limit);
	public SilverlightStringArrayResponse queryAsStringArray(
			String graphName, String query, boolean property,
			long offset, long limit);
	public SilverlightStringArrayResponse queryAsStringArrayOpt(
			String graphName, String query, boolean property, boolean optimizeQuery,
			long offset, long limit);
	public SilverlightStringResponse parseRuleQuery(String query);
	/**
	 * The run variants name a graph and return a string, while the get variants below take
	 * explicit node and edge collections and return node identifiers, so with those the caller
	 * chooses the input set instead of naming a graph.
	 */
	public SilverlightStringResponse runEigenvector(String graphName, EigenvectorOptions options);
	public SilverlightStringResponse runCloseness(String graphName, ClosenessOptions options);
	public SilverlightStringResponse runBetweenness(String graphName, BetweennessOptions options);
	public SilverlightStringResponse runDegree(String graphName, DegreeOptions options);
	public SilverlightNodeIdentifierCollectionResponse getEigenvector(Collection<NodeIdentifier> nodes, Collection<EdgeIdentifier> edges, EigenvectorOptions options);
	public SilverlightNodeIdentifierCollectionResponse getCloseness(Collection<NodeIdentifier> nodes, Collection<EdgeIdentifier> edges, ClosenessOptions options);
	public SilverlightNodeIdentifierCollectionResponse getBetweenness(Collection<NodeIdentifier> nodes, Collection<EdgeIdentifier> edges, BetweennessOptions options);
	public SilverlightNodeIdentifierCollectionResponse getDegree(Collection<NodeIdentifier> nodes, Collection<EdgeIdentifier> edges, DegreeOptions options);
	public SilverlightBaseResponse updateProperties(String graphName, Collection<PropertyOperations> updates);
	/**
	 * updateGraph and updateMetadata accept the same GraphOperation collection type, so the
	 * target, graph data or its metadata, is chosen by which method is called and not by the
	 * operations themselves.
	 */
	public SilverlightBaseResponse updateGraph(
	        String graphName, Collection<GraphOperation> operations);
	public SilverlightBaseResponse updateMetadata(
	        String graphName, Collection<GraphOperation> operations);
	/**
	 * Each paged audit history call has a count companion that takes the same graph name and date
	 * range, for sizing the pages requested through offset and limit.
	 */
	public SilverlightAuditLogEntryCollectionResponse getGraphAuditLogHistory(String graphName, int offset, int limit, Date from, Date to);
	public SilverlightAuditLogEntryCollectionResponse getGraphMetadataAuditLogHistory(String graphName, int offset, int limit, Date from, Date to);
	public SilverlightLongResponse getGraphAuditLogHistoryCount(String graphName, Date from, Date to);
	public SilverlightLongResponse getGraphMetadataAuditLogHistoryCount(String graphName, Date from, Date to);
	public SilverlightIntegerResponse getAuditingStatus();
	public SilverlightNodeChangeCollectionResponse getNodeChangeHistory(String graphName, String nodeId);
	/**
	 * An edge is addressed here by source id, target id, type and label together, and edgeExists
	 * addresses it the same way.
	 */
	public SilverlightEdgeChangeCollectionResponse getEdgeChangeHistory(String graphName, String sourceId, String targetId, String edgeType, String label);
	public SilverlightStringResponse deleteNodeProperty(String graphName, String nodeType, String propertyName);
	public SilverlightStringResponse deleteEdgeProperty(String graphName, String edgeType, String propertyName);
	public SilverlightStringResponse deleteNodeType(String graphName, String nodeType);
	public SilverlightStringResponse deleteEdgeType(String graphName, String edgeType);
	public SilverlightStringResponse deletePropertyFromAllNode(String graphName, String propertyName);
	public SilverlightStringResponse deletePropertyFromAllEdge(String graphName, String propertyName);
	public SilverlightStringResponse modifyNodePropertyIndex(String graphName, String propertyName, PropertyIndexType indexType);
	public SilverlightStringResponse renameNodeProperty(String graphName, String nodeType, String oldPropertyName, String newPropertyName);
	public SilverlightStringResponse renamePropertyFromAllNode(String graphName, String oldPropertyName, String newPropertyName);
	public SilverlightStringResponse renameEdgeProperty(String graphName, String edgeType, String oldPropertyName, String newPropertyName);
	public SilverlightStringResponse renamePropertyFromAllEdge(String graphName, String oldPropertyName, String newPropertyName);
	public SilverlightStringResponse renameNodeType(String graphName, String oldNodeTypeName, String newNodeTypeName);
	public SilverlightStringResponse renameEdgeType(String graphName, String oldEdgeTypeName, String newEdgeTypeName);
	/**
	 * Mixes a long offset with an int limit, unlike the other paged methods, which use one type
	 * for both.
	 */
	public SilverlightStringCollectionResponse getSuggestions(String graphName,
			String type, String propertyName, List<String> filters, long offset,
			int limit);
	public SilverlightBooleanResponse nodeExists(String graphName,
			String nodeType);
	public SilverlightBooleanResponse edgeExists(String graphName,
			String edgeSourceNodeId, String edgeTargetNodeId, String edgeLabel, String edgeType);
}
