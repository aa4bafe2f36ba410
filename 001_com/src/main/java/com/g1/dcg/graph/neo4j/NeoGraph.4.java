package com.g1.dcg.graph.neo4j;
import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.SplitTargetMapping;
import com.g1.dcg.graph.audit.GraphAuditEventManager;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.PropertiesElementImpl;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.FilteringIterable;
import com.g1.dcg.graph.util.ObjectSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.PropertyContainer;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.kernel.internal.GraphDatabaseAPI;

@XmlType(name = "NeoGraph")
public class NeoGraph extends AbstractGraph implements NeoGraphInterface {
	static final RelationshipType HISTORIC_VERSION_TYPE = RelationshipFactory.newRelationshipType("_stp_historic_version");

	TransactionManager transactionManager;
	private final GraphSecurity modelSecurity;
	private GraphDatabaseAPI graph;
	private final String nodeLockPrefix;
	private final String edgeLockPrefix;

	private static class MergedEdge {
		DcgEdge targetEdge;
		List<EdgeInterface> edgeInterfaces = new ArrayList<>();

		private MergedEdge(DcgEdge targetEdge) {
			this.targetEdge = targetEdge;
		}

		void addNonMaster(EdgeInterface edgeInterface) {
			edgeInterfaces.add(edgeInterface);
		}

		Collection<EdgeInterface> getNonMasterEdges() {
			return edgeInterfaces;
		}
	}


	private static boolean hasProperty(PropertyContainer propertyContainer, String key) {
		try {
			return propertyContainer.hasProperty(key);
		} catch (NotFoundException e) {
			throw new ElementNotFoundException(e);
		}
	}

	private void setHistoricTimestampStartKey(PropertyContainer propertyContainer) {
		propertyContainer.setProperty("_stp_timestamp_start", getCurrentTransactionTimestamp());
		propertyContainer.setProperty("_stp_timestamp_nanos_start", getCurrentTransactionTimestampNanos());
	}
	private void setHistoricTimestampEndKey(PropertyContainer propertyContainer) {
		propertyContainer.setProperty("_stp_timestamp_end", getCurrentTransactionTimestamp());
		propertyContainer.setProperty("_stp_timestamp_nanos_end", getCurrentTransactionTimestampNanos());
	}

	private void lockNode(String stpId) {
		transactionManager.getCurrentTransaction().tryLockNamedLock(nodeLockPrefix + stpId);
	}

	/**
	 * Both end nodes are locked before the edge lock, the same order used for node locks in merge
	 * and split.
	 */
	private void lockEdge(EdgeInterface edge, NodeInterface subject, NodeInterface object) {
		String subjectStpId = subject.getStpId();
		String objectStpId = object.getStpId();
		lockNode(subjectStpId);
		lockNode(objectStpId);
		String edgeStpId = edge.getStpId();
		// Lock the edge
		transactionManager.getCurrentTransaction().tryLockNamedLock(edgeLockPrefix + edgeStpId + '/' + subjectStpId + '/' + objectStpId);
	}

	/*
	 * Relationship ============
	 */

	private Relationship getNeoEdge(EdgeInterface oldEdge, Node neoNodeSubject,
			Node neoNodeObject, RelationshipType relationshipType, String edgeKey) {
		// Lookup order: by key when no edge is given, then the native edge, then a numeric id, and
		// finally by key again.
		if (oldEdge == null) {
			return getSingeRelationship(neoNodeSubject, neoNodeObject, relationshipType, edgeKey);
		}

		if (oldEdge instanceof NeoEdge) {
			return ((NeoEdge) oldEdge).getNativeEdge();
		}

		Object id = oldEdge.getId();
		if (id instanceof Long) {
			return graph.getRelationshipById((Long) id);
		}
		return getNeoEdge(null, neoNodeSubject, neoNodeObject, relationshipType,
				edgeKey);
	}

	private Relationship getSingeRelationship(EdgeInterface edge) {
		return getSingeRelationship(edge, false, null);
	}

