package com.g1.dcg.graph.neo4j;

import apoc.convert.Convert;
import apoc.meta.Meta;
import apoc.text.Strings;
import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.GraphCounterManager;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.audit.GraphAuditEventManager;
import com.g1.dcg.graph.event.GraphEventManager;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.neo4j.util.FilteringResourceIterable;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.GraphSecurityChecker;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CloseableIterableAdapter;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.Filter;
import com.g1.dcg.graph.util.FilteringIterable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.ResourceIterable;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Result;
import org.neo4j.internal.kernel.api.exceptions.KernelException;
import org.neo4j.kernel.impl.proc.Procedures;
import org.neo4j.kernel.internal.GraphDatabaseAPI;

@XmlType(name = "NeoGraph")
public class NeoGraph extends AbstractGraph implements NeoGraphInterface
{
    static final Label HISTORIC_LABEL = Label.label("_stp_historic");
    static final org.neo4j.graphdb.RelationshipType HISTORIC_EDGE_TYPE = RelationshipFactory
            .newRelationshipType("_stp_historic_edge");
    static final org.neo4j.graphdb.RelationshipType HISTORIC_VERSION_TYPE = RelationshipFactory
            .newRelationshipType("_stp_historic_version");

    private static final Filter<Relationship> HISTORIC_RELATIONSHIP_FILTER = relationship -> !isHistoricRelationshipType(relationship.getType());

    private static final Filter<RelationshipType> HISTORIC_RELATIONSHIP_TYPE_FILTER = relationshipType -> !isHistoricRelationshipType(relationshipType);


    private static final Log log = LogFactory.getLog(NeoGraph.class);
    private final GraphSecurity modelSecurity;

    private GraphDatabaseAPI       graph;
    private final GraphEventManager graphEventManager                   = new GraphEventManager();


