/*
 * Turns graph discovery runs and lookups by node or edge id into result maps, or into GraphML. The
 * DataMap paths gather elements and pass them to writeResults, which reads them through
 * QueryResultUtil.getIterator and files each node or edge as a flat row under result.nodes or
 * result.edges; the private copyResult overloads build those rows. The result entry is created
 * only when the first element arrives, so empty input leaves the caller's map without it.
 * mergeBatchResults then joins such per-batch maps into one running result by appending their node
 * and edge lists.
 */
package util;

import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.parser.GraphMLWriter;
import com.g1.dcg.graph.parser.SubGraph;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CloseableIterableAdapter;
import com.g1.dcg.graph.util.CompositeIterable;
import com.g1.dcg.graph.util.FilteringIterable;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;

public class DiscoveryResultUtil
{
    /**
     * Keys for the endpoint fields of an edge row: source fields come from the edge subject,
     * target fields from its object.
     */
    private static final String STP_SOURCE_ID = "_stp_source_id";
    private static final String STP_SOURCE_TYPE = "_stp_source_type";
    private static final String STP_SOURCE_LABEL = "_stp_source_label";
    private static final String STP_TARGET_ID = "_stp_target_id";
    private static final String STP_TARGET_TYPE = "_stp_target_type";
    private static final String STP_TARGET_LABEL = "_stp_target_label";
    
    public static void discoverGraphAsGraphML(Graph graph, OutputStream os, List<Object> startingNodes, long maxNodes, boolean successors,
                                              boolean predecessors, List<String> relationshipLabels, List<Object> otherNodeIds, List<Object> filterSet, CachingSecurity cachingSecurity)
    {
        // The discovery results stay open until the GraphML export below has read them through the
        // SubGraph, and are closed afterwards.
        try ( CloseableIterable<?> results = graph.discoverGraph(startingNodes, maxNodes, successors, predecessors, relationshipLabels, otherNodeIds, filterSet) )
        {
            Graph tempGraph = new SubGraph( graph, results );
            GraphMLWriter.exportGraphML( tempGraph, os, 0, 0, cachingSecurity );
         }
    }
    public static void discoverGraphAsDataMap(Graph graph, DataMap resultDataMap, List<Object> startingNodes, long maxNodes, boolean successors,
                                              boolean predecessors, List<String> relationshipLabels, List<Object> otherNodeIds, List<Object> filterSet, DataMapFactory dataFactory)
    {
        try ( CloseableIterable<?> results = graph.discoverGraph(startingNodes, maxNodes, successors, predecessors, relationshipLabels, otherNodeIds, filterSet) )
        {
            // Rows carry every element property; with append mode off, fresh lists are registered
            // under result when that entry is absent.
            writeResults(dataFactory, resultDataMap, results, true, false);
         }
    }
    
    /**
     * Appends a batch map's result.nodes and result.edges onto the running result, creating that
     * entry with empty lists the first time. A batch without a result entry, as writeResults
     * leaves when it saw no elements, adds nothing. Example: a running result with 3 nodes plus a
     * batch with 2 nodes and 1 edge gives 5 nodes and 1 edge.
     */
    @SuppressWarnings( "unchecked" )
    public static void mergeBatchResults( DataMapFactory dataFactory, Map<String,Object> resultDataMap, Map<String,Object> batchResultDataMap )
    {
        ArrayList<DataMap> nodeList = new ArrayList<DataMap>();
        ArrayList<DataMap> edgeList = new ArrayList<DataMap>();

        // Create the result entry if it is missing, otherwise reuse its node and edge lists
        if ( !resultDataMap.containsKey( "result" ) )
        {
            DataMap results = dataFactory.create();
            results.put( "nodes", nodeList );
            results.put( "edges", edgeList );
            resultDataMap.put( "result", results );
        }
        else
        {
            DataMap results = (DataMap) resultDataMap.get( "result" );
            // The existing lists are cast to ArrayList, so the entry must have been built with
            // ArrayList values, as this class does.
            nodeList = (ArrayList<DataMap>) results.get( "nodes" );
            edgeList = (ArrayList) results.get( "edges" );
        }

        // Now handles merging this batchResult into the result object
        if ( batchResultDataMap.containsKey( "result" ) )
        {
            DataMap batchResults = (DataMap) batchResultDataMap.get( "result" );
            ArrayList<DataMap> batchNodeList = (ArrayList<DataMap>) batchResults.get( "nodes" );
            ArrayList<DataMap> batchEdgeList = (ArrayList<DataMap>) batchResults.get( "edges" );
            nodeList.addAll( batchNodeList );
            edgeList.addAll( batchEdgeList );
        }
    }

