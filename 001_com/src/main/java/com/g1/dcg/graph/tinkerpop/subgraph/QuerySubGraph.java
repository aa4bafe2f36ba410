package com.g1.dcg.graph.tinkerpop.subgraph;

import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.ToNodesImpl;
import com.g1.dcg.graph.tinkerpop.DcgEdgeWrapper;
import com.g1.dcg.graph.tinkerpop.DcgNodeWrapper;
import com.g1.dcg.graph.tinkerpop.TinkerEdge;
import com.g1.dcg.graph.tinkerpop.TinkerNode;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * Read-only view over query results, backed by another graph. Node and edge maps are keyed by id,
 * so a repeated id replaces the earlier entry instead of adding a new one, and the caps are
 * checked against map size.
 */
public class QuerySubGraph implements Graph
{
    /**
     * Types of every node added so far. getEdgeLabels uses them to pick the schema labels that
     * connect two types present here.
     */
    private final Set<String> nodeTypes = new HashSet<>( );
    /**
     * Cached result of getEdgeLabels. It is reset to null on every node add so the next call
     * rebuilds it.
     */
    private String[] edgeLabels = null;

    /**
     * Public constructor of the subgraph.
     * @param graph the original graph this subgraph contains results from.
     * @param query the result object from the query
     * @param fillInEdges true indicates the edges between any of the nodes should be populated
     * @param maxNodes maximum nodes populated.
     * @param maxEdges maximum edges populated
     */
    public QuerySubGraph( Graph graph, Object query, boolean fillInEdges, long maxNodes, long maxEdges )
    {
        //Grab the graph we are going to work against
        this.graph = graph;
        // Fetched once up front, so later schema changes are not seen by getEdgeLabels.
        graphMetadata = graph.getGraphMetadataManager( ).getGraphSchema( );

        //Set the node and edge limits
        this.maxNodes = maxNodes > 0 ? maxNodes : Long.MAX_VALUE;
        // Zero or a negative value means no limit. The leash below still uses the raw arguments,
        // so passing 0 and 0 gives a leash of 0.
        this.maxEdges = maxEdges > 0 ? maxEdges : Long.MAX_VALUE;

        //set the "leash" that we use to end the loop early if nothing new is being added after a large number
        //of iterations
        maxLoopsAtMax = maxNodes + maxEdges;

        //Create our placeholders for the subgraph
        nodes = new HashMap<>( );
        // Both maps are filled only in this constructor, before any getter can read them.
        edges = new HashMap<>( );
        this.fillInEdges = fillInEdges;

        //if it is some for of an iterable object, unpack it to an iterator and spin
        if ( query instanceof Iterable )
        {
            // Raw Iterable, so elements arrive as Object and are sorted by type in unpackObject.
            Iterator iterator = ( (Iterable) query ).iterator( );
            while ( iterator.hasNext( ) )
            {
                unpackObject( iterator.next( ) );

                // The limit is checked after each element, so an element that already went over a
                // cap is kept and only the next one is skipped.
                if ( !keepSpinning( ) )
                {
                    break;
                }
            }

        }
        else if ( query instanceof Object[] )
        {
            //attempt to unpack the array an spin through it
            for ( Object curr : ( (Object[]) query ) )
            {
                unpackObject( curr );

                if ( !keepSpinning( ) )
                {
                    break;
                }
            }
        }
        else
        {
            // A null query gives an empty subgraph, because unpackObject ignores null.
            unpackObject( query );
        }

        //fill in the edges that join the nodes found, up to the edge limit; getOutEdges keeps only those
        if ( fillInEdges )
        {
            for ( NodeInterface node : nodes.values( ) )
            {
                try ( CloseableIterable<EdgeInterface> outEdges = getOutEdges( node, null, null ) )
                {
                    outEdges.forEach( edge -> { if ( edges.size( ) < this.maxEdges ) edges.put( edge.getId( ), edge ); } );
                }
            }
        }
    }

