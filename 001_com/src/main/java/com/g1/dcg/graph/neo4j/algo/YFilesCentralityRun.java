/*
 * Base for yFiles centrality runs, supplying min-max scaling of scores.
 */
package com.g1.dcg.graph.neo4j.algo;

import com.g1.dcg.graph.CentralityRun;

/**
 * Base class for yfiles implementations of centrality runs
 */

public abstract class YFilesCentralityRun implements CentralityRun {

    /**
     * Maps a score linearly onto 0..1, e.g. 6 in range 2..10 gives 0.5; an empty range yields 0.
     */
    protected Double getScaledCentrality(Double centrality, Double minCentrality, Double maxCentrality) {
        return (maxCentrality > minCentrality) ? (centrality - minCentrality) / (maxCentrality - minCentrality) : 0d;
    }

}
