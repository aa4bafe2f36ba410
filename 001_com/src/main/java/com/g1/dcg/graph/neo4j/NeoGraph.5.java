package com.g1.dcg.graph.neo4j;
import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.SplitTargetMapping;
import com.g1.dcg.graph.audit.GraphAuditEventManager;
import com.g1.dcg.graph.metadata.impl.EdgeLabelImpl;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.PropertiesElementImpl;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.settings.SplitJobEntityTrackingSettingDataType;
import com.g1.dcg.graph.tinkerpop.DcgNodeWrapper;
import com.g1.dcg.graph.tinkerpop.TinkerNode;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CloseableIterableAdapter;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.CompositeIterable;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.Filter;
import com.g1.dcg.graph.util.FilteringIterable;
import com.g1.dcg.graph.util.ObjectSet;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;
import org.neo4j.backup.OnlineBackupKernelExtension;
import org.neo4j.com.Server;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.MultipleFoundException;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.PropertyContainer;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.kernel.internal.GraphDatabaseAPI;

@XmlType(name = "NeoGraph")
public class NeoGraph extends AbstractGraph implements NeoGraphInterface {

    static final Label HISTORIC_LABEL = Label.label("_stp_historic");
    static final RelationshipType HISTORIC_EDGE_TYPE = RelationshipFactory.newRelationshipType("_stp_historic_edge");
    private final GraphSecurity modelSecurity;
    private final String onlineBackupPortString;
    private static final Log log = LogFactory.getLog(NeoGraph.class);
    static boolean USE_BIDIRECTIONAL_SEARCH = true;
    private GraphDatabaseAPI graph;

