package com.g1.dcg.graph.cache.impl;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named key-value cache held in memory. Keys and values are checked against the classes the
 * cache was made for; null keys and values are not taken.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class CacheWrapper<K, V> {

    private final String name;
    private final Map<K, V> map;

    public CacheWrapper(String name, Class<K> keyClass, Class<V> valueClass) {
        this.name = name;
        // checkedMap throws ClassCastException for a key or value of the wrong class, even through
        // raw types; ConcurrentHashMap throws NullPointerException on null and lets threads share
        // the cache.
        this.map = Collections.checkedMap(new ConcurrentHashMap<>(), keyClass, valueClass);
    }

    public String getName() {
        return name;
    }

    public void put(K key, V value) {
        map.put(key, value);
    }

    /**
     * The value under the key, or null.
     */
    public V get(K key) {
        return map.get(key);
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }
}
