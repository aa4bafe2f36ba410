/*
 * Holds property changes and edge identifiers in package-private fields, with no logic.
 */
package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.operations.EdgeIdentifier;

import java.util.Collection;
import java.util.Map;

public class NewNodeParams {
    Map<String, Object> propertyChanges;
    Collection<EdgeIdentifier> addEdges;
}