    private boolean relationshipMatchesIsCurrentIsPermitted(Relationship relationship, String propertyName, String label,
            CachingSecurity cachingSecurity)
    {
        try {
            // Callers pass null label or null propertyName to skip that test; the read check uses
            // the start node's type.
            return (label == null || relationship.getType().name().equals(label))
                    && !isHistoricRelationship(relationship)
                    && hasRead(relationship, () -> getNodeType(relationship.getStartNode()), false, cachingSecurity)
                    && (propertyName == null || relationship.hasProperty(propertyName));
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    private CloseableIterable<Node> getAllNodesProperty(String propertyName)
    {
        GraphMetadataImpl graphMetadata = graphMetadataManager.getGraphSchema();
        TypedGraphPropertyImpl typedGraphPropertyImpl = (TypedGraphPropertyImpl) graphMetadata.getNodeProperties().get(propertyName);
        PropertyIndexType existingIndexType = typedGraphPropertyImpl.getIndexType();
        // Only an indexed property goes through Cypher; the name is spliced into the query text,
        // so it must be a valid property name.
        if (!PropertyIndexType.NULL.equals(existingIndexType) && !PropertyIndexType.NONE.equals(existingIndexType)) {
            Result result = graph.execute("MATCH (n) where exists(n." + propertyName + ") RETURN n");
            CloseableIterable<Map<String, Object>> maps = CollectionUtils.asCloseableIterable((ResourceIterator) result);
            // Each Cypher row is a map, and only its "n" column, the node, is kept.
            return new CloseableIterableAdapter<>(maps, match -> match.get("n"));
        } else {
            // Without an index every node is scanned, skipping historic copies.
            return FilteringIterable.newFilteringIterable(graph.getAllNodes(),
                    node -> !isHistoricNode(node) && hasProperty(node, propertyName));
        }
    }

    private ResourceIterable<Node> getNodesByTypeAndProperty(String propertyName, String type)
    {
        final ResourceIterable<Node> nodes;
        final Filter<Node> filter;

        // A label lookup returns only nodes with that label, which leaves out historic copies, so
        // no extra check is needed there.
        if (useGlobalGraphSearch(type)) {
            log.info("Using global graph search: " + getName());
            nodes = graph.getAllNodes();
            // A global scan has to filter on type and skip historic copies itself; the label index
            // lookup below does neither.
            filter = node -> hasProperty(node, "_stp_label")
                    && type.equals(getNodeType(node))
                    && !isHistoricNode(node)
                    && (propertyName == null || hasProperty(node, propertyName));
        } else {
            nodes = () -> graph.findNodes(Label.label(type));
            filter = node -> propertyName == null || hasProperty(node, propertyName);
        }
        return new FilteringResourceIterable<>(nodes, filter);
    }

    private Result getNodesByTypeAndProperty(String propertyName, String type, long batchSize)
    {
        return getNodesByTypeAndProperty(propertyName, type, batchSize, 0);
    }

    private Result getNodesByTypeAndProperty(String propertyName, String type, long batchSize, long skipCount)
    {
        // A null type matches every node; the type goes inside backticks so labels with spaces or
        // symbols still parse.
        String typeMatch = type == null ? "n" : "n:`" + type + "`";
        String propertyMatch = propertyName == null ? "" : "WHERE n." + propertyName + " IS NOT NULL";
        // Skip count is spliced into the query and only the batch size is a parameter; one call
        // returns at most batchSize rows from skipCount on.
        String cypher = "Match(" + typeMatch + ") " + propertyMatch + " RETURN n SKIP " + skipCount + " LIMIT $batchSize";
        Map<String, Object> params = new HashMap<>();
        params.put("batchSize", batchSize);
        return graph.execute(cypher, params);
    }

    private boolean useGlobalGraphSearch(String type)
    {
        GraphMetadataImpl metadata = getGraphMetadataManager().getGraphSchema();
        long totalNodeCount = metadata.getNodeCount();
        // With history kept, historic copies take part in the node count, so the ratio says little
        // and the label index is always used.
        if (totalNodeCount > 0 && !GraphAuditEventManager.maintainingHistory()) {
            NodeTypeImpl nodeTypeImpl = (NodeTypeImpl) metadata.getNodeTypes().get(type);
            // A type missing from the schema makes nodeTypeImpl null and throws here, so callers
            // must pass a type known to the metadata.
            long countForGivenNodeType = nodeTypeImpl.getCount();
            if (countForGivenNodeType > 0) {
                // Integer math: a type with 7 of 10 nodes gives 7 * 100 / 10 = 70, which selects
                // the global scan; 69 of 100 gives 69 and uses the label index instead.
                return countForGivenNodeType * 100 / totalNodeCount >= 70;
            }
        }
        return false;
    }

    /**
     * Integer ids are widened to long; any other type, including strings, is rejected, and a null
     * id throws a NullPointerException while the message is built.
     */
    static long getLongId(Object id) {
        if (!(id instanceof Long) && !(id instanceof Integer)) {
            throw new IllegalArgumentException("Expected id of type Long. Actual: " + id.getClass().getName() + '(' + id.toString() + ')');
        }
        return ((Number) id).longValue();
    }

    Node deleteNodeInTx(Object id, boolean allowAutomaticEdgeDelete, GraphSecurityChecker cachingSecurity) {
        try {
            Node neoNode = graph.getNodeById(getLongId(id));
            if (isHistoricNode(neoNode)) {
                throw new IllegalArgumentException("Cannot delete historic entity (" + neoNode.getProperty("_stp_parent_id", neoNode.toString()) + ") in model " + getName());
            }
            String stpId = getNodeStpId(neoNode);
            // The lock is taken before the security check and edge deletion so no other change can
            // hit the node midway.
            lockNode(stpId);
            DcgNode dcgNode = toDcgNode(neoNode);
            if (cachingSecurity == null) {
                cachingSecurity = this.modelSecurity;
            }
            cachingSecurity.checkDelete(nodeIdGenerator.getTypeId(dcgNode.getType()));
            List<Relationship> edgesToBeDeleted = new ArrayList<>();
            for (Relationship next : neoNode.getRelationships()) {
                // Historic relationships never block a delete, even when automatic edge delete is
                // off; they are removed along with the node.
                if (!allowAutomaticEdgeDelete && !isHistoricRelationship(next)) {
                    throw new GraphException("Cannot delete entities with relationships. Entity " + stpId + " has " + next.getType().name() + " relationship with " + getOriginalStpId(next.getOtherNode(neoNode)));
                }
                edgesToBeDeleted.add(next);
            }
            // iterate over the list to delete to avoid ConcurrentModificationException
            for (Relationship next : edgesToBeDeleted) {
                DcgEdge dcgEdge = toDcgEdge(next);
                deleteEdgeInTx(dcgEdge, cachingSecurity);
            }
            // Removal events are fired per property before the node event and before the node is
            // deleted or made historic, so listeners can still read the node.
            for (String key : neoNode.getPropertyKeys()) {
                graphEventManager.nodePropertyRemoved(dcgNode, key);
            }
            graphEventManager.nodeRemoved(toDcgNode(neoNode));
            // With history kept the node is turned into a historic copy and returned; otherwise it
            // is deleted and null is returned.
            if (GraphAuditEventManager.maintainingHistory()) {
                makeNodeHistoric(neoNode, dcgNode, cachingSecurity);
            } else {
                neoNode.delete();
                neoNode = null;
            }
            return neoNode;
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    EdgeInterface deleteEdgeInTx(EdgeInterface edge, GraphSecurityChecker cachingSecurity) {
        NodeInterface subject = edge.getSubject();
        NodeInterface object = edge.getObject();
        lockEdge(edge, subject, object);
        Relationship relationship = getSingeRelationship(edge);
        if (relationship == null) {
            throw new GraphException("Cannot find edge for deletion: " + edge);
        }

        // Historic edges are matched by label name, since they skip security and events and are
        // never made historic again.
        boolean isHistoric = "_stp_historic_version".equals(edge.getLabel()) || "_stp_historic_edge".equals(edge.getLabel());
        if (!isHistoric) {
            // can't check the security on an old historic edge
            if (cachingSecurity == null) {
                cachingSecurity = this.modelSecurity;
            }
            cachingSecurity.checkDelete(edgeIdGenerator.getTypeId(relationship.getType().name()));
            for (String key : relationship.getPropertyKeys()) {
                graphEventManager.edgePropertyRemoved(edge, key);
            }
            graphEventManager.edgeRemoved(toDcgEdge(relationship));
        }
        // A historic edge is left untouched when history is kept, and deleted for good only when
        // it is not.
        if (GraphAuditEventManager.maintainingHistory()) {
            if (!isHistoric) {
                return makeEdgeHistoric(edge, relationship, cachingSecurity);
            }
        } else {
            relationship.delete();
        }
        return null;
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(String stpId)
    {
        return getNodeOrDeletedNode(stpId, null);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(String stpId, CachingSecurity cachingSecurity)
    {
        return toDcgOrHistoricNode(getLatestNode(stpId, cachingSecurity));
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(NodeInterface nodeInterface)
    {
        return getNodeOrDeletedNode(nodeInterface, null);
    }

    @Override
    public NodeInterface getNodeOrDeletedNode(NodeInterface nodeInterface, CachingSecurity cachingSecurity)
    {
        // A Neo-backed node already holds its node, so no id lookup is needed.
        if (nodeInterface instanceof NeoNodeInterface) {
            return toDcgOrHistoricNode(((NeoNodeInterface) nodeInterface).getNode());
        } else {
            return toDcgOrHistoricNode(getLatestNode(nodeInterface.getStpId(), cachingSecurity));
        }
    }

    private Node getLatestNode(String stpId, CachingSecurity cachingSecurity)
    {
        Node node = getNodeByStpId(stpId);
        if (node == null) {
            // "Person:42" gives "Person"; an id with no colon is taken whole as the type.
            String type =parseType(stpId);
            node = getDeletedNode(stpId, type, cachingSecurity);
        }
        return node;
    }

    private static String parseType(String stpId)
    {
        int index = stpId.indexOf(':');
        return index == -1 ? stpId : stpId.substring(0,index);
    }

    static String getOriginalStpId(Node node) {
        Object parentStpId = getProperty(node, "_stp_parent_id",null);
        return parentStpId == null ? getNodeStpId(node) : (String) parentStpId;
    }

    private Node getDeletedNode(String stpId, String type, GraphSecurityChecker cachingSecurity)
    {
        if (cachingSecurity == null) {
            cachingSecurity = this.modelSecurity;
        }
        Node neoNode = getHistoricNeoNode(stpId);
        // A historic copy is returned only if the caller can read its type; otherwise null, the
        // same as not found.
        if (neoNode != null && cachingSecurity.hasRead(nodeIdGenerator.getTypeId(type)) && isHistoricNode(neoNode)) {
            return neoNode;
        }
        return null;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private static boolean isCurrentNode(Node node) {
        return hasProperty(node, "_stp_label");
    }

    private static boolean isHistoricNode(Node node) {
        return node.hasLabel(HISTORIC_LABEL);
    }

    @Override
    public EdgeInterface getEdgeOrDeletedEdge(EdgeInterface edgeInterface)
    {
        return getEdgeOrDeletedEdge(edgeInterface, null);
    }

    @Override
    public EdgeInterface getEdgeOrDeletedEdge(EdgeInterface edgeInterface, CachingSecurity cachingSecurity)
    {
        try {
            return toDcgOrHistoricEdge(getLatestEdge(edgeInterface, cachingSecurity));
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    @Override
    public EdgeInterface getEdgeOrDeletedEdge(Object id)
    {
        return getEdgeOrDeletedEdge(id, null);
    }

    @Override
    public EdgeInterface getEdgeOrDeletedEdge(Object id, CachingSecurity cachingSecurity)
    {
        try {
            Relationship relationship = graph.getRelationshipById(getLongId(id));
            if (isHistoricRelationship(relationship)) {
                // A historic edge id is resolved to the latest version of its original edge, which
                // may be the current one.
                Relationship latestEdge = getLatestEdge(DcgEdge.newEdge((String) relationship.getProperty("_stp_parent_id"),
                        toDcgOrHistoricNode(relationship.getStartNode()), toDcgOrHistoricNode(relationship.getEndNode())), cachingSecurity);
                return toDcgOrHistoricEdge(latestEdge);
            }
            return toDcgEdge(relationship);
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    @Override
    public GraphCounterManager getCounterManager()
    {
        return (NeoMetadataStore) this.metadataStore;
    }

    @Override
    public void closeGraph(String graphName)
    {
        ((GraphCounterManager) this.metadataStore).closeGraph(graphName);
    }


    private Relationship getLatestEdge(EdgeInterface edgeInterface, CachingSecurity cachingSecurity) {
        Node source = getLatestNode(edgeInterface.getSubject().getStpId(), cachingSecurity);
        String targetStpId = edgeInterface.getObject().getStpId();
        String label = edgeInterface.getLabel();
        String key = edgeInterface.getKey();
        // Empty and null keys mean the same edge, so both go through as null.
        if (key != null && key.isEmpty()) {
            key = null;
        }
        RelationshipType relationshipType = RelationshipType.withName(label);
        String stpId = DcgEdge.calculateStpId(label, key);
        Relationship latestEdge = null;
        long timestamp = Long.MIN_VALUE;
        long nanos = 0;
        // Walks both current edges of the given label and historic edge copies, since a deleted
        // edge survives only as a historic copy.
        for ( Relationship r : source.getRelationships(Direction.OUTGOING, HISTORIC_EDGE_TYPE, relationshipType)) {
            Node endNode = r.getEndNode();
            if (!nodeMatches(targetStpId, endNode)) {
                continue;
            }
            if (edgeMatches(r, stpId, relationshipType, key)) {
                // A current relationship always beats historic copies, so the loop stops at the
                // first one found.
                if (!HISTORIC_EDGE_TYPE.equals(r.getType())) {
                    latestEdge = r;
                    break;
                } else {
                    long t = (long) r.getProperty("_stp_timestamp_end", Long.MIN_VALUE);
                    long n = (long) r.getProperty("_stp_timestamp_nanos_end", 0L);
                    // The newest historic copy wins by end timestamp, with nanos breaking ties; a
                    // copy with no end timestamp counts as Long.MIN_VALUE and only wins if nothing
                    // else matches.
                    if (t > timestamp || (t == timestamp && n > nanos)) {
                        latestEdge = r;
                        timestamp = t;
                        nanos = n;
                    }
                }

            }
        }
        return latestEdge;
    }

    private boolean nodeMatches(String stpId, Node node)
    {
        Object parentStpId = node.getProperty("_stp_parent_id", null);
        // A historic node is matched by the id of the node it was copied from; a current node by
        // its own id.
        return stpId.equals(parentStpId == null ? getNodeStpId(node) : parentStpId);
    }

    private boolean edgeMatches(Relationship r, String stpId, RelationshipType relationshipType, String key)
    {
        String parentStpId = (String)r.getProperty("_stp_parent_id", null);
        if (parentStpId == null) {
            // A current relationship has no parent id and matches on type plus key; an empty key
            // was turned into null by the caller, so it matches an edge without _stp_id.
            return relationshipType.equals(r.getType()) && Objects.equals(key, r.getProperty("_stp_id", null));
        }
        // A historic copy carries its original edge id as parent id and matches on that alone.
        return parentStpId.equals(stpId);
    }

    private static boolean isHistoricRelationship(Relationship relationship) {
        return isHistoricRelationshipType(relationship.getType());
    }

    static boolean isHistoricRelationshipType(RelationshipType relationshipType)
    {
        return HISTORIC_VERSION_TYPE.equals(relationshipType) || HISTORIC_EDGE_TYPE.equals(relationshipType);
    }

    private static CloseableIterable<Relationship> getRelationships(final Node subject, Direction direction) {
        return newRelationshipFilteredIterator(subject.getRelationships(direction));
    }

    private static CloseableIterable<Relationship> getRelationships(final Node subject, RelationshipType relationshipType, Direction direction) {
        return newRelationshipFilteredIterator(getRelationshipsNonCloseable(subject, relationshipType, direction));
    }

    private static Iterable<Relationship> getRelationshipsNonCloseable(Node subject, RelationshipType relationshipType, Direction direction) {
        return subject.getRelationships(relationshipType, direction);
    }

    static CloseableIterable<Relationship> newRelationshipFilteredIterator(Iterable<Relationship> relationships) {
        return FilteringIterable.newFilteringIterable(relationships, HISTORIC_RELATIONSHIP_FILTER);
    }

    static Iterable<RelationshipType> newRelationshipTypeFilteredIterator(Iterable<RelationshipType> relationshipTypes) {
        return FilteringIterable.newFilteringIterable(relationshipTypes, HISTORIC_RELATIONSHIP_TYPE_FILTER);
    }

    /**
     * Holds one target edge and the other edges listed as non-master next to it.
     */
    private static class MergedEdge {
        DcgEdge targetEdge;
        List<EdgeInterface> edgeInterfaces;

        private MergedEdge(DcgEdge targetEdge) {
            this.edgeInterfaces = new ArrayList<>();
            this.targetEdge = targetEdge;
        }

        void addNonMaster(EdgeInterface edgeInterface) {
            this.edgeInterfaces.add(edgeInterface);
        }

        Collection<EdgeInterface> getNonMasterEdges() {
            return this.edgeInterfaces;
        }
    }

    /**
     * Each function class is registered on its own so Cypher in this database can call these
     * library functions.
     */
    private void registerProcedures() throws IllegalArgumentException, KernelException {
        graph.getDependencyResolver().resolveDependency(Procedures.class).registerFunction(Convert.class);
        graph.getDependencyResolver().resolveDependency(Procedures.class).registerFunction(Strings.class);
        graph.getDependencyResolver().resolveDependency(Procedures.class).registerFunction(Meta.class);
    }

    protected GraphSecurity getModelSecurity()
    {
        return modelSecurity;
    }

}
