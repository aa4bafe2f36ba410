/*
 * Contract for path searches: findShortestPaths runs one, then getReasonStopped reports which
 * message constant ended it.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.EdgeInterface;

import java.util.Collection;
import java.util.List;

/**
 * This interface is the contract for all path finding implementations.
 */
public interface PathFinder {
    String ALL_PATHS_SEARCHED = "All paths searched";
    String ALL_PATHS_FOUND = "All paths found with length ";
    /**
     * Ends with a length, so callers append the limit, such as maxPathLength.
     */
    String NO_PATHS_FOUND = "No paths found with length at most ";
    String TIMEOUT_REACHED = "Timeout reached";
    String MAX_PATHS_REACHED = "Maximum paths reached";

    String getReasonStopped();

    Collection<List<EdgeInterface>> findShortestPaths() throws IllegalArgumentException;
}
