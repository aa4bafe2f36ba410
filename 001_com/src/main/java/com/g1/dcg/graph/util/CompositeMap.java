package com.g1.dcg.graph.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A {@link Map} implementation that decorates two other {@link Map} instances.
 * The contents of the first are added to the contents
 * of the other.   Changes to the contents of the decorator will be propagated to the second
 * map unless the key already exists in the first map.   This means that the sizes
 * of this should be the sum of the sizes of the two decorated maps.
 *
 *
 * @param <K> The type of the keys
 * @param <V> The type of the values
 */
public class CompositeMap<K, V> implements Map<K, V> {
    private final Map<K, V> baseMap;
    /**
     * Takes every put whose key is not already in baseMap.
     */
    private final Map<K, V> extras;

    /**
     * Decorates baseMap with extras.  Changes to the map are propagated
     * to the extras unless the key already exists in baseMap.
     *
     * @param baseMap base map
     * @param extras extra things to add to base map.
     */
    public CompositeMap(Map<K, V> baseMap, Map<K, V> extras) {
        this.baseMap = baseMap;
        this.extras = extras;
    }

    /**
     * Instantiates a CompositeMap.
     *
     * @param map the map to wrap
     * @param objects alternating keys and values to add to the map
     * @param <K> type of keys in map
     * @param <V> type of values in map
     *
     * @return CompositeMap of given map with added elements
     */
    @SuppressWarnings("unchecked")
    public static <K, V> CompositeMap<K, V> newCompositeMap(Map<K, V> map, Object... objects) {
        int length = objects.length;
        // The objects array is expected to hold key and value pairs. An odd length throws
        // ArrayIndexOutOfBoundsException on the last key.
        Map<K, V> extras = new HashMap<>(length/2);

        for (int i = 0; i < length; i += 2) {
            extras.put((K)objects[i], (V)objects[i + 1]);
        }

        return new CompositeMap<>(map, extras);
    }

    /** @see Map#size() */
    @Override
    public int size() {
        // A key present in both maps is counted twice.
        return baseMap.size() + extras.size();
    }

    /** @see Map#isEmpty() */
    @Override
    public boolean isEmpty() {
        return this.baseMap.isEmpty() && this.extras.isEmpty();
    }

    /** @see Map#containsKey(java.lang.Object) */
    @Override
    public boolean containsKey(Object key) {
        return this.baseMap.containsKey(key) || this.extras.containsKey(key);
    }

    /** @see Map#containsValue(java.lang.Object) */
    @Override
    public boolean containsValue(Object value) {
        return this.baseMap.containsValue(value) || this.extras.containsValue(value);
    }

    /** @see Map#get(java.lang.Object) */
    @Override
    public V get(Object key) {
        // A null value stored in baseMap falls through to extras, just as an absent key does.
        V v = this.baseMap.get(key);

        if (v == null) {
            return this.extras.get(key);
        }

        return v;
    }

    /** @see Map#put(java.lang.Object, java.lang.Object) */
    @Override
    public V put(K key, V value) {
        // An existing key in baseMap is updated in place, so no duplicate is created in extras.
        if (this.baseMap.containsKey(key)) {
            return this.baseMap.put(key, value);
        }

        return this.extras.put(key, value);
    }

    /** @see Map#remove(java.lang.Object) */
    @Override
    public V remove(Object key) {
        // A key is removed from both maps, so a duplicate in extras does not reappear afterwards.
        // A null value in baseMap makes the result come from extras instead.
        V v = this.baseMap.remove(key);

        if (v == null) {
            return this.extras.remove(key);
        }

        this.extras.remove(key);
        return v;
    }

    /** @see Map#putAll(java.util.Map) */
    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        // putAll routes each entry through put, so existing baseMap keys are updated in place.
        for (Entry<? extends K, ? extends V> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    /** @see Map#clear() */
    @Override
    public void clear() {
        this.baseMap.clear();
        this.extras.clear();
    }

    /** @see Map#keySet() */
    @Override
    public Set<K> keySet() {
        return new CompositeSet<>(this.baseMap.keySet(), this.extras.keySet());
    }

    /** @see Map#values() */
    @Override
    public Collection<V> values() {
        return new CompositeCollection<V>(this.baseMap.values(), this.extras.values());
    }

    /** @see Map#entrySet() */
    @Override
    public Set<Entry<K, V>> entrySet() {
        return new CompositeSet<>(this.baseMap.entrySet(), this.extras.entrySet());
    }

    /** @see java.util.AbstractMap#toString() */
    @Override
    public String toString() {
        Iterator<Entry<K, V>> i = entrySet().iterator();
        if (!i.hasNext()) {
            return "{}";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (;;) {
            Entry<K, V> e = i.next();
            K key = e.getKey();
            V value = e.getValue();
            // A self-reference is printed as text, which prevents infinite recursion.
            sb.append(key   == this ? "(this Map)" : key);
            sb.append('=');
            sb.append(value == this ? "(this Map)" : value);
            if (! i.hasNext()) {
                return sb.append('}').toString();
            }
            sb.append(',').append(' ');
        }
    }
}
