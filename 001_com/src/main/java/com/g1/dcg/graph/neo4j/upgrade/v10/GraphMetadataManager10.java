/*
 * Adapts a NeoMetadataStore10 to the GraphMetadataManager interface and exposes the stored schema
 * and nothing else. The single field is set once by the constructor and read only by
 * getGraphSchema, which passes the call straight to the store. Every other override throws
 * UnsupportedOperationException, including close, the schema-changing methods and the node, edge
 * and transaction callbacks. Callers given this manager may therefore ask only for the schema. No
 * state is kept between calls and no call order applies.
 */
package com.g1.dcg.graph.neo4j.upgrade.v10;

import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.audit.MetadataEventListener;
import com.g1.dcg.graph.event.TransactionListener;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.metadata.impl.GraphSchema;
import com.g1.dcg.graph.metadata.impl.MetadataException;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.Collection;

public class GraphMetadataManager10 implements GraphMetadataManager {

	/**
	 * Source of the schema; it is never reassigned and is not null-checked, so a null store shows
	 * up only as a NullPointerException when getGraphSchema runs.
	 */
	private final NeoMetadataStore10 neoMetadataStore;

	public GraphMetadataManager10(NeoMetadataStore10 neoMetadataStore) {
		super();
		this.neoMetadataStore = neoMetadataStore;
	}

	/**
	 * The metadata, count and listener queries from here to isListening all throw
	 * UnsupportedOperationException; the schema is the only thing this class can read.
	 */
	@Override
	public GraphMetadata getDetailedMetadata(boolean getCounters) {
		throw new UnsupportedOperationException();
	}
	@Override
	public GraphMetadataImpl getGraphMetadata() {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean missingMetadata() {
		throw new UnsupportedOperationException();
	}
	/**
	 * Both timestamp arguments are ignored and the store's current schema is returned, so
	 * getGraphSchema(0, 0) and getGraphSchema(t, n) give the same result.
	 */
	@Override
	public GraphSchema getGraphSchema(long startTimestamp,
			long startTimestampNanos) {
		// This override declares no checked exceptions, so the store's checked MetadataException
		// is wrapped in an unchecked RuntimeException that keeps the original as its cause.
		try {
			return neoMetadataStore.getSchema();
		} catch (MetadataException e) {
			throw new RuntimeException(e);
		}
	}
	@Override
	public GraphCounts getGraphCounts() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Closing is not supported either: any call raises UnsupportedOperationException, so whoever
	 * owns this manager has no release step to run.
	 */
	@Override
	public void close() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * isListening throws rather than returning false, so code that polls the listening state
	 * cannot use this manager.
	 */
	@Override
	public boolean isListening() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Type and property creation, modification, deletion and checking, from here to
	 * checkEdgeTypeProperty, all throw UnsupportedOperationException even though they also declare
	 * MetadataException, so the schema cannot be changed through this class.
	 */
	@Override
	public void createNodeType(NodeIdentifier nodeIdentifier)
			throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void createEdgeType(EdgeIdentifier identifier)
			throws MetadataException {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void modifyNodeType(NodeIdentifier nodeIdentifier)
			throws MetadataException {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void modifyEdgeType(EdgeIdentifier edgeIdentifier)
			throws MetadataException {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void deleteNodeType(String type) throws MetadataException {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void deleteEdgeType(EdgeIdentifier edgeIdentifier)
			throws MetadataException {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void createNodeTypeProperty(String type, String propertyName,
			String valueType, PropertyIndexType propertyIndexType)
			throws MetadataException {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void modifyNodeTypeProperty(String type, String propertyName,
			String valueType, PropertyIndexType propertyIndexType)
			throws MetadataException {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void deleteNodeTypeProperty(String type, String propertyName)
			throws MetadataException {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void createEdgeTypeProperty(String label, String propertyName,
			String valueType) throws MetadataException {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void modifyEdgeTypeProperty(String label, String propertyName,
			String valueType) throws MetadataException {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void deleteEdgeTypeProperty(String label, String propertyName)
			throws MetadataException {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void checkNodeTypeProperty(String type, String propertyName,
			String valueType, PropertyIndexType propertyIndexType)
			throws MetadataException {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void checkEdgeTypeProperty(String label, String propertyName,
			String valueType) throws MetadataException {
		throw new UnsupportedOperationException();
		
	}

	/**
	 * checkDelete and checkEdgeLabel throw as well, rather than reporting a pass or a fail.
	 */
	@Override
	public void checkDelete() {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public boolean checkEdgeLabel(EdgeIdentifier edgeIdentifier)
			throws MetadataException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Type listings, index-type lookups and the schema timestamp and refresh calls all throw,
	 * which leaves getGraphSchema as the only read path.
	 */
	@Override
	public Collection<String> getNodeTypes() {
		throw new UnsupportedOperationException();
	}

	@Override
	public PropertyIndexType getNodePropertyIndexType(String propertyName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNodeIndexTypes() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNewSchemaTimestamp(long timestamp, long timestampNanos) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The bulk metadata setter and both resets throw, so a GraphMetadataImpl can be neither loaded
	 * into nor cleared from this manager.
	 */
	@Override
	public void setMetadataTypes(GraphMetadataImpl metadataImpl)
			throws MetadataException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void resetMetadata(GraphMetadataImpl metadataImpl) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void resetCounts(GraphMetadataImpl metadataImpl) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void refreshSchema() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Registering a MetadataEventListener throws, so no audit events can be raised through this
	 * manager.
	 */
	@Override
	public void setMetadataEventListener(
			MetadataEventListener metadataEventListener) {
		throw new UnsupportedOperationException();
	}

	/**
	 * updateMetadata throws for any collection, even an empty one, so transaction operations
	 * cannot be replayed through it.
	 */
	@Override
	public void updateMetadata(Collection<GraphOperation> txnOperations)
			throws MetadataException {
		throw new UnsupportedOperationException();
	}

	/**
	 * The relationship-label query and the virtual-relationship query both throw; neither a label
	 * array nor null is ever returned.
	 */
	@Override
	public String[] getRelationshipLabelsOrNullIfAllRelationshipsPhysical(
			boolean outGoing, String entityType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isVirtualRelationship(String relationship) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The edge, node and transaction event callbacks, from here to transactionOccurred, each throw
	 * UnsupportedOperationException, so this manager cannot be registered anywhere graph changes
	 * are reported to it.
	 */
	@Override
	public void edgeAdded(EdgeInterface edge) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void edgePropertyAdded(EdgeInterface edge, String key, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void edgePropertyModified(EdgeInterface edge, String key,
			Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void edgePropertyRemoved(EdgeInterface edge, String key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void edgeRemoved(EdgeInterface edge) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void nodeAdded(NodeInterface node) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void nodePropertyAdded(NodeInterface node, String key, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void nodePropertyModified(NodeInterface node, String key,
			Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void nodePropertyRemoved(NodeInterface node, String key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void nodeRemoved(NodeInterface node) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void transactionOccurred(TransactionListener.EventType eventType) {
		throw new UnsupportedOperationException();
	}

}
