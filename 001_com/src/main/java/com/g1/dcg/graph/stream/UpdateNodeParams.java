/*
 * Groups one node update: property changes keyed by name, plus the edges to add, update and
 * delete.
 */
package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.operations.EdgeIdentifier;

import java.util.Collection;
import java.util.Map;

public class UpdateNodeParams {
    Map<String, Object> propertyChanges;
    Collection<EdgeIdentifier> addEdges;
    Collection<EdgeIdentifier> updateEdges;
    Collection<EdgeIdentifier> deleteEdges;
}
