/*
 * Keeps the metadata of one named graph (node types, edge labels, their properties and counts) in
 * step with that graph. When a graph is given, it registers for the graph's node, edge, property
 * and transaction events and forwards each one to a transactional store that holds the live
 * metadata. A serialized store, locked at start, holds the persisted copy and receives the live
 * metadata on close. Schema changes arrive as single calls or as a batch of operations; each
 * passes a security check, is applied to the transactional store and is then reported to an
 * optional audit listener.
 */
package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.audit.MetadataEvent;
import com.g1.dcg.graph.audit.MetadataEventFactory;
import com.g1.dcg.graph.audit.MetadataEventListener;
import com.g1.dcg.graph.event.GraphEventManager;
import com.g1.dcg.graph.event.TransactionListener;
import com.g1.dcg.graph.metadata.EdgeLabel;
import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.metadata.GraphProperty;
import com.g1.dcg.graph.metadata.NodeType;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.TypedGraphProperty;
import com.g1.dcg.graph.neo4j.util.IndexProvider;
import com.g1.dcg.graph.neo4j.util.RecreateIndexes;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphElementIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.ModifyOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperation;
import com.g1.dcg.graph.operations.PropertyOperations;
import com.g1.dcg.graph.operations.RemoveOperation;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.GraphSecurityChecker;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.event.ProductEventManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * {@link GraphMetadata}: methods to access metadata during updates new graph
 */

class GraphMetadataManagerImpl implements GraphMetadataManager {
	/**
	 * Passed only to the transactional store; the schema-change methods in this class check
	 * modelMetadataSecurity instead.
	 */
	private GraphSecurity modelSecurity = null;
	private GraphSecurity modelMetadataSecurity = null;
	/**
	 * Stays null when no graph was given. Schema reads then fall back to the serialized store, but
	 * the schema-change and event methods dereference it directly.
	 */
	private TransactionalStore transactionalStore;
	private final String graphName;
	private Graph graph = null;
	/**
	 * Becomes true only after listeners are registered on a real graph, and false again when
	 * removeGraphListeners unregisters them.
	 */
	private boolean isListening = false;
	private final EntityCacheFactory entityCacheFactory;
    private final ProductEventManager productEventManager;
	/**
	 * Built for every manager, even one without a graph, so missingMetadata, getGraphSchema and
	 * close can always reach it.
	 */
	private SerializedStore serializedStore;
	/**
	 * Holds the schema snapshot taken by refreshSchema; getGraphSchema(long, long) compares
	 * requested times against its start time.
	 */
	private final SchemaContainer schemaContainer = new SchemaContainer();

	/**
	 * Optional; while null, audit events are still built by the factory but then dropped.
	 */
	private MetadataEventListener metadataEventListener = null;
	private final MetadataEventFactory metadataEventFactory;

    GraphMetadataManagerImpl(String graphName, File path,
                             Graph graph, GraphSecurity modelSecurity, GraphSecurity modelMetadataSecurity,
                             EntityCacheFactory entityCacheFactory, ProductEventManager productEventManager)
			throws MetadataException
	{
		this.graphName = graphName;
		this.modelSecurity = modelSecurity;
		this.modelMetadataSecurity = modelMetadataSecurity;
		this.entityCacheFactory = entityCacheFactory;
		this.productEventManager = productEventManager;
		
		// setGraph builds the stores before addListeners registers this manager, so forwarded
		// graph events find a transactional store in place.
		setGraph(graph, path);
		addListeners();
		metadataEventFactory = new MetadataEventFactory(graphName);
	}

	/**
	 * Set the detailedGraph to be walked. Use the file passed in to locate the correct metadata
	 * @param graph
	 * @param path
	 * @throws MetadataException
	 */
	private void setGraph(Graph graph, File path) throws MetadataException {
		this.graph = graph;
		// The serialized store is created whether or not a graph is given; only the steps below
		// depend on the graph.
		serializedStore = new SerializedStore(path, graphName);
		if(null != graph) {
			GraphCounterManager counterManager = graph.getCounterManager();
			if (null != counterManager) {
				// Shares the serialized store with the graph's counter manager under this graph's
				// name.
				counterManager.setSerializedStore(graphName, serializedStore);
			}
			transactionalStore = new TransactionalStoreImpl(graph, entityCacheFactory, modelSecurity, productEventManager);
			// Locks the serialized store once the live store exists; close later calls
			// serializedStore.close.
			serializedStore.lock();
			// Must follow the transactional store's creation so the snapshot is read from the live
			// metadata rather than from the serialized copy.
			refreshSchema();
		}
	}

	/**
	 * Registers this metadata manager as listener for the events happening to the graph.
	 */
	private void addListeners() {
		// Without a graph nothing is registered and isListening stays false.
		if(null != graph) {
			GraphEventManager graphEventManager = graph.getGraphEventManager();
			graphEventManager.addNodeAddedListener(this);
			graphEventManager.addEdgeAddedListener(this);
			graphEventManager.addNodeRemovedListener(this);
			graphEventManager.addEdgeRemovedListener(this);
			graphEventManager.addNodePropertyAddedListener(this);
			graphEventManager.addEdgePropertyAddedListener(this);
			graphEventManager.addNodePropertyModifiedListener(this);
			graphEventManager.addEdgePropertyModifiedListener(this);
			graphEventManager.addNodePropertyRemovedListener(this);
			graphEventManager.addEdgePropertyRemovedListener(this);
			// The transaction listener lets the transactional store follow start, success,
			// failure, before-commit and finish, see transactionOccurred.
			graphEventManager.addTransactionListener(this);
			isListening = true;
		}
	}

