package com.g1.dcg.graph;

/**
 * Graph provider that can also save named queries.
 */
public interface GraphManager extends GraphProvider {
    /**
     * Stores the query text under the given name for the given model.
     */
    void saveNamedQuery(String modelName, String queryName, String queryText);
}
