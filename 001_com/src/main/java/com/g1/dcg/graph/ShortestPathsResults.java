package com.g1.dcg.graph;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Contains a collection of edge ID paths, the path count, and the reason the algorithm stopped.
 *
 */
public class ShortestPathsResults implements Serializable {

    /**
     * Each list is one path given as its edge IDs in order.
     */
    public Collection<List<Object>> edgeIds;
    public int pathCount;
    public String reasonStopped;

    /* package */ ShortestPathsResults(Collection<List<Object>> edgeIds, int pathCount, String reasonStopped) {
        this.edgeIds = edgeIds;
        this.pathCount = pathCount;
        this.reasonStopped = reasonStopped;
    }

    @Override
    public String toString() {
        // Throws NullPointerException if edgeIds was constructed as null.
        return "Paths size=" + this.edgeIds.size() + ", " + this.reasonStopped;
    }
}
