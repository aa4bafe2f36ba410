/*
 * Carries entity and relationship counts, types, labels and properties, plus indexed properties,
 * as public fields with no accessors or serialization annotations.
 */
package com.g1.dcg.graph.metadata;

import java.util.Collection;

public class MetadataResponse {

    public long entityCount;

    public long relationshipCount;

    public Collection<NodeType> entityTypes;

    public Collection<EdgeLabel> relationshipLabels;

    public Collection<TypedGraphProperty> entityProperties;

    public Collection<TypedGraphProperty> relationshipProperties;

    public Collection<TypedGraphProperty> indexedProperties;

}
