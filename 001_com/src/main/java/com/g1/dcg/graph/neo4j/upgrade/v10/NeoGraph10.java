/*
 * Upgrades the version history stored in a Neo4j graph to a newer layout, then upgrades its
 * metadata store. upgrade visits each current or latest-version node and builds its version list
 * from outgoing historic-version relationships. It moves relationships that came from merged-in
 * entities onto the version that followed the merge, records merged historic edges on their
 * surviving parent edge, and adds historic nodes where a merge fell inside a version's time span.
 * Node ids are gathered in one transaction before any change, and updates are committed in batches
 * of AUTO_TX_MAX nodes.
 */
package com.g1.dcg.graph.neo4j.upgrade.v10;

import com.g1.cdq.util.rowcollector.RowCollection;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.neo4j.upgrade.NeoUpgradeException;
import com.g1.dcg.graph.neo4j.upgrade.NeoUpgrader;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.Filter;
import com.g1.dcg.graph.util.FilteringIterable;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.PropertyContainer;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;

public class NeoGraph10 implements NeoUpgrader {

    private static final String NODE_TYPE_KEY = "_stp_type";
    private static final String NODE_INDEX_KEY = "_stp_id";
    static final String PARENT_INDEX_KEY = "_stp_parent_id";

    static final String HISTORIC_NODE_MASTER_KEY = "_stp_master_id";
    static final String HISTORIC_EDGE_MASTER_INDEX_KEY = "_stp_master_index";
    static final String HISTORIC_EDGE_MASTER_SOURCE_KEY = "_stp_master_source";
    static final String HISTORIC_EDGE_MASTER_TARGET_KEY = "_stp_master_target";
    static final String HISTORIC_TIMESTAMP_START_KEY = "_stp_timestamp_start";
    static final String HISTORIC_TIMESTAMP_END_KEY = "_stp_timestamp_end";

    private static final String HISTORIC_VERSION_KEY = "_stp_historic_version";

    private static final String HISTORIC_EDGE_NON_MASTER_INDEXES_KEY = "_stp_split_indexes";
    private static final String HISTORIC_EDGE_NON_MASTER_SOURCES_KEY = "_stp_split_sources";
    private static final String HISTORIC_EDGE_NON_MASTER_TARGETS_KEY = "_stp_split_targets";
    private static final String IS_HISTORIC_KEY = "_stp_is_historic";
    /**
     * Same property name as NODE_INDEX_KEY, so nodes and edges both keep their id under _stp_id.
     */
    static final String EDGE_ID_KEY = "_stp_id";
    private static final String HISTORIC_EDGE_KEY = "_stp_historic_edge";
    static final String HISTORIC_VERSION_CREATE_EVENT_KEY = "_stp_create_event";
    static final String HISTORIC_VERSION_DELETE_EVENT_KEY = "_stp_delete_event";
    static final String USER_KEY = "_stp_user";
    static final String SUPERSEDED_BY_USER_KEY = "_stp_superseded_by_user";

    /**
     * Outgoing relationships of this type lead from a node to one of its past versions;
     * getNodeHistory reads them and linkToHistoricNode creates them.
     */
    static final RelationshipType HISTORIC_VERSION_TYPE = NeoGraphInterface.RelationshipFactory.newRelationshipType(HISTORIC_VERSION_KEY);
    static final RelationshipType HISTORIC_EDGE_TYPE = NeoGraphInterface.RelationshipFactory.newRelationshipType(HISTORIC_EDGE_KEY);

    /**
     * Keeps only relationships of neither historic type, so callers of
     * newRelationshipFilteredIterator see model edges alone.
     */
    private static final Filter<Relationship> HISTORIC_RELATIONSHIP_FILTER = relationship -> !isHistoricRelationshipType(relationship.getType());

    private static final Filter<RelationshipType> HISTORIC_RELATIONSHIP_TYPE_FILTER = relationshipType -> !isHistoricRelationshipType(relationshipType);

    /**
     * Number of node upgrades committed in each transaction by upgradeHistory.
     */
    private static final int AUTO_TX_MAX = 500;