	/**
	 * Mirror of addListeners, one remove call per add call; close calls it before closing the
	 * graph.
	 */
	private void removeGraphListeners() {
		if(null != graph) {
			GraphEventManager graphEventManager = graph.getGraphEventManager();
			graphEventManager.removeNodeAddedListener(this);
			graphEventManager.removeEdgeAddedListener(this);
			graphEventManager.removeNodeRemovedListener(this);
			graphEventManager.removeEdgeRemovedListener(this);
			graphEventManager.removeNodePropertyAddedListener(this);
			graphEventManager.removeEdgePropertyAddedListener(this);
			graphEventManager.removeNodePropertyModifiedListener(this);
			graphEventManager.removeEdgePropertyModifiedListener(this);
			graphEventManager.removeNodePropertyRemovedListener(this);
			graphEventManager.removeEdgePropertyRemovedListener(this);
			graphEventManager.removeTransactionListener(this);
			isListening = false;
		}
	}
	
	// ---------------------------------------------------------------------------------
	// getGraphMetadata
	// ---------------------------------------------------------------------------------
	@Override
	public GraphMetadata getDetailedMetadata(boolean getCounters) {
		// Counters are pushed into the schema object first only when requested and a counter
		// manager exists; both branches then build the detailed view from that same object.
		GraphMetadataImpl metadata = getGraphSchema();
		if (null != graph && getCounters) {
			GraphCounterManager countManager = graph.getCounterManager();
			if (null != countManager) {
			    countManager.updateCounters(graphName, metadata);
			}
			return metadata.getDetailedMetadata();
		} else {
			return metadata.getDetailedMetadata();
		}
	}

	@Override
	public GraphMetadataImpl getGraphMetadata() {
		// Same schema object as getGraphSchema; the database counters are refreshed on it before
		// it is returned.
		GraphMetadataImpl metadata = getGraphSchema();
		if (null != graph) {
			GraphCounterManager countManager = graph.getCounterManager();
			if (null != countManager) {
			    countManager.updateDatabaseCounters(graphName, metadata);
			}
		}
		return metadata;
	}
	
	@Override
	public GraphCounts getGraphCounts() {
		GraphMetadataImpl metadata = getGraphSchema();
		// Counts start from the schema's own node and edge totals and graph name.
		GraphCounts counts = new GraphCounts();
		counts.setGraphName(metadata.getGraphName());
		counts.setEdgeCount(metadata.getEdgeCount());
		counts.setNodeCount(metadata.getNodeCount());
		if (null != graph) {
			GraphCounterManager countManager = graph.getCounterManager();
			if (null != countManager) {
			    // When a counter manager exists, its result replaces the default counts object
			    // outright.
			    counts =  countManager.getCounters(graphName, metadata);
			}
		}
		return counts;
	}


	@Override
	public boolean missingMetadata() {
		return serializedStore.missingMetadata();
	}

	// GRAPH METADATA ACCESS
	@Override
	public GraphMetadataImpl getGraphSchema() {
		// The live transactional metadata is preferred; the serialized copy is read only when no
		// graph was given.
		return (null == transactionalStore) ? serializedStore.getGraphMetadata() : transactionalStore.getGraphMetadata();
	}

	@Override
	public GraphSchema getGraphSchema(long startTimestamp, long startTimestampNanos){
		// Requires a snapshot to be present, which setGraph provides through refreshSchema.
		// Example: snapshot at (100 s, 500 ns), request (100, 400), so the snapshot is newer and
		// the schema is loaded from a store for that time; request (100, 500) is not newer and
		// returns the snapshot.
		long schemaStartTimestamp = schemaContainer.getStartTimestamp();
		long schemaStartTimestampNanos = schemaContainer.getStartTimestampNanos();
		if((schemaStartTimestamp > startTimestamp) ||
				((schemaStartTimestamp == startTimestamp) && schemaStartTimestampNanos > startTimestampNanos)) {
			final MetadataStore metadataStore;
			// Long.MAX_VALUE with zero nanos asks for the current metadata store rather than one
			// pinned to a point in time.
			if(startTimestamp == Long.MAX_VALUE && startTimestampNanos == 0) {
				metadataStore = graph.getMetadataStore();
			} else {
				metadataStore = graph.getMetadataStore(startTimestamp, startTimestampNanos);
			}
			try {
				return metadataStore.getSchema();
			} catch (MetadataException e) {
				// The checked MetadataException is wrapped unchecked because this method declares
				// none.
				throw new RuntimeException(e);
			}
		} else {
			// The snapshot started at or before the requested time, so it answers the request.
			return schemaContainer.getGraphSchema();
		}
	}

	@Override
	public void close() {
		// Order matters: metadata is saved into the serialized store before that store is closed,
		// and listeners are removed before the graph is closed. Nulling graph makes later counter
		// and listener steps skip.
		save();
		serializedStore.close();
		removeGraphListeners();
		if (null != graph) {
			graph.closeGraph(graphName);
		}
		graph = null;
	}
	
	@Override
	public boolean isListening() {
		// Reflects the last addListeners or removeGraphListeners call that found a graph.
		return isListening;
	}

	// ---------------------------------------------------------------------------------
	// Node Types
	// ---------------------------------------------------------------------------------
	@Override
	public void createNodeType(NodeIdentifier nodeIdentifier) throws MetadataException {
		// Public entry point, checked against the metadata security; updateMetadata uses the
		// private overload with a caching checker instead.
		createNodeType(nodeIdentifier, modelMetadataSecurity);
	}

	/**
	 * The audit event is dispatched only after the check and the store call succeed; a failure in
	 * either throws before any event is sent.
	 */
	private void createNodeType(NodeIdentifier nodeIdentifier, GraphSecurityChecker graphSecurity) throws MetadataException {
        String type = nodeIdentifier.id;
    	graphSecurity.checkCreate(graphName);
    	transactionalStore.createNodeType(type, nodeIdentifier.extraData, nodeIdentifier.properties);
    	dispatchMetadataChangeAuditEvent(metadataEventFactory.newCreateEntityEvent(type));
	}
	
