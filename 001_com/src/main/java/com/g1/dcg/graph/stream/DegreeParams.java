/*
 * Plain holder with no logic: node identifiers, edge identifiers and DegreeOptions sit in public
 * fields, null until assigned.
 */
package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.algo.DegreeOptions;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.Collection;

public class DegreeParams {
    public Collection<NodeIdentifier> nodes;
    public Collection<EdgeIdentifier> edges;
    public DegreeOptions options;
}