    private final GraphDatabaseService graph;
    private GraphMetadataManager graphMetadataManager = null;
    /**
     * Always null, so every node and edge wrapper built by this class is given no security object.
     */
    private final GraphSecurity modelSecurity = null;
    private final String graphName;
    private final NeoMetadataStore10 neoMetadataStore;

    public NeoGraph10(NeoGraphInterface graph) {
        this.graph = graph.getNativeGraph();
        neoMetadataStore = new NeoMetadataStore10(graph);
        // The metadata manager wraps the same version-10 store that upgrade later upgrades.
        graphMetadataManager = new GraphMetadataManager10(neoMetadataStore);
        graphName = graph.getName();
    }

    @Override
    public void upgrade() throws NeoUpgradeException {
        // History is upgraded before the metadata store, and a GraphException from these steps is
        // rethrown as NeoUpgradeException.
        try {
            upgradeHistory();
            neoMetadataStore.upgrade();
        } catch (GraphException e) {
            throw new NeoUpgradeException(e);
        }
    }

    private void upgradeHistory() {
        DataMapFactory dataMapFactory = new DefaultDataMapFactory();
        // Only native ids are kept, in a row collection closed when the method ends, so nodes
        // created later by createMissingHistoricNode are never visited.
        try(final RowCollection nodes = new RowCollection(dataMapFactory)) {
            // The filtered scan of all nodes has to run inside a transaction, even though it only
            // reads.
            try(final Transaction tx = graph.beginTx()) {
                for(Node node : getAllNodesInTx()) {
                    DataMap dataMap = dataMapFactory.create();
                    dataMap.put("id", node.getId());
                    nodes.add(dataMap);
                }
                tx.success();
            }

            Transaction updateTx = graph.beginTx();
            try {
                int index = 0;
                for(Object node : nodes) {
                    // Commits after each AUTO_TX_MAX nodes and opens a fresh transaction; with
                    // 1200 ids, commits happen after 500 and 1000, and the last 200 are committed
                    // after the loop.
                    if (index >= AUTO_TX_MAX) {
                        updateTx.success();
                        updateTx.close();
                        updateTx = graph.beginTx();
                        index = 0;
                    }
                    DataMap dataMap = (DataMap)node;
                    long id = (long)dataMap.get("id");
                    upgradeNode(id);
                    index++;
                }
                updateTx.success();
            } finally {
                // Closes whichever batch is open; success is marked only on the normal path, so an
                // exception leaves the last batch uncommitted.
                updateTx.close();
            }
        }
    }

