package com.g1.dcg.graph.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values keyed by id, holding at most a fixed number of entries. Iterating gives the values in the
 * order they were added; closing releases nothing.
 *
 * @param <V> The type of the values
 */
public class LimitedMap<V> implements CloseableIterable<V> {
    private final long maxSize;
    /**
     * LinkedHashMap keeps the entries in insertion order for iteration.
     */
    private final Map<Object, V> map = new LinkedHashMap<>();

    public LimitedMap(long maxSize) {
        this.maxSize = maxSize;
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    /**
     * Adds the value under the key unless the map is full. A key already held keeps its value.
     *
     * @return true if the key is held after the call, false if the map was full and refused it
     */
    public boolean add(Object key, V value) {
        if (map.containsKey(key)) {
            return true;
        }
        // The limit is checked only for new keys, so a full map still answers true for a key it
        // holds. A maxSize of 0 or less refuses every new key.
        if (map.size() >= maxSize) {
            return false;
        }
        map.put(key, value);
        return true;
    }

    @Override
    public Iterator<V> iterator() {
        // The iterator is a live view. Its remove() takes the entry out of the map and frees room
        // for a new key.
        return map.values().iterator();
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }
}
