/*
 * Presents the elements of a backing set that a filter accepts as a set of their own, with reads
 * and writes passing through to the backing set. Iteration is handed to FilteringIterable. The
 * size is counted once by a full pass and then cached, and add, remove and iterator removal adjust
 * that cache instead of recounting. Only changes made through this set keep the cached count in
 * step with the backing set.
 */
package com.g1.dcg.graph.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

class FilteringSet<E> extends AbstractSet<E>
{
    private final Set<E> set;
    private final Filter<E> filter;
    private final RemoveHandler removeHandler;
    /**
     * Cached element count. It is null until size() first runs, after which add, remove and
     * iterator removal keep it current.
     */
    private Integer count = null;

    /**
     *
     * @param set the backing set
     * @param filter the filter accepting the elements
     */
    FilteringSet(Set<E> set, Filter<E> filter)
    {
        this.set = set;
        this.filter = filter;
        removeHandler = null;
    }

    /**
     *
     * @param set the backing set
     * @param filter the filter accepting the elements
     * @param removeHandler the handler that is called when elements are removed provided
     * the iterator is used
     */
    FilteringSet(Set<E> set, Filter<E> filter, RemoveHandler removeHandler)
    {
        this.set = set;
        this.filter = filter;
        this.removeHandler = removeHandler;
    }

    @Override
    public Iterator<E> iterator()
    {
        // Iterator removals go through a handler that lowers the cached count and then calls
        // removeHandler, if one was given.
        return FilteringIterable
            .newFilteringIterable(set, filter, newRemoveHandler())
            .iterator();
    }

    @Override
    public int size()
    {
        // no need to do this more than once
        if ( count == null ) {
            int count = 0;
            Iterator iterator = FilteringIterable
                .newFilteringIterable( set, filter )
                .iterator();
            while ( iterator.hasNext() ) {
                count ++;
                iterator.next();
            }
            this.count = count;
        }
        return count;
    }

    @Override
    public boolean isEmpty()
    {
        return size() == 0;
    }

    @Override
    public boolean contains( Object o )
    {
        // An element the filter rejects reports false even when the backing set holds it.
        return filter.accept( (E)o ) && set.contains(o );
    }

    @Override
    public boolean add(E e)
    {
        boolean returnValue = false;
        if ( filter.accept( e ) )
        {
            returnValue = set.add( e );
            // The count is raised only when the backing set actually changed, so adding a
            // duplicate leaves it as it is.
            if ( returnValue ) incrementCount();
        }
        return returnValue;
    }

    @Override
    public boolean remove( Object o )
    {
        boolean returnValue = false;
        // An element the filter rejects is never removed from the backing set, and false is
        // returned.
        if ( filter.accept( (E)o ) )
        {
            returnValue = set.remove( o );
            if ( returnValue ) decrementCount();
        }

        return returnValue;
    }

    @Override
    public boolean containsAll( Collection<?> c )
    {
        for ( Object o : c )
        {
            if ( !contains( o ) ) return false;
        }
        return true;
    }

    @Override
    public boolean addAll( Collection<? extends E> c )
    {
        boolean result = false;
        for ( E e : c )
        {
            if ( add( e ) ) result = true;
        }
        return result;
    }

    @Override
    public boolean retainAll( Collection<?> c )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear()
    {
        // Without a handler the elements the filter accepts are removed at once, and the count
        // becomes 0.
        if ( removeHandler == null )
        {
            set.removeIf( filter::accept );
            count = 0;
        }
        else
        {
            // With a handler, each element is removed through the iterator, so the handler gets
            // one call per removed element.
            Iterator<E> iterator = iterator();
            while ( iterator.hasNext() )
            {
                iterator.next();
                iterator.remove();
            }
        }
    }

    private void decrementCount()
    {
        // Lowers the cached count only if size() has already computed it. The null comparison is
        // always false, so the statement's only effect is the decrement.
        if ( count != null && count-- == null );
        if ( removeHandler != null )
        {
            removeHandler.elementRemoved();
        }
    }

    private void incrementCount()
    {
        // Raises the cached count only once size() has computed it. Otherwise the next size() call
        // counts afresh.
        if ( count != null && count++ == null );
    }

    private RemoveHandler newRemoveHandler()
    {
        return () -> decrementCount();
    }
}
