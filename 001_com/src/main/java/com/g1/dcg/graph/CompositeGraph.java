/*
 * Presents one graph that merges nodes and edges held by the graph engine with virtual entities
 * and relationships served by a federated data source built in the constructor. Each lookup asks
 * the graph metadata whether a relationship or entity type is virtual, then sends the call to the
 * engine, to the federated source, or to both, joining the results with CompositeIterable. Node
 * lookups wrap what they return in CachingNode. discoverGraph expands one layer from the start
 * nodes: it merges their edge streams up to a node limit, then fills in edges between the
 * collected nodes and the supplied other nodes. One CachingSecurity instance is shared by every
 * lookup within a discovery run.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.datafederation.FederatedDataSource;
import com.g1.dcg.graph.history.ChangeEvent;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.VirtualNodeTypeImpl;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.tinkerpop.CloseableIteratorImpl;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CloseableIterableAdapter;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.CompositeIterable;
import com.g1.dcg.graph.util.CompositeIterableRoundRobin;
import com.g1.dcg.graph.util.PrimitiveUtils;
import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.iosdk.datasource.DataSourceReaderFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;

/**
 * Managed graph backed by graph engine and Spectrum dataflow.
 */
class CompositeGraph extends AbstractBatchTxGraphDecorator {
    /**
     * Limit handed to CompositeIterableRoundRobin when discovery merges the per-start-node edge
     * streams.
     */
    private static final int MAX_CONCURRENT_ITERATORS = 16;
    /**
     * Federated source that answers for virtual entities and relationships; it is built over the
     * same engine and security given to the constructor.
     */
    private final GraphSource graphSource;
    /**
     * Used to build a fresh CachingSecurity for each discovery run and for each getEdgesInTx call
     * that does not supply one.
     */
    private final GraphSecurity modelSecurity;

    /**
     * Create composite graph from graph engine and dataflow components.
     *
     * @param graph                   graph engine
     * @param dataSourceFactory       data source factory
     * @param dataSourceReaderFactory data source reader factory
     * @param modelSecurity           model security, used when integrating Spectrum data
     */
    CompositeGraph(AbstractGraph graph, DataSourceFactory dataSourceFactory, DataSourceReaderFactory dataSourceReaderFactory,
                   GraphSecurity modelSecurity) {
        // The engine is adapted to a batch transactional graph for the decorator, while the raw
        // engine is handed to FederatedDataSource.
        super(BatchTxAdapter.asBatchTxGraph(graph));
        this.modelSecurity = modelSecurity;
        this.graphSource = new FederatedDataSource(dataSourceFactory, dataSourceReaderFactory, graph, modelSecurity);
    }

    @Override
    public org.apache.tinkerpop.gremlin.structure.Graph getTinkerGraph() {
        return null;
    }