    /**
     * Reads every element of resultPipe and adds one row per node to the nodes list and one per
     * edge to the edges list. resultPipe may be any shape getIterator accepts, and the
     * try-with-resources closes the iterator even when an element throws. includeProperties adds
     * each element's own properties after its fixed fields; isAppendMode sends rows into the lists
     * of a result entry that was already present.
     */
    private static void writeResults(DataMapFactory dataFactory, Map<String, Object> resultDataMap, Object resultPipe,
            boolean includeProperties, boolean isAppendMode)
    {
        ArrayList<DataMap> nodeList = new ArrayList<DataMap>();
        ArrayList<DataMap> edgeList = new ArrayList<DataMap>();
        try (CloseableIterator<Object> iterator = QueryResultUtil.getIterator(resultPipe))
        {
            while (iterator.hasNext())
            {
                // If no result entry exists yet, register the local node and edge lists;
                // in append mode an existing result entry's lists are reused instead
                if (!resultDataMap.containsKey("result"))
                {
                    DataMap results = dataFactory.create();
                    results.put("nodes", nodeList);
                    results.put("edges", edgeList);
                    resultDataMap.put("result", results);
                }
                else if (isAppendMode)
                {
                    DataMap results = (DataMap) resultDataMap.get("result");
                    nodeList = (ArrayList<DataMap>) results.get("nodes");
                    edgeList = (ArrayList) results.get("edges");
                }

                // Rows are added one at a time, so when a null or unsupported element throws, the
                // rows for earlier elements stay in the lists.
                DataMap outputRow = dataFactory.create();
                Object result = iterator.next();

                if (result instanceof NodeInterface)
                {
                    copyResult(outputRow, (NodeInterface) result, includeProperties);
                    nodeList.add(outputRow);
                }
                else if (result instanceof EdgeInterface)
                {
                    copyResult(outputRow, (EdgeInterface) result, includeProperties);
                    edgeList.add(outputRow);
                }
                else if (result == null)
                {
                    throw new IllegalArgumentException("Results returned null element. Expected collection of non-null maps.");
                }
                else
                {
                    throw new IllegalArgumentException("Unsupported discovery result. (Found " + result.getClass().getName() + ") ");
                }
            }
        }
    }
    
    public static void copyResult(DataMap dataMap, NodeInterface node)
    {
        copyResult(dataMap, node, true);
    }
    
    /**
     * Writes the fixed node fields, then, if asked, every property from keySet, after the fixed
     * fields. The degree values are cast to Integer and unboxed, so both _stp__indegree and
     * _stp__outdegree must be present as Integer properties or this throws. Example: indegree 3
     * and outdegree 2 give _stp__degree 5.
     */
    private static void copyResult(DataMap dataMap, NodeInterface node, boolean includeProperties)
    {
        dataMap.put("_stp_neoId", node.getId());
        dataMap.put("_stp_id", node.getStpId());
        dataMap.put("_stp_label", node.getName());
        dataMap.put("_stp_type", node.getType());
        int inDegree = (Integer) node.get("_stp__indegree");
        int outDegree = (Integer) node.get("_stp__outdegree");
        dataMap.put("_stp__indegree", inDegree);
        dataMap.put("_stp__outdegree", outDegree);
        dataMap.put("_stp__degree", inDegree + outDegree);
        // The historic flag is written only when true; rows for non-historic elements have no such
        // key.
        if (node.isHistoric())
        {
            dataMap.put("_stp_is_historic", true);
        }
        if (includeProperties)
        {
            for (String key : node.keySet())
            {
                dataMap.put(key, node.getProperty(key));
            }
        }
    }

    /**
     * Edge rows hold the edge's own id, label and key plus the id, name and type of both
     * endpoints, but no degree counts.
     */
    private static void copyResult(DataMap dataMap, EdgeInterface edge, boolean includeProperties)
    {
        dataMap.put("_stp_neoId", edge.getId());
        dataMap.put("_stp_id", edge.getStpId());
        dataMap.put("_stp_label", edge.getLabel());
        dataMap.put("_stp_key", edge.getKey());
        dataMap.put(STP_SOURCE_ID, edge.getSubject().getStpId());
        dataMap.put(STP_SOURCE_LABEL, edge.getSubject().getName());
        dataMap.put(STP_SOURCE_TYPE, edge.getSubject().getType());
        dataMap.put(STP_TARGET_ID, edge.getObject().getStpId());
        dataMap.put(STP_TARGET_LABEL, edge.getObject().getName());
        dataMap.put(STP_TARGET_TYPE, edge.getObject().getType());
        if (edge.isHistoric())
        {
            dataMap.put("_stp_is_historic", true);
        }
        if (includeProperties)
        {
            for (String key : edge.keySet())
            {
                dataMap.put(key, edge.getProperty(key));
            }
        }
    }
    
    /**
     * Writes the given nodes and edges, plus the endpoints of each edge, as rows with properties.
     */
    public static void getNodesEdgesAsDataMap(Graph graph, Map<String, Object> resultMap,
            Collection<NodeInterface> nodes, Collection<EdgeInterface> edges, DataMapFactory dataMapFactory, boolean includeDeleted)
    {
        getNodesEdgesAsDataMap(graph, resultMap, nodes, edges, dataMapFactory, includeDeleted, false);
    }
    