    /**
     * Decides whether a node involved in a split keeps a place in the result. Returns true when at
     * least one relationship matches an edge mapping. When the node exists but nothing keeps it,
     * its id goes into nodesToBeDeleted and the method returns false.
     */
    private boolean nodeWillSurvive(NodeInterface ni, Node masterNeoNode, List<Relationship> relationships,
                                    List<SplitTargetMapping.EdgeMapping> edgeMappings, List<Long> nodesToBeDeleted,
                                    ObjectSet entitiesToTreatAsMasterType, String masterType) {
        Node splitNeoNode = getNodeByStpId(ni.getStpId());
        if (splitNeoNode != null) {
            // A split node that is the master itself survives only through a relationship that
            // fits a mapping. Merely having relationships is not enough.
            if (masterNeoNode.equals(splitNeoNode)) {
                for (Relationship relationship : getRelationships(splitNeoNode, Direction.BOTH)) {
                    if (edgeListContains(edgeMappings, masterNeoNode, splitNeoNode, relationship, entitiesToTreatAsMasterType, masterType)) {
                        return true;
                    }
                }
            } else {
                // A split node other than the master survives if it still has any relationship at
                // all, whatever its label or direction.
                if (hasCurrentRelationships(splitNeoNode)) {
                    return true;
                }
            }
            // This is reached only for an existing node that nothing kept. A node with no stp id
            // match is never queued for deletion.
            nodesToBeDeleted.add(splitNeoNode.getId());
            return false;
        } else {
            // No node exists yet for this stp id, so the master's own relationships decide whether
            // it would survive.
            for (Relationship relationship : relationships) {
                if (edgeListContains(edgeMappings, masterNeoNode, null, relationship, entitiesToTreatAsMasterType, masterType)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasCurrentRelationships(Node node) {
        return getRelationships(node, Direction.BOTH).iterator().hasNext();
    }

    /**
     * A relationship matches when its type equals a mapping label, the master sits on the mapped
     * side, and the node on the other end has the mapped type. For an outgoing mapping the master
     * must be the start node. Otherwise it must be the end node.
     */
    private boolean edgeListContains(List<SplitTargetMapping.EdgeMapping> edgeMappings, Node masterNeoNode, Node splitNeoNode,
                                     Relationship relationship, ObjectSet entitiesToTreatAsMasterType, String masterType) {
        String label = relationship.getType().name();
        Node startNode = relationship.getStartNode();
        Node endNode = relationship.getEndNode();
        // A null splitNeoNode makes this false, because the master node is never null here.
        boolean splitNodeIsMaster = masterNeoNode.equals(splitNeoNode);
        for (SplitTargetMapping.EdgeMapping edgeMapping : edgeMappings) {
            if (label.equals(edgeMapping.label)) {
                if (edgeMapping.isOutgoing) {
                    String splitNodeType = getSplitNodeType(endNode, splitNodeIsMaster, entitiesToTreatAsMasterType, masterType);
                    // splitNodeType may be null for a node without a label or parent id, so it is
                    // compared on the left. Calling equals on it would then throw.
                    if ((startNode.equals(masterNeoNode) && splitNodeType.equals(edgeMapping.otherType))) {
                        return true;
                    }
                } else {
                    String splitNodeType = getSplitNodeType(startNode, splitNodeIsMaster, entitiesToTreatAsMasterType, masterType);
                    if ((endNode.equals(masterNeoNode) && splitNodeType.equals(edgeMapping.otherType))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Entities listed in entitiesToTreatAsMasterType report masterType instead of their own type.
     * With NONE tracking the set is never consulted. With FULL tracking it is always consulted.
     * Otherwise it is consulted only when the split node is the master.
     */
    private String getSplitNodeType(Node splitNode, boolean splitNodeIsMaster, ObjectSet entitiesToTreatAsMasterType, String masterType) {
        ObjectSet objectSet;
        SplitJobEntityTrackingSettingDataType.SplitJobEntityTracking splitJobEntityTracking = graphEngineSettingsManager.getSplitJobEntityTracking();
        if (splitJobEntityTracking == SplitJobEntityTrackingSettingDataType.SplitJobEntityTracking.NONE) {
            objectSet = ObjectSet.EMPTY_SET;
        } else if (splitNodeIsMaster || splitJobEntityTracking == SplitJobEntityTrackingSettingDataType.SplitJobEntityTracking.FULL) {
            objectSet = entitiesToTreatAsMasterType;
        } else {
            objectSet = ObjectSet.EMPTY_SET;
        }
        if (objectSet.contains(splitNode.getId())) {
            return masterType;
        }
        return getNodeType(splitNode);
    }

    private static String getNodeType(Node node) {
        // Expects at most one label per node. The historic label stands in for the real type, so
        // the type is recovered from the parent id.
        Label label = CollectionUtils.getSingle(node.getLabels().iterator());
        if (HISTORIC_LABEL.equals(label)) {
            String stpId = (String) node.getProperty("_stp_parent_id", null);
            // Takes the text before the first ':' of the parent id, for example "Person:42" gives
            // "Person". A parent id without ':' makes indexOf return -1, and substring then
            // throws.
            return stpId == null ? null : stpId.substring(0, stpId.indexOf(':'));
        } else {
            return label == null ? null : label.name();
        }
    }

    /**
     * Rebuilds the id as type ':' label. A node without _stp_label throws NotFoundException here,
     * and a node without a type yields "null:label".
     */
    private static String getNodeStpId(Node neoNode) {
        String type = getNodeType(neoNode);
        String label = (String) neoNode.getProperty("_stp_label");
        return type + ':' + label;
    }

    /**
     * Turns a missing property into the graph's own ElementNotFoundException so callers need not
     * depend on Neo4j exception types.
     */
    static Object getProperty(PropertyContainer propertyContainer, String key) {
        try {
            return propertyContainer.getProperty(key);
        } catch (NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    static Object getProperty(PropertyContainer propertyContainer, String key, Object defaultValue) {
        return propertyContainer.getProperty(key, defaultValue);
    }

    /**
     * Copies into a fresh HashMap so that later changes to the result cannot write through to the
     * edge's attribute map.
     */
    private Map<String, Object> getPropertiesAsMap(Map<String, Object> attributes) {
        Map<String, Object> properties = new HashMap<String, Object>();
        for (String key : attributes.keySet()) {
            properties.put(key, attributes.get(key));
        }
        return properties;
    }

    /**
     * Copies only the keys declared in the edge label's metadata. Any other attribute is dropped
     * from the new edge.
     */
    private void splitProperties(Map<String, Object> properties, DcgPropertyContainer propertyContainer,
                                 PropertiesElementImpl propertiesElement) {
        for (Map.Entry<String, Object> stringObjectEntry : properties.entrySet()) {
            String key = stringObjectEntry.getKey();
            if (propertiesElement.hasProperty(key)) {
                propertyContainer.setProperty(key, stringObjectEntry.getValue());
            }
        }
    }

    /**
     * Re-points one relationship from the master to newNeoNode. The end the master occupied is
     * replaced, and the other end is kept.
     */
    private void splitNodeRelationship(Node masterNeoNode, GraphMetadataImpl graphMetadata, Node newNeoNode, Relationship relationship,
                                       CachingSecurity cachingSecurity) {
        Node fromNode;
        Node toNode;
        // A self-loop on the master matches this first branch, so the loop becomes an edge from
        // newNeoNode to the master.
        if (relationship.getStartNode().equals(masterNeoNode)) {
            fromNode = newNeoNode;
            toNode = relationship.getEndNode();
        } else if (relationship.getEndNode().equals(masterNeoNode)) {
            fromNode = relationship.getStartNode();
            toNode = newNeoNode;
        } else {
            throw new IllegalArgumentException("Master entity (" + toDcgNode(masterNeoNode) +
                    ") is not a source or target of relationship: " + toDcgEdge(relationship));
        }
        // A relationship whose other end is already newNeoNode would collapse to a self-loop, so
        // no edge is created for it.
        if (!fromNode.equals(toNode)) {
            String labelName = relationship.getType().name();
            String key = (String) relationship.getProperty("_stp_id", null);
            // Assumes the edge label has metadata. A missing entry leaves edgeLabel null, and
            // splitProperties would then throw.
            EdgeLabelImpl edgeLabel = (EdgeLabelImpl) graphMetadata.getEdgeLabels().get(labelName);
            DcgNode subject = toDcgNode(fromNode);
            DcgNode object = toDcgNode(toNode);
            DcgEdge edge = DcgEdge.newEdge(labelName, key, subject, object);
            splitProperties(getPropertiesAsMap(toDcgEdge(relationship).attributes()), edge, edgeLabel);
            Relationship newRelationship = addEdgeInTx(edge, null, true, "Split", false, cachingSecurity);
            // When history is kept, cross-links are recorded both ways. The new relationship
            // stores the master edge's index and ends, and the master relationship collects every
            // split made from it.
            if (GraphAuditEventManager.maintainingHistory()) {
                String stpId = DcgEdge.calculateStpId(labelName, key);
                newRelationship.setProperty("_stp_master_index", stpId);
                newRelationship.setProperty("_stp_master_source", getOriginalStpId(relationship.getStartNode()));
                newRelationship.setProperty("_stp_master_target", getOriginalStpId(relationship.getEndNode()));
                addStringToArray(relationship, "_stp_split_indexes", stpId);
                addStringToArray(relationship, "_stp_split_sources", subject.getStpId());
                addStringToArray(relationship, "_stp_split_targets", object.getStpId());
            }
        }
    }

    /**
     * Appends value to a String[] property, creating the array on first use, and returns the index
     * it was stored at. For example, a two-element array gains a third value at index 2. Neo4j
     * arrays are immutable values, so the whole array is copied and written back. A property of
     * another type fails the cast.
     */
    private static int addStringToArray(PropertyContainer propertyContainer, String propertyName,
                                        String value) {
        int index;
        if (propertyContainer.hasProperty(propertyName)) {
            String[] temp;
            String[] values = (String[]) (String[]) propertyContainer.getProperty(propertyName);
            index = values.length;
            temp = new String[index + 1];
            System.arraycopy(values, 0, temp, 0, index);
            temp[index] = value;
            propertyContainer.setProperty(propertyName, temp);
        } else {
            propertyContainer.setProperty(propertyName, new String[]{value});
            index = 0;
        }
        return index;
    }

    @Override
    public GraphDatabaseService getNativeGraph() {
        return this.graph;
    }

    /**
     * Unwraps one level of GraphDatabaseApiDecorator so callers reach the underlying database.
     */
    private GraphDatabaseAPI getBaseGraphDatabase() {
        return graph instanceof GraphDatabaseApiDecorator ? ((GraphDatabaseApiDecorator) graph).getBaseGraphDatabase() : graph;
    }

    @Override
    public PathFinder getPathFinder(List<Object> nodeIds, Collection<String> relationshipLabels, int maxPaths, int maxPathLength, long timeout) {
        // More than two node ids need the multi-node finder. Otherwise the static flag chooses
        // between bidirectional search and plain shortest paths.
        if (nodeIds.size() > 2) {
            return NeoPathFinderMultiNode.getPathFinder(this, nodeIds, relationshipLabels, maxPaths, maxPathLength, timeout);
        }
        if (USE_BIDIRECTIONAL_SEARCH) {
            return NeoPathFinderBiDirectional.getPathFinder(this, nodeIds, relationshipLabels, maxPaths, maxPathLength, timeout);
        }
        return NeoPathFinder.getShortestPaths(this, nodeIds, relationshipLabels, maxPaths, maxPathLength, timeout);
    }

    /**
     * Uses the configured port if it parses as a number, otherwise reads it from the
     * private server field of the online backup extension.
     *
     * @return the backup port, or null if it cannot be read
     */
    @Override
    public Integer getOnlineBackupPort() {
        if (onlineBackupPortString != null) {
            try {
                return Integer.valueOf(onlineBackupPortString);
            } catch (NumberFormatException ignore) {
            }
        }
        // Falls back to reading the extension's private "server" field by reflection. If the
        // extension or its server is absent, the calls on one or server throw rather than reaching
        // the null return.
        OnlineBackupKernelExtension one = graph.getDependencyResolver().resolveDependency(OnlineBackupKernelExtension.class);
        try {
            Field privateStringField = one.getClass().getDeclaredField("server");
            privateStringField.setAccessible(true);
            Server<?, ?> server = (Server<?, ?>) privateStringField.get(one);
            return server.getSocketAddress().getPort();
        } catch (NoSuchFieldException | IllegalAccessException ignore) {
        }
        return null;
    }

    @Override
    public CloseableIterable<Node> getAllNodesInTx() {
        // Only current nodes are listed, and each is wrapped in HistoricNodeWrapper as it is
        // iterated.
        CloseableIterable<Node> iterable = FilteringIterable.<Node>newFilteringIterable(this.graph.getAllNodes(), NeoGraph::isCurrentNode);
        return new CloseableIterableAdapter<Node, Node>(iterable, HistoricNodeWrapper::new);
    }

    @Override
    public String getLastTxIds() {
        return "";
    }

    @Override
    public NodeInterface toNodeInterface(Node neoNode) {
        return toDcgNode(neoNode);
    }

    NeoNode toDcgNode(Node neoNode) {
        if (neoNode == null) {
            return null;
        } else {
            try {
                return new NeoNode(neoNode, graphMetadataManager, modelSecurity, getName());
            } catch (RuntimeException e) {
                String stpId = null;
                try {
                    stpId = getNodeStpId(neoNode);
                } catch (Exception ignore) {
                    // Ignore, we'll throw the exception about this later
                }
                throw new RuntimeException("Exception thrown while converting node " + (stpId == null ? neoNode : stpId) + ": " + ExceptionUtil.getMessage(e), e);
            }
        }
    }

    private NeoNode toDcgNode(String type, String name, String stpId, Node neoNode) {
        return neoNode == null ? null : new NeoNode(type, name, stpId, neoNode, modelSecurity, getName());
    }

    NeoEdge toDcgEdge(Relationship neoRelationship) {
        return toDcgOrHistoricEdge(neoRelationship, false);
    }

    private NeoEdge toDcgOrHistoricEdge(Relationship neoRelationship) {
        return toDcgOrHistoricEdge(neoRelationship, true);
    }

    /**
     * Historic relationships resolve their ends with historic-node support, while others use plain
     * nodes. Only the public path, with returnHistoricNeoEdge set, produces HistoricNeoEdge for
     * the historic edge type.
     */
    private NeoEdge toDcgOrHistoricEdge(Relationship neoRelationship, boolean returnHistoricNeoEdge) {
        if (neoRelationship == null) {
            return null;
        } else {
            try {
                long id = neoRelationship.getId();
                NodeInterface subject;
                NodeInterface object;
                Node startNode = neoRelationship.getStartNode();
                Node endNode = neoRelationship.getEndNode();
                if (isHistoricRelationship(neoRelationship)) {
                    subject = toDcgOrHistoricNode(startNode);
                    object = toDcgOrHistoricNode(endNode);
                } else {
                    subject = this.toDcgNode(startNode);
                    object = this.toDcgNode(endNode);
                }
                String label = neoRelationship.getType().name();
                String key = neoRelationship.hasProperty("_stp_id") ? (String) neoRelationship.getProperty("_stp_id") : null;
                if (returnHistoricNeoEdge && HISTORIC_EDGE_TYPE.equals(neoRelationship.getType())) {
                    return new HistoricNeoEdge(id, subject, object, key, neoRelationship, graphMetadataManager, modelSecurity, getName());
                }
                return new NeoEdge(id, subject, object, label, key, neoRelationship, graphMetadataManager, modelSecurity, getName());
            } catch (NotFoundException e) {
                throw new ElementNotFoundException(e);
            }
        }
    }

    /**
     * @param node the value to convert
     * @return the created node or historic node
     */
    private NodeInterface toDcgOrHistoricNode(Node node) {
        if (node == null) {
            return null;
        }
        else if (isHistoricNode(node)) {
            return new HistoricNeoNode(node, graphMetadataManager, modelSecurity, getName());
        }
        else {
            return toDcgNode(node);
        }
    }

    private NodeInterface toDcgOrHistoricNode(Node node, Relationship incomingHistoricVersionRelationship) {
        if (isHistoricNode(node)) {
            return new HistoricNeoNode(node, incomingHistoricVersionRelationship, graphMetadataManager, modelSecurity, getName());
        }
        else {
            return toDcgNode(node);
        }
    }

    private Node getNeoNodeInTx(NodeInterface node, boolean createIfMissing) {
        return getNeoNodeInTx(node, createIfMissing, false, null);
    }

    /**
     * Unwraps TinkerPop vertices that wrap a DcgNode first, so a Neo-backed node is used directly
     * instead of being looked up again by stp id.
     */
    private Node getNeoNodeInTx(NodeInterface node, boolean createIfMissing, boolean orNull, CachingSecurity cachingSecurity) {
        if (node instanceof TinkerNode) {
            Vertex vertex = ((TinkerNode) node).getVertex();
            if (vertex instanceof DcgNodeWrapper) {
                node = ((DcgNodeWrapper) vertex).getBaseNode();
            }
        }

        if (node instanceof NeoNodeInterface) {
            return ((NeoNodeInterface) node).getNode();
        } else {
            Node neoNode = getNodeByStpId(node.getStpId());
            if (neoNode != null) {
                return neoNode;
            } else if (!createIfMissing) {
                if (orNull) {
                    return null;
                } else {
                    throw new ElementNotFoundException("Entity does not exist in model database: " + node.toString());
                }
            } else {
                return newNeoNodeInTx(node, null, false, cachingSecurity);
            }
        }
    }

    private Node getNodeByStpId(String stpId) {
        CloseableIterable<Node> nodesByProperty = getRawNodesByProperty("_stp_id", stpId);
        // CollectionUtils.getSingle decides what happens when nothing, or more than one node,
        // shares an stp id.
        return CollectionUtils.getSingle(nodesByProperty);
    }

    private Node getHistoricNeoNode(String stpId) {
        try {
            return graph.findNode(HISTORIC_LABEL, "_stp_historic_id", stpId);
        } catch (MultipleFoundException ignore) {
            // Duplicates are reported as not found, so callers handle a single exception type.
            throw new ElementNotFoundException("More than one node had _stp_historic_id of " + stpId);
        }
    }

    @Override
    public CloseableIterable<NodeInterface> get(String key, Object value, boolean isQueriable) {
        return getNodesByProperty(key, value);
    }

    private Filter<NodeInterface> getReadNodeTypeFilter() {
        CachingSecurity cachingSecurity = new CachingSecurity(this.modelSecurity);
        // Builds a fresh CachingSecurity for each filter, so read checks are cached per query and
        // not across queries.
        return t -> cachingSecurity.hasRead(nodeIdGenerator.getTypeId(t.getType()));
    }

    @Override
    public CloseableIterable<NodeInterface> query(String cypherQuery) {
        log.debug("CYPHER: " + cypherQuery);
        Result result = this.graph.execute(cypherQuery);
        // Only the first result column is read, and it must hold nodes. Rows the caller may not
        // read by node type are filtered out.
        String column = result.columns().get(0);
        ResourceIterator<Node> nodes = result.columnAs(column);
        CloseableIterable<NodeInterface> nodeInterfaces = new NodeIteratorNodeInterfacesCloseableIterableAdaptor(this, nodes);
        return FilteringIterable.newFilteringIterable(nodeInterfaces, getReadNodeTypeFilter());
    }

    @Override
    public CloseableIterable<NodeInterface> query(String cypherQuery, Map<String, Object> params) {
        log.debug("CYPHER: " + cypherQuery);
        Result result = this.graph.execute(cypherQuery, params);
        String column = result.columns().get(0);
        ResourceIterator<Node> nodes = result.columnAs(column);
        CloseableIterable<NodeInterface> nodeInterfaces = new NodeIteratorNodeInterfacesCloseableIterableAdaptor(this, nodes);
        return FilteringIterable.newFilteringIterable(nodeInterfaces, getReadNodeTypeFilter());
    }

    @Override
    public Result executeQueryInTx(String cypherQuery) {
        Result result = null;
        log.debug("CYPHER: " + cypherQuery);
        if (graph != null) {
            // On failure the transaction is marked failed and the error only logged, so callers
            // receive null instead of an exception. A null graph also yields null.
            final Transaction transaction = graph.beginTx();
            try {
                long startTime = System.currentTimeMillis();
                result = graph.execute(cypherQuery);
                log.debug("Cypher query took [" + TimeUnit.MILLISECONDS.toSeconds((System.currentTimeMillis() - startTime)) + "] seconds and query statistics is: " + result.getQueryStatistics());
                transaction.success();
            } catch (Exception e) {
                transaction.failure();
                log.error("Error in query : " + e.getMessage());
                return result;
            } finally {
                transaction.close();
            }
        }
        return result;
    }

    public CloseableIterable<NodeInterface> find(Set<String> nodeLabels, HasContainer hasContainers) {
        List<CloseableIterable<NodeInterface>> iterables = new ArrayList<>(nodeLabels.size());
        Object value = NeoUtils.convertPropertyValueToPrimitiveType(hasContainers.getKey(), hasContainers.getValue());
        for (String label: nodeLabels) {
            // Searches each label with the value converted to a primitive form, so it compares
            // equal to the stored property. The results of all labels are concatenated and then
            // filtered for read access.
            ResourceIterator<Node> nodes = graph.findNodes(Label.label(label), hasContainers.getKey(), value);
            iterables.add(new NodeIteratorNodeInterfacesCloseableIterableAdaptor(this, nodes));
        }
        return FilteringIterable.newFilteringIterable(CompositeIterable.<NodeInterface>newCompositeIterable(iterables), getReadNodeTypeFilter());
    }

    @Override
    public CloseableIterator<Vertex> lookupVertices(List<HasContainer> hasContainers, Function<NodeInterface, Vertex> nodeToBlueprintsConverter) {
        return lookupVertices(hasContainers, false, 0, nodeToBlueprintsConverter);
    }
}