	private Relationship getSingeRelationship(EdgeInterface edge, boolean orNull, CachingSecurity cachingSecurity) {
		if (edge instanceof NeoEdge) {
			return ((NeoEdge) edge).getNativeEdge();
		}

		return getSingeRelationship(edge.getSubject(), edge.getObject(), edge.getLabel(), edge.getKey(), orNull, cachingSecurity);
	}

	private Relationship getSingeRelationship(NodeInterface subject,
			NodeInterface object, String relationship, String key, CachingSecurity cachingSecurity) {
		return getSingeRelationship(subject, object, relationship, key, false, cachingSecurity);
	}

	private Relationship getSingeRelationship(NodeInterface subject,
			NodeInterface object, String relationship, String key, boolean orNull, CachingSecurity cachingSecurity) {
		// Both ends are resolved with the same orNull flag; with orNull true a missing end yields
		// null instead of a lookup.
		Node subjectNode = getNeoNodeInTx(subject, false, orNull, cachingSecurity);
		Node objectNode = getNeoNodeInTx(object, false, orNull, cachingSecurity);

		return subjectNode == null || objectNode == null ? null :
				getSingeRelationship(subjectNode, objectNode, RelationshipFactory.newRelationshipType(relationship), key);
	}

	private Relationship getSingeRelationship(Node subject, Node object,
			RelationshipType relationshipType, String key) {
		try {
			// An empty key is treated like no key, so it matches only a relationship without an
			// "_stp_id" property.
			key = key == null ? null : "".equals(key) ? null : key;
			Iterable<Relationship> relationships;
			if (relationshipType == null) {
				relationships = getRelationships(subject, Direction.OUTGOING);
			} else {
				relationships = getRelationships(subject, relationshipType, Direction.OUTGOING);
			}

			// Only outgoing relationships of the subject are scanned, so the match is directional;
			// the first relationship ending at the object whose id matches is returned, and null
			// when none does.
			for (Relationship relationship : relationships) {
				if (relationship.getEndNode().equals(object)) {
					if (key == null) {
						if (!relationship.hasProperty("_stp_id")) {
							return relationship;
						}
					} else if (key.equals(relationship.getProperty("_stp_id", null))) {
						return relationship;
					}
				}
			}

			return null;
		} catch (NotFoundException e) {
			throw new ElementNotFoundException(e);
		}
	}

	private CloseableIterable<Relationship> getMultipleRelationships(
			Node startNode, RelationshipType relationshipType, String key,
			Direction direction) {

		CloseableIterable<Relationship> relationships = relationshipType == null
				? getRelationships(startNode, direction)
				: getRelationships(startNode, relationshipType, direction);

		// A null key returns every relationship in the given direction and type; a null type means
		// all types.
		return key == null ? relationships :
				FilteringIterable.newFilteringIterable(relationships, relationship -> key.equals(getProperty(relationship, key, null)));
	}

