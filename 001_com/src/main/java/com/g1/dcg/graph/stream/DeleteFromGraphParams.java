/*
 * Holds edge and node identifier lists in package-private fields, visible only within this
 * package.
 */
package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.List;

public class DeleteFromGraphParams {

    List<EdgeIdentifier> deleteEdges;
    List<NodeIdentifier> deleteNodes;
}
