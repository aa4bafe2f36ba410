package com.g1.dcg.graph.neo4j;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.DuplicateNodeException;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.LockableTransaction;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.audit.GraphAuditEventManager;
import com.g1.dcg.graph.event.GraphEventManager;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.monitor.ReadonlyCompositeEdge;
import com.g1.dcg.graph.monitor.ReadonlyCompositeNode;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.GraphSecurityChecker;
import com.g1.dcg.graph.tinkerpop.DcgEdgeWrapper;
import com.g1.dcg.graph.tinkerpop.DcgNodeWrapper;
import com.g1.dcg.graph.tinkerpop.TinkerEdge;
import com.g1.dcg.graph.tinkerpop.TinkerNode;
import com.g1.dcg.graph.util.ExceptionUtil;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.ConstraintViolationException;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.TransactionFailureException;
import org.neo4j.graphdb.TransientTransactionFailureException;
import org.neo4j.kernel.internal.GraphDatabaseAPI;

@XmlType(name = "NeoGraph")
public class NeoGraph extends AbstractGraph implements NeoGraphInterface {

	final static Label HISTORIC_LABEL = Label.label("_stp_historic");
    final static RelationshipType HISTORIC_EDGE_TYPE = RelationshipFactory.newRelationshipType("_stp_historic_edge");
    final static RelationshipType HISTORIC_VERSION_TYPE = RelationshipFactory.newRelationshipType("_stp_historic_version");


    private static final Log log = LogFactory.getLog(NeoGraph.class);
    private final GraphSecurity modelSecurity;
    private GraphDatabaseAPI graph;
    private final GraphEventManager graphEventManager = new GraphEventManager();

    static final DcgNode NODE_ABSENT = new DcgNode(-2L){};