	@Override
	public void modifyNodeType(NodeIdentifier nodeIdentifier) throws MetadataException {
		// Modifying needs write permission and always uses modelMetadataSecurity, including when
		// called from updateMetadata.
		modelMetadataSecurity.checkWrite(graphName);
		transactionalStore.modifyNodeType(nodeIdentifier.id, nodeIdentifier.extraData, nodeIdentifier.properties);
		dispatchMetadataChangeAuditEvent(metadataEventFactory.newUpdateEntityEvent(nodeIdentifier.id));
	}

	@Override
	public void deleteNodeType(String type) throws MetadataException {
		// Deletions go through checkDelete, so delete permission on the metadata security is
		// required.
		checkDelete();
		transactionalStore.deleteNodeType(type);
		dispatchMetadataChangeAuditEvent(metadataEventFactory.newDeleteEntityEvent(type));
	}
	
	// ---------------------------------------------------------------------------------
	// Edge Types
	// ---------------------------------------------------------------------------------
	@Override
	public void createEdgeType(EdgeIdentifier edgeIdentifier) throws MetadataException {
		createEdgeType(edgeIdentifier, modelMetadataSecurity);
	}
	
	/**
	 * The source and target identifiers must be non-null because their ids are read here; the
	 * label names the edge type in the audit event.
	 */
	private void createEdgeType(EdgeIdentifier edgeIdentifier, GraphSecurityChecker graphSecurity) throws MetadataException {
        String label = edgeIdentifier.id;
        String subjectType = edgeIdentifier.source.id;
        String objectType = edgeIdentifier.target.id;
		graphSecurity.checkCreate(graphName);
		Map<String, Object> extraData = edgeIdentifier.extraData;
		transactionalStore.createEdgeType(label, subjectType, objectType, extraData, edgeIdentifier.properties);
		dispatchMetadataChangeAuditEvent(metadataEventFactory.newCreateRelationshipEvent(label));
	}
	
	@Override
	public void modifyEdgeType(EdgeIdentifier edgeIdentifier) throws MetadataException {
	    modelMetadataSecurity.checkWrite(graphName);
		transactionalStore.modifyEdgeType(edgeIdentifier.id, edgeIdentifier.extraData, edgeIdentifier.properties);
		dispatchMetadataChangeAuditEvent(metadataEventFactory.newUpdateRelationshipEvent(edgeIdentifier.id));
	}
	
	@Override
	public void deleteEdgeType(EdgeIdentifier edgeIdentifier) throws MetadataException {
		// Passes the label and both endpoint ids to the private delete, which performs the
		// permission check.
		this.deleteEdgeType(edgeIdentifier.id, edgeIdentifier.source.id, edgeIdentifier.target.id);
	}
	
	// ---------------------------------------------------------------------------------
	// Node Properties
	// ---------------------------------------------------------------------------------

	@Override
	public void createNodeTypeProperty(String type, String propertyName, String valueType, PropertyIndexType indexType) throws MetadataException {
	    // Uses the default metadata security; updateMetadata calls the overload below with its
	    // caching checker.
	    createNodeTypeProperty(type, propertyName, valueType, indexType, modelMetadataSecurity);
	}
	public void createNodeTypeProperty(String type, String propertyName, String valueType, PropertyIndexType indexType,
                                       GraphSecurityChecker graphSecurity) throws MetadataException {
		graphSecurity.checkCreate(graphName);
		// The index type is stored with the property, and the audit event records it alongside the
		// value type.
		transactionalStore.createNodeTypeProperty(type, propertyName, valueType, indexType);
		dispatchMetadataChangeAuditEvent(metadataEventFactory.newEntityCreatePropertyEvent(type, propertyName, valueType, indexType));
	}
	
	@Override
	public void modifyNodeTypeProperty(String type, String propertyName, String valueType, PropertyIndexType indexType) throws MetadataException {
		modelMetadataSecurity.checkWrite(graphName);
		transactionalStore.modifyNodeTypeProperty(type, propertyName, valueType, indexType);
		dispatchMetadataChangeAuditEvent(metadataEventFactory.newEntityUpdatePropertyEvent(propertyName, valueType, indexType));
	}

	@Override
	public void deleteNodeTypeProperty(String type, String propertyName) throws MetadataException {
		checkDelete();
		transactionalStore.deleteNodeTypeProperty(type, propertyName);
		dispatchMetadataChangeAuditEvent(metadataEventFactory.newEntityDeletePropertyEvent(type, propertyName));
	}
	
	// ---------------------------------------------------------------------------------
	// Edge Properties
	// ---------------------------------------------------------------------------------

	@Override
	public void createEdgeTypeProperty(String label, String propertyName, String valueType) throws MetadataException {
        createEdgeTypeProperty(label, propertyName, valueType, modelMetadataSecurity);
	}
	
	private void createEdgeTypeProperty(String label, String propertyName, String valueType,
                                        GraphSecurityChecker graphSecurity) throws MetadataException {
		graphSecurity.checkCreate(graphName);
		transactionalStore.createEdgeTypeProperty(label, propertyName, valueType);
		dispatchMetadataChangeAuditEvent(metadataEventFactory.newRelationshipCreatePropertyEvent(label, propertyName, valueType));
	}
	
	@Override
	public void modifyEdgeTypeProperty(String label, String propertyName, String valueType) throws MetadataException {
		modelMetadataSecurity.checkWrite(graphName);
		transactionalStore.modifyEdgeTypeProperty(label, propertyName, valueType);
		dispatchMetadataChangeAuditEvent(metadataEventFactory.newRelationshipUpdatePropertyEvent(propertyName, valueType));
	}
	
