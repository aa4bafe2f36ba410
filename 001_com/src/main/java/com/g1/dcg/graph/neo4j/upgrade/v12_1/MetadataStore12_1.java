/*
 * Contract for stores that supply a GraphMetadataImpl12_1 and can be reset, optionally from given
 * statistics.
 */
package com.g1.dcg.graph.neo4j.upgrade.v12_1;

import com.g1.dcg.graph.metadata.impl.MetadataException;

interface MetadataStore12_1 {
    GraphMetadataImpl12_1 getGraphMetadata() throws MetadataException;
    void reset();
    void reset(GraphMetadataImpl12_1 stats, boolean includePropertyCounts, boolean includeRelationshipCounts);
}
