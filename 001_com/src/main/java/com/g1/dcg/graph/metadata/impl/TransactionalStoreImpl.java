package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.cache.MetadataCache;
import com.g1.dcg.graph.metadata.changes.MetadataChanges;
import com.g1.dcg.graph.security.GraphSecurity;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.event.ProductEventManager;

import java.util.Collection;
import java.util.Map;

/**
 * Implements the graph metadata store transactional operations.
 */
class TransactionalStoreImpl implements TransactionalStore
{
    /**
     * Holds one transaction per thread. It is null outside a transaction, so most methods below
     * throw NullPointerException if called without transactionStarted.
     */
    private static final ThreadLocal<MetadataTransaction> threadLocalFactory = new ThreadLocal<MetadataTransaction>();

    private final MetadataCache metadataCache;

    private final MetadataStore metadataStore;

    private final GraphSecurity modelSecurity;

    private final ProductEventManager productEventManager;

    private final String graphName;

    TransactionalStoreImpl( Graph graph, EntityCacheFactory cacheFactory, GraphSecurity modelSecurity, ProductEventManager productEventManager ) throws MetadataException
    {
        this.metadataStore = graph.getMetadataStore();
        this.graphName = graph.getName();
        this.metadataCache = new MetadataCache( graphName, cacheFactory );
        // Fills the cache from the persisted schema, so reads work before any transaction begins.
        metadataCache.setGraphMetadata( metadataStore.getSchema() );
        this.modelSecurity = modelSecurity;
        this.productEventManager = productEventManager;
    }

    /**
     * @return the current thread's transaction; <code>null</code> if not within a transaction.
     */
    private static MetadataTransaction instance()
    {
        final MetadataTransaction metadataTransaction = threadLocalFactory.get();
        return metadataTransaction;
    }

    /**
     * @return the cached graph metadata.
     */
    @Override
    public GraphMetadataImpl getGraphMetadata()
    {
        return metadataCache.getGraphMetadata();
    }

    /**
     * @return the cached graph counts.
     */
    @Override
    public GraphCounts getGraphCounts()
    {
        return metadataCache.getGraphCounts();
    }

    /**
     * Prepares a transaction for use.
     */
    @Override
    public void transactionStarted()
    {
        // Replaces any transaction already held by this thread without finishing it.
        threadLocalFactory.set( new MetadataTransaction( metadataCache.startTransaction(), modelSecurity, productEventManager ) );
    }

    @Override
    public void transactionSucceeded()
    {
        instance().setSuccess( true );
    }

    @Override
    public void transactionFailed()
    {
        instance().setFailure( true );
    }

    @Override
    public void transactionBeforeCommit()
    {
        instance().beforeCommit( metadataCache, metadataStore );
    }

    @Override
    public void transactionFinishing()
    {
        // The thread-local is always cleared, even if finish throws, so a failed transaction does
        // not leak into the next one on a pooled thread.
        try
        {
            instance().finish( graphName, metadataCache, metadataStore );
        }
        finally
        {
            threadLocalFactory.remove();
        }
    }

    /**
     * Adds a node to the graph.
     *
     * @param node to add.
     */
    @Override
    public void addNode( NodeInterface node )
    {
        instance().metadataChanges.addNode( node );
    }

    /**
     * Adds an edge to the graph.
     *
     * @param edge to add.
     */
    @Override
    public void addEdge( EdgeInterface edge )
    {
        instance().metadataChanges.addEdge( edge );
    }

    /**
     * Removes a node from the graph.
     *
     * @param node to remove.
     */
    @Override
    public void removeNode( NodeInterface node )
    {
        instance().metadataChanges.removeNode( node );
    }

    /**
     * Removes an edge from the graph.
     *
     * @param edge to remove.
     */
    @Override
    public void removeEdge( EdgeInterface edge )
    {
        instance().metadataChanges.removeEdge( edge );
    }

    /**
     * Adds a node property.
     *
     * @param node     the node to add the property.
     * @param property the name of the property to add.
     * @param value    the value of the node property.
     */
    @Override
    public void addNodeProperty( NodeInterface node, String property, Object value )
    {
        instance().metadataChanges.addNodeProperty( node, property, value );
    }

    /**
     * Adds an edge property.
     *
     * @param edge     the edge to which to add the property.
     * @param property the name of the property to add.
     * @param value    the value of the edge property.
     */
    @Override
    public void addEdgeProperty( EdgeInterface edge, String property, Object value )
    {
        instance().metadataChanges.addEdgeProperty( edge, property, value );
    }

    /**
     * Removes a node property.
     *
     * @param node     the node from which to remove the property.
     * @param property the name of the property to remove.
     */
    @Override
    public void removeNodeProperty( NodeInterface node, String property )
    {
        instance().metadataChanges.removeNodeProperty( node, property );
    }

    /**
     * Removes an edge property.
     *
     * @param edge     the edge from which to remove the property.
     * @param property the name of the property to remove.
     */
    @Override
    public void removeEdgeProperty( EdgeInterface edge, String property )
    {
        instance().metadataChanges.removeEdgeProperty( edge, property );
    }

