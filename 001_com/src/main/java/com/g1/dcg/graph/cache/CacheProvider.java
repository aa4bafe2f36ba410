package com.g1.dcg.graph.cache;

import com.g1.dcg.graph.cache.impl.CacheWrapper;
import com.g1.dcg.graph.cache.impl.GraphCacheException;

/**
 * Makes the key-value caches of a graph, such as the caches of node ids by label that a bulk load
 * keeps per node type, and holds the configuration of the Bloom filters kept beside them.
 *
 * @param <K> the key type of the caches
 * @param <V> the value type of the caches
 */
public interface CacheProvider<K, V> {

    /**
     * Sizing for the Bloom filters kept beside the caches this provider makes; it holds no entries
     * itself.
     */
    FilterConfiguration getFilterConfiguration();

    /**
     * Makes a new, empty cache; caches of the same name are not shared.
     *
     * @param name names the cache, e.g. the node type it serves
     * @throws GraphCacheException if the cache cannot be made
     */
    CacheWrapper<K, V> newCache(String name, Class<K> keyClass, Class<V> valueClass) throws GraphCacheException;
}