	/*
	 * Update
	 */
	private long mergeNodeInTx(NodeInterface masterNode, List<NodeInterface> nodesToBeMergedList) {
		if (nodesToBeMergedList == null) {
			throw new IllegalArgumentException("Null nodes list passed to merge node method");
		}

		// special case where no node passed
		if (masterNode == null && !nodesToBeMergedList.isEmpty()) {
			// With no master given, the first list entry becomes the master; this removes it from
			// the caller's list.
			masterNode = nodesToBeMergedList.remove(0);
		}

		Set<NodeInterface> nodesToBeMerged = new LinkedHashSet<>(nodesToBeMergedList);

		if (masterNode == null) {
			throw new IllegalArgumentException("No master node passed to merge node method");
		} else if (nodesToBeMerged.isEmpty()) {
			throw new IllegalArgumentException("No nodes passed to merge node method");
		}

		// The master may also appear in the list; it is dropped so it is never merged into itself.
		// A list holding only the master ends up with nothing to merge, which is not rejected.
		nodesToBeMerged.remove(masterNode);

		String masterStpId = masterNode.getStpId();

		// All involved nodes are locked before anything is read or changed, so concurrent merges
		// on the same nodes wait.
		lockNode(masterStpId);
		for (NodeInterface ni : nodesToBeMerged) {
			lockNode(ni.getStpId());
		}

		try {
			CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
			Node masterNeoNode = getNodeByStpId(masterStpId);

			// create master node if it doesn't already exist
			final long originalMasterNodeId;
			if (masterNeoNode == null) {
				masterNeoNode = getNeoNodeInTx(masterNode, true);
				masterNeoNode.setProperty("_stp_create_event", "Merge");
				// -1 can never equal a real node id, so a master created by this merge skips the
				// historic copy below.
				originalMasterNodeId = -1;
			} else {
				// An existing master is reloaded from the store so stored attributes take
				// precedence over those passed in.
				masterNode = DcgNode.newNode(toDcgNode(masterNeoNode), cachingSecurity);
				originalMasterNodeId = masterNeoNode.getId();
			}

			Map<DcgEdge, MergedEdge> mergedEdgeMap = new HashMap<>();
			// lock master edges
			Iterable<Relationship> masterRelationships = getMultipleRelationships(masterNeoNode, null, null, Direction.BOTH);
			for (Relationship rel : masterRelationships) {
				DcgEdge dcgEdge = toDcgEdge(rel);
				lockEdge(dcgEdge, dcgEdge.getSubject(), dcgEdge.getObject());
			}

			// loop through each of the merging nodes
			for (NodeInterface ni : nodesToBeMerged) {
				// Attributes are only added when missing, so the master's values win and earlier
				// merging nodes win over later ones.
				appendAttributes(masterNode, ni);

				Node mergingNeoNode = getNeoNodeInTx(ni, false);
				Iterable<Relationship> mergingNodeRelationships = getMultipleRelationships(mergingNeoNode, null, null, Direction.BOTH);
				for (Relationship mergingNodeRel : mergingNodeRelationships) {
					DcgEdge mergingDcgEdge = toDcgEdge(mergingNodeRel);
					lockEdge(mergingDcgEdge, mergingDcgEdge.getSubject(), mergingDcgEdge.getObject());
					Node otherNodeForMergeNodeAsNeo = mergingNodeRel.getOtherNode(mergingNeoNode);
					DcgNode otherNodeForMergeAsDcg = toDcgNode(otherNodeForMergeNodeAsNeo);

					MergedEdge mergedEdge = null;
					DcgEdge targetEdge = null;
					// Edges between the merging node and the master, or between two merging nodes,
					// get no target edge; they are only deleted, otherwise the master would gain
					// self-loops.
					if (!masterNode.equals(otherNodeForMergeAsDcg) && !nodesToBeMerged.contains(otherNodeForMergeAsDcg)) {
						mergedEdge = getOrCreateTargetEdge(mergedEdgeMap, masterNode,
								otherNodeForMergeAsDcg.getStpId(), mergingDcgEdge);
						targetEdge = mergedEdge.targetEdge;
						// Since merged edge is new or recycled, add the properties
						appendAttributes(targetEdge, mergingDcgEdge);
					}

					// The merging edge is always deleted; when it was redirected, its historic
					// copy is tagged with the target edge ids and kept for the split markers added
					// later.
					deleteMergedEdgeInTx(mergingDcgEdge, mergedEdge, targetEdge, cachingSecurity);
				}

				// Deleting a merging node happens only after all its edges are removed.
				Node historicNode = deleteNodeInTx(mergingNeoNode.getId(), false, cachingSecurity);
				if (GraphAuditEventManager.maintainingHistory()) {
					historicNode.setProperty("_stp_delete_event", "Merge");
					historicNode.setProperty("_stp_master_id", masterStpId);
					linkToHistoricNode(masterNeoNode, historicNode, "Merge");
				}
			}

			// Target edges are written only after every merging node is processed, so edges from
			// several merging nodes to the same other node collapse into one edge.
			for (MergedEdge mergedEdge : mergedEdgeMap.values()) {
				addMergedEdge(mergedEdge, cachingSecurity);
			}

			// store the merged master node, keeping its previous version
			Node historicNode = newNeoNodeInTx(masterNode, toDcgNode(masterNeoNode), true, "Merge", true, cachingSecurity);
			masterNeoNode = getNeoNodeInTx(masterNode, false);

			// A historic copy is made here only when the master already existed, kept its id, and
			// storing it produced no separate historic node; otherwise the history already exists.
			if (GraphAuditEventManager.maintainingHistory() &&  originalMasterNodeId == masterNeoNode.getId() &&
					(historicNode == null || historicNode.getId() == masterNeoNode.getId())) {
				createHistoricNode(masterNode, "Merge", cachingSecurity);
			}

			return masterNeoNode.getId();
		} catch (NotFoundException e) {
			throw new ElementNotFoundException(e);
		}
	}

