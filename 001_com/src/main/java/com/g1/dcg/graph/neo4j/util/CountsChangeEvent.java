package com.g1.dcg.graph.neo4j.util;

import java.io.Serializable;

/**
 * Event to announce that the counts of a model were recounted; it carries the new counts.
 */
public class CountsChangeEvent implements Serializable {

    private final String modelName;
    /**
     * The same CountsCache object, not a copy, so later changes to the entry show through the
     * event.
     */
    private final CountsCache countsCache;

    public CountsChangeEvent(String modelName, CountsCache countsCache) {
        this.modelName = modelName;
        this.countsCache = countsCache;
    }

    public String getModelName() {
        return modelName;
    }

    public CountsCache getCountsCache() {
        return countsCache;
    }
}
