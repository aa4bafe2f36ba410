package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.cache.CacheProvider;
import com.g1.dcg.graph.cache.impl.CacheWrapper;
import com.g1.dcg.graph.cache.impl.GraphCacheException;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.nio.charset.Charset;

/**
 * This class holds the cache object for a graph
 * Cache is segregated per graph node label
 *
 */
public class NodeTypeCache {

    private String nodeType;
    
    /**
     * These defaults are overwritten by the provider's filter configuration in the constructor.
     */
    private int expectedSizeOfFilter = 50000000;
    
    private double fpp = 0.01;
    
    private BloomFilter<String> nodeCacheBF;

    private CacheProvider<String, Long> nodeCacheProvider;

    private CacheWrapper nodeCache;

	public NodeTypeCache(String nodeType, CacheProvider<String, Long> nodeCacheProvider) throws GraphCacheException {
        this.nodeType = nodeType;
        this.nodeCacheProvider = nodeCacheProvider;
        try {
            this.expectedSizeOfFilter = nodeCacheProvider.getFilterConfiguration().getExpectedSizeOfFilter();
            this.fpp = nodeCacheProvider.getFilterConfiguration().getFpp();
            // A Bloom filter never gives a false negative. A false mightContain result means the
            // label was never put, while true may be wrong at about the fpp rate.
            this.nodeCacheBF = BloomFilter.create(Funnels.stringFunnel(Charset.forName("UTF-8")),
                    expectedSizeOfFilter, fpp);
            nodeCache = this.nodeCacheProvider.newCache(nodeType, String.class, Long.class);
        } catch (GraphCacheException e) {
            throw new GraphCacheException("Error while creating cache for Node Type: "+nodeType, e);
        }
    }

    /**
     * @return the nodeType
     */
    public String getNodeType() {
        return nodeType;
    }

    /**
     * Sets the nodeType
     * @param nodeType
     */
    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * Add ngraph node to node cache
     * Add ngraph node to bloom filter
     */
    public void addNodeToCacheAndBF(String stpLabel, long id) {
        // The cache and the Bloom filter are updated independently. Bloom filter entries can never
        // be removed, so clear() leaves them in place.
        this.nodeCache.put(stpLabel, id);
        this.nodeCacheBF.put(stpLabel);
    }

    /**
     * This skips the Bloom filter, so mightContain may return false for labels added only here.
     */
    public void addToNodeCache(String stpLabel, long id) {
        this.nodeCache.put(stpLabel, id);
    }

    public Long getNodeIdByStpId(String stpLabel) {
        return (Long) this.nodeCache.get(stpLabel);
    }

	/**
	 * Add ngraph node to bloom filter
	 * 
	 * @param stpLabel
	 */
	public void putInNodeCacheBF(String stpLabel) {
		nodeCacheBF.put(stpLabel);
	}

    /**
     * Check if bloom filter might contain
     * @param stpLabel
     */
    public boolean mightContain(String stpLabel) {
        return nodeCacheBF.mightContain(stpLabel);
    }

    public String logCacheAndBloomFilterSize() {
        String s = "Entity Type [" + this.nodeType+"] has cache size=" + this.nodeCache.size()
                + " and approximate bloom filter size=" + this.nodeCacheBF.approximateElementCount();
        return s;
    }

    public void clear() {
        // Any exception from clearing is swallowed, so callers cannot tell whether the cache was
        // emptied.
        try {
            nodeCache.clear();
        } catch (Exception e) {
            // failures while clearing the cache are ignored
        }
    }

}
