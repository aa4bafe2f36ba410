/*
 * Plain holder with no logic: node identifiers, edge identifiers and BetweennessOptions sit in
 * public fields, null until assigned.
 */
package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.algo.BetweennessOptions;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.Collection;

public class BetweennessParams {
    public Collection<NodeIdentifier> nodes;
    public Collection<EdgeIdentifier> edges;
    public BetweennessOptions options;
}