	private void deleteMergedEdgeInTx(DcgEdge mergingDcgEdge, MergedEdge mergedEdge, DcgEdge targetEdge, CachingSecurity cachingSecurity) {
		EdgeInterface historicEdge = deleteEdgeInTx(mergingDcgEdge, cachingSecurity);

		if (historicEdge != null) {
			try {
				Relationship historicRelationship = ((NeoEdge) historicEdge).getNativeEdge();
				historicRelationship.setProperty("_stp_delete_event", "Merge");
				if (targetEdge != null) {
					historicRelationship.setProperty("_stp_master_index", targetEdge.getStpId());
					historicRelationship.setProperty("_stp_master_source", targetEdge.getSubject().getStpId());
					historicRelationship.setProperty("_stp_master_target", targetEdge.getObject().getStpId());
					mergedEdge.addNonMaster(historicEdge);
				}
			} catch (NotFoundException e) {
				throw new ElementNotFoundException(e);
			}
		}
	}

	private void addMergedEdge(MergedEdge mergedEdge, CachingSecurity cachingSecurity) {
		DcgEdge masterEdge = mergedEdge.targetEdge;

		Relationship historicRelationship = addEdgeInTx(masterEdge, null, true, "Merge", true, cachingSecurity);

		if (GraphAuditEventManager.maintainingHistory()) {
			try {
				Relationship newRelationship = getSingeRelationship(masterEdge);
				// Split markers are written only when addEdgeInTx produced a new relationship or
				// no historic one, i.e. the edge actually changed.
				boolean edgeModified = historicRelationship == null || historicRelationship.getId() != newRelationship.getId();
				if (edgeModified) {
					for (EdgeInterface historicEdge : mergedEdge.getNonMasterEdges()) {
						addStringToArray(newRelationship, "_stp_split_indexes", historicEdge.getParentRelationship());
						addStringToArray(newRelationship, "_stp_split_sources", historicEdge.getSubject().getStpId());
						addStringToArray(newRelationship, "_stp_split_targets", historicEdge.getObject().getStpId());
					}
				}
			} catch (NotFoundException e) {
				throw new ElementNotFoundException(e);
			}
		}
	}

	private void appendAttributes(DcgPropertyContainer target, DcgPropertyContainer source) {
		source.attributes().entrySet().stream()
				.filter(entry -> !target.containsKey(entry.getKey()))
				.forEach(entry -> target.setProperty(entry.getKey(), entry.getValue()));
	}

	// mergingEdge points from merging Node to another node. This method formats the target edge that points from master node to that other node.
	private MergedEdge getOrCreateTargetEdge(Map<DcgEdge, MergedEdge> targetEdgeMap, NodeInterface masterNode, String otherNodeStpId, DcgEdge mergingEdge) {
		NodeInterface subject = mergingEdge.getSubject();
		NodeInterface object = mergingEdge.getObject();
		String mergingEdgeStpId = mergingEdge.getStpId();
		// Exactly one end of the merging edge is the other node; the remaining end is replaced by
		// the master, keeping the original edge direction. If neither end matches, the edge is
		// rejected.
		if (subject.getStpId().equals(otherNodeStpId)) {
			object = masterNode;
		} else if (object.getStpId().equals(otherNodeStpId)) {
			subject = masterNode;
		} else {
			throw new IllegalArgumentException("Merging edge does not contain expected entity id: " +
					otherNodeStpId + " not in " + mergingEdge);
		}

		DcgEdge dcgEdge = DcgEdge.newEdge(mergingEdgeStpId, subject, object);

		// The target edge is looked up by id, subject and object, so repeated redirections onto
		// the same edge reuse one entry; an edge already stored is reused rather than created.
		MergedEdge mergedEdge = targetEdgeMap.get(dcgEdge);
		if (mergedEdge == null) {
			NeoEdge neoEdge = getEdge(dcgEdge);
			if (neoEdge == null) {
				mergedEdge = new MergedEdge(dcgEdge);
			} else {
				mergedEdge = new MergedEdge(neoEdge);
			}
			targetEdgeMap.put(dcgEdge, mergedEdge);
		}

		return mergedEdge;
	}

