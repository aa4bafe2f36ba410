/*
 * Extends FunctionsProvider and redeclares its top-N property value count query with an identical
 * signature, marked as an override.
 */
package com.g1.dcg.graph.neo4j.function;

import java.util.List;

public interface FunctionsManager extends FunctionsProvider {
    @Override
    <V extends Comparable<V>> List<TopNValueCount<V>> getTopNEntityPropertyValues(String graphName, String entityType,
                                                                                  String property, int n, long timeout);
}