	@Override
	public void deleteEdgeTypeProperty(String label, String propertyName) throws MetadataException {
		checkDelete();
		transactionalStore.deleteEdgeTypeProperty(label, propertyName);
		dispatchMetadataChangeAuditEvent(metadataEventFactory.newRelationshipDeletePropertyEvent(label, propertyName));
	}
	
	/**
	 * Creates the node type property if it does not exist yet.
	 * 
	 * @param type
	 * @param propertyName
	 * @param valueType
	 * @param propertyIndexType
	 * @throws MetadataException
	 */
	@Override
	public void checkNodeTypeProperty(String type, String propertyName, String valueType, PropertyIndexType propertyIndexType) throws MetadataException {
		// Goes through the public create method, so the default metadata security check applies.
		if (!transactionalStore.hasNodeTypeProperty(type, propertyName)) {
			createNodeTypeProperty(type, propertyName, valueType, propertyIndexType);
		}
	}
	
	/**
	 * Creates the edge type property if it does not exist yet.
	 * 
	 * @param label
	 * @param propertyName
	 * @param valueType
	 * @throws MetadataException
	 */
	@Override
	public void checkEdgeTypeProperty(String label, String propertyName, String valueType) throws MetadataException {
		// Existence is tested per label; the create call uses the default metadata security.
		if (!transactionalStore.hasEdgeTypeProperty(label, propertyName)) {
			createEdgeTypeProperty(label, propertyName, valueType);
		}
		return;
	}
	
	// ---------------------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------------------
	
	@Override
	public void checkDelete() {
		modelMetadataSecurity.checkDelete(graphName);
	}

	/**
	 * 
	 * @param edgeIdentifier
	 * @return true if created
	 * @throws MetadataException 
	 */
	@Override
	public boolean checkEdgeLabel(EdgeIdentifier edgeIdentifier) throws MetadataException {
		
		// Existence is tested for the exact label, source type and target type, so a label known
		// only between other types counts as missing and gets created.
		if (!transactionalStore.hasEdgeType(edgeIdentifier.id, edgeIdentifier.source.id, edgeIdentifier.target.id)) {
			createEdgeType(edgeIdentifier);
			return true;
		}
		return false;
	}
	
	// ---------------------------------------------------------------------------------
	// updateGraphMetadata
	// ---------------------------------------------------------------------------------
	
	/**
	 * Get all Node Types for the graph
	 */
	@Override
	public Collection<String> getNodeTypes() {
		return transactionalStore.getNodeTypes();
	}

	@Override
	public String getNodePropertyType(String propertyName) {
		return transactionalStore.getNodePropertyType(propertyName);
	}

	@Override
	public PropertyIndexType getNodePropertyIndexType(String propertyName) {
//		just return defaults for stp fields to avoid master tables walk
		if (propertyName.startsWith("_stp_")) {
			switch (propertyName) {
				case "_stp_id":
				case "_stp_type":
				case "_stp_label":
					return PropertyIndexType.EXACT;
				default:
					return PropertyIndexType.NONE;
			}
		} else {
			return transactionalStore.getNodePropertyIndexType(propertyName);
		}
	}


	@Override
	public void setNodeIndexTypes() {
		// Delegates to the transactional store, which holds the live index settings.
		transactionalStore.setNodeIndexTypes();
	}

	@Override
	public void setNewSchemaTimestamp(long timestamp, long timestampNanos) {
		// Delegates to the transactional store; the cached snapshot here changes only when
		// refreshSchema runs.
		transactionalStore.setNewSchemaTimestamp(timestamp, timestampNanos);
	}