	/*
	 * Update - split, merge, remove link, delete
	 */

	private List<NodeInterface> splitNodeInTx(NodeInterface masterNode,
			List<SplitTargetMapping> nodesToBeSplit, boolean removeOrphanNodes,
			ObjectSet entitiesToTreatAsMasterType) {
		if (nodesToBeSplit == null || nodesToBeSplit.isEmpty()) {
			throw new IllegalArgumentException("No target nodes passed to split node method");
		} else if (masterNode == null) {
			throw new IllegalArgumentException("No source node passed to split node method");
		}

		lockNode(masterNode.getStpId());

		boolean masterWillSurvive = false;

		CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
		// The master must already exist; it is looked up without creation.
		Node masterNeoNode = getNeoNodeInTx(masterNode, false);
		try {
			for (SplitTargetMapping splitTargetMapping : nodesToBeSplit) {
				NodeInterface ni = splitTargetMapping.target;
				// A split target equal to the master means the master survives; with history on
				// its prior version is saved before any edges move.
				if (masterNode.equals(ni)) {
					masterWillSurvive = true;
					if (GraphAuditEventManager.maintainingHistory()) {
						createHistoricNode(masterNode, "Split", cachingSecurity);
						masterNeoNode.setProperty("_stp_master_id", masterNode.getStpId());
					}
				} else {
					lockNode(ni.getStpId());
				}
			}


			// a list rather than a set lets the same edge be mapped to different split targets
			List<Relationship> relationships = new ArrayList<>(CollectionUtils.toList(getRelationships(masterNeoNode, Direction.BOTH)));

			// track edges that map to something
			Set<EdgeInterface> unmappedEdges = new HashSet<>();
			Set<EdgeInterface> mappedEdges = new HashSet<>();

			// nodes to be deleted once the edges are handled
			List<Long> nodesToBeDeleted = new ArrayList<>();

			// Master properties are read once before splitting, so each target is filled from the
			// original values.
			Map<String, Object> properties = getPropertiesAsMap(toDcgNode(masterNeoNode).attributes());

			GraphMetadataImpl graphMetadata = getGraphMetadataManager().getGraphSchema();

			List<NodeInterface> targetNodes = new ArrayList<>(nodesToBeSplit.size());
			String masterType = masterNode.getType();
			for (SplitTargetMapping splitTargetMapping : nodesToBeSplit) {
				NodeInterface ni = splitTargetMapping.target;
				List<SplitTargetMapping.EdgeMapping> edgeMappings = splitTargetMapping.edgeMappings;

				// With removeOrphanNodes false every target is created; otherwise nodeWillSurvive
				// decides, and it may add node ids to nodesToBeDeleted, which are only deleted
				// after all edges are handled.
				if (!removeOrphanNodes || nodeWillSurvive(ni, masterNeoNode, relationships, edgeMappings, nodesToBeDeleted, entitiesToTreatAsMasterType, masterType)) {
					String splitType = ni.getType();
					splitProperties(properties, ni, (PropertiesElementImpl) graphMetadata.getNodeTypes().get(splitType));

					Node splitNeoNode = newNeoNodeInTx(ni, null, true, "Split", false, cachingSecurity);
					if (GraphAuditEventManager.maintainingHistory() && !splitNeoNode.equals(masterNeoNode)) {
						linkToHistoricNode(splitNeoNode, masterNeoNode, "Split");
						splitNeoNode.setProperty("_stp_master_id", masterNode.getStpId());
					}
					targetNodes.add(toDcgNode(splitNeoNode));

					for (Relationship relationship : relationships) {
						if (edgeListContains(edgeMappings, masterNeoNode, splitNeoNode, relationship, entitiesToTreatAsMasterType, masterType)) {
							// A mapping onto the master itself needs no edge move, and such an
							// edge is not recorded as mapped.
							if (!masterNeoNode.equals(splitNeoNode)) {
								splitNodeRelationship(masterNeoNode, graphMetadata, splitNeoNode, relationship, cachingSecurity);
								mappedEdges.add(toDcgEdge(relationship));
							}
						} else if (masterNeoNode.equals(splitNeoNode) &&
								!HISTORIC_VERSION_TYPE.equals(relationship.getType()) ) {
							unmappedEdges.add(toDcgEdge(relationship));
						}
					}
				}
			}

			for (EdgeInterface edgeInterface : unmappedEdges) {
				EdgeInterface historicEdge = deleteEdgeInTx(edgeInterface, cachingSecurity);

				if (historicEdge != null) {
					Relationship historicRelationship = ((NeoEdge) historicEdge).getNativeEdge();
					historicRelationship.setProperty("_stp_delete_event", "Split");
				}
			}

			// delete nodes after edges
			long masterNeoNodeId = masterNeoNode.getId();
			for (Long nodeId : nodesToBeDeleted) {
				// The master is never deleted inside this loop; an orphaned master only clears
				// masterWillSurvive, so the else branch below first removes its remaining edges
				// and then deletes it.
				if (nodeId == masterNeoNodeId) {
					masterWillSurvive = false;
				} else {
					Node historicNode = deleteNodeInTx(nodeId, false, cachingSecurity);
					if (historicNode != null) {
						historicNode.setProperty("_stp_delete_event", "Split");
					}
				}
			}

			// add info to new edges

			if (masterWillSurvive) {
				if (GraphAuditEventManager.maintainingHistory()) {
					for (EdgeInterface masterEdge : mappedEdges) {
						// Edges that were both mapped to a split target and left unmapped on the
						// surviving master were already deleted above, so they get no historic
						// edge or split markers here.
						if (!unmappedEdges.contains(masterEdge)) {
							Relationship newRelationship = getSingeRelationship(masterEdge);

							EdgeInterface historicEdge = createHistoricEdge(masterEdge, cachingSecurity);
							Relationship relationship = getSingeRelationship(historicEdge);

							// mark delete and create events
							relationship.setProperty("_stp_delete_event", "Split");
							newRelationship.setProperty("_stp_create_event", "Split");

							String stpId = masterEdge.getStpId();
							String subjectStpId = masterEdge.getSubject().getStpId();
							String objectStpId = masterEdge.getObject().getStpId();

							// link edge to each other
							newRelationship.setProperty("_stp_master_index", stpId);
							newRelationship.setProperty("_stp_master_source", subjectStpId);
							newRelationship.setProperty("_stp_master_target", objectStpId);

							// link edge to each other
							addStringToArray(relationship, "_stp_split_indexes", stpId);
							addStringToArray(relationship, "_stp_split_sources", subjectStpId);
							addStringToArray(relationship, "_stp_split_targets", objectStpId);
						}
					}
				}
			} else {
				// When the master does not survive, all its remaining edges are removed first,
				// since a node is deleted only after its edges.
				for (Relationship next : getRelationships(masterNeoNode, Direction.BOTH)) {
					DcgEdge dcgEdge = toDcgEdge(next);
					EdgeInterface historicEdge = deleteEdgeInTx(dcgEdge, cachingSecurity);
					if (historicEdge != null) {
						Relationship historicRelationship = ((NeoEdge) historicEdge).getNativeEdge();
						historicRelationship.setProperty("_stp_delete_event", "Split");
					}
				}

				Node historicNode = deleteNodeInTx(masterNeoNodeId, false, cachingSecurity);
				if (historicNode != null) {
					historicNode.setProperty("_stp_delete_event", "Split");
				}
			}

			return targetNodes;
		} catch (NotFoundException e) {
			throw new ElementNotFoundException(e);
		}
	}

}
