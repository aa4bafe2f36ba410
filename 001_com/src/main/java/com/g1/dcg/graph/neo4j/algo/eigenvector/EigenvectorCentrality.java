/*
 * Computes eigenvector centrality by power iteration over a map of NodeStruct, running lazily on
 * the first getCentrality call. compute starts every node at 1/n and on each pass adds weighted
 * neighbour scores along out and/or in edges. It then rescales the vector to unit Euclidean length
 * and sums the absolute change. timeToStop decides after each pass whether to continue, and the
 * results stay in each NodeStruct's size field.
 */
package com.g1.dcg.graph.neo4j.algo.eigenvector;

import java.util.HashMap;
import java.util.Map;

public class EigenvectorCentrality {

    private static final int minConsecutivePreciseIterationsCount = 1;
    private static final int maxIterations = 1000;

    private final boolean followOutEdges;
    private final boolean followInEdges;
    private final double precision;
    private boolean computed = false;
    private int totalIterations;
    private int totalPreciseIterations = 0;
    private int totalConsecutivePreciseIterations = 0;
    private boolean timeToStopSucceeded = false;
    private boolean converged;
    private final Map<Long, NodeStruct> nodes;
    private final int nodeCount;

    public EigenvectorCentrality(boolean followOutEdges, boolean followInEdges, Map<Long, NodeStruct> nodes, final double precision) {
        this.followOutEdges = followOutEdges;
        this.followInEdges = followInEdges;
        this.nodes = nodes;
        this.precision = precision;
        this.nodeCount = nodes.size();
    }

    /**
     * The id must be a key of nodes; otherwise nodes.get returns null and reading size throws
     * NullPointerException.
     */
    public Double getCentrality(Long id) {
        if (!computed) {
            compute();
            computed = true;
        }
        return nodes.get(id).size;
    }

    public int getTotalIterations() {
        return totalIterations;
    }

    public boolean isConverged() {
        return converged;
    }

    /**
     * Compute eigenvector values of all nodes in this graph based
     * on their connections (edges).
     */
    private void compute() {
        Map<Long, Double> size_tmp = new HashMap<>(nodeCount);
        double delta;
        totalIterations = 0;

        // For example, with 4 nodes every starting score is 0.25.
        double initialGuess = 1.0d / nodeCount;

        for (final NodeStruct node : nodes.values()) {
            node.size = 0d;
            // initial guess is 1/number of nodes
            size_tmp.put(node.id, initialGuess);
        }

        // size is not reset inside the loop, so each pass adds A·x to the current normalised
        // vector, giving x + A·x before rescaling.
        do {
            for (final NodeStruct node : nodes.values()) {
                for (final Map.Entry<Long, Double> entry : node.edges.entrySet()) {
                    // Following in-edges pushes this node's old score to each target; following
                    // out-edges pulls each target's old score into this node.
                    if (followInEdges) {
                        final NodeStruct other = nodes.get(entry.getKey());
                        other.size += (entry.getValue() * size_tmp.get(node.id));
                    }
                    if (followOutEdges) {
                        node.size += (entry.getValue() * size_tmp.get(entry.getKey()));
                    }
                }
            }
            // compute the length of the vector
            double length = 0.0d;
            for (final NodeStruct node : nodes.values()) {
                length += node.size * node.size;
            }
            // A graph with no edges gives length 0; the sizes are then left at zero.
            length = Math.sqrt(length);
            delta = 0.0d;
            // normalise and move to old vector
            for (final NodeStruct node : nodes.values()) {
                if (length > 0) {
                    node.size /= length;
                }
                // delta is the L1 distance between the new and old normalised vectors and is
                // compared against precision.
                delta += Math.abs(node.size - size_tmp.get(node.id));
                // overwrite previous value
                size_tmp.put(node.id, node.size);
            }

            ++totalIterations;
        } while ((totalIterations < maxIterations) && !timeToStop(delta));
    }

    /**
     * Helper method that tells if the iteration should stop or it has to continue.
     */
    private boolean timeToStop(Double delta) {
        boolean succeeded = false;
        int oldTotalPreciseIterations = totalPreciseIterations;
        int oldTotalConsecutivePreciseIterations = totalConsecutivePreciseIterations;

        if (delta < precision) {
            totalPreciseIterations++;
            totalConsecutivePreciseIterations++;
            if (totalConsecutivePreciseIterations >= minConsecutivePreciseIterationsCount) {
                succeeded = true;
            }
        } else {
            totalConsecutivePreciseIterations = 0;
        }

        // When every pass so far has been below precision, as when the first pass already is, the
        // loop stops at once with converged false.
        if (totalIterations == totalPreciseIterations) {
            converged = false;
            return true;
        }

        // If the stopping condition was already reached in the previous iteration, the algorithm is terminated
        if (timeToStopSucceeded) {
            converged = succeeded;
            totalIterations--;
            totalPreciseIterations = oldTotalPreciseIterations;
            totalConsecutivePreciseIterations = oldTotalConsecutivePreciseIterations;

            return true;
        }
        timeToStopSucceeded = succeeded;

        return false;
    }
}