	/**
	 * Sets any new metadata passed in <code>metadataImpl</code>.
	 * 
	 * @param metadataImpl
	 * @throws MetadataException
	 */
	@Override
	public void setMetadataTypes(GraphMetadataImpl metadataImpl) throws MetadataException {
		// Adds only what the current schema lacks and never removes or modifies anything. Each
		// create call below runs its own permission check and audit event.
		GraphMetadataImpl oldMetadata = getGraphSchema();
		
		for (NodeTypeImpl newNodeType : metadataImpl.getNodeTypes().values()) {

			String type = newNodeType.getType();
			NodeTypeImpl oldNodeType = null;
			

			// The current schema is looked up by type name; a missing type is created first so its
			// properties can be attached afterwards.
			oldNodeType = oldMetadata.getNodeTypes().get(type);
			if (null == oldNodeType) {
				NodeIdentifier nodeIdentifier = new NodeIdentifier(type, newNodeType.getExtraData());
				// Virtual settings of a new virtual node type travel as identifier properties, the
				// same way extractVirtualProperties passes them to createNodeType.
				if (newNodeType instanceof VirtualNodeTypeImpl && ((VirtualNodeTypeImpl) newNodeType).getVirtualSettings() != null) {
					for (GraphVirtualPropertyImpl property : ((VirtualNodeTypeImpl) newNodeType).getVirtualSettings().values()) {
						nodeIdentifier.properties.put(property.getName(), property.value);
					}
				}
				createNodeType(nodeIdentifier);
			}
			for (GraphPropertyImpl property : newNodeType.getProperties().values()) {
				String propertyName = property.getName();

				// A property is created when the type is new or the current type lacks it;
				// properties already present keep their current value and index types.
				if (  null == oldNodeType
					|| !oldNodeType.getProperties().containsKey(propertyName)) {
					
					// The value and index types come from the incoming metadata's global node
					// property table, falling back to the current schema's non-null entry when the
					// incoming one is absent or null.
					TypedGraphPropertyImpl typedGraphProperty = metadataImpl.getNodeProperties().get(propertyName);
					
					if (null == typedGraphProperty) { //not there or null
						typedGraphProperty = oldMetadata.getNonNullNodeProperty(propertyName);
					}
					
					createNodeTypeProperty(type, propertyName, typedGraphProperty.getType(), typedGraphProperty.getIndexType());
				}
			}
		}
		
		for (EdgeLabelImpl newEdgeLabel : metadataImpl.getEdgeLabels().values()) {

			String label = newEdgeLabel.getLabel();
			// Edge types are keyed by label, source type and target type, so each source-to-target
			// pair is checked on its own.
			EdgeLabelImpl oldEdgeLabel = oldMetadata.getEdgeLabels().get(label);
			
			for (Map.Entry<String, ToNodesImpl> toNodesEntry : newEdgeLabel.getToNodesMap().entrySet()) {
				String sourceType = toNodesEntry.getKey();
				NodeIdentifier sourceIdentifier = new NodeIdentifier(sourceType);
				// A null here means no pair under this label starts at this source type yet.
				ToNodesImpl oldToNodes = (null == oldEdgeLabel)
					? null
					: oldEdgeLabel.getToNodesMap().get(sourceType);
				
				for (String targetType : toNodesEntry.getValue().getCountMap().keySet()) {

					// Example: incoming label "owns" with Person to {Car, House}, current schema
					// with Person to {Car}; only Person-owns-House is created.
					if (	null == oldToNodes 
						|| 	!oldToNodes.getCountMap().containsKey(targetType)) {
						NodeIdentifier targetIdentifier = new NodeIdentifier(targetType);
						EdgeIdentifier edgeIdentifier = new EdgeIdentifier(label, sourceIdentifier, targetIdentifier, newEdgeLabel.getExtraData());
						// Virtual edge settings are copied into the identifier properties before
						// the edge type is created.
						if (newEdgeLabel instanceof VirtualEdgeLabelImpl) {
							for (GraphVirtualPropertyImpl property : ((VirtualEdgeLabelImpl) newEdgeLabel).virtualSettings.values()) {
								edgeIdentifier.properties.put(property.getName(), property.value);
							}
						}
						createEdgeType(edgeIdentifier);
					}
				}
			}
			
			for (GraphPropertyImpl property : newEdgeLabel.getProperties().values()) {
				String propertyName = property.getName();

				// Edge properties are checked per label, not per source-target pair.
				if (  null == oldEdgeLabel
					|| !oldEdgeLabel.getProperties().containsKey(propertyName)) {

					TypedGraphPropertyImpl typedGraphProperty = metadataImpl.getEdgeProperties().get(propertyName);
					
					if (null == typedGraphProperty) { //not there or null
						typedGraphProperty = oldMetadata.getNonNullEdgeProperty(propertyName);
					}

					// Only the value type is passed, since the edge property create methods take
					// no index type.
					createEdgeTypeProperty(label, propertyName, typedGraphProperty.getType());
				}
			}
		}
	}

	@Override
	public void resetMetadata(GraphMetadataImpl metadataImpl) {
		// Replaces the live metadata wholesale, with no security check or audit event; the cached
		// snapshot changes only on a later refreshSchema.
		transactionalStore.setMetadata(metadataImpl);
	}

	@Override
	public void resetCounts(GraphMetadataImpl metadataImpl) {
		// Delegates count resets to the transactional store, with no security check.
		transactionalStore.resetCounts(metadataImpl);
	}

	@Override
	public void refreshSchema() {
		// Same source choice as getGraphSchema(): live metadata when present, otherwise the
		// serialized copy.
		final GraphSchema metadata = (null == transactionalStore) ? serializedStore.getGraphMetadata() : transactionalStore.getGraphMetadata();
		schemaContainer.setGraphSchema(metadata);
	}

	@Override
	public void setMetadataEventListener(MetadataEventListener metadataEventListener){
		this.metadataEventListener = metadataEventListener;
	}

	/**
	 * The volatile field makes a snapshot set on one thread visible to readers on others. The
	 * timestamp getters dereference the held schema, so they need a snapshot to be present.
	 */
	private static class SchemaContainer {
		private volatile GraphSchema graphSchema = null;

		GraphSchema getGraphSchema() {
			return graphSchema;
		}

		void setGraphSchema(GraphSchema graphSchema) {
			this.graphSchema = graphSchema;
		}

		public long getStartTimestamp() {
			return graphSchema.getStartTimeStamp();
		}

		public long getStartTimestampNanos() {
			return graphSchema.getStartTimeStampNanos();
		}
	}

	// ---------------------------------------------------------------------------------
	// Handles Persisting Metadata
	// ---------------------------------------------------------------------------------

	private void save() {
		// Only the live metadata is persisted; without a transactional store there is nothing
		// newer than the serialized copy.
		if (null != transactionalStore) {
			GraphMetadataImpl metadata = transactionalStore.getGraphMetadata();
			if (null != graph) {
				GraphCounterManager countManager = graph.getCounterManager();
				if (null != countManager) {
				    // Counters are pushed into the metadata before it is handed to the serialized
				    // store.
				    countManager.updateCashedCounters(graphName, metadata);
				}
			}
			serializedStore.setGraphMetadata(metadata);
		}
	}
	
	// ---------------------------------------------------------------------------------
	// TransactionListener
	// ---------------------------------------------------------------------------------

	@Override
	public void transactionOccurred(TransactionListener.EventType eventType) {
		// Each graph transaction phase maps to one transactional store call; any other event type
		// throws.
		switch (eventType) {
			case START:
				transactionalStore.transactionStarted();
				break;
			case SUCCESS:
				transactionalStore.transactionSucceeded();
				break;
			case FAILURE:
				transactionalStore.transactionFailed();
                break;
			case BEFORE_COMMIT:
				transactionalStore.transactionBeforeCommit();
				break;
            case FINISH:
                transactionalStore.transactionFinishing();
                break;
            default:
				throw new UnsupportedOperationException("Unsupported event type: " + eventType);
		}
	}


	// ---------------------------------------------------------------------------------
	// EdgeListener
	// ---------------------------------------------------------------------------------

