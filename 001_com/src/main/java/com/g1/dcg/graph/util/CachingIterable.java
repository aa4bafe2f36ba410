/*
 * Lets several iterators replay one underlying source. All cursors share a single source iterator,
 * and each element pulled from it is appended to seenItems. A cursor reads from the cache until
 * its position reaches the cache size, and only then pulls from the source. For example, if cursor
 * A has read three elements, a new cursor B gets those three from the cache and the fourth from
 * the source.
 */
package com.g1.dcg.graph.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class CachingIterable<V> implements CloseableIterable<V>
{

    public CachingIterable( final CloseableIterable<V> iterable )
    {
        this.iterable = iterable;
        seenItems = Collections.synchronizedList( new ArrayList<>( ) );
    }

    @Override
    public synchronized Iterator<V> iterator( )
    {
        if ( iterator == null )
        {
            iterator = iterable.iterator( );
        }
        return new Iterator<V>( )
        {
            int myPosition = 0;

            @Override
            public boolean hasNext( )
            {
                // Locks on the outer instance so the cache-size check and the pull from the shared
                // source happen as one step across cursors.
                synchronized ( CachingIterable.this )
                {
                    return myPosition < seenItems.size( ) || iterator.hasNext( );
                }
            }

            @Override
            public V next( )
            {
                synchronized ( CachingIterable.this )
                {
                    if ( myPosition < seenItems.size( ) )
                    {
                        return seenItems.get( myPosition++ );
                    }
                    else if ( iterator.hasNext( ) )
                    {
                        V next = iterator.next( );
                        seenItems.add( next );
                        myPosition++;
                        return next;
                    }
                    throw new NoSuchElementException( );
                }
            }
        };
    }

    /**
     * Returns false once close() has run before the source was exhausted, which means the cache is
     * incomplete.
     */
    public boolean isAvailable( )
    {
        return seenItems != null;
    }

    @Override
    public synchronized void close( )
    {
        if ( iterator != null )
        {
            if ( iterator.hasNext( ) )
            {
                seenItems = null;
            }
            iterator = null;
        }
        iterable.close( );
    }

    private List<V> seenItems;
    private final CloseableIterable<V> iterable;
    private Iterator<V> iterator;
}