    /**
     * Tries to create the new node if oldNode is not found, in this case it returns the new Node.
     * If a duplicate node is detected then
     *  - a DuplicateNodeException is thrown if upsert=false
     *  - if upsert=true then the node is merged with attributes that may have changed ("upsert" node).
     *
     * @param node new node to insert
     * @param oldNode existing node, NODE_ABSENT if known to be missing, or null to look it up by stpId
     * @param upsert if true then duplicates are merged
     * @param eventType the eventType for tracking node history
     * @param returnHistoricNode if true then historic node is returned
     * @param cachingSecurity the security
     * @return possibly null historic node if returnHistoricNode==true, otherwise returns the node
     */
    private Node newNeoNodeInTx(NodeInterface node, NodeInterface oldNode, final boolean upsert,
							   final String eventType, final boolean returnHistoricNode,
							   CachingSecurity cachingSecurity){
        // The stpId is locked before the existence check, so two transactions cannot both see the
        // node as absent and both create it.
        lockNode(node.getStpId());
    	Node neoNode = null;
        final String nodeStpId = node.getStpId();
    	boolean nodeIsNew = false;
        try {
            if(cachingSecurity == null){
                cachingSecurity = new CachingSecurity(modelSecurity);
            }
    		// Identity comparison with the sentinel: NODE_ABSENT lets a caller skip the stpId
    		// lookup when it already knows the node is missing.
    		if(oldNode == NODE_ABSENT){
    			nodeIsNew = true;
    		}else{
    			if(oldNode == null){
                    // find existing node
                    neoNode = getNodeByStpId(nodeStpId);
    			    nodeIsNew = (neoNode == null);
    			}else{
    				// A supplied oldNode is taken to wrap a Neo4j node. Any other implementation
    				// fails here with a ClassCastException, which surfaces as a GraphException.
    				neoNode = ((NeoNodeInterface)oldNode).getNode();
    			}
    		}
    		if (!nodeIsNew) {
    		    // examine state to see if specified update has differences
    		    if(!upsert){ // non upsert detected existing node so fail
                    throw new DuplicateNodeException(node);
    		    }
    			// "upsert"
                // examine updates to see if the request has differences (if no changes return unmodified)
    			boolean writeRequired = false;
    			// This pre-scan decides whether anything changed before security checks, events or
    			// history run. An upsert that changes nothing returns early and leaves no historic
    			// copy.
    			for(String key : node.keySet()){
    				final Object value = node.get(key);
    				if(!neoNode.hasProperty(key)){
    					if(isEmpty(value)){
    						continue;
    					}else{
                            writeRequired = true;
    					}
    				}
    				else if(isEmpty(value)){
    					// an empty value removes the existing property
                        writeRequired = true;
    				}
    				else{
    					final Object currentValue = neoNode.getProperty(key);
    					if(currentValue.equals(value)){
    						continue;
    					}else{
                            writeRequired = true;
    					}
    				}
    				// Reached only when this key differs from what is stored, so one difference is
    				// enough to stop scanning and go on to write.
    				break;
    			}
    			if(!writeRequired){
    				// When nothing changed there is no historic node, so a caller that asked for
    				// it gets null.
    				return returnHistoricNode ? null : neoNode;
    			}
    		}
    		Node historicNode = null;
    		if(nodeIsNew){
                cachingSecurity.checkCreate(nodeIdGenerator.getTypeId(node.getType()));
    			// add new node
    			String nodeType = node.getType();
                neoNode = graph.createNode(Label.label(nodeType));
                if(GraphAuditEventManager.maintainingHistory()) {
                    neoNode.setProperty("_stp_create_event", eventType == null ? "Create" : eventType);
                    setHistoricTimestampStartKey(neoNode);
                    neoNode.setProperty("_stp_user", cachingSecurity.getCurrentLoggedInUsername());
                }
                neoNode.setProperty("_stp_label", node.getName());
    			// The node-added event fires before the properties are copied in below, so
    			// listeners see the new node before its property events.
    			graphEventManager.nodeAdded(node);
                if(GraphAuditEventManager.maintainingHistory()){
                    // Here the node is new. Any earlier deleted version with the same stpId and
                    // type is attached to it as history, and its relationships move to the new
                    // node.
                    linkToHistoricNodes(node, eventType, cachingSecurity);
                }
    		}else{
    			// updated existing node
                DcgNode nodeBefore = toDcgNode(neoNode);
                final DcgNodeWrapper nodeWrapper = new DcgNodeWrapper(this, nodeBefore, cachingSecurity);
                final TinkerNode tinkerNode = new TinkerNode(nodeWrapper);
    			graphEventManager.nodeModified(tinkerNode, new ReadonlyCompositeNode(tinkerNode, node));
                if(GraphAuditEventManager.maintainingHistory()){
                    // The historic copy is made before properties change. createHistoricNode also
                    // re-stamps the current node with user, start timestamp and event.
                    historicNode = createHistoricNode(tinkerNode, eventType, cachingSecurity).getNode();
                }
    		}
			// process node properties
    		for(String key : node.keySet()){
    			final Object value = node.get(key);
    			// The converted value is what gets compared and stored. The original value is what
    			// events report.
    			final Object primitiveValue = NeoUtils.convertPropertyValueToPrimitiveType(key, value);
    			if(nodeIsNew || !neoNode.hasProperty(key)){
					// add to state
                    if(!isEmpty(primitiveValue)){
                        cachingSecurity.checkCreate(nodeIdGenerator.getPropertyId(key));
                        cachingSecurity.checkCreate(nodeIdGenerator.getTypePropertyId(node.getType(), key));
                        neoNode.setProperty(key, primitiveValue);
                        setNodePropertyIndex(neoNode, key, primitiveValue);
                        graphEventManager.nodePropertyAdded(node, key, value);
                    }
					continue;
    			}
    			else {
    				final Object currentValue = neoNode.getProperty(key);
    				// An empty or null value deletes the stored property, so a caller clears a
    				// property by sending "".
    				if(isEmpty(primitiveValue)){
                        cachingSecurity.checkDelete(nodeIdGenerator.getPropertyId(key));
                        cachingSecurity.checkDelete(nodeIdGenerator.getTypePropertyId(node.getType(), key));
        				// delete from state
    					neoNode.removeProperty(key);
                        removeNodePropertyIndex(neoNode, key);
    					graphEventManager.nodePropertyRemoved(node, key);
    				}
    				else if(currentValue.equals(primitiveValue)){
    					continue;
    				}
    				else{
                        cachingSecurity.checkWrite(nodeIdGenerator.getPropertyId(key));
                        cachingSecurity.checkWrite(nodeIdGenerator.getTypePropertyId(node.getType(), key));
        			    neoNode.setProperty(key, primitiveValue);
                        setNodePropertyIndex(neoNode, key, primitiveValue);
                        graphEventManager.nodePropertyModified(node, key, value);
    				}
    			}
    		}
            return returnHistoricNode ? historicNode : neoNode;
        }catch(DuplicateNodeException | TransientTransactionFailureException | TransactionFailureException e){
			// These are rethrown unwrapped so callers can still tell duplicate and transaction
			// failures apart. The generic handler below would otherwise hide them in a
			// GraphException.
			throw e;
        }catch (ConstraintViolationException e) {
            // The node is deleted so a node half-written in this transaction is not left behind.
            // The exception is still rethrown so the caller can retry.
            if (neoNode != null) {
                neoNode.delete();
                log.warn("Constraint violation detected on " + nodeStpId + ". Cleaning up and retrying.");
            }
            throw e;
        }catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }catch(RuntimeException e){
			String mode = nodeIsNew ? "creating" : "modifying";
            throw  new GraphException("Failure " + mode + " node: " + node + '(' + ExceptionUtil.getMessage(e) + ')', e);
        }
    }

    /**
     * Create new Neo4j historic node as a copy of the current node and give the
     * current node a relationship to it.
     *
     * @param oldNode represents current node to copy
     */
    private HistoricNeoNode createHistoricNode(NodeInterface oldNode, String eventType, CachingSecurity cachingSecurity) {
        try {
			Node historicNode = graph.createNode();
        	Node current = getNeoNodeInTx(oldNode, false);

        	historicNode.setProperty("_stp_parent_id", oldNode.getStpId());
        	for (String k : current.getPropertyKeys()) {
        		// _stp_label is not copied, so the historic copy carries no display label.
        		if (!"_stp_label".equals(k)) {
	        		historicNode.setProperty(k, current.getProperty(k));
        		}
        	}

            eventType = eventType == null ? "Update" : eventType;

        	historicNode.addLabel(HISTORIC_LABEL);

        	current.setProperty("_stp_user", cachingSecurity.getCurrentLoggedInUsername());
            setHistoricTimestampStartKey(current);
            // identify that this is an update
            current.setProperty("_stp_create_event", eventType);
            // The master id stays only on the historic copy taken above. The current node no
            // longer carries it.
            current.removeProperty("_stp_master_id");

            setHistoricTimestampEndKey(historicNode);
            historicNode.setProperty("_stp_delete_event", eventType);

            Relationship historicVersion = linkToHistoricNode(current, historicNode, eventType);
        	return new HistoricNeoNode(historicNode, historicVersion, graphMetadataManager, modelSecurity, getName());
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
   }

	private void makeNodeHistoric(Node oldNeoNode, DcgNode dcgNode, GraphSecurityChecker cachingSecurity) {
		try {
            String stpId = dcgNode.getStpId();

            // Note that _stp_master_[index/source/target] are kept in place.
        	oldNeoNode.setProperty("_stp_parent_id", stpId);
			// Removing both _stp_label and the type label takes the node out of label-based
			// lookups of current nodes. It becomes findable by HISTORIC_LABEL and
			// _stp_historic_id.
			oldNeoNode.removeProperty("_stp_label");
            oldNeoNode.removeLabel(Label.label(dcgNode.getType()));
            oldNeoNode.setProperty("_stp_historic_id", stpId);

            oldNeoNode.addLabel(HISTORIC_LABEL);
            setHistoricTimestampEndKey(oldNeoNode);
            oldNeoNode.setProperty("_stp_superseded_by_user", cachingSecurity.getCurrentLoggedInUsername());
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    private void linkToHistoricNodes(final NodeInterface node, final String eventType, final GraphSecurityChecker cachingSecurity) {
		Node deletedNode = getDeletedNode(node.getStpId(), node.getType(), cachingSecurity);
		if (deletedNode != null) {
            // The deleted node stops being looked up as the deleted version of this stpId. From
            // now on it is reached only through the new node's history link.
            deletedNode.removeProperty("_stp_historic_id");
            final Node current = getNeoNodeInTx(node, false);
			moveRelationshipsToCurrentNode(deletedNode, current);
			if (!deletedNode.hasProperty("_stp_delete_event")) {
                // Default delete event in absence of explicit delete operation
                deletedNode.setProperty("_stp_delete_event", "Delete");
			}
			linkToHistoricNode(current, deletedNode, eventType == null ? "Create" : eventType);
		}
	}

    /**
     * Links two nodes with a HISTORIC_VERSION_TYPE relationship.
     *
     * @param currentNode Node is always the start
     * @param historicNode Node is always the end
     * @return the newly created relationship
     */
	static private Relationship linkToHistoricNode(final Node currentNode, final Node historicNode,
                                                   final String historicVersionEvent) {
        try {
            Relationship historicVersion = currentNode.createRelationshipTo(historicNode, HISTORIC_VERSION_TYPE);
            historicVersion.setProperty("_stp_delete_event", historicVersionEvent);
            return historicVersion;
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
	}

	static private void moveRelationshipsToCurrentNode(Node lastVersion, Node newVersion) {
        try {
            // Relationships are deleted while they are iterated over. This relies on Neo4j
            // allowing that inside the transaction.
            for (Relationship relationship : lastVersion.getRelationships()) {
                final RelationshipType relationshipType = relationship.getType();
                final Node otherNode = relationship.getOtherNode(lastVersion);
                final Relationship copy;
                // Incoming relationships are redirected to end at the new node. Incoming history
                // links are skipped, since they belong to whatever versions point at the old node.
                if (otherNode.equals(relationship.getStartNode())) {
                    if (HISTORIC_VERSION_TYPE.equals(relationshipType)) {
                        continue;
                    }
                    copy = otherNode.createRelationshipTo(newVersion, relationshipType);
                } else {
                    if (HISTORIC_VERSION_TYPE.equals(relationshipType)) {
                        // don't mess with old version relationships
                        if (!getOriginalStpId(newVersion).equals(getOriginalStpId(otherNode))) {
                            continue;
                        }
                    }
                    copy = newVersion.createRelationshipTo(otherNode, relationshipType);
                }
                for (String k : relationship.getPropertyKeys()) {
                    copy.setProperty(k, relationship.getProperty(k));
                }
                // The original is deleted after its copy gets every property, so each relationship
                // ends up attached only to the new version.
                relationship.delete();
            }
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
	}

    /**
     * Creates a historic copy of the edge, then stamps the current edge with a new
     * start timestamp and the current user.
     *
     * @param dcgEdge the edge to make historic
     * @param cachingSecurity the security
     * @return the historic edge created
     */
    private NeoEdge createHistoricEdge(EdgeInterface dcgEdge, CachingSecurity cachingSecurity) {
        try {
            // The historic clone is made before the start timestamp and user on the current edge
            // are overwritten, so the clone keeps the old values.
            final Relationship current = getSingeRelationship(dcgEdge);

            final NeoEdge historicEdge = cloneEdge(dcgEdge, current, cachingSecurity);
            setHistoricTimestampStartKey(current);
            current.setProperty("_stp_user", cachingSecurity.getCurrentLoggedInUsername());
            return historicEdge;
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    /**
     * Copies the edge into a historic edge and deletes the original Neo4j edge.
     *
     * @param oldEdge the DCG form of the edge to be made historic
     * @param oldNativeEdge the Neo4j form of the same edge
     * @param cachingSecurity the security
     * @return the created historic edge
     */
    private EdgeInterface makeEdgeHistoric(EdgeInterface oldEdge, Relationship oldNativeEdge, GraphSecurityChecker cachingSecurity) {
        final EdgeInterface historicEdge = cloneEdge(oldEdge, oldNativeEdge, cachingSecurity);
        // The clone must exist before the delete, because cloneEdge still reads the native edge's
        // properties.
        oldNativeEdge.delete();
        return historicEdge;
    }

    /**
     * Create a historic clone edge between the same endpoints, copying the attributes
     * and the history properties; the master and split properties are moved to the clone.
     *
     * @param oldEdge the edge being cloned
     * @param oldNativeEdge the Neo4j form of the edge
     * @param cachingSecurity the security
     * @return the clone edge
     */
	private NeoEdge cloneEdge(EdgeInterface oldEdge, Relationship oldNativeEdge, GraphSecurityChecker cachingSecurity) {
        try {
            Node oldNodeSubject = getNeoNodeInTx(oldEdge.getSubject(), false);
            Node oldNodeObject = getNeoNodeInTx(oldEdge.getObject(), false);
            Relationship neoEdge = oldNodeSubject.createRelationshipTo(oldNodeObject, HISTORIC_EDGE_TYPE);
            for(Map.Entry<String, Object> entry : oldEdge.attributes().entrySet()){
                final String propertyName = entry.getKey();
                Object value = entry.getValue();
                final Object primitiveValue = NeoUtils.convertPropertyValueToPrimitiveType(propertyName, value);
                neoEdge.setProperty(propertyName, primitiveValue);
            }

            // The historic edge keeps a pointer to the edge it was copied from, the same way
            // historic nodes keep _stp_parent_id.
            neoEdge.setProperty("_stp_parent_id", oldEdge.getStpId());
            copyNonNullProperty("_stp_id", oldNativeEdge, neoEdge);
            copyNonNullProperty("_stp_user", oldNativeEdge, neoEdge);
            copyNonNullProperty("_stp_timestamp_start", oldNativeEdge, neoEdge);
            copyNonNullProperty("_stp_timestamp_nanos_start", oldNativeEdge, neoEdge);
            copyNonNullProperty("_stp_create_event", oldNativeEdge, neoEdge);
            // Master and split properties are removed from the current edge and kept only on the
            // historic clone, unlike the properties above, which stay on both.
            moveNonNullProperty("_stp_master_index", oldNativeEdge, neoEdge);
            moveNonNullProperty("_stp_master_source", oldNativeEdge, neoEdge);
            moveNonNullProperty("_stp_master_target", oldNativeEdge, neoEdge);
            moveNonNullProperty("_stp_split_indexes", oldNativeEdge, neoEdge);
            moveNonNullProperty("_stp_split_sources", oldNativeEdge, neoEdge);
            moveNonNullProperty("_stp_split_targets", oldNativeEdge, neoEdge);
            setHistoricTimestampEndKey(neoEdge);
            neoEdge.setProperty("_stp_superseded_by_user", cachingSecurity.getCurrentLoggedInUsername());

            return toDcgEdge(neoEdge);
    
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    private void copyNonNullProperty(String key, Relationship source, Relationship target) {
        // getProperty with a default returns null rather than throwing when the key is absent.
        final Object value = source.getProperty(key, null);
        if (value != null) {
            target.setProperty(key, value);
        }
    }

    private void moveNonNullProperty(String key, Relationship source, Relationship target) {
        // removeProperty returns the old value, or null when absent, so absent keys are skipped.
        final Object value = source.removeProperty(key);
        if (value != null) {
            target.setProperty(key, value);
        }
    }

    /**
     * Check if indexing is needed for this property, if so set it.
     * @param neoNode the node being modified
     * @param propertyName the property name being added
     * @param primitiveValue the value being added
     */
    private void setNodePropertyIndex(final Node neoNode, final String propertyName, final Object primitiveValue){
        final String indexedKey = NeoUtils.getIndexedKey(graphMetadataManager, propertyName, null);
        if(indexedKey != null){
            final Object indexValue = NeoUtils.newNodeIndexValue(graphMetadataManager, propertyName, primitiveValue);
            neoNode.setProperty(indexedKey, indexValue);
        }
    }

    private void removeNodePropertyIndex(final Node neoNode, final String propertyName) {
        // Only case-insensitive indexes are removed here, and only the property of that name is
        // removed, not a separately derived indexed key.
        if(NeoUtils.getNodePropertyIndexType(graphMetadataManager, propertyName) == PropertyIndexType.CASEINSENSITIVE) {
            neoNode.removeProperty(propertyName);
        }
    }

    /**
     * "" values are interpreted and stored as nulls.
     * @param value to check
     */
    private static boolean isEmpty(final Object value){
        // Null and "" are treated alike: an empty value is never stored and, on update, removes
        // the property.
        return value == null || "".equals(value);
    }

	private void addEdge(final EdgeInterface edge, EdgeInterface oldEdge,
						 final boolean upsert, final CachingSecurity cachingSecurity) {
        try (LockableTransaction tx = beginTx()) {
            addEdgeInTx(edge, oldEdge, upsert, cachingSecurity);
            tx.success();
        } catch (RuntimeException e) {
            throw new GraphException("Failure creating new edge: " + edge + " (" + ExceptionUtil.getMessage(e) + ")", e);
        }
    }

    void addEdgeInTx(final EdgeInterface edge, final EdgeInterface oldEdge, final boolean upsert,
                             final CachingSecurity cachingSecurity){
        addEdgeInTx(edge, oldEdge, upsert, null, false, cachingSecurity);
    }

    /**
     * Creates the edge if it does not exist yet.
     * If the edge already exists then
     *  - if upsert=false a GraphException is thrown
     *  - if upsert=true then its properties are updated and, when history is maintained
     *    and something changed, a historic copy of the previous state is created.
     *
     * @param edge the edge to add
     * @param oldEdge old Neo4j edge, can be null if not available
     * @param upsert if true an existing edge is updated, otherwise an existing edge fails
     * @param eventType optional eventType for model history audit trail
     * @param returnHistoricEdge if true then historic edge is returned
     * @param cachingSecurity optional caching security
     * @return the possibly null historic edge if returnHistoricEdge==true, otherwise the edge
     */
    private Relationship addEdgeInTx(final EdgeInterface edge, EdgeInterface oldEdge, final boolean upsert,
                                     String eventType, final boolean returnHistoricEdge, CachingSecurity cachingSecurity){
        if(cachingSecurity == null) cachingSecurity = new CachingSecurity(modelSecurity);

        final NodeInterface subject = edge.getSubject();
        final NodeInterface object = edge.getObject();

        // need to lock edge key AND subject and object
        lockEdge(edge, subject, object);

        Node neoNodeSubject = getNeoNodeInTx(subject, false);
        Node neoNodeObject = getNeoNodeInTx(object, false);

        final RelationshipType relationshipType = RelationshipFactory.newRelationshipType(edge.getLabel());
        final String edgeKey = edge.getKey();
        Relationship relationship = getNeoEdge(oldEdge, neoNodeSubject, neoNodeObject, relationshipType, edgeKey);
        boolean edgeIsNew = relationship == null;
        final String relationshipTypeName = relationshipType.name();
        if(edgeIsNew) {
            // The create check runs before the try, so a denial is not wrapped as "Failure
            // creating edge".
            cachingSecurity.checkCreate(edgeIdGenerator.getTypeId(relationshipTypeName));
        }
        try {

        	if (edgeIsNew) {
                // Self-loops are rejected only for new edges. An existing one could still be
                // upserted.
                if(neoNodeSubject.equals(neoNodeObject)){
                    throw new GraphException("Self-referencing relationship are unsupported: " + edge);
                }
                relationship = neoNodeSubject.createRelationshipTo(neoNodeObject, relationshipType);
                if(GraphAuditEventManager.maintainingHistory()) {
                    setHistoricTimestampStartKey(relationship);
                    relationship.setProperty("_stp_user", cachingSecurity.getCurrentLoggedInUsername());
                    relationship.setProperty("_stp_create_event", eventType == null ? "Create" : eventType);
                }
                // A blank key means no _stp_id is set, so such an edge is matched only by type and
                // endpoints.
                if(!StringUtil.isBlank(edgeKey)) {
                    relationship.setProperty("_stp_id", edgeKey);
                }
        	} else if (!upsert) {
                throw new GraphException("Edge already exists in model: " + edge);
        	}

        	TinkerEdge edgeBeforeCopy = null;
            if(edgeIsNew){
                graphEventManager.edgeAdded(edge);
            }else{
                DcgEdge edgeBefore = toDcgEdge(relationship);
                final DcgEdgeWrapper edgeWrapper = new DcgEdgeWrapper(this, edgeBefore, cachingSecurity);
                edgeBeforeCopy = new TinkerEdge(edgeWrapper);
            }
			boolean edgeModified = false;
			// copy properties to the neoRelationship
			for(String key : edge.keySet()) {
    			final Object edgeValue = edge.get(key);
				// Internal _stp_ properties in the request are never copied, so callers cannot
				// overwrite audit fields through an edge update.
				if (key.startsWith("_stp_")) {
					continue; // internal properties are not copied
				}
    			final Object primitiveValue = NeoUtils.convertPropertyValueToPrimitiveType(key, edgeValue);
    			if(edgeIsNew || !relationship.hasProperty(key)){
                    if(!isEmpty(primitiveValue)) {
                        cachingSecurity.checkCreate(edgeIdGenerator.getPropertyId(key));
                        cachingSecurity.checkCreate(edgeIdGenerator.getTypePropertyId(relationshipTypeName, key));
    				    relationship.setProperty(key, primitiveValue);
                        edgeModified = true;
                        graphEventManager.edgePropertyAdded(edge, key, edgeValue);
                    }
    			}
    			else if(isEmpty(primitiveValue)){
                    cachingSecurity.checkDelete(edgeIdGenerator.getPropertyId(key));
                    cachingSecurity.checkDelete(edgeIdGenerator.getTypePropertyId(relationshipTypeName, key));
    				relationship.removeProperty(key);
                    edgeModified = true;
                    graphEventManager.edgePropertyRemoved(edge,  key);
    			}
    			else{
    				final Object edgePropValue = relationship.getProperty(key);
    				if(!edgePropValue.equals(primitiveValue)){
                        cachingSecurity.checkWrite(edgeIdGenerator.getPropertyId(key));
                        cachingSecurity.checkWrite(edgeIdGenerator.getTypePropertyId(relationshipTypeName, key));
    				    relationship.setProperty(key, primitiveValue);
                        edgeModified = true;
                        graphEventManager.edgePropertyModified(edge, key, edgeValue);
                    }
    			}
    		}
            Relationship historicEdge = null;
			// The modified event and history copy happen only for existing edges that actually
			// changed. New edges are already reported by edgeAdded.
			if (edgeModified && !edgeIsNew) {
                final ReadonlyCompositeEdge edgeAfter = new ReadonlyCompositeEdge(edgeBeforeCopy, edge);
				graphEventManager.edgeModified(edgeBeforeCopy, edgeAfter); 
                if(GraphAuditEventManager.maintainingHistory()){
                    // The snapshot taken before the loop is what gets cloned, so the historic edge
                    // holds the pre-update attributes.
                    historicEdge = createHistoricEdge(edgeBeforeCopy, cachingSecurity).getNativeEdge();
                    eventType = eventType == null ? "Update" : eventType;
                    relationship.setProperty("_stp_create_event", eventType);
                }
            }
			return returnHistoricEdge ? historicEdge : relationship;
        } catch (TransientTransactionFailureException | TransactionFailureException e) {
            throw e;
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
		} catch (RuntimeException e) {
			String mode = edgeIsNew ? "creating" : "modifying";
            throw new GraphException("Failure " + mode + " edge: " + edge + '(' + ExceptionUtil.getMessage(e) + ')', e);
        }
    }

}