    @Override
    public void createNodeType( String type, Map<String, Object> extraData,Map<String,Object> modelExtraData ) throws MetadataException {
        MetadataTransaction instance = instance();
        MetadataChanges metadataChanges = instance.metadataChanges;
        metadataChanges.createNodeType( type, extraData, modelExtraData);
    }

    @Override
    public void createEdgeType( String label, String fromType, String toType, Map<String, Object> extraData,Map<String, Object> modelExtraData ) throws MetadataException {
        instance().metadataChanges.createEdgeType( label, fromType, toType, extraData, modelExtraData );
    }

    @Override
    public void modifyNodeType( String type, Map<String, Object> extraData,Map<String, Object> modelExtraData ) throws MetadataException
    {
        instance().metadataChanges.modifyNodeType( type, extraData, modelExtraData );
    }

    @Override
    public void modifyEdgeType( String id, Map<String, Object> newProperties,Map<String, Object> modelExtraData ) throws MetadataException {
        instance().metadataChanges.modifyEdgeType( id, newProperties, modelExtraData );
    }

    @Override
    public void deleteNodeType( String type ) throws MetadataException {
        instance().metadataChanges.deleteNodeType( type );
    }

    @Override
    public void deleteEdgeType( String label, String fromType, String toType ) throws MetadataException {
        instance().metadataChanges.deleteEdgeType( label, fromType, toType );
    }

    @Override
    public void deleteEdgeType( String label ) throws MetadataException {
        instance().metadataChanges.deleteEdgeType( label );
    }

    @Override
    public void createNodeTypeProperty( String type, String property,String valueType,PropertyIndexType indexType ) throws MetadataException {
        instance().metadataChanges.createNodeTypeProperty( type, property, valueType, indexType );
    }

    @Override
    public String getNodePropertyType( String property ){
        // These lookups work without a transaction. They fall back to the shared cache, so
        // uncommitted changes are only visible inside the thread's own transaction.
        final MetadataTransaction instance = instance();

        if ( instance == null )
            return metadataCache.getNodePropertyType( property );

        return instance.metadataChanges.getNodePropertyType( property );
    }

    @Override
    public void setNodeIndexTypes() {
        final MetadataTransaction instance = instance();
        // Unlike the getters above, this needs an active transaction.
        instance.metadataChanges.setNodeIndexTypes();
    }

    @Override
    public PropertyIndexType getNodePropertyIndexType( String property )
    {
        final MetadataTransaction instance = instance();

        if ( instance == null )
            return metadataCache.getNodePropertyIndexType( property );

        return instance.metadataChanges.getNodePropertyIndexType( property );
    }

    @Override
    public void modifyNodeTypeProperty( String type,String property,String valueType,PropertyIndexType indexType ) throws MetadataException {
        instance().metadataChanges.modifyNodeProperty( type, property, valueType, indexType );
    }

    @Override
    public void deleteNodeTypeProperty( String type, String property ) throws MetadataException {
        instance().metadataChanges.deleteNodeTypeProperty( type, property );
    }

    @Override
    public void createEdgeTypeProperty( String label,String property,String valueType ) throws MetadataException {
        instance().metadataChanges.createEdgeTypeProperty( label, property, valueType );
    }

    @Override
    public void modifyEdgeTypeProperty( String label,String property,String valueType ) throws MetadataException {
        instance().metadataChanges.modifyEdgeProperty( label,property,valueType );
    }

    @Override
    public void deleteEdgeTypeProperty( String type, String property ) throws MetadataException {
        instance().metadataChanges.deleteEdgeTypeProperty( type, property );
    }

    @Override
    public Collection<String> getNodeTypes() {
        // Needs an active transaction. There is no fallback to the cache here.
        return instance().metadataChanges.getNodeTypes();
    }

    @Override
    public boolean hasNodeTypeProperty( String type, String property ) throws MetadataException {
        return instance().metadataChanges.hasNodeTypeProperty( type, property );
    }

    @Override
    public boolean hasEdgeTypeProperty( String label, String property ) throws MetadataException {
        return instance().metadataChanges.hasEdgeTypeProperty( label, property );
    }

    @Override
    public boolean hasEdgeType( String label, String fromType, String toType ) {
        return instance().metadataChanges.hasEdgeType( label, fromType, toType );
    }

    @Override
    public void setNewSchemaTimestamp(long newSchemaTimestamp, long newSchemaTimestampNanos) {
        instance().metadataChanges.setNewSchemaTimestamp(newSchemaTimestamp, newSchemaTimestampNanos );
    }

    /**
     * Sets the cache and store model instance.
     *
     * @param graphMetadata the new instance to set.
     */
    @Override
    public void setMetadata( GraphMetadataImpl graphMetadata )
    {
        // The cache is updated before the store, and the store receives the same instance.
        metadataCache.setGraphMetadata( graphMetadata );
        metadataStore.reset( graphMetadata, true, false );
    }

    /**
     * Resets the counts in the cache and store.
     *
     * @param graphMetadata the graphMetadata from which to copy the counts.
     */
    @Override
    public void resetCounts( GraphMetadataImpl graphMetadata )
    {
        // Only the counts are copied into the cache and store. The schema is left as it is.
        metadataCache.setCounts( graphMetadata );
        metadataStore.resetCounts( graphMetadata );
    }
}