    @Override
    public BatchTxGraph asBatchTxGraph(GraphEngine.AccessMode accessMode) {
        return null;
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdges(NodeInterface subject, String relationshipName, String key) {
        // Out-edge lookups go through the in-transaction variant, so the virtual/physical routing
        // in getEdgesInTx applies to them too.
        return getOutEdgesInTx(subject, relationshipName, key);
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdges(NodeInterface subject, String relationshipName, String key, CachingSecurity cachingSecurity) {
        return getOutEdgesInTx(subject, relationshipName, key, cachingSecurity);
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdgesInTx(NodeInterface subject, String relationshipName, String key) {
        // false selects the outgoing direction.
        return getEdgesInTx(subject, relationshipName, key, false);
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdgesInTx(NodeInterface subject, String relationshipName, String key, CachingSecurity cachingSecurity) {
        return getEdgesInTx(subject, relationshipName, key, false, cachingSecurity);
    }

    @Override
    public CloseableIterable<EdgeInterface> getInEdgesInTx(NodeInterface object, String relationshipName, String key) {
        // true selects the incoming direction.
        return getEdgesInTx(object, relationshipName, key, true);
    }

    @Override
    public CloseableIterable<EdgeInterface> getInEdgesInTx(NodeInterface object, String relationshipName, String key, CachingSecurity cachingSecurity) {
        return getEdgesInTx(object, relationshipName, key, true, cachingSecurity);
    }

    @Override
    public CloseableIterable<EdgeInterface> getEdgesInTx(NodeInterface startingNode, String relationshipName, String key, boolean isIncoming) {
        // A new CachingSecurity is made per call here, so cached permission results are not shared
        // between separate calls.
        return getEdgesInTx(startingNode, relationshipName, key, isIncoming, new CachingSecurity(modelSecurity));
    }

    @Override
    public CloseableIterable<EdgeInterface> getEdgesInTx(final NodeInterface startingNode, final String relationshipName, final String key, final boolean isIncoming, CachingSecurity cachingSecurity) {
        // A null or empty name asks for all relationships, so both stores may have to answer
        // unless the schema has no virtual relationships.
        if (relationshipName == null || "".equals(relationshipName)) {
            final GraphMetadataImpl model = (GraphMetadataImpl) graph.getGraphMetadataManager().getGraphSchema(Long.MAX_VALUE, 0L);
            // When every relationship in the schema is physical, only the engine is queried and
            // the federated source is skipped.
            if (model.allRelationshipsArePhysical()) {
                return graph.getEdgesInTx(startingNode, relationshipName, key, isIncoming, cachingSecurity);
            } else {

                // Built once and used by both outcomes of the ternary below.
                final CloseableIterable<EdgeInterface> virtualIterable = graphSource.getEdgesInTx(startingNode, relationshipName, key, isIncoming, cachingSecurity);

                // The engine is not queried for a virtual starting node; for a physical one the
                // engine edges come first, then the federated edges.
                return startingNode.isVirtual() ? virtualIterable : CompositeIterable.newCompositeIterable(
                        graph.getEdgesInTx(startingNode, relationshipName, key, isIncoming, cachingSecurity),
                        virtualIterable);


            }

        } else if (isVirtualRelationship(relationshipName)) {
            // A named virtual relationship is answered only by the federated source, whatever kind
            // of node it starts from.
            return graphSource.getEdgesInTx(startingNode, relationshipName, key, isIncoming, cachingSecurity);
        } else if (startingNode.isVirtual()) {
            // A named physical relationship asked for from a virtual node yields an empty result
            // without querying the engine.
            return CloseableIterable.emptyIterable();
        } else {
            return graph.getEdgesInTx(startingNode, relationshipName, key, isIncoming, cachingSecurity);
        }

    }

    @Override
    public CloseableIterable<EdgeInterface> getInterEdgesInTx(Collection<NodeInterface> startNodes, String relationshipName, Collection<NodeInterface> otherNodes, CachingSecurity cachingSecurity) {
        // Same routing as getEdgesInTx, except that when all relationships are asked for, both
        // stores are always queried with no schema shortcut.
        if (relationshipName == null || "".equals(relationshipName)) {
            Iterable<EdgeInterface> iterable1 = graph.getInterEdgesInTx(startNodes, relationshipName, otherNodes, cachingSecurity);
            Iterable<EdgeInterface> iterable2 = graphSource.getInterEdgesInTx(startNodes, relationshipName, otherNodes, cachingSecurity);
            return CompositeIterable.newCompositeIterable(iterable1, iterable2);
        } else if (isVirtualRelationship(relationshipName)) {
            return graphSource.getInterEdgesInTx(startNodes, relationshipName, otherNodes, cachingSecurity);
        } else {
            return graph.getInterEdgesInTx(startNodes, relationshipName, otherNodes, cachingSecurity);
        }
    }

    @Override
    public CloseableIterable<NodeInterface> listNodes() {
        // Engine nodes are listed first, then federated nodes, and each one is wrapped as
        // iteration reaches it.
        return new CachingNodeIterable(CompositeIterable.newCompositeIterable(graph.listNodes(), graphSource.listNodes()));
    }

    @Override
    public CloseableIterable<EdgeInterface> listEdges() {
        // The federated edges come through a lambda, so graphSource.listEdges() runs only when the
        // composite asks for that iterator.
        return CompositeIterable.newCompositeIterable(graph.listEdges(), () ->
                graphSource.listEdges().iterator());
    }

    @Override
    public NodeInterface getNode(String stpId) {
        // The type parsed from the stp id picks the owning store. A type mapped to
        // VirtualNodeTypeImpl goes to graphSource. A type missing from the schema gives null,
        // which fails the instanceof test, so the engine is used.
        final DcgNode dcgNode = DcgNode.newNode(stpId);
        final String type = dcgNode.getType();
        Map<String, NodeTypeImpl> nodeTypes = graph.getGraphMetadataManager().getGraphSchema().getNodeTypes();
        NodeTypeImpl nodeTypeImpl = nodeTypes.get(type);
        if (nodeTypeImpl instanceof VirtualNodeTypeImpl) {
            return asCachingNode(graphSource.getNode(stpId));
        } else {
            return asCachingNode(graph.getNode(stpId));
        }
    }

    /**
     * Both checks ask this decorator's metadata manager, which is the source of truth for every
     * routing decision in the class.
     */
    private boolean isVirtualEntity(String entityType) {
        return getGraphMetadataManager().isVirtualEntity(entityType);
    }

    private boolean isVirtualRelationship(String relationshipName) {
        return getGraphMetadataManager().isVirtualRelationship(relationshipName);
    }


    @Override
    public CloseableIterable<?> discoverGraph(List<Object> startingNodes, long maxNodes,  boolean successors, boolean predecessors, List<String> relationshipLabel, List<Object> otherNodes, List<Object> filterSet) {
        return CollectionUtils.asCloseableIterable(doDiscoveryGraph(startingNodes, maxNodes, successors, predecessors, relationshipLabel, otherNodes, filterSet));
    }


    /**
     * Returns the discovered nodes followed by the edges, with no start or other nodes included
     * unless an edge reached them.
     */
    private Iterable<?> doDiscoveryGraph(List<Object> startingIds, long maxNodes,  boolean successors, boolean predecessors, List<String> relationshipLabels, List<Object> otherNodeIds, List<Object> filterList) {
        Set<NodeInterface> otherNodes = new LinkedHashSet<>();
        // getNode(Object) accepts either a numeric engine id or an stp id string for each entry.
        otherNodeIds.forEach(id -> otherNodes.add(getNode((Object) id)));



        // Zero means no limit. Otherwise newNodes starts out holding the other nodes, so their
        // count is added to the limit. For example, maxNodes 10 with 3 distinct other nodes gives
        // 13, which still allows 10 newly found nodes.
        if (maxNodes == 0) {
            maxNodes = Long.MAX_VALUE;
        } else {
            maxNodes += otherNodes.size();
        }

        Set<NodeInterface> newNodes = new LinkedHashSet<>(otherNodes);
        Set<EdgeInterface> newEdges = new LinkedHashSet<>();//graph edge solution set

        // Holds edge ids to leave out; a null or empty list becomes an empty set.
        Set<Object> filterSet = filterList == null || filterList.isEmpty() ? Collections.emptySet() : new LinkedHashSet<>(filterList);

        Set<NodeInterface> startNodes = new LinkedHashSet<>();//nodes to start search
        // Start ids are resolved through the same getNode(Object) routing, and duplicates collapse
        // in the set.
        startingIds.stream().map(this::getNode).forEach(startNodes::add);


        // One cache shared by the edge lookups, the attribute preloads and the fill-in step of
        // this run.
        CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
        // Each element only wraps a supplier from getNodeEdgeIterable, so mapping the stream does
        // not build any edge query.
        Iterator<CloseableIterable<NodeEdge>> nodeEdgeIterableIterator = startNodes.stream().map(nodeInterface ->
                getNodeEdgeIterable(nodeInterface, relationshipLabels, predecessors, successors, cachingSecurity)

        ).iterator();
        Iterable<CloseableIterable<NodeEdge>> nodeEdgeIterableIterable = () -> nodeEdgeIterableIterator;

        // The lazy per-node iterables are collected into a list and merged. Try-with-resources
        // closes the merged iterable even when the loop breaks early at the limit.
        try (CloseableIterable<NodeEdge> nodeEdges = CompositeIterableRoundRobin.newCompositeIterable(CollectionUtils.toList(nodeEdgeIterableIterable), MAX_CONCURRENT_ITERATORS)
        ) {


            for (NodeEdge nodeEdge : nodeEdges) {
                NodeInterface nodeInterface = nodeEdge.nodeInterface;
                EdgeInterface edgeInterface = nodeEdge.edgeInterface;
                // A filtered edge adds neither itself nor its far node.
                if (!filterSet.contains(edgeInterface.getId())) {
                    newEdges.add(edgeInterface);
                    // The far end is taken relative to the node that produced the edge, so
                    // incoming and outgoing edges both yield the neighbour.
                    final NodeInterface otherNode = edgeInterface.getOther(nodeInterface);
                    // The neighbour's attributes are loaded with the shared security cache before
                    // the node is collected.
                    TinkerGraph.preloadNodeAttributes(otherNode, cachingSecurity);
                    newNodes.add(otherNode);
                    // The check runs after each addition, so newNodes can reach exactly maxNodes.
                    // A node already present does not grow the set and does not count toward the
                    // limit.
                    if (newNodes.size() >= maxNodes) {
                        break;
                    }
                }
            }

        }

        // The other nodes were seeded only so they would count against the limit; removing them
        // leaves only discovered nodes, even where an edge led to one of them.
        newNodes.removeAll(otherNodes);

        //without relationship labels, only the edges of the new nodes are filled in
        if (relationshipLabels == null) {
            // An empty but non-null label list keeps the start nodes here, although
            // getNodeEdgeIterable treats it like null when fetching edges.
            startNodes.clear();
        }


        startNodes.addAll(newNodes); //next layer nodes to fill in with edges

        // Adds edges found between this node set and the other nodes, applying the same edge-id
        // filter as the first pass.
        fillInEdges(startNodes, newEdges, otherNodes, filterSet, cachingSecurity);

        // The sets are LinkedHashSets, so nodes and then edges come out in the order they were
        // found.
        List<DcgPropertyContainer> elements = new ArrayList<>();
        elements.addAll(newNodes);
        elements.addAll(newEdges);
        return elements;
    }

    /**
     * A null relationship name makes getInterEdgesInTx query both the engine and the federated
     * source.
     */
    private void fillInEdges(Set<NodeInterface> startNodes, Set<EdgeInterface> newEdges, Set<NodeInterface> otherNodes, Set<Object> filterSet, CachingSecurity cachingSecurity) {
        try (
                CloseableIterable<EdgeInterface> edgeInterfaces = getInterEdgesInTx(startNodes, null, otherNodes, cachingSecurity)
        ) {
            for (EdgeInterface edgeInterface : edgeInterfaces) {
                if (!filterSet.contains(edgeInterface.getId())) {
                    newEdges.add(edgeInterface);
                }
            }
        }
    }

    /**
     * Pairs an edge with the node it was fetched from, because getOther needs to know which end
     * was the starting side.
     */
    private static class NodeEdge {
        NodeInterface nodeInterface; //start node for this edge
        EdgeInterface edgeInterface;

        NodeEdge(NodeInterface nodeInterface, EdgeInterface edgeInterface) {
            this.nodeInterface = nodeInterface;
            this.edgeInterface = edgeInterface;
        }

        @Override
        public String toString() {
            return "" + edgeInterface + " (" + nodeInterface + ")";
        }
    }
    /**
     * An empty label list becomes null, meaning all relationships. newNodeEdges runs only when the
     * supplier is invoked.
     */
    private CloseableIterable<NodeEdge> getNodeEdgeIterable(NodeInterface nodeInterface, List<String> relationshipLabels, boolean predecessors, boolean successors, CachingSecurity cachingSecurity) {
        final List<String> finalLabels = relationshipLabels == null || relationshipLabels.size() == 0 ? null : relationshipLabels;
        Supplier<CloseableIterable<NodeEdge>> closeableIterableSupplier = () -> newNodeEdges(nodeInterface, finalLabels, predecessors, successors, cachingSecurity);
        return CollectionUtils.asCloseableIterableFromSupplier(closeableIterableSupplier);
    }

    private CloseableIterableAdapter<EdgeInterface, NodeEdge> newNodeEdges(NodeInterface nodeInterface, List<String> relationshipLabels, boolean predecessors, boolean successors, CachingSecurity cachingSecurity) {
        CloseableIterable<EdgeInterface> edgeInterfaces = getEdgesInTx(nodeInterface, relationshipLabels, predecessors, successors, cachingSecurity);
        // Each edge is tagged with the node it was queried from.
        return new CloseableIterableAdapter<>(edgeInterfaces, edgeInterface -> new NodeEdge(nodeInterface, edgeInterface));
    }

    /**
     * With labels, one edge iterable per label is built eagerly by toList, and the results are
     * joined in list order.
     */
    private CloseableIterable<EdgeInterface> getEdgesInTx(NodeInterface nodeInterface, List<String> relationshipLabels, boolean predecessors, boolean successors, CachingSecurity cachingSecurity) {
        if (relationshipLabels == null) {
            // The cast selects the single-label overload; null there means all relationships under
            // the routing in getEdgesInTx.
            return getEdgesInTx(nodeInterface, (String) null, predecessors, successors, cachingSecurity);
        } else {
            CloseableIterable<CloseableIterable<EdgeInterface>> edgeIterables = new CloseableIterableAdapter<>(
                    relationshipLabels,
                    relationshipLabel -> getEdgesInTx(nodeInterface, relationshipLabel, predecessors, successors, cachingSecurity)
            );
            return CompositeIterable.newCompositeIterable(CollectionUtils.toList(edgeIterables));
        }
    }

    /**
     * predecessors selects incoming edges and successors selects outgoing ones. Both together give
     * incoming then outgoing, and neither gives an empty result; the key is always passed as null.
     */
    private CloseableIterable<EdgeInterface> getEdgesInTx(NodeInterface nodeInterface, String relationshipLabel, boolean predecessors, boolean successors, CachingSecurity cachingSecurity) {
        if (predecessors) {
            CloseableIterable<EdgeInterface> inEdges = getInEdgesInTx(nodeInterface, relationshipLabel, null, cachingSecurity);
            if (successors) {
                return CompositeIterable.newCompositeIterable(inEdges, getOutEdgesInTx(nodeInterface, relationshipLabel, null, cachingSecurity));
            }
            return inEdges;
        } else if (successors) {
            return getOutEdgesInTx(nodeInterface, relationshipLabel, null, cachingSecurity);
        } else {
            return CloseableIterable.emptyIterable();
        }
    }

    @Override
    public NodeInterface getNode(Object id) {
        NodeInterface node;
        try {
            // The id is first tried as a long against the engine. If the conversion throws
            // NumberFormatException, the id is treated as an stp id string and routed by its type
            // through getNode(String).
            node = asCachingNode(graph.getNode(PrimitiveUtils.longValue(id)));
        } catch (NumberFormatException ignore) {
            node = getNode((String) id);
        }
        return node;
    }

    @Override
    public NodeInterface getNode(String stpId, boolean lockForWrite) {
        // Locked lookups and type/name lookups go only to the engine.
        return asCachingNode(graph.getNode(stpId, lockForWrite));
    }

    @Override
    public NodeInterface getNode(String type, String name) {
        return asCachingNode(graph.getNode(type, name));
    }

    @Override
    public NodeInterface getNode(NodeInterface node) {
        // Routed by the node's own type: virtual types are resolved by stp id in the federated
        // source.
        return asCachingNode(isVirtualEntity(node.getType()) ? graphSource.getNode(node.getStpId()) : graph.getNode(node));
    }


    @Override
    public EdgeInterface getEdgeOrNull(EdgeInterface inputEdge) {
        // A virtual edge is found by resolving one endpoint and scanning its edges. An engine-held
        // subject is preferred and scanned as outgoing; failing that, an engine-held object is
        // scanned as incoming. If both ends are virtual, the subject is resolved through the
        // federated source.
        if (isVirtualRelationship(inputEdge.getLabel())) {
            boolean isIncoming = false;
            NodeInterface startingNode;
            if (!isVirtualEntity(inputEdge.getSubject().getType())) {
                startingNode = graph.getNode(inputEdge.getSubject());
            } else if (!isVirtualEntity(inputEdge.getObject().getType())) {
                // starting node is in the graph engine
                startingNode = graph.getNode(inputEdge.getObject());
                isIncoming = true;
            } else {
                // both nodes are in the data source
                startingNode = graphSource.getNode(inputEdge.getSubject().getStpId());
            }
            if (startingNode != null) {
                // Label and key narrow the scan, but a match still has to pass equals against the
                // input edge.
                try (CloseableIterable<EdgeInterface> returnedEdges = graphSource.getEdgesInTx(startingNode, inputEdge.getLabel(), inputEdge.getKey(), isIncoming)) {
                    for (EdgeInterface returnedEdge : returnedEdges) {
                        //check returnedEdge is really what is being searched for
                        if (returnedEdge.equals(inputEdge)) {
                            return returnedEdge;
                        }
                    }
                }
            }
            // Null when no endpoint resolves or when no returned edge equals the input.
            return null;
        }
        return graph.getEdgeOrNull(inputEdge);
    }

    @Override
    public EdgeInterface getEdge(Object id) {
        // Only Number ids are looked up, and only in the engine; any other id, such as the string
        // "42", gives null without a query.
        final Long longId = getLongId(id);
        return longId == null ? null : graph.getEdge(longId);
    }

    @Override
    public CloseableIterable<NodeInterface> get(String key, Object value, boolean isQueriable) {
        // Key/value matches from both stores, engine first, each node wrapped as it is iterated.
        return new CachingNodeIterable(CompositeIterable.newCompositeIterable(graph.get(key, value, isQueriable), graphSource.get(key, value, isQueriable)));
    }

    @Override
    public CloseableIterator<Vertex> lookupVertices(List<HasContainer> hasContainers, Function<NodeInterface, Vertex> nodeToBlueprintsConverter) {
        // Defaults are tradeCorrectnessForSpeed false and maxResults 0, both passed on unchanged
        // to each store.
        return lookupVertices(hasContainers, false, 0, nodeToBlueprintsConverter);
    }

    @Override
    public CloseableIterator<Vertex> lookupVertices(List<HasContainer> hasContainers, boolean tradeCorrectnessForSpeed, int maxResults, Function<NodeInterface, Vertex> nodeToBlueprintsConverter) {
        // Each store's lookup is deferred behind a supplier. The results are joined engine first
        // and exposed as a TinkerPop CloseableIterator.
        Supplier<CloseableIterator<Vertex>> s1 = () -> graph.lookupVertices(hasContainers, tradeCorrectnessForSpeed, maxResults, nodeToBlueprintsConverter);
        Supplier<CloseableIterator<Vertex>> s2 = () -> graphSource.lookupVertices(hasContainers, tradeCorrectnessForSpeed, maxResults, nodeToBlueprintsConverter);
        CloseableIterable<Vertex> iterable1 = CollectionUtils.asCloseableIterable(s1);
        CloseableIterable<Vertex> iterable2 = CollectionUtils.asCloseableIterable(s2);
        CloseableIterable<Vertex> vertices = CompositeIterable.newCompositeIterable(iterable1, iterable2);
        return new CloseableIteratorImpl<>(vertices);
    }

    @Override
    public NeoGraphInterface getNeoGraphInterface() {
        // The cast throws ClassCastException if the engine does not implement NeoGraphInterface.
        return (NeoGraphInterface) graph;
    }

    @Override
    public Collection<ChangeEvent> getNewsFeed(Collection<String> nodeIds, int maxEvents, Date oldestDate, Date newestDate) {
        // The news feed comes from the engine alone.
        return graph.getNewsFeed(nodeIds, maxEvents, oldestDate, newestDate);
    }

    private static Long getLongId(Object id) {
        return id instanceof Number ? ((Number) id).longValue() : null;
    }

    /**
     * Null stays null, so lookups that miss still report null instead of returning a wrapper.
     */
    private static NodeInterface asCachingNode(NodeInterface node) {
        return node == null ? null : new CachingNode(node);
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Wraps each node only when next() returns it; close is passed through to the wrapped
     * iterable.
     */
    private static class CachingNodeIterable implements CloseableIterable<NodeInterface> {
        private final CloseableIterable<NodeInterface> nodeInterfaces;

        CachingNodeIterable(CloseableIterable<NodeInterface> nodeInterfaces) {
            this.nodeInterfaces = nodeInterfaces;
        }

        @Override
        public Iterator<NodeInterface> iterator() {
            final Iterator<NodeInterface> iterator = nodeInterfaces.iterator();
            return new Iterator<NodeInterface>() {
                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public NodeInterface next() {
                    return asCachingNode(iterator.next());
                }
            };
        }

        @Override
        public void close() {
            nodeInterfaces.close();
        }

        @Override
        public boolean isEmpty() {
            // Reports empty only when a wrapped iterable exists and itself reports empty.
            return nodeInterfaces != null && nodeInterfaces.isEmpty();
        }
    }
}
