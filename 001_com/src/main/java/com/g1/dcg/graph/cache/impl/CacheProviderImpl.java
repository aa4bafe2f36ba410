package com.g1.dcg.graph.cache.impl;

import com.g1.dcg.graph.cache.CacheProvider;
import com.g1.dcg.graph.cache.FilterConfiguration;

/**
 * Makes in-memory caches, each new and held by its user alone, and holds the Bloom filter
 * configuration, which may be set.
 *
 * @param <K> the key type of the caches
 * @param <V> the value type of the caches
 */
public class CacheProviderImpl<K, V> implements CacheProvider<K, V> {

    /**
     * Default sizing until setFilterConfiguration replaces it; the getter hands out this same
     * object, so setting a field on it changes the sizing every caller sees.
     */
    private FilterConfiguration filterConfiguration = new FilterConfiguration();

    @Override
    public FilterConfiguration getFilterConfiguration() {
        return filterConfiguration;
    }

    public void setFilterConfiguration(FilterConfiguration filterConfiguration) {
        this.filterConfiguration = filterConfiguration;
    }

    @Override
    public CacheWrapper<K, V> newCache(String name, Class<K> keyClass, Class<V> valueClass) {
        // Each call gives a new, empty map, so two caches never share entries, even under the same
        // name.
        return new CacheWrapper<>(name, keyClass, valueClass);
    }
}