    /**
     * Unpacks a generic object to some subgraph friendly object.
     * @param queryObj the object we want to unpack
     */
    private void unpackObject( Object queryObj )
    {
        // Null entries are skipped silently, at any nesting depth.
        if ( queryObj != null )
        {
            if ( queryObj instanceof Collection )
            {
                Iterator iterator = ( (Collection) queryObj ).iterator( );
                while ( iterator.hasNext( ) )
                {
                    unpackObject( iterator.next( ) );

                    if ( !keepSpinning( ) )
                    {
                        break;
                    }
                }
            }
            else if ( queryObj instanceof Map )
            {
                // Only the map values are used. The keys are ignored.
                unpackObject( ( (Map) queryObj ).values( ) );
            }
            else if ( queryObj instanceof Vertex )
            {
                // Vertices flagged as historic are left out. The orElse covers vertices that lack
                // the property entirely.
                if ( ( (Vertex) queryObj ).property( "_stp_is_historic" ).orElse( Boolean.FALSE )
                        != Boolean.TRUE )
                {
                    addNodeToSubGraph( toNodeInterface( (Vertex) queryObj ) );
                }
            }
            else if ( queryObj instanceof Edge )
            {
                // Edges carrying either historic label are dropped, and so are their end nodes.
                if ( !"_stp_historic_version".equals( ( (Edge) queryObj ).label( ) ) &&
                        !"_stp_historic_edge".equals( ( (Edge) queryObj ).label( ) ) )
                {
                    addEdgeToSubGraph( toEdgeInterface( (Edge) queryObj ) );
                }
            }
            else if ( queryObj instanceof TinkerNode )
            {
                addNodeToSubGraph( (TinkerNode) queryObj );
            }
            else if ( queryObj instanceof TinkerEdge )
            {
                addEdgeToSubGraph( (TinkerEdge) queryObj );
            }
            else
            {
                // Any other element type fails the whole construction, even if other elements were
                // already added.
                throw new GraphException( "QuerySubGraph cannot wrap a list containing an object of type: " +
                        queryObj.getClass( ).getName( ) );
            }
        }
    }

    /**
     * Converts our vertex objects to a node interface
     * @param vertex node to convert
     * @return a nodeInterface, unwrapped if it is from a TinkerPop DCG graph,
     * or the bulk of the vertex attributes loaded into a DCG Node if from another graph provider
     */
    private NodeInterface toNodeInterface( Vertex vertex )
    {
        if ( vertex instanceof DcgNodeWrapper )
        {
            // Unwrapping DCG vertices keeps the original node object, so the ids match those
            // returned by graph.getOutEdges.
            return ( (DcgNodeWrapper) vertex ).getBaseNode( );
        }
        else
        {
            // Vertices from other providers are copied into a TinkerNode.
            return new TinkerNode( vertex );
        }
    }

    /**
     * Converts our edge objects to a edge interface
     * @param edge edge to convert
     * @return a EdgeInterface, unwrapped if it is from a TinkerPop DCG graph,
     * or the bulk of the edge attributes loaded into a DCG Edge if from another graph provider
     */
    private EdgeInterface toEdgeInterface( Edge edge )
    {
        if ( edge instanceof DcgEdgeWrapper )
        {
            // Unwrapped for the same reason as the node case, so ids stay comparable with the
            // backing graph.
            return ( (DcgEdgeWrapper) edge ).getBaseEdge( );
        }
        else
        {
            return new TinkerEdge( edge );
        }
    }

    /**
     * Determines if we should keep unpacking the result object
     * @return true if we are not at our limits
     */
    private boolean keepSpinning( )
    {
        //if we have hit our limit it is obviously time to stop
        if ( nodes.size( ) >= maxNodes && edges.size( ) >= maxEdges )
        {
            // Both caps are reached, so nothing more can be added.
            return false;
        }  //If we haven't hit our limit, then keep spinnin
        if ( nodes.size( ) < maxNodes && edges.size( ) < maxEdges )
        {
            // Both maps still have room, so keep going.
            return true;
        }

        //This is the case that the number of nodes and edges went over our requested maxs
        // but we still have things to process,
        //since this may mean we are dealing with old depricated connections to nodes and edges
        //we are now being careful
        //we are keeping track of how many elements we added in the last iteration, if a lot of iterations
        //have occurred with no elements added then we are at the end of the valid iterable objects
        int size = nodes.size( ) + edges.size( );
        // Only one cap is reached, so keep going while the total size grows. Elements that add
        // nothing use up the leash.
        if ( size > lastSize )
        {
            lastSize = size;
            loopsSinceSizeChange = 0;
            return true;
        }

        // Example: maxNodes 10 and maxEdges 5 allow 15 elements in a row with no growth before the
        // loop stops.
        return ++loopsSinceSizeChange < maxLoopsAtMax;
    }

    /**
     * Adds a node to the subgraph
     * @param node node to add
     * @return true if added successfully
     */
    private boolean addNodeToSubGraph( NodeInterface node )
    {
        // Re-adding an id that is already present is accepted even once the cap is reached, since
        // it does not grow the map.
        if ( nodes.size( ) < maxNodes || nodes.containsKey( node.getId( ) ) )
        {
            nodes.put( node.getId( ), node );
            nodeTypes.add( node.getType( ) );
            // Adding a node can change which labels qualify, so the cached labels are cleared.
            edgeLabels = null;
            return true;
        }
        return false;
    }

