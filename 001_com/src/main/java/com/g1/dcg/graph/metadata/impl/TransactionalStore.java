/*
 * Contract for recording graph and schema changes against one graph's metadata inside
 * transactions. In TransactionalStoreImpl, transactionStarted binds a transaction to the calling
 * thread, and the change, schema and most query methods forward to that transaction's pending
 * changes. transactionFinishing completes that transaction and unbinds it, so those methods need a
 * started transaction on the same thread. getNodePropertyType and getNodePropertyIndexType fall
 * back to the shared cache when no transaction is active, while setMetadata and resetCounts act on
 * the cache and the store directly.
 */
package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.PropertyIndexType;

import java.util.Collection;
import java.util.Map;

/**
 * Abstracts the operations of the graph metadata store.
 */
interface TransactionalStore
{
    GraphMetadataImpl getGraphMetadata();

    GraphCounts getGraphCounts();

    /**
     * Replaces any transaction already bound to the calling thread.
     */
    void transactionStarted();

    void transactionSucceeded();

    void transactionFailed();

    void transactionBeforeCommit();

    /**
     * The thread's transaction is unbound even if finishing throws, so a later transactionStarted
     * begins clean.
     */
    void transactionFinishing();

    void addNode( NodeInterface node );

    void addEdge( EdgeInterface edge );

    void removeNode( NodeInterface node );

    void removeEdge( EdgeInterface edge );

    void addNodeProperty( NodeInterface node, String property, Object value );

    void addEdgeProperty( EdgeInterface edge, String property, Object value );

    void removeNodeProperty( NodeInterface node, String property );

    void removeEdgeProperty( EdgeInterface edge, String property );

    void createNodeType( String type, Map<String, Object> extraData,Map<String, Object> modelExtraDate ) throws MetadataException;

    void createEdgeType( String label, String fromType, String toType, Map<String, Object> extraData,Map<String, Object> modelExtraData ) throws MetadataException;

    void modifyNodeType( String type, Map<String, Object> extraData,Map<String, Object> modelExtraData ) throws MetadataException;

    void modifyEdgeType( String label, Map<String, Object> extraData,Map<String, Object> modelExtraData ) throws MetadataException;

    void deleteNodeType( String type ) throws MetadataException;

    void deleteEdgeType( String label, String fromType, String toType ) throws MetadataException;

    /**
     * Takes only a label, unlike the overload that also names the from and to node types.
     */
    void deleteEdgeType( String label ) throws MetadataException;

    void createNodeTypeProperty( String type, String property, String secondPropertyString, PropertyIndexType propertyIndexType ) throws MetadataException;

    String getNodePropertyType( String property );

    void setNodeIndexTypes();

    PropertyIndexType getNodePropertyIndexType( String property );

    void modifyNodeTypeProperty( String type, String property, String secondPropertyString, PropertyIndexType propertyIndexType ) throws MetadataException;

    void deleteNodeTypeProperty( String type, String property ) throws MetadataException;

    void createEdgeTypeProperty( String label, String property, String secondPropertyString ) throws MetadataException;

    void modifyEdgeTypeProperty( String label, String property, String secondPropertyString ) throws MetadataException;

    void deleteEdgeTypeProperty( String label, String property ) throws MetadataException;

    Collection<String> getNodeTypes();

    boolean hasNodeTypeProperty( String type, String property ) throws MetadataException;

    boolean hasEdgeTypeProperty( String label, String property ) throws MetadataException;

    boolean hasEdgeType( String label, String fromType, String toType );

    void setNewSchemaTimestamp(long newSchemaTimestamp, long newSchemaTimestampNanos);

    /**
     * Replaces the whole model in both the cache and the persisted store, outside any transaction.
     */
    void setMetadata( GraphMetadataImpl graphMetadata );

    /**
     * Copies only the counts from the given metadata into the cache and the store.
     */
    void resetCounts( GraphMetadataImpl graphMetadata );
}
