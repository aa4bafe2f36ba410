package com.g1.dcg.graph.metadata.impl;

import java.util.Collection;
import java.util.Map;

/**
 * GraphSchema can be changed over time - this represents the schema at a particular time.  Calls will return the
 * schema as it was at the given time.
 */
public interface GraphSchema {
    /**
     * Time when this schema was read from persistence or cache.
     */
    long getStartTimeStamp();
    /**
     * Read with getStartTimeStamp; the pair is what GraphMetadataManager.getGraphSchema(long,
     * long) takes.
     */
    long getStartTimeStampNanos();

    Map<String, TypedGraphPropertyImpl> getNodeProperties();

    Map<String, TypedGraphPropertyImpl> getEdgeProperties();

    /**
     * Null means every relationship for the type is physical.
     */
    String[] getRelationshipLabelsOrNullIfAllRelationshipsPhysical(boolean outbound, String nodeType);

    boolean isVirtualEntity(String nodeType);

    boolean isVirtualRelationship(String edgeLabel);

    Collection<NodeTypeImpl> getNodeTypesWithProperty(String propertyName);
}
