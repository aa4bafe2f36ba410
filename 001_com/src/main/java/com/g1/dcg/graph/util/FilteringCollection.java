package com.g1.dcg.graph.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A {@link Collection} implementation that decorates another collection
 * applying a {@link Filter} predicate to the implementations of the
 * {@link Iterator} instances provided by the {@link Iterable#iterator()}
 * method and {@link Collection#contains(Object)} test method.   This will provide a filtered
 * view of the backing collection.   Modifications such as adding and removing can be made
 * through the decorator and the results propagate to the underlying collection, provided they
 * satisfy the predicate.
 *
 *
 * @param <E> The type of elements in the collection
 */
public class FilteringCollection<E> extends AbstractCollection<E> {
    private final Collection<E> collection;
    private final Filter<E> filter;
    /**
     * Null unless the collection is a view built by a filtering map, in which case removals update
     * that map's count too.
     */
    private final RemoveHandler removeHandler;

    /**
     * The cached filtered size, null until size() is first called. After that it is kept current
     * by add and remove through this view only, so changes made directly to the backing collection
     * leave it stale.
     */
    private Integer count = null;

    /**
     * Constructs a {@link FilteringCollection} from another collection that applies the
     * given {@link Filter} to editing operations.   The resulting collection will have the
     * same semantics as the underlying collection for operations annotated as Optional
     * operations.
     *
     * @param collection filter target
     * @param filter filter used to filter the contents of the underlying collection.
     */
    public FilteringCollection(Collection<E> collection, Filter<E> filter) {
        this.collection = collection;
        this.filter = filter;
        this.removeHandler = null;
    }

    /**
     * Constructs a {@link FilteringCollection} from another collection that applies the
     * given {@link Filter} to editing operations.   The resulting collection will have the
     * same semantics as the underlying collection for operations annotated as Optional
     * operations.   This constructor is only accessible within this package.
     *
     * @param collection filter target
     * @param filter filter used to filter the contents of the underlying collection.
     * @param removeHandler remove handler
     */
    FilteringCollection(Collection<E> collection, Filter<E> filter, RemoveHandler removeHandler) {
        this.collection = collection;
        this.filter = filter;
        this.removeHandler = removeHandler;
    }

    /** @see Iterable#iterator() */
    @Override
    public Iterator<E> iterator() {
        // The iterator's remove handler updates this view's count.
        return FilteringIterable.newFilteringIterable(this.collection, this.filter, newRemoveHandler()).iterator();
    }

    /** @see Collection#size() */
    @Override
    public int size() {
        if (this.count == null) {
            int count = 0;
            Iterator<E> iterator = this.iterator();
            while (iterator.hasNext()) {
                count++;
                iterator.next();
            }
            this.count = count;
        }
        return this.count;
    }

    /** @see Collection#isEmpty() */
    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    /** @see Collection#contains(Object) */
    @Override
    public boolean contains(Object o) {
        // The unchecked cast means a filter given an object of the wrong type may throw
        // ClassCastException.
        return this.filter.accept((E) o) && this.collection.contains(o);
    }

    /** @see Collection#add(Object) */
    @Override
    public boolean add(E e) {
        boolean returnValue = false;

        if (this.filter.accept(e)) {
            returnValue = this.collection.add(e);
            if (returnValue) {
                incrementCount();
            }
        }

        return returnValue;
    }

    /** @see Collection#remove(Object) */
    @Override
    public boolean remove(Object o) {
        boolean returnValue = false;

        if (this.filter.accept((E) o)) {
            returnValue = this.collection.remove(o);
            if (returnValue) {
                decrementCount();
            }
        }

        return returnValue;
    }

    /** @see Collection#containsAll(Collection) */
    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object o : c) {
            if (!contains(o)) {
                return false;
            }
        }

        return true;
    }

    /** @see Collection#addAll(Collection) */
    @Override
    public boolean addAll(Collection<? extends E> c) {
        boolean result = false;

        for (E e : c) {
            if (add(e)) {
                result = true;
            }
        }

        return result;
    }

    /** @see Collection#clear() */
    @Override
    public void clear() {
        // Only elements the filter accepts are removed; with a handler they are removed one at a
        // time, so the owning map's count stays correct.
        if (this.removeHandler == null) {
            this.collection.removeIf(this.filter::accept);
            this.count = 0;
        } else {
            Iterator<E> iterator = this.iterator();
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    private void decrementCount() {
        if (this.count != null) {
            this.count--;
        }

        // Tells the owning map about the removal, so its cached count stays in line.
        if (this.removeHandler != null) {
            this.removeHandler.elementRemoved();
        }
    }

    private void incrementCount() {
        if (this.count != null) {
            this.count++;
        }
    }

    private RemoveHandler newRemoveHandler() {
        return this::decrementCount;
    }
}