	@Override
	public void nodeAdded(NodeInterface node) {
		// Each graph event is forwarded to the transactional store as it happens, inside the
		// graph's transaction.
		transactionalStore.addNode(node);

	}

	@Override
	public void edgeAdded(EdgeInterface edge) {
		transactionalStore.addEdge(edge);
	}

	@Override
	public void nodeRemoved(NodeInterface node) {
		transactionalStore.removeNode(node);
	}

	@Override
	public void edgeRemoved(EdgeInterface edge) {
		transactionalStore.removeEdge(edge);	
	}

	@Override
	public void nodePropertyAdded(NodeInterface node, String property, Object value) {
		transactionalStore.addNodeProperty(node, property, value);
	}

	@Override
	public void edgePropertyAdded(EdgeInterface edge, String property, Object value) {
		transactionalStore.addEdgeProperty(edge, property, value);
	}
	
	@Override
	public void nodePropertyModified(NodeInterface node, String property, Object value) {
		// A modification is applied as a removal followed by an addition, in that order, so the
		// store drops the old value before it records the new one.
		nodePropertyRemoved(node, property);
		nodePropertyAdded(node, property, value);
	}

	@Override
	public void edgePropertyModified(EdgeInterface edge, String property, Object value) {
		// Same remove-then-add order as for nodes.
		edgePropertyRemoved(edge, property);
		edgePropertyAdded(edge, property, value);
	}

	@Override
	public void nodePropertyRemoved(NodeInterface node, String property) {
		transactionalStore.removeNodeProperty(node, property);	
	}

	@Override
	public void edgePropertyRemoved(EdgeInterface edge, String property) {
		transactionalStore.removeEdgeProperty(edge, property);	
	}

	@Override
	public String[] getRelationshipLabelsOrNullIfAllRelationshipsPhysical(boolean outGoing, String entityType){
		// With Long.MAX_VALUE and zero nanos the snapshot is never newer than the request unless
		// it also starts at Long.MAX_VALUE with nonzero nanos, so the cached snapshot normally
		// answers.
		final GraphSchema graphSchema = getGraphSchema(Long.MAX_VALUE, 0);
		return graphSchema.getRelationshipLabelsOrNullIfAllRelationshipsPhysical(outGoing, entityType);
	}

	@Override
	public boolean isVirtualEntity(String entityType)	{
		final GraphSchema graphSchema = getGraphSchema(Long.MAX_VALUE, 0);
		return graphSchema.isVirtualEntity(entityType);
	}

	@Override
	public boolean isVirtualRelationship(String relationshipName)	{
		final GraphSchema graphSchema = getGraphSchema(Long.MAX_VALUE, 0);
		return graphSchema.isVirtualRelationship(relationshipName);
	}

	// ---------------------------------------------------------------------------------
	// Private Helpers to Override Permissions
	// ---------------------------------------------------------------------------------
	
	private void deleteEdgeType(String label, String fromNodeType, String toNodeType) throws MetadataException {
		// Requires delete permission; the audit event names only the label, not the endpoint
		// types.
		checkDelete();
		transactionalStore.deleteEdgeType(label, fromNodeType, toNodeType);
		dispatchMetadataChangeAuditEvent(metadataEventFactory.newDeleteRelationshipEvent(label));
	}

	private void dispatchMetadataChangeAuditEvent(MetadataEvent metadataEvent){
		// Events are dispatched synchronously on the calling thread.
		if(null != metadataEventListener){
			metadataEventListener.metadataChangeEvent(metadataEvent);
		}
	}

