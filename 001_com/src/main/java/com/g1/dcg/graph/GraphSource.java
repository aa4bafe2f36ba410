package com.g1.dcg.graph;

import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CompositeIterable;
import com.g1.dcg.graph.util.Filter;
import com.g1.dcg.graph.util.FilteringIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;
import org.neo4j.graphdb.Result;

/**
 * A container or factory of graph elements.
 */
public interface GraphSource
{
    /**
     * Directly accesses the metadata of a model. If the metadata is quite
     * complex, write a service using {@link com.g1.dcg.graph.metadata.GraphMetadata}.
     */
    default GraphMetadataManager getGraphMetadataManager()
    {
        // Every default here throws, so an implementation supports only the lookups it overrides;
        // getInterEdgesInTx also needs the five-argument getEdgesInTx.
        throw new UnsupportedOperationException();
    }

    // NODES

    /**
     * Looks up nodes by a key-value property.
     * @param key the property name, e.g. <code>stp_id</code>
     * @param value the matching value
     * @param isQueriable
     * @return the nodes which have the given key-value property set
     */
    default CloseableIterable<NodeInterface> get(String key, Object value, boolean isQueriable)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Queries the graph. The query syntax should match {@link org.neo4j.graphdb.GraphDatabaseService#execute(String)}
     * @param cypherQuery
     * @return The nodes specified in the cypher query
     */
    default CloseableIterable<NodeInterface> query(String cypherQuery)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Queries the graph. The query syntax should match {@link org.neo4j.graphdb.GraphDatabaseService#execute(String)}
     * @param cypherQuery
     * @return The nodes specified in the cypher query
     */
    default CloseableIterable<NodeInterface> query(String cypherQuery, Map<String, Object> params)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Queries the graph. The query syntax should match {@link org.neo4j.graphdb.GraphDatabaseService#execute(String)}
     * @param cypherQuery
     * @return The query result
     */
    default Result executeQueryInTx(String cypherQuery)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Converts a collection of {@link HasContainer}s into an iterator of nodes.
     * @param hasContainers
     * @param nodeToBlueprintsConverter
     * @return Vertices found matching the hasContainers.
     */
    default CloseableIterator<Vertex> lookupVertices(List<HasContainer> hasContainers,
        Function<NodeInterface, Vertex> nodeToBlueprintsConverter)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Converts a collection of {@link HasContainer}s into an iterator of nodes.
     * @param hasContainers
     * @param nodeToBlueprintsConverter
     * @return Vertices found matching the hasContainers.
     */
    default CloseableIterator<Vertex> lookupVertices(List<HasContainer> hasContainers,
        boolean tradeCorrectnessForSpeed, int maxResults, Function<NodeInterface, Vertex> nodeToBlueprintsConverter)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Queries the graph for out edges matching a name and key.
     * @param subject The source node.
     * @param predicate The edge type.
     * @param object The key.
     * @return The relationship found.
     */
    default CloseableIterable<EdgeInterface> getOutEdges(NodeInterface subject, String predicate,
        String object)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Queries the graph for out edges matching a name and key.
     * @param subject The source node.
     * @param predicate The edge type.
     * @param object The key.
     * @return The relationship found.
     */
    default CloseableIterable<EdgeInterface> getOutEdges(NodeInterface subject, String predicate,
        String object, CachingSecurity cachingSecurity)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Queries the graph for out edges matching a name and key.
     * @param subject The source node.
     * @param predicate The edge type.
     * @param object The key.
     * @return The relationship found.
     */
    default CloseableIterable<EdgeInterface> getOutEdgesInTx(NodeInterface subject, String predicate,
        String object)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Queries the graph for out edges matching a name and key.
     * @param subject The source node.
     * @param predicate The edge type.
     * @param object The key.
     * @return The relationship found.
     */
    default CloseableIterable<EdgeInterface> getOutEdgesInTx(NodeInterface subject, String predicate,
        String object, CachingSecurity cachingSecurity)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Queries the graph for in edges matching a name and key.
     * @param object The target node.
     * @param predicate The edge type.
     * @param subject The key.
     * @return The relationship found.
     */
    default CloseableIterable<EdgeInterface> getInEdgesInTx(NodeInterface object, String predicate,
        String subject)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Queries the graph for in edges matching a name and key.
     * @param object The target node.
     * @param predicate The edge type.
     * @param subject The key.
     * @return The relationship found.
     */
    default CloseableIterable<EdgeInterface> getInEdgesInTx(NodeInterface object, String predicate,
        String subject, CachingSecurity cachingSecurity)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Queries the graph for edges matching a name and key.
     * @param startingNode The source node.
     * @param predicate The edge type.
     * @param other The key.
     * @param isIncoming
     * @return The relationship found.
     */
    default CloseableIterable<EdgeInterface> getEdgesInTx(NodeInterface startingNode, String predicate,
        String other, boolean isIncoming)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Queries the graph for edges matching a name and key.
     * @param startingNode The source node.
     * @param predicate The edge type.
     * @param other The key.
     * @param isIncoming
     * @return The relationship found.
     */
    default CloseableIterable<EdgeInterface> getEdgesInTx(NodeInterface startingNode, String predicate,
        String other, boolean isIncoming, CachingSecurity cachingSecurity)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Queries the graph for edges between the starting nodes and the other nodes.
     * A subset of {@link #getEdgesInTx(NodeInterface, String, String, boolean, CachingSecurity)}
     * @param startingNode The source nodes.
     * @param predicate The edge type.
     * @param other The target nodes.
     * @return The edges to the other nodes
     */
    default CloseableIterable<EdgeInterface> getInterEdgesInTx(Collection<NodeInterface> startingNode,
        String predicate, Collection<NodeInterface> other, CachingSecurity cachingSecurity)
    {
        // Optimization 1: If sourceNodes contains all destNodes, the edge is outgoing only
        boolean outgoingOnly = startingNode.containsAll(other);
        // The list is sized by the target count, but it gets one filtered iterable per starting
        // node; the capacity is only a hint.
        List<Iterable<EdgeInterface>> compositeIterables = new ArrayList<>(other.size());
        // Each starting node adds its own edge stream, so an edge joining two starting nodes can
        // be returned once from each end.
        for(NodeInterface source : startingNode)
        {
            // Get all outgoing edges for predicate
            CloseableIterable<EdgeInterface> edges = getEdgesInTx(source, predicate, null, false, cachingSecurity);

            // Get all incoming edges for predicate, unless optimization 1 applies
            if(!outgoingOnly)
                edges = CompositeIterable.newCompositeIterable(edges, getEdgesInTx(source, predicate, null, true,
                    cachingSecurity));

            // Only return edges to destNodes
            @SuppressWarnings("Convert2Lambda")
            Filter<EdgeInterface> filter = new Filter<EdgeInterface>()
            {
                // The edge's other end is a NodeInterface and is looked up in a NodeInterface
                // collection, so the match depends on how the nodes implement equals.
                @SuppressWarnings("SuspiciousMethodCalls")
                @Override
                public boolean accept(EdgeInterface edgeInterface)
                {
                    // This keeps only edges whose far end, seen from this source, is one of the
                    // target nodes; edges leading anywhere else are dropped.
                    return other.contains(edgeInterface.getOther(source));
                }
            };
            // The filter runs lazily as the caller iterates, so the other collection must not
            // change until iteration finishes.
            CloseableIterable<EdgeInterface> filtered = FilteringIterable.newFilteringIterable(edges, filter);
            compositeIterables.add(filtered);
        }
        // An empty starting collection yields an empty composite, and the edge lookups are never
        // called.
        return CompositeIterable.newCompositeIterable(compositeIterables);
    }

    /**
     * @return All the nodes in the graph
     */
    default CloseableIterable<NodeInterface> listNodes()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * @return All the edges in the graph
     */
    default CloseableIterable<EdgeInterface> listEdges()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Retrieves the node matching by the <code>stp_id</code>.
     * @param stpId
     */
    default NodeInterface getNode(String stpId)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Retrieves the nodes matching by the <code>propertyName == propertyValue</code>.
     * @param propertyName
     * @param propertyValue
     */
    default CloseableIterable<NodeInterface> getNodesByProperty(String propertyName, Object propertyValue)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Executes a query and can return either or both nodes/edges.
     * @param query The query to execute.
     * @param parameters
     * @param limit <p>The maximum number of nodes or edges to return in results.</p>
     * @return The query results
     */
    default CloseableIterable<?> queryGraph(String query, Map<String, Object> parameters, Long limit)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Discovers the graph around the starting nodes.
     *
     * @param startingNodes The nodes to start from.
     * @param maxNodes The maximum number of nodes.
     * @return The discovered graph elements
     */
    default CloseableIterable<?> discoverGraph(List<Object> startingNodes, long maxNodes,
            boolean includeInEdges, boolean includeOutEdges, List<String> filterEdgeTypes, List<Object> filterNodes,
            List<Object> filterEdges)
    {
        throw new UnsupportedOperationException();
    }
}
