/*
 * Declares one creation method per centrality measure, each building a graph job for a named graph
 * from that measure's options.
 */
package com.g1.dcg.graph.algo;

import com.g1.dcg.graph.job.AbstractGraphJob;

public interface GraphJobFactory {
    AbstractGraphJob newDegree(String graphName, DegreeOptions degreeOptions);
    AbstractGraphJob newBetweenness(String graphName, BetweennessOptions betweennessOptions);
    AbstractGraphJob newCloseness(String graphName, ClosenessOptions closenessOptions);
    AbstractGraphJob newEigenvector(String graphName, EigenvectorOptions eigenvectorOptions);
}
