/*
 * Declares the metadata manager for one graph: schema and count reads, create, modify, delete and
 * check operations on node and edge types and their properties, resets, refresh, and virtual-type
 * queries. It also extends eleven graph event listener interfaces, so one instance can be
 * registered for node, edge, property and transaction events. Every method is a default that
 * throws UnsupportedOperationException, so an implementation overrides only what it supports and
 * any other call fails at runtime.
 */
package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.audit.MetadataEventListener;
import com.g1.dcg.graph.event.EdgeAddedListener;
import com.g1.dcg.graph.event.EdgePropertyAddedListener;
import com.g1.dcg.graph.event.EdgePropertyModifiedListener;
import com.g1.dcg.graph.event.EdgePropertyRemovedListener;
import com.g1.dcg.graph.event.EdgeRemovedListener;
import com.g1.dcg.graph.event.NodeAddedListener;
import com.g1.dcg.graph.event.NodePropertyAddedListener;
import com.g1.dcg.graph.event.NodePropertyModifiedListener;
import com.g1.dcg.graph.event.NodePropertyRemovedListener;
import com.g1.dcg.graph.event.NodeRemovedListener;
import com.g1.dcg.graph.event.TransactionListener;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.Collection;

public interface GraphMetadataManager extends
        NodeAddedListener, EdgeAddedListener, NodeRemovedListener, EdgeRemovedListener, NodePropertyAddedListener, EdgePropertyAddedListener,
        NodePropertyModifiedListener, EdgePropertyModifiedListener, NodePropertyRemovedListener, EdgePropertyRemovedListener, TransactionListener {
    default GraphMetadata getDetailedMetadata(boolean getCounters) { throw new UnsupportedOperationException(); }

    /**
     * Returns the same concrete GraphMetadataImpl type that MetadataStore.getMetadata and
     * getSchema produce.
     */
    default GraphMetadataImpl getGraphMetadata() { throw new UnsupportedOperationException(); }
    default GraphMetadataImpl getGraphSchema() { throw new UnsupportedOperationException(); }

    default boolean missingMetadata() { throw new UnsupportedOperationException(); }

    /**
     * Get the schema as we knew it to be at the given time.
     */
    default GraphSchema getGraphSchema(long startTimestamp, long startTimestampNanos) { throw new UnsupportedOperationException(); }

    default GraphCounts getGraphCounts() { throw new UnsupportedOperationException(); }

    default void close() { throw new UnsupportedOperationException(); }

    /**
     * GraphMetadataManagerFactory reads this: when a graph is supplied and the cached manager
     * reports false, the factory builds and caches a new manager in its place.
     */
    default boolean isListening() { throw new UnsupportedOperationException(); }

    /**
     * Node type creation and modification take a full NodeIdentifier, while deleteNodeType needs
     * only the type string; the edge variants take an EdgeIdentifier for all three operations.
     */
    default void createNodeType(NodeIdentifier nodeIdentifier) throws MetadataException { throw new UnsupportedOperationException(); }

    default void createEdgeType(EdgeIdentifier edgeIdentifier) throws MetadataException { throw new UnsupportedOperationException(); }

    default void modifyNodeType(NodeIdentifier nodeIdentifier) throws MetadataException { throw new UnsupportedOperationException(); }

    default void modifyEdgeType(EdgeIdentifier edgeIdentifier) throws MetadataException { throw new UnsupportedOperationException(); }

    default void deleteNodeType(String type) throws MetadataException { throw new UnsupportedOperationException(); }

    default void deleteEdgeType(EdgeIdentifier edgeIdentifier) throws MetadataException { throw new UnsupportedOperationException(); }

    /**
     * Node property operations carry a PropertyIndexType, whereas the edge property operations
     * take only name and type, so index types apply to node properties alone in this contract.
     */
    default void createNodeTypeProperty(String nodeType, String propertyName, String propertyType, PropertyIndexType indexType) throws MetadataException { throw new UnsupportedOperationException(); }

    default void modifyNodeTypeProperty(String nodeType, String propertyName, String propertyType, PropertyIndexType indexType) throws MetadataException { throw new UnsupportedOperationException(); }

    default void deleteNodeTypeProperty(String nodeType, String propertyName) throws MetadataException { throw new UnsupportedOperationException(); }

    default void createEdgeTypeProperty(String edgeType, String propertyName, String propertyType) throws MetadataException { throw new UnsupportedOperationException(); }

    default void modifyEdgeTypeProperty(String edgeType, String propertyName, String propertyType) throws MetadataException { throw new UnsupportedOperationException(); }

    default void deleteEdgeTypeProperty(String edgeType, String propertyName) throws MetadataException { throw new UnsupportedOperationException(); }

    /**
     * The check methods take the same arguments as the matching create methods, return nothing and
     * declare MetadataException, so any result other than a normal return arrives as an exception.
     */
    default void checkNodeTypeProperty(String nodeType, String propertyName, String propertyType, PropertyIndexType indexType) throws MetadataException { throw new UnsupportedOperationException(); }

    default void checkEdgeTypeProperty(String edgeType, String propertyName, String propertyType) throws MetadataException { throw new UnsupportedOperationException(); }

    default void checkDelete() { throw new UnsupportedOperationException(); }

    /**
     * Unlike the void check methods, this one returns a boolean and may also throw
     * MetadataException.
     */
    default boolean checkEdgeLabel(EdgeIdentifier edgeIdentifier) throws MetadataException { throw new UnsupportedOperationException(); }

    default Collection<String> getNodeTypes() { throw new UnsupportedOperationException(); }

    /**
     * Node property lookups take only the property name, with no node type argument.
     */
    default String getNodePropertyType(String property) { throw new UnsupportedOperationException(); }

    default PropertyIndexType getNodePropertyIndexType(String property) { throw new UnsupportedOperationException(); }

    default void setNodeIndexTypes() { throw new UnsupportedOperationException(); }

    /**
     * Takes the same two-part timestamp as getGraphSchema(long, long) and GraphSchema's
     * getStartTimeStamp and getStartTimeStampNanos.
     */
    default void setNewSchemaTimestamp(long startTimestamp, long startTimestampNanos) { throw new UnsupportedOperationException(); }

    default void setMetadataTypes(GraphMetadataImpl graphMetadata) throws MetadataException { throw new UnsupportedOperationException(); }

    default void resetMetadata(GraphMetadataImpl newMetadata) { throw new UnsupportedOperationException(); }
    /**
     * Mirrors MetadataStore.resetCounts, which takes the same GraphMetadataImpl argument;
     * resetMetadata has no counterpart for the two flags that MetadataStore.reset takes.
     */
    default void resetCounts(GraphMetadataImpl newCounts) { throw new UnsupportedOperationException(); }

    /**
     * Reread the schema if there are newer schema changes.
     */
    default void refreshSchema() { throw new UnsupportedOperationException(); }

    default void setMetadataEventListener(MetadataEventListener metadataEventListener) { throw new UnsupportedOperationException(); }

    default void updateMetadata(Collection<GraphOperation> metadataOperationList) throws MetadataException { throw new UnsupportedOperationException(); }

    default void updateNodeExtraData(String nodeType, String propertyName, Object value) throws MetadataException { throw new UnsupportedOperationException(); }

    default void updateEdgeExtraData(String edgeLabel, String propertyName, Object value) throws MetadataException { throw new UnsupportedOperationException(); }

    /**
     * Same name and parameters as the GraphSchema method, as are isVirtualEntity and
     * isVirtualRelationship below.
     */
    default String[] getRelationshipLabelsOrNullIfAllRelationshipsPhysical(boolean outGoing, String nodeType) { throw new UnsupportedOperationException(); }

    default boolean isVirtualEntity(String nodeType) { throw new UnsupportedOperationException(); }

    default boolean isVirtualRelationship(String edgeLabel) { throw new UnsupportedOperationException(); }
}