	/**
	 * Normalizes a batch before updateMetadata runs it. Operations are grouped per element key;
	 * "_stp_virtual" property operations are folded into the identifier properties of the
	 * element's type operation, and the remaining property operations are gathered into one
	 * PropertyOperations per element. Input operations are changed in place.
	 */
	private List<GraphOperation> extractVirtualProperties(Collection<GraphOperation> metadataOperationList)
			throws MetadataException {

		List<GraphOperation> newMetadataOperationList = new ArrayList<>();
		Map<String, GraphOperation> lastMetadataOperationMap = new HashMap<>();
		
		for (GraphOperation operation : metadataOperationList) {

			// Ensures a properties map so later puts and clears never meet null.
			if (operation.graphElementIdentifier.properties == null) {
				operation.graphElementIdentifier.properties = new HashMap<String, Object>();
			}

			boolean isNode = false;
			String elementId;

			if (operation.graphElementIdentifier instanceof NodeIdentifier) {
				isNode = true;
				elementId = operation.graphElementIdentifier.id;
			} else if (operation.graphElementIdentifier instanceof EdgeIdentifier) {
				EdgeIdentifier edgeIdentifier = (EdgeIdentifier) operation.graphElementIdentifier;
				// Edges are keyed by endpoints and label, e.g. "Person->owns->Car", or
				// "<null>->owns-><null>" when the endpoints are null.
				elementId = asString(edgeIdentifier.source) + "->" + operation.graphElementIdentifier.id + "->" + asString(edgeIdentifier.target);
				
			} else {
				throw new IllegalArgumentException("Unsupported GraphElementIdentifier type: " + operation.graphElementIdentifier.getClass().getName());
			}
			
			if (operation instanceof PropertyOperations) {
				GraphOperation graphOperation = null;
				String indexProviderFromConfig = null;
				IndexProvider indexProviderFromModelSchema = null;
				boolean isMixedIndexes = false;
				
				try {
					// Mixed indexes means the index provider found in the graph differs from the
					// configured default schema provider. Any failure while reading either one
					// leaves isMixedIndexes false.
					indexProviderFromModelSchema = RecreateIndexes.getIndexProvider(graph.getNeoGraphInterface());
					indexProviderFromConfig = graph.getConfiguration().getProperties().getProperty("dbms.index.default_schema_provider");
					isMixedIndexes = !indexProviderFromModelSchema.toString().equals(indexProviderFromConfig);
				} catch (Exception unused) {
					// no configuration - assume no mixed
				}
				
				// Continues the element's pending property group when one exists; an AddOperation
				// for the element clears it, see below.
				PropertyOperations newPropertyOperations = (PropertyOperations) lastMetadataOperationMap.get(elementId + ".propertyOperation");
				if (newPropertyOperations == null) {
					newPropertyOperations = new PropertyOperations(operation.graphElementIdentifier);
				}
					
				for (PropertyOperation propertyOperation : ((PropertyOperations) operation).propertyOperationCollection) {

					// With mixed providers, any property carrying an index type other than NONE
					// aborts the whole batch.
					if (isMixedIndexes && propertyOperation.propertyIndexType != null && !"NONE".equals(propertyOperation.propertyIndexType.name())) {
						throw new MetadataException("mixed index types not supported for property=" + propertyOperation.key);
					}
					else if (propertyOperation.key.startsWith("_stp_virtual")) {
						if (graphOperation == null) {
							graphOperation = (GraphOperation) lastMetadataOperationMap.get(elementId);
							if (graphOperation == null) {
								if (isNode) {
									// With no earlier type operation, a ModifyOperation is created
									// for the element so its virtual settings are still applied.
									graphOperation = new ModifyOperation(new NodeIdentifier(elementId));
								} else {
									EdgeIdentifier edgeIdentifier = (EdgeIdentifier) operation.graphElementIdentifier;
									graphOperation = new ModifyOperation(new EdgeIdentifier(edgeIdentifier.id, edgeIdentifier.source, edgeIdentifier.target));
								}

								lastMetadataOperationMap.put(elementId, graphOperation);
								newMetadataOperationList.add(graphOperation);
							}
							else if (graphOperation instanceof RemoveOperation){
								throw new MetadataException("Cannot delete property (" + propertyOperation.key + ") for entity type (" + elementId + "), not supported.");
							}
						}

						graphOperation.graphElementIdentifier.properties.put(propertyOperation.key, propertyOperation.value);
					}
					else {
						// Non-virtual property operations keep their original order within the
						// element's group.
						newPropertyOperations.propertyOperationCollection.add(propertyOperation);
					}
				}
				
				// A group with no property operations left is not emitted.
				if (!newPropertyOperations.propertyOperationCollection.isEmpty()) {
					lastMetadataOperationMap.put(elementId + ".propertyOperation", newPropertyOperations);
					newMetadataOperationList.add(newPropertyOperations);
				}
			}
			
			else {

				GraphOperation lastOperation = (GraphOperation) lastMetadataOperationMap.get(elementId);

				// The first type operation for an element, or one following a removal, is kept
				// with its properties cleared; the virtual settings added later fill them again.
				if (null == lastOperation || lastOperation instanceof RemoveOperation) {
					operation.graphElementIdentifier.properties.clear();
					lastMetadataOperationMap.put(elementId, operation);
					newMetadataOperationList.add(operation);
				}
				else {   // overwrite extra data
					// A later Add or Modify for an element already present is dropped; only its
					// extra data is carried onto the kept operation.
					lastOperation.graphElementIdentifier.extraData = operation.graphElementIdentifier.extraData;
				}
	
				if (operation instanceof AddOperation) {
					// After an add, later property operations start a new group placed after the
					// add, so the type exists before its properties are created.
					lastMetadataOperationMap.remove(elementId + ".propertyOperation");  // Make sure that any previous propertyOperations get moved according to below logic
				}
			}
		}

		return newMetadataOperationList;

	}

    private static String asString(NodeIdentifier nodeIdentifier) {
         // Null identifiers and null ids both become "<null>", so element keys can be built
         // without a null check.
         return (nodeIdentifier == null)
			? "<null>"
			: (nodeIdentifier.id == null)
				? "<null>"
				: nodeIdentifier.id;
    }