    /**
     * Adds an edge to the subgraph, and make sure the nodes are present also
     * @param edge edge to add
     */
    private void addEdgeToSubGraph( EdgeInterface edge )
    {
        // Both end nodes are added before the edge cap is checked. A full edge map therefore still
        // pulls in the end nodes without the edge.
        if ( nodes.size( ) <= maxNodes &&
                addNodeToSubGraph( edge.getSubject( ) ) &&
                addNodeToSubGraph( edge.getObject( ) ) &&
                edges.size( ) < maxEdges )
        {
            edges.put( edge.getId( ), edge );
        }
    }

    /*
        Public interface implementation
     */

    /**
     * Gets the count of the nodes in the subgraph
     * @return number of values presently setup in the map, will never extend beyond the passed in "maxNodes" value
     */
    public int getNodeCount( )
    {
        return nodes.size( );
    }

    /**
     * Get the count of edges in the subgraph
     * @return number of values presently setup in the map, will never extend beyond the passed in "maxEdges" value
     */
    public int getEdgeCount( )
    {
        return edges.size( );
    }

    /**
     * An edge label qualifies when, for at least one of its source types, the schema lists a
     * target type that is also present here. Edges actually stored here are not consulted.
     */
    public String[] getEdgeLabels( )
    {
        if ( edgeLabels == null )
        {
            List<String> labels = new ArrayList<>( );
            // This local variable hides the edgeLabels field, which is only written at the end
            // through this.edgeLabels.
            Map<String,EdgeLabelImpl> edgeLabels = graphMetadata.getEdgeLabels( );
            for ( EdgeLabelImpl edgeLabel : edgeLabels.values() )
            {
                Map<String,ToNodesImpl> toNodesMap = edgeLabel.getToNodesMap( );
                for ( Map.Entry<String,ToNodesImpl> nodesEntry : toNodesMap.entrySet() )
                {
                    if ( nodeTypes.contains( nodesEntry.getKey() ) )
                    {
                        ToNodesImpl toNodes = nodesEntry.getValue( );
                        Set<String> toTypes = toNodes.getCountMap( ).keySet( );
                        if ( !Collections.disjoint( nodeTypes, toTypes ) )
                        {
                            labels.add( edgeLabel.getLabel( ) );
                            // One matching source type is enough. The break stops the same label
                            // from being added twice.
                            break;
                        }
                    }
                }
            }
            this.edgeLabels = labels.toArray( new String[ labels.size( ) ] );
        }
        return edgeLabels;
    }

    @Override
    public CloseableIterable<NodeInterface> listNodes( )
    {
        return CollectionUtils.asCloseableIterable(nodes.values( ));
    }

    @Override
    public CloseableIterable<EdgeInterface> listEdges( )
    {
        return CollectionUtils.asCloseableIterable(edges.values( ));
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdges( NodeInterface subject, String relDescription, String objectType )
    {
        // Queries the full backing graph, then keeps only the edges this subgraph allows; see
        // TinkerEdgeFilterIterator.
        return new TinkerEdgeFilterIterator( graph.getOutEdges( subject, relDescription, objectType ), this );
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdges( NodeInterface subject, String relDescription, String objectType, CachingSecurity cachingSecurity )
    {
        return new TinkerEdgeFilterIterator( graph.getOutEdges( subject, relDescription, objectType,
                                                                cachingSecurity ), this );
    }

    @Override
    public GraphCounterManager getCounterManager( )
    {
        return graph.getCounterManager( );
    }

    @Override
    public void closeGraph( String graphName )
    {
        // Passes straight through to the backing graph and closes it, not just this view.
        graph.closeGraph( graphName );
    }

    /*
        Instance variables
     */

    /**
     * Keep around the graph we are filtering from to pass as close calls as needed
     */
    private final Graph graph;

    /**
     * Maximum number of nodes we can hold in this structure
     */
    private final long maxNodes;

    /**
     * Maximum number of edges we can hold in this structure
     */
    private final long maxEdges;

    /**
     * Maximum number of times to cycle if nothing new since the last size change
     */
    private final long maxLoopsAtMax;

    /**
     * Tracker of the last size change, since this should only get called when the objects need to change
     * so, coming back to the same size means we should probably bail
     */
    private long lastSize = 0;

    /**
     * The number of loops since the last size change
     */
    private long loopsSinceSizeChange = 0;

    /**
     * The main map of nodes, keyed to their id
     */
    final Map<Object,NodeInterface> nodes;

    /**
     * The main map of edges, keyed to their id
     */
    final Map<Object,EdgeInterface> edges;

    /**
     * the graph schema, grabbed for learning about the graph it may have come from
      */
    private final GraphMetadataImpl graphMetadata;

    /**
     * indicates if we should pull edges between nodes that we find
     */
    final boolean fillInEdges;
}
