/*
 * Wraps the edges returned by the underlying graph's out-edge query and passes on only those that
 * belong to the subgraph. The test is fixed at construction from the subgraph's fillInEdges flag.
 * When it is set, an edge passes if both its subject id and its object id are keys of the
 * subgraph's node map. Otherwise an edge passes only if its own id is already in the edge map. The
 * maps are read live at each step, and close() passes through to the wrapped source.
 */
package com.g1.dcg.graph.tinkerpop.subgraph;

import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.util.CloseableIterable;

import java.util.Iterator;
import java.util.NoSuchElementException;

class TinkerEdgeFilterIterator implements CloseableIterable<EdgeInterface>
{
    TinkerEdgeFilterIterator( CloseableIterable<EdgeInterface> iterable, QuerySubGraph querySubGraph )
    {
        this.iterable = iterable;
        this.querySubGraph = querySubGraph;
        this.filterByNodes = querySubGraph.fillInEdges;
    }

    @Override
    public Iterator<EdgeInterface> iterator( )
    {
        Iterator<EdgeInterface> iterator = iterable.iterator( );
        return new Iterator<EdgeInterface>( )
        {
            private boolean hasNext = true;
            // The first matching edge is fetched as soon as iterator() is called, so hasNext()
            // only reports the flag left by the last search.
            private EdgeInterface nextEdge = getNextEdge();
            private EdgeInterface getNextEdge()
            {
                EdgeInterface next = null;
                // Skips non-matching edges and leaves hasNext false once the source is exhausted;
                // a non-matching edge returned at that point is never handed out.
                while ( hasNext )
                {
                    hasNext = iterator.hasNext();
                    if ( hasNext )
                    {
                        next = iterator.next();
                        if ( filterByNodes )
                        {
                            if ( querySubGraph.nodes.containsKey( next.getSubject( ).getId( ) ) &&
                                 querySubGraph.nodes.containsKey( next.getObject( ).getId( ) ) )
                            {
                                break;
                            }
                        }
                        else if ( querySubGraph.edges.containsKey( next.getId( ) ) )
                        {
                            break;
                        }
                    }
                }
                return next;
            }

            @Override
            public boolean hasNext( )
            {
                return hasNext;
            }

            @Override
            public EdgeInterface next( )
            {
                if ( hasNext )
                {
                    EdgeInterface next = nextEdge;
                    nextEdge = getNextEdge( );
                    return next;
                }
                else
                {
                    throw new NoSuchElementException( );
                }
            }
        };
    }

    @Override
    public void close( )
    {
        iterable.close( );
    }

    private final boolean filterByNodes;
    private final CloseableIterable<EdgeInterface> iterable;
    private final QuerySubGraph querySubGraph;
}
