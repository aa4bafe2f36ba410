/*
 * Plain holder with no logic: node identifiers, edge identifiers and EigenvectorOptions sit in
 * public fields, null until assigned.
 */
package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.algo.EigenvectorOptions;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.Collection;

public class EigenvectorParams {
    public Collection<NodeIdentifier> nodes;
    public Collection<EdgeIdentifier> edges;
    public EigenvectorOptions options;
}
