/*
 * Base class for lazily produced iterables. A subclass supplies init() for setup, getNext()
 * returning the next element or null at the end, and close(). One iterator is created and cached,
 * so every iterator() call shares a single pass. This also lets isEmpty() look ahead without
 * losing the element it fetched.
 */
package com.g1.dcg.graph.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class AbstractIterable<E>  implements CloseableIterable<E>
{

    protected boolean init()
    {
        return true;
    }

    protected abstract E getNext();

    @Override
    public abstract void close();

    private boolean empty = false;

    @Override
    public Iterator<E> iterator()
    {
        if ( iterator == null )
        {
            iterator = new Iterator<E>()
            {
                private boolean ahead = false;
                private boolean hasNext = false;
                private E next = null;

                @Override
                public boolean hasNext()
                {
                    // Runs only before the first fetch: if init() returns false or throws a
                    // RuntimeException, the iterator is marked as having no elements.
                    if ( next == null && !ahead )
                    {
                        try
                        {
                            empty = true;
                            ahead = !init();
                        }
                        catch ( RuntimeException ex )
                        {
                            ahead = true;
                        }
                    }
                    // Fetches one element ahead and sets ahead, so repeated hasNext() calls do not
                    // advance; empty stays true only if that first fetch gave null.
                    if ( !ahead )
                    {
                        hasNext = false;
                        next = null;
                        try
                        {
                            next = getNext();
                        }
                        finally
                        {
                            hasNext = next != null;
                            empty = !hasNext && empty;
                            ahead = true;
                        }
                    }
                    return hasNext;
                }

                @Override
                public E next()
                {
                    if ( !ahead )
                    {
                        hasNext();
                    }
                    if ( hasNext )
                    {
                        // Clearing ahead makes the following hasNext() fetch the next element from
                        // getNext().
                        ahead = false;
                        try
                        {
                            return next;
                        }
                        catch ( RuntimeException ignore )
                        {
                            ahead = true;
                        }
                    }

                    throw new NoSuchElementException( );
                }
            };

        }
        return iterator;
    }

    private Iterator<E> iterator = null;

    @Override
    public boolean isEmpty()
    {
        // Forces the first look-ahead; the fetched element stays cached in the shared iterator for
        // later iteration.
        if ( iterator == null )
        {
            iterator().hasNext();
        }

        return empty;
    }
}