    private void upgradeNode(long id) {
        Node node = graph.getNodeById(id);
        // Current nodes carry _stp_id, while latest-version nodes chosen by getAllNodesInTx carry
        // only _stp_parent_id, so that value is used instead.
        String stpId = node.hasProperty("_stp_id") ? (String)node.getProperty("_stp_id") : (String)node.getProperty("_stp_parent_id");

        // nodeHistory holds this entity's own versions; mergeHistory holds the node plus every
        // version reached through a relationship whose delete event is Merge, whatever its id.
        ArrayList<NodeInterface> nodeHistory = getNodeHistory(node, null, stpId);
        ArrayList<NodeInterface> mergeHistory = getNodeHistory(node, "Merge", stpId);

        List<Relationship> needToMove = new ArrayList<>();
        // Entries run newest first, so the live version at index 0 fills needToMove before any
        // older version is checked.
        for(int index = 0; index < nodeHistory.size(); index++) {
            NodeInterface nodeInterface = nodeHistory.get(index);
            if (index == 0) {
                NeoNode10 currentNode = (NeoNode10) nodeInterface;
                Long startTimestamp = currentNode.getStartTimestamp();
                for(Relationship r : node.getRelationships(Direction.OUTGOING, HISTORIC_VERSION_TYPE)) {
                    Node otherNode = r.getOtherNode(node);
                    Node endNode  = r.getEndNode();
                    long endTimestamp = (long)endNode.getProperty(HISTORIC_TIMESTAMP_END_KEY, Long.MAX_VALUE);
                    // A version of another entity whose end differs from the live version's start
                    // did not end when this node began, so its relationship is queued to move to
                    // an older version.
                    if (endTimestamp != startTimestamp && !getOriginalStpId(node).equals(getOriginalStpId(otherNode))) {
                        needToMove.add(r);
                    }
                }
            } else {
                HistoricNeoNode10 historicNode = (HistoricNeoNode10)nodeInterface;
                Long startTimestamp = historicNode.getStartTimestamp();
                String succeedEvent = historicNode.getSucceedEvent();
                // Example: the live version starts at 300 and another entity's version ends at
                // 200; a version of this node that starts at 200 and was followed by a Merge takes
                // that relationship over.
                if ("Merge".equals(succeedEvent)) {
                    for(Relationship r : needToMove) {
                        RelationshipType relationshipType = r.getType();
                        Node otherNode = r.getOtherNode(node);
                        Node endNode  = r.getEndNode();
                        long endTimestamp = (long)endNode.getProperty(HISTORIC_TIMESTAMP_END_KEY, Long.MAX_VALUE);
                        if (endTimestamp == startTimestamp && !getOriginalStpId(node).equals(getOriginalStpId(otherNode))) {
                            // The copy starts at the historic version, keeps the type and every
                            // property, and the original relationship is then deleted.
                            Relationship copy = historicNode.getNode().createRelationshipTo(otherNode, relationshipType);
                            for(String k : r.getPropertyKeys()) {
                                copy.setProperty(k, r.getProperty(k));
                            }
                            r.delete();
                        }
                    }
                }
            }
        }

        ArrayList<EdgeInterface> edgeHistory = getEdgeHistoryForNode(node);
        // Each historic edge deleted by a Merge is recorded on the live edge that replaced it.
        for(EdgeInterface edge : edgeHistory) {
            if (edge instanceof HistoricNeoEdge10 && "Merge".equals(((HistoricNeoEdge10)edge).getDeleteEvent())) {
                NeoEdge10 parentEdge = getParent(edge, edgeHistory);
                if (parentEdge != null) {
                    PropertyContainer parent = parentEdge.getNativeEdge();

                    // The three arrays are appended together, so the same position in each
                    // describes one merged edge: its parent id, its subject id and its object id.
                    addStringToArray(parent, HISTORIC_EDGE_NON_MASTER_INDEXES_KEY, edge.getParentRelationship());
                    addStringToArray(parent, HISTORIC_EDGE_NON_MASTER_SOURCES_KEY, edge.getSubject().getStpId());
                    addStringToArray(parent, HISTORIC_EDGE_NON_MASTER_TARGETS_KEY, edge.getObject().getStpId());
                }
            }
        }

        ArrayList<HistoricNeoNode10> missingNodes = new ArrayList<>();
        // Each merged version with an end time T marks a point where this node's history must have
        // a version boundary.
        for(NodeInterface mergedNode : mergeHistory) {
            Long endTimestamp = mergedNode.getEndTimestamp();
            if (endTimestamp != null) {
                for(NodeInterface nodeInterface : nodeHistory) {
                    Long start = nodeInterface.getStartTimestamp();
                    Long end = nodeInterface.getEndTimestamp(Long.MAX_VALUE);
                    // A version already ending exactly at T means no split is needed, and older
                    // versions are not examined.
                    if(endTimestamp.equals(end)) {
                        break;
                    }
                    // Example: a version spanning 100 to Long.MAX_VALUE and a merge at 150 lead to
                    // a new historic node ending at 150, while the version now starts at 150.
                    if (start < endTimestamp && end > endTimestamp) {
                        boolean missing = true;
                        // At most one historic node is created per merge time, even when several
                        // merged versions share it.
                        for(HistoricNeoNode10 historicNeoNode : missingNodes) {
                            if (historicNeoNode.getEndTimestamp().equals(endTimestamp)) {
                                missing = false;
                                break;
                            }
                        }
                        if (missing) {
                            String userName = String.valueOf(mergedNode.getProperty(USER_KEY));
                            missingNodes.add(createMissingHistoricNode((NeoNode10)nodeInterface, "Merge", endTimestamp, node, userName));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a historic snapshot of current, ending at timestamp, and makes oldNode's version
     * start there, so both spans meet at timestamp.
     */
    private HistoricNeoNode10 createMissingHistoricNode(NeoNode10 oldNode, String eventType, long timestamp, Node current, String userName) {
        Node historicNode = graph.createNode();
        Node existing = oldNode.getNode();
        for(String k : current.getPropertyKeys()) {
            if (NODE_INDEX_KEY.equals(k)) {
                // The snapshot stores oldNode's id as its parent id instead of an own _stp_id,
                // marking it as a past version of that entity.
                historicNode.setProperty(PARENT_INDEX_KEY, oldNode.getProperty(k));
            } else {
                historicNode.setProperty(k, current.getProperty(k));
            }
        }

        // A null event type is recorded as Update.
        String deleteEvent = eventType == null ? "Update" : eventType;

        historicNode.setProperty(IS_HISTORIC_KEY, true);
        // The merged version's user is written onto the current node, not onto the snapshot, which
        // already got the old user value from the copy loop.
        current.setProperty(USER_KEY, userName);
        existing.setProperty(HISTORIC_TIMESTAMP_START_KEY, timestamp);
        existing.setProperty(HISTORIC_VERSION_CREATE_EVENT_KEY, deleteEvent);
        // The master key is removed from the version that now starts at timestamp.
        existing.removeProperty(HISTORIC_NODE_MASTER_KEY);
        historicNode.setProperty(HISTORIC_TIMESTAMP_END_KEY, timestamp);
        historicNode.setProperty(HISTORIC_VERSION_DELETE_EVENT_KEY, deleteEvent);
        Relationship historicVersion = linkToHistoricNode(current, historicNode, deleteEvent);
        return new HistoricNeoNode10(historicNode, historicVersion, graphMetadataManager, modelSecurity, graphName);
    }

    /**
     * Links a node to its past version with a HISTORIC_VERSION_TYPE relationship that carries the
     * delete event.
     */
    private static Relationship linkToHistoricNode(Node currentNode, Node historicNode, String historicVersionEvent) {
        Relationship historicVersion = currentNode.createRelationshipTo(historicNode, HISTORIC_VERSION_TYPE);
        historicVersion.setProperty(HISTORIC_VERSION_DELETE_EVENT_KEY, historicVersionEvent);
        return historicVersion;
    }

    /**
     * Replaces a string-array property with a copy one longer; with ["a","b"] stored it writes
     * ["a","b",value] and returns 2, and with no property it writes [value] and returns 0.
     */
    private static int addStringToArray(PropertyContainer propertyContainer, String propertyName, String value) {
        int index = 0;
        if (propertyContainer.hasProperty(propertyName)) {
            String[] values = (String[]) propertyContainer.getProperty(propertyName);
            index = values.length;
            String[] temp = new String[index + 1];
            System.arraycopy(values, 0, temp, 0, index);
            temp[index] = value;
            propertyContainer.setProperty(propertyName, temp);
        } else {
            propertyContainer.setProperty(propertyName, new String[] { value });
        }
        return index;
    }

    /**
     * A parent has the historic edge's parent id as its own id, starts exactly when the historic
     * edge ended, and shares its subject or its object; the first match wins, and null means none
     * was found.
     */
    private NeoEdge10 getParent(EdgeInterface historicEdge, ArrayList<EdgeInterface> edgeHistory) {
        for(EdgeInterface edge : edgeHistory) {
            if (edge.getStpId().equals(historicEdge.getParentRelationship())
                    && edge.getStartTimestamp().equals(historicEdge.getEndTimestamp())
                    && (edge.getSubject().equals(historicEdge.getSubject()) || edge.getObject().equals(historicEdge.getObject()))) {
                return (NeoEdge10)edge;
            }
        }
        return null;
    }

    /**
     * Yields current nodes, which have both id and type, and latest nodes, which have a parent id
     * and type but no current node pointing at them with a matching id.
     */
    private Iterable<Node> getAllNodesInTx() {
        CloseableIterable<Node> iterable =  FilteringIterable.newFilteringIterable(graph.getAllNodes(), node -> {
            boolean isCurrent = node.hasProperty(NODE_INDEX_KEY) && node.hasProperty(NODE_TYPE_KEY);
            boolean isLatest = node.hasProperty(PARENT_INDEX_KEY) && node.hasProperty(NODE_TYPE_KEY);
            if (!isCurrent && isLatest) { // no index, so a latest version candidate; it only counts if no current node refers to it
                for (Relationship r : node.getRelationships(Direction.INCOMING, HISTORIC_VERSION_TYPE)) {
                    Node otherNode = r.getOtherNode(node);
                    if (otherNode.hasProperty(NODE_INDEX_KEY) && otherNode.getProperty(NODE_INDEX_KEY).equals(node.getProperty(PARENT_INDEX_KEY))) {
                        isLatest = false; // a current node refers to it, so it isn't the latest.
                        break;
                    }
                }
            }
            return isCurrent || isLatest; // Either it's current, or latest.
        });
        // Returned as a method reference so the result works in a for-each loop.
        return iterable::iterator;
    }

    /**
     * Returns the node itself plus selected past versions, sorted newest first.
     */
    private ArrayList<NodeInterface> getNodeHistory(Node node, String deleteEventTypeFilter, String stpId) {
        ArrayList<NodeInterface> history = new ArrayList<>();
        history.add(toDcgOrHistoricNode(node));

        for (Relationship r : node.getRelationships(Direction.OUTGOING, HISTORIC_VERSION_TYPE)) {
            Node historic = r.getEndNode();
            String deleteEvent = (String) r.getProperty(HISTORIC_VERSION_DELETE_EVENT_KEY, null);
            // With no filter, versions sharing stpId are kept; with a filter, versions whose
            // relationship has that delete event are kept, whatever their id.
            if (stpId.equals(getOriginalStpId(historic)) && deleteEventTypeFilter == null
                    || deleteEventTypeFilter != null && deleteEventTypeFilter.equals(deleteEvent)) {
                history.add(toDcgOrHistoricNode(historic, r));
            }
        }

        if (history.size() > 1) {
            // Sorts by end timestamp descending, with a missing end counted as Long.MAX_VALUE;
            // ties fall back to start descending, with a missing start counted as 0, so ends 200
            // and 150 with start 50 and 100 order as 200 then 150.
            Collections.sort(history, (o1, o2) -> {
                Long timestamp1 = getProperty(o1, HISTORIC_TIMESTAMP_END_KEY, Long.MAX_VALUE);
                Long timestamp2 = getProperty(o2, HISTORIC_TIMESTAMP_END_KEY, Long.MAX_VALUE);
                int compareTo = timestamp2.compareTo(timestamp1);
                if (compareTo == 0) {
                    timestamp1 = getProperty(o1, HISTORIC_TIMESTAMP_START_KEY, 0L);
                    timestamp2 = getProperty(o2, HISTORIC_TIMESTAMP_START_KEY, 0L);
                    compareTo = timestamp2.compareTo(timestamp1);
                }
                return compareTo;
            });
        }

        return history;
    }

    /**
     * Reads from the wrapper, not the native node, and returns defaultValue when the property is
     * null.
     */
    private static Long getProperty(DcgPropertyContainer container, String propertyName, long defaultValue) {
        Object value = container.getProperty(propertyName);
        return value == null ? defaultValue : (Long)value;
    }

    private NodeInterface toDcgOrHistoricNode(Node node) {
        if(isHistoricNode(node)) {
            return new HistoricNeoNode10(node, graphMetadataManager, modelSecurity, graphName);
        } else {
            return toDcgNode(node);
        }
    }

    /**
     * Same as the one-argument form, but a historic node also gets the relationship that leads to
     * it.
     */
    private NodeInterface toDcgOrHistoricNode(Node node, Relationship incomingHistoricVersionRelationship) {
        if(isHistoricNode(node)) {
            return new HistoricNeoNode10(node, incomingHistoricVersionRelationship, graphMetadataManager, modelSecurity, graphName);
        } else {
            return toDcgNode(node);
        }
    }
    /**
     * Returns null for null input; otherwise wraps as NeoNode10, and any conversion failure is
     * rethrown naming the node's _stp_id when it can be read, with the original as cause.
     */
    private DcgNode toDcgNode(Node neoNode) {
        if(neoNode == null) {
            return null;
        }
        try {
            return new NeoNode10(neoNode, graphMetadataManager, modelSecurity, graphName);
        } catch(RuntimeException e) {
            String stpId = null;
            try {
                stpId = (String)neoNode.getProperty("_stp_id");
            } catch(Exception e1) {
                // Ignore.
            }
            throw new RuntimeException("Exception thrown while converting node " + (stpId == null ? neoNode : stpId) + ": " + ExceptionUtil.getMessage(e), e);
        }
    }

    private static boolean isHistoricNode(Node node) {
        return node.hasProperty(IS_HISTORIC_KEY);
    }

    /**
     * Versions carry their entity's id in _stp_parent_id, so this returns that value when present
     * and falls back to _stp_id.
     */
    static String getOriginalStpId(Node node) {
        Object parentStpId = node.getProperty(PARENT_INDEX_KEY, null);
        return parentStpId == null ? (String)node.getProperty(NODE_INDEX_KEY) : (String)parentStpId;
    }

    /**
     * Gathers every relationship of the node in either direction except HISTORIC_VERSION_TYPE, so
     * historic edges are included.
     */
    private ArrayList<EdgeInterface> getEdgeHistoryForNode(Node node) {
        ArrayList<EdgeInterface> history = new ArrayList<>();
        for (Relationship r : node.getRelationships())
        {
            if (!(HISTORIC_VERSION_TYPE.equals(r.getType())))
            {
                history.add(toDcgOrHistoricEdge(r));
            }
        }

        return history;
    }

    private DcgEdge toDcgOrHistoricEdge(Relationship neoRelationship) {
        return toDcgOrHistoricEdge(neoRelationship, true);
    }

    /**
     * With returnHistoricNeoEdge set, HISTORIC_EDGE_TYPE relationships become HistoricNeoEdge10
     * and all others NeoEdge10.
     */
    private DcgEdge toDcgOrHistoricEdge(Relationship neoRelationship, boolean returnHistoricNeoEdge) {
        if(neoRelationship == null) {
            return null;
        }
        long id = neoRelationship.getId();
        Node startNode = neoRelationship.getStartNode();
        Node endNode = neoRelationship.getEndNode();
        NodeInterface subject;
        NodeInterface object;

        // Only historic relationships may have historic endpoints; other relationships always get
        // plain NeoNode10 ends.
        if(isHistoricRelationship(neoRelationship)) {
            subject = toDcgOrHistoricNode(startNode);
            object = toDcgOrHistoricNode(endNode);
        } else {
            subject = toDcgNode(startNode);
            object = toDcgNode(endNode);
        }
        String label = neoRelationship.getType().name();
        // Relationships without _stp_id get a null key.
        String key = neoRelationship.hasProperty("_stp_id") ? (String)neoRelationship.getProperty("_stp_id") : null;
        if(returnHistoricNeoEdge && (HISTORIC_EDGE_TYPE.equals(neoRelationship.getType()))) {
            return new HistoricNeoEdge10(id, subject, object, key, neoRelationship, graphMetadataManager, modelSecurity, graphName);
        } else {
            return new NeoEdge10(id, subject, object, label, key, neoRelationship, graphMetadataManager, modelSecurity, graphName);
        }
    }

    private static boolean isHistoricRelationship(Relationship relationship) {
        return isHistoricRelationshipType(relationship.getType());
    }

    /**
     * True for both the version link type and the historic edge type.
     */
    static boolean isHistoricRelationshipType(RelationshipType relationshipType) {
        return HISTORIC_VERSION_TYPE.equals(relationshipType) || HISTORIC_EDGE_TYPE.equals(relationshipType);
    }

    /**
     * Lazily skips historic relationships; the two filtered-iterator helpers share this rule.
     */
    static Iterable<Relationship> newRelationshipFilteredIterator(Iterable<Relationship> relationships) {
        return FilteringIterable.newFilteringIterable(relationships, HISTORIC_RELATIONSHIP_FILTER);
    }

    static Iterable<RelationshipType> newRelationshipTypeFilteredIterator(Iterable<RelationshipType> relationshipTypes) {
        return FilteringIterable.newFilteringIterable(relationshipTypes, HISTORIC_RELATIONSHIP_TYPE_FILTER);
    }
}