	/**
	 * 
	 * @param metadataOperations {@link GraphOperation}
	 * @throws MetadataException
	 */
	@Override
	public void updateMetadata(Collection<GraphOperation> metadataOperations) throws MetadataException {
		// One caching checker wraps the metadata security for all create calls in the batch;
		// modify and delete calls use their own checks.
		CachingSecurity cachingSecurity = new CachingSecurity(modelMetadataSecurity);
		// Operations run in the normalized order returned here; a failure midway throws, and this
		// method does not undo changes already applied.
		List<GraphOperation> newMetadataOperations = extractVirtualProperties(metadataOperations);

		for (GraphOperation operation : newMetadataOperations) {

			GraphElementIdentifier identifier = operation.graphElementIdentifier;

			if (operation instanceof AddOperation) {

				if (identifier instanceof NodeIdentifier) {
					createNodeType((NodeIdentifier) identifier, cachingSecurity);
					
				} else if (identifier instanceof EdgeIdentifier) {
					createEdgeType((EdgeIdentifier) identifier, cachingSecurity);
					
				} else {
					throw new IllegalArgumentException("Invalid container type: " + identifier.getClass().getName());
				}
				
			} else if (operation instanceof ModifyOperation) {

				if (identifier instanceof NodeIdentifier) {
					modifyNodeType((NodeIdentifier) identifier);
					
				} else if (identifier instanceof EdgeIdentifier) {
					modifyEdgeType((EdgeIdentifier) identifier);
					
				} else {
					throw new IllegalArgumentException("Invalid container type: " + identifier.getClass().getName());
				}

			} else if (operation instanceof RemoveOperation) {

				if (identifier instanceof NodeIdentifier) {
					deleteNodeType(identifier.id);
					
				} else if (identifier instanceof EdgeIdentifier) {
					deleteEdgeType((EdgeIdentifier) identifier);
				} else {
					throw new IllegalArgumentException("Invalid container type: " + identifier.getClass().getName());
				}

			} else if (operation instanceof PropertyOperations) {

				for (PropertyOperation propertyOperation : ((PropertyOperations) operation).propertyOperationCollection) {

					switch (propertyOperation.operationType) {
					// For ADD and MODIFY the operation value is cast to String and used as the
					// property's value type.
					case "ADD":
						if (identifier instanceof NodeIdentifier) {
							createNodeTypeProperty(identifier.id, propertyOperation.key, (String) propertyOperation.value, propertyOperation.propertyIndexType,
								cachingSecurity);

						} else if (identifier instanceof EdgeIdentifier) {
							createEdgeTypeProperty(identifier.id, propertyOperation.key, (String) propertyOperation.value, cachingSecurity);

						} else {
							throw new IllegalArgumentException("Invalid container type: " + identifier.getClass().getName());
						}
						break;

					case "MODIFY":
						if (identifier instanceof NodeIdentifier) {
							modifyNodeTypeProperty(identifier.id, propertyOperation.key, (String) propertyOperation.value, propertyOperation.propertyIndexType);
						} else if (identifier instanceof EdgeIdentifier) {
							modifyEdgeTypeProperty(identifier.id, propertyOperation.key, (String) propertyOperation.value);
						} else {
							throw new IllegalArgumentException("Invalid container type: " + identifier.getClass().getName());
						}
						break;

					case "REMOVE":
						if (identifier instanceof NodeIdentifier) {
							deleteNodeTypeProperty(identifier.id, propertyOperation.key);

						} else if (identifier instanceof EdgeIdentifier) {
							deleteEdgeTypeProperty(identifier.id, propertyOperation.key);

						} else {
							throw new IllegalArgumentException("Invalid container type: " + identifier.getClass().getName());
						}
						break;

					default:
						// operationType must be exactly "ADD", "MODIFY" or "REMOVE"; any other
						// value throws.
						throw new IllegalArgumentException("Illegal value for PropertyOperation operationType: " + propertyOperation.operationType);
					}
				}

			} else {
				// Only Add, Modify, Remove and PropertyOperations are accepted.
				throw new IllegalArgumentException("Unsupported GraphOperation type: " + operation.getClass().getName());
			}
		}
	}

	/**
	 * Updates the NodeType extra data for the given nodeType
	 *
	 */
	@Override
	public void updateNodeExtraData(String nodeType, String key, Object data)
			throws MetadataException {
		// Counters are not needed, so the detailed metadata is built without refreshing them.
		GraphMetadata detailedMetadata = getDetailedMetadata(false);
		Collection<NodeType> nodeTypes = detailedMetadata.getNodeTypes();
		NodeType thisNodeType = null;
		for(NodeType nodeType1 : nodeTypes){
			// Linear scan by exact type name; the first match wins.
			if(nodeType.equals(nodeType1.getType())){
				thisNodeType = nodeType1;
				break;
			}
		}
		if(thisNodeType != null){
			Map<String, Object> extraData = thisNodeType.getExtraData();
			// The key is put into the extra data map obtained from the node type; an existing key
			// is overwritten.
			extraData.put(key, data);
			NodeIdentifier nodeIdentifier = new NodeIdentifier(nodeType, extraData);
			ModifyOperation modifyNodeType = new ModifyOperation(nodeIdentifier);
			Collection<GraphOperation> graphOperations = new HashSet<>();
			graphOperations.add(modifyNodeType);
			// Runs through updateMetadata, so the change is normalized, checked for write
			// permission and audited like any batch ModifyOperation.
			updateMetadata(graphOperations);
		} else{
			// Thrown when no node type with that exact name exists.
			throw new MetadataException("Invalid NodeType: " + nodeType);
		}

	}

	/**
	 * Update an edge's extra data.
	 *
	 * @param edgeLabel
	 **/
	@Override
	public void updateEdgeExtraData(String edgeLabel, String key, Object data) throws MetadataException {
		// Edge properties are fetched once so each label property can be matched to its value type
		// below.
		GraphMetadata detailedMetadata = getDetailedMetadata(false);
		Collection<EdgeLabel> edgeLabels = detailedMetadata.getEdgeLabels();
		Collection<TypedGraphProperty> edgeProperties = detailedMetadata.getEdgeProperties();
		EdgeLabel thisEdgeLabel = null;
		for(EdgeLabel edgeLabel1 : edgeLabels){
			if(edgeLabel.equals(edgeLabel1.getLabel())){
				thisEdgeLabel = edgeLabel1;
				break;
			}
		}
		if(thisEdgeLabel != null) {
			Map<String, Object> extraData = thisEdgeLabel.getExtraData();
			extraData.put(key, data);
			// The endpoints are left null; the normalized element key becomes
			// "<null>->label-><null>", and modifyEdgeType uses only the label.
			EdgeIdentifier edgeIdentifier = new EdgeIdentifier(edgeLabel, null, null, extraData);
			// Each label property is matched by name against the typed edge properties and added
			// with its value type.
			for(GraphProperty property : thisEdgeLabel.getProperties()){
				for(TypedGraphProperty typedGraphProperty : edgeProperties) {
					if(property.getName().equals(typedGraphProperty.getName())){
						edgeIdentifier.addProperty(property.getName(), typedGraphProperty.getType());
					}
				}
			}
			ModifyOperation modifyNodeType = new ModifyOperation(edgeIdentifier);
			Collection<GraphOperation> graphOperations = new HashSet<>();
			graphOperations.add(modifyNodeType);
			// Goes through updateMetadata, which checks write permission and dispatches an update
			// audit event.
			updateMetadata(graphOperations);
		} else{
			// Thrown when no edge label with that exact name exists.
			throw new MetadataException("Invalid EdgeLabel: " + edgeLabel);
		}
	}
}
