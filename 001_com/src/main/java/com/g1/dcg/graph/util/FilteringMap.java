package com.g1.dcg.graph.util;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A {@link Map} implementation that decorates another map applying a {@link Filter}
 * predicate to the data values. This provides the caller a filtered
 * view of the backing map.   Modifications such as adding data or deleting data can be made
 * through the decorator and the results propagate to the underlying map, provided they
 * satisfy the value predicate.
 *
 *
 * @param <K> The type of the keys
 * @param <V> The type of the values
 */
public class FilteringMap<K, V> extends AbstractMap<K, V> {
    private final Map<K, V> map;
    private final Filter<V> valueFilter;

    /**
     * The cached filtered size, null until size() is first called. Writes made directly to the
     * backing map leave it stale.
     */
    private Integer count = null;

    /**
     * @param map map to be filtered
     * @param valueFilter filter predicate to apply
     */
    public FilteringMap(Map<K, V> map, Filter<V> valueFilter) {
        this.map = map;
        this.valueFilter = valueFilter;
    }

    /** @see Map#size() */
    @Override
    public int size() {
        if (this.count == null) {
            int count = 0;
            final Iterator iterator = FilteringIterable.newFilteringIterable(this.map.values(), this.valueFilter).iterator();
            while (iterator.hasNext()) {
                count++;
                iterator.next();
            }
            this.count = count;
        }
        return this.count;
    }

    /**
     * Identical to testing whether the size is 0.   This will entail iteration of the
     * filtered collection.
     *
     * @see Map#isEmpty()
     * @see #size()
     */
    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    /** @see Map#containsValue(Object) */
    @Override
    public boolean containsValue(Object value) {
        return this.valueFilter.accept((V) value) && this.map.containsValue(value);
    }

    /** @see Map#containsKey(Object) */
    @Override
    public boolean containsKey(Object key) {
        // A key whose value the filter rejects is treated as absent.
        return this.map.containsKey(key) && this.valueFilter.accept(this.map.get(key));
    }

    /** @see Map#get(Object) */
    @Override
    public V get(Object key) {
        final V value = this.map.get(key);

        return this.valueFilter.accept(value) ? value : null;
    }

    /** @see Map#put(Object, Object) */
    @Override
    public V put(K key, V value) {
        V result = null;

        if (this.valueFilter.accept(value)) {
            if (this.containsKey(key)) {
                result = this.map.put(key, value);

                // The old value was hidden by the filter, so from this view the put adds a key and
                // the count grows.
                if (!this.valueFilter.accept(result)) {
                    result = null;
                    incrementCount();
                }
            } else {
                this.map.put(key, value);
                incrementCount();
            }
        } else {
            // A value the filter rejects cannot be stored through this view, so the put removes
            // the key instead.
            result = remove(key);
        }

        return result;
    }

    /** @see Map#remove(Object) */
    @Override
    public V remove(Object key) {
        // The entry is removed from the backing map even when its value is hidden, but the count
        // changes only for visible values.
        final boolean present = this.map.containsKey(key);
        V result = this.map.remove(key);

        if (present && this.valueFilter.accept(result)) {
            decrementCount();
        } else {
            result = null;
        }

        return result;
    }

    /** @see Map#clear() */
    @Override
    public void clear() {
        // Hidden entries stay in the backing map.
        this.map.values().removeIf(this.valueFilter::accept);
        this.count = 0;
    }

    /**
     * @see Map#keySet()
     */
    @Override
    public Set<K> keySet() {
        // Keys are filtered by looking up their value, so each check costs one get on the map.
        final Filter<K> keyFilter = o -> valueFilter.accept(map.get(o));
        return new FilteringSet<>(this.map.keySet(), keyFilter, newRemoveHandler());
    }

    /**
     * @see Map#values()
     */
    @Override
    public Collection<V> values() {
        return new FilteringCollection<>(this.map.values(), this.valueFilter, newRemoveHandler());
    }

    /**
     * @see Map#entrySet()
     */
    @Override
    public Set<Entry<K, V>> entrySet() {
        final Filter<Entry<K, V>> entryFilter = entry -> FilteringMap.this.valueFilter.accept(entry.getValue());
        return new FilteringSet<>(this.map.entrySet(), entryFilter, newRemoveHandler());
    }

    private void decrementCount() {
        if (this.count != null) {
            this.count--;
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