    /**
     * Deleted mode: no endpoints are added, rows hold only fixed fields, and rows are appended to
     * any existing result lists.
     */
    public static void getDeletedNodesEdgesAsDataMap(Graph graph, Map<String, Object> resultMap,
            Collection<NodeInterface> nodes, Collection<EdgeInterface> edges, DataMapFactory dataMapFactory)
    {
        getNodesEdgesAsDataMap(graph, resultMap, nodes, edges, dataMapFactory, false, true);
    }
    
    /**
     * Removes repeats, passes every element through a graph lookup, drops null lookups, and writes
     * nodes before edges. Example: nodes {A} and edge A->B give node rows for A and B and one edge
     * row, with A once when the edge subject equals the given A.
     */
    private static void getNodesEdgesAsDataMap(Graph graph, Map<String, Object> resultMap,
            Collection<NodeInterface> nodes, Collection<EdgeInterface> edges, DataMapFactory dataMapFactory, boolean includeDeleted, boolean isDeletedNodes)
    {
        Set<NodeInterface> nodeSet = new HashSet<NodeInterface>( nodes );
        Set<EdgeInterface> edgeSet = new HashSet<EdgeInterface>( edges );
        
        if ( !isDeletedNodes )
        {    
            //Add each edges subject and object to the nodeSet if it is not in the collection
            edgeSet.forEach( e -> { nodeSet.add( e.getSubject() ); nodeSet.add( e.getObject() ); } );
        }
                        
        Iterable<DcgPropertyContainer> nodeIterable;
        Iterable<DcgPropertyContainer> edgeIterable;
        
        if (includeDeleted)
        {
            nodeIterable = new CloseableIterableAdapter<NodeInterface, DcgPropertyContainer>( nodeSet, graph::getNodeOrDeletedNode );
            edgeIterable = new CloseableIterableAdapter<EdgeInterface, DcgPropertyContainer>( edgeSet, graph::getEdgeOrDeletedEdge );
        }
        else
        {
            nodeIterable = new CloseableIterableAdapter<NodeInterface, DcgPropertyContainer>( nodeSet, graph::getNode );
            edgeIterable = new CloseableIterableAdapter<EdgeInterface, DcgPropertyContainer>( edgeSet, graph::getEdgeOrNull );            
        }
        
        CloseableIterable<DcgPropertyContainer> compositeIterable = CompositeIterable.newCompositeIterable( nodeIterable, edgeIterable );
        // writeResults throws on a null element, so null lookup results are dropped here first.
        CloseableIterable<DcgPropertyContainer> filteringIterable = FilteringIterable.newFilteringIterable( compositeIterable, e -> e!= null);

        // Properties are left out and append mode is on exactly when writing deleted elements.
        writeResults( dataMapFactory, resultMap, filteringIterable, !isDeletedNodes, isDeletedNodes );  
    }
    
    /**
     * Looks up each id, skips ids with no element, adds both endpoints of each found edge, and
     * writes all rows with properties. The HashSet removes repeats, such as a requested node that
     * is also an edge endpoint, but its iteration order means rows need not follow the request
     * order.
     */
    public static void getIdsAsDataMap(Graph graph, Map<String, Object> resultMap,
            Collection<Object> nodeIds , Collection<Object> edgeIds, DataMapFactory dataMapFactory, boolean includeDeleted)
    {
        Set<Object> resultPipe = new HashSet<Object>();
        
        // if the read request asks for a node that is not there or has been deleted, do not fail -- just do not return it
        if (includeDeleted)
        {
            nodeIds.forEach(nodeId -> addNonNull( resultPipe, graph.getNodeOrDeletedNode(nodeId)));
            edgeIds.forEach(edgeId -> addNonNull( resultPipe, graph.getEdgeOrDeletedEdge(edgeId)));
        }
        else
        {
            nodeIds.forEach(nodeId -> addNonNull( resultPipe, graph.getNode(nodeId)));
            edgeIds.forEach(edgeId -> addNonNull( resultPipe, graph.getEdge(edgeId)));
        }
        
        writeResults(dataMapFactory, resultMap, resultPipe, true, false);
    }
    
    /**
     * A found edge brings its subject and object along, so its endpoint nodes get rows as well.
     */
    private static void addNonNull( Collection<Object> collection, EdgeInterface edge)
    {
        if (edge != null)
        {
            collection.add(edge);
            addNonNull(collection, edge.getSubject());
            addNonNull(collection, edge.getObject());
        }
    }

    private static void addNonNull(Collection<Object> collection, NodeInterface node)
    {
        if ( node != null )
        {
            collection.add( node );
        }
    }
}
