package com.g1.dcg.graph.neo4j;
import com.g1.dcg.graph.AbstractGraph;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.TinkerGraph;
import com.g1.dcg.graph.metadata.impl.GraphSchema;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.GraphSecurityChecker;
import com.g1.dcg.graph.tinkerpop.CloseableIteratorImpl;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CloseableIterableAdapter;
import com.g1.dcg.graph.util.CompositeIterable;
import com.g1.dcg.graph.util.Filter;
import com.g1.dcg.graph.util.FilteringIterable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.xml.bind.annotation.XmlType;
import org.apache.tinkerpop.gremlin.process.traversal.Compare;
import org.apache.tinkerpop.gremlin.process.traversal.Contains;
import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.process.traversal.util.ConnectiveP;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.neo4j.kernel.internal.GraphDatabaseAPI;

import util.DcgCompare;

@XmlType(name = "NeoGraph")
public class NeoGraph extends AbstractGraph implements NeoGraphInterface {
    private final GraphSecurity modelSecurity;
    private GraphDatabaseAPI graph;

    @Override
    public CloseableIterator<Vertex> lookupVertices(
            final List<HasContainer> originalHasContainers,
            final boolean tradeCorrectnessForSpeed, final int maxResults,
            final Function<NodeInterface, Vertex> nodeToBlueprintsConverter) {
        final List<HasContainer> hasContainers = new ArrayList<HasContainer>(
                originalHasContainers);
        final Set<String> nodeLabels = extractNodeLabels(hasContainers);
        // If originalHasContainers didn't specify a label like
        // g.V.has("prop",TEST) we still want to infer the appropriate node
        // label
        if (nodeLabels.isEmpty() && !originalHasContainers.isEmpty()) {
            // With no label given, every node type in the schema that declares one of the queried
            // keys becomes a candidate label, so has("prop",x) still narrows the lookup.
            final GraphSchema graphSchema = graphMetadataManager
                    .getGraphSchema(Long.MAX_VALUE, 0L);
            // This iterates the original list rather than the copy, so keys already consumed as
            // labels also contribute candidate types.
            originalHasContainers.forEach(hasContainer -> {
                graphSchema.getNodeTypesWithProperty(hasContainer.getKey())
                        .forEach(nodeType -> nodeLabels.add(nodeType.getType()));
            });
        }
        final CloseableIterable<NodeInterface> nodeInterfaces = lookupNodeInterfaces(
                nodeLabels, hasContainers, maxResults);

        final CloseableIterable<Vertex> closeableIterable = new CloseableIterableAdapter<>(
                nodeInterfaces, nodeToBlueprintsConverter);
        // An empty list means every condition was pushed down into the index or Cypher lookup, so
        // no in-memory filtering is needed.
        if (hasContainers.isEmpty()) {
            return new CloseableIteratorImpl<>(closeableIterable);
        } else {
            // Any conditions the lookup could not absorb are re-checked per vertex after
            // conversion, so results stay correct even when the lookup returned a superset.
            final Iterator<Vertex> iterator = closeableIterable.iterator();
            final Predicate<Vertex> vertexPredicate = (vertex -> HasContainer
                    .testAll(vertex, hasContainers));
            return new CloseableIteratorImpl<>(closeableIterable, IteratorUtils
                    .filter(iterator, vertexPredicate::test));
        }
    }

    /**
     * Extract any hasContainers related to node labels. If any hasContainers
     * are extracted, they are deleted from the specified list.
     */
    private static Set<String> extractNodeLabels(
            final List<HasContainer> hasContainers) {
        final Set<String> nodeLabels = new HashSet<>();
        for (final Iterator<HasContainer> iterator = hasContainers
                .iterator(); iterator.hasNext();) {
            final HasContainer hasContainer = iterator.next();
            // Keys other than the label keys and _stp_id pass through untouched via the continue
            // below.
            if (!hasContainer.getKey().equals("_stp_type")
                    && !hasContainer.getKey().equals(T.label.getAccessor())) {
                if (hasContainer.getKey().equals("_stp_id")) {
                    final BiPredicate<?, ?> biPredicate = hasContainer
                            .getBiPredicate();
                    final Object value = hasContainer.getValue();
                    if (biPredicate == Compare.eq
                            || biPredicate == DcgCompare.equals) {
                        // The value must be a String in "Type:label" form; any other type fails
                        // the cast.
                        final String stpId = (String) value;
                        addNodeLabelAndSetHasContainerKey(nodeLabels,
                                hasContainer, stpId);
                    } else if (biPredicate == Contains.within
                            || biPredicate == DcgCompare.within) {
                        ((Collection<?>) value).forEach(v -> {
                            final String stpId = (String) v;
                            addNodeLabelAndSetHasContainerKey(nodeLabels,
                                    hasContainer, stpId);
                        });
                    } else {
                        throw newUnsupportedHasBipredicateException(
                                hasContainer);
                    }
                }
                continue;
            }
            final BiPredicate<?, ?> biPredicate = hasContainer.getBiPredicate();
            if (biPredicate == Compare.eq
                    || biPredicate == DcgCompare.equals) {
                nodeLabels.add((String) hasContainer.getValue());
                iterator.remove();
            } else if (biPredicate == Contains.within
                    || biPredicate == DcgCompare.within) {
                ((Collection<?>) hasContainer.getValue()).forEach(label -> {
                    nodeLabels.add((String) label);
                });
                iterator.remove();
            } else {
                throw newUnsupportedHasBipredicateException(hasContainer);
            }
        }
        return nodeLabels;
    }

    private static UnsupportedOperationException newUnsupportedHasBipredicateException(
            final HasContainer hasContainer) {
        return new UnsupportedOperationException("has() not supported with "
                + hasContainer.getKey() + "." + hasContainer.getBiPredicate()
                + "()");
    }

    private static void addNodeLabelAndSetHasContainerKey(
            final Set<String> nodeLabels, final HasContainer hasContainer,
            final String stpId) {
        // Splits composite _stp_id, e.g. "Tenant:4"->[Tenant,4]
        final int i = stpId.indexOf(':');
        // A value without ':' gives an index of -1, and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        nodeLabels.add(stpId.substring(0, i));
        // Replaces has("_stp_id","Tenant:4") with has("_stp_label","4").
        hasContainer.setKey("_stp_label");
        hasContainer.getPredicate().setValue(stpId.substring(i + 1));
    }

    private CloseableIterable<NodeInterface> lookupNodeInterfaces(
            final Set<String> nodeLabels, final List<HasContainer> hasContainers,
            final int maxResults) {
        // Empty labels and no conditions skip both lookups and fall through to a full scan.
        if (!nodeLabels.isEmpty() || !hasContainers.isEmpty()) {
            // A single eq/equals condition is answered by find() on the indexed key; its label
            // filter comes from nodeLabels.
            if (isSimpleLookUp(hasContainers)) {
                String propertyName = hasContainers.get(0).getKey();
                if (propertyName.startsWith("_stp__")) {
                    // Lookups on internal properties are not supported.
                    throw new IllegalArgumentException(
                            "has(" + propertyName + ") not supported");
                }
                String indexedKey = NeoUtils.getIndexedKey(graphMetadataManager,
                        propertyName, propertyName);
                // The predicate is cloned so the index conversion never alters the caller's
                // container.
                P<?> clonedPredicate = hasContainers.get(0).getPredicate()
                        .clone();
                convertQueryArgumentToNodeLookupValue(propertyName,
                        clonedPredicate, false);
                HasContainer clonedHasContainer = new HasContainer(indexedKey,
                        clonedPredicate);
                CloseableIterable<NodeInterface> result = find(nodeLabels,
                        clonedHasContainer);
                // Clearing tells the caller every condition has been applied, which skips the
                // per-vertex re-check.
                hasContainers.clear();
                return result;
            }
            final Map<String, Object> params = new HashMap<>();
            final String cypherQuery = extractCypherQuery(nodeLabels,
                    hasContainers, maxResults, params);
            // Null means the conditions could not be expressed in Cypher; the full scan below then
            // runs, and the caller filters it because the list was left intact.
            if (cypherQuery != null) {
                return query(cypherQuery, params);
            }
        }
        // One caching checker is shared across the whole scan so each type's permission is
        // evaluated once rather than per node.
        final CachingSecurity cachingSecurity = new CachingSecurity(
                modelSecurity);
        return FilteringIterable.newFilteringIterable(listNodes(),
                node -> TinkerGraph.preloadNodeAttributes(node,
                        cachingSecurity));
    }

    private boolean isSimpleLookUp(List<HasContainer> hasContainers) {
        if (hasContainers.size() == 1) {
            final BiPredicate<?, ?> biPredicate = hasContainers.get(0)
                    .getBiPredicate();
            return (biPredicate == Compare.eq
                    || biPredicate == DcgCompare.equals);
        }
        return false;
    }

    private String extractCypherQuery(final Set<String> nodeLabels,
            final List<HasContainer> hasContainers, final int maxResults,
            final Map<String, Object> params) {
        List<HasContainer> clonedHasContainers = new ArrayList<>();
        for (HasContainer hasContainer : hasContainers) {
            String propertyName = hasContainer.getKey();
            // Keys starting with "_stp__" are rejected before any conversion is attempted.
            if (propertyName.startsWith("_stp__")) {
                // Lookups on internal properties are not supported.
                throw new IllegalArgumentException(
                        "has(" + propertyName + ") not supported");
            }
            String indexedKey = NeoUtils.getIndexedKey(graphMetadataManager,
                    propertyName, propertyName);
            P<?> clonedPredicate = hasContainer.getPredicate().clone();
            convertQueryArgumentToNodeLookupValue(propertyName,
                    clonedPredicate, false);
            HasContainer clonedHasContainer = new HasContainer(indexedKey,
                    clonedPredicate);
            clonedHasContainers.add(clonedHasContainer);
        }
        try {
            final String cypherQuery = NeoUtils.hasContainersToCypherQuery(
                    nodeLabels, clonedHasContainers, maxResults, params);
            // The list is cleared only after the query is built, so on failure the original
            // conditions remain for in-memory filtering.
            hasContainers.clear();
            return cypherQuery;
        } catch (final IllegalArgumentException ignore) {
            // Assume that the query can't be represented as a cypher query
            return null;
        }
    }

    /**
     * If possible, converts predicate from a user-facing value to an index
     * value.
     *
     * @return true if indexable, otherwise false.
     */
    private boolean convertQueryArgumentToNodeLookupValue(String propertyName,
            P<?> predicate, boolean foundIndexable) {
        // Connective predicates (and/or) are converted recursively; foundIndexable stays true once
        // any child converted to an index value.
        if (predicate instanceof ConnectiveP) {
            for (P<?> p : ((ConnectiveP<?>) predicate).getPredicates()) {
                foundIndexable = convertQueryArgumentToNodeLookupValue(
                        propertyName, p, foundIndexable) || foundIndexable;
            }
        }
        final Object queryArgument = predicate.getValue();
        // Array and List values, such as within arguments, are converted element by element into a
        // new container of the same kind and always reported as indexable.
        if (queryArgument instanceof Object[]) {
            final Object[] results = new Object[((Object[]) queryArgument).length];
            int i = 0;
            for (final Object object : (Object[]) queryArgument) {
                results[i++] = getIndexValue(propertyName, predicate, object);
            }
            predicate.setValue(results);
            return true;
        } else if (queryArgument instanceof List) {
            final List<Object> results = new ArrayList<>(
                    ((List<?>) queryArgument).size());
            for (final Object object : (List<?>) queryArgument) {
                results.add(getIndexValue(propertyName, predicate, object));
            }
            predicate.setValue(results);
            return true;
        } else {
            final Object indexValue = getIndexValue(propertyName, predicate,
                    queryArgument);
            ((P) predicate).setValue(indexValue);
            // A scalar counts as indexable only when it converted to a non-null value, or when an
            // earlier sibling already had.
            return foundIndexable || indexValue != null;
        }
    }

    private Object getIndexValue(String propertyName, P<?> predicate,
            Object queryArgument) {
        // We don't pass primitives to DcgCompare.wildcard
        final boolean parseQueryArgument = predicate
                .getBiPredicate() != DcgCompare.wildcard;
        // Wildcard patterns keep their raw string form, since parsing them to a typed primitive
        // would break pattern matching.
        if (parseQueryArgument) {
            queryArgument = NeoUtils.getPrimitiveFromQueryArgument(
                    getGraphMetadataManager(), propertyName, queryArgument);
        }
        final Object lookupValue = NeoUtils.newNodeIndexValue(
                graphMetadataManager, propertyName, queryArgument);
        // When no index form exists, the query argument itself, possibly parsed, is used as the
        // lookup value.
        final Object result = lookupValue == null ? queryArgument : lookupValue;
        return result;
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdges(
            final NodeInterface subject, final String relationshipName,
            final String stpType) {
        return getOutEdgesInTx(subject, relationshipName, stpType);
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdges(
            final NodeInterface subject, final String relationshipName,
            final String stpType, final CachingSecurity cachingSecurity) {
        return getOutEdgesInTx(subject, relationshipName, stpType,
                cachingSecurity);
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdgesInTx(
            final NodeInterface subject, final String relationshipName,
            final String stpType) {
        return getEdgesInTx(subject, relationshipName, stpType, false);
    }

    @Override
    public CloseableIterable<EdgeInterface> getOutEdgesInTx(
            NodeInterface subject, String relationshipName, String stpType,
            CachingSecurity cachingSecurity) {
        return getEdgesInTx(subject, relationshipName, stpType, false,
                cachingSecurity);
    }

    @Override
    public CloseableIterable<EdgeInterface> getInEdgesInTx(NodeInterface object,
            String relationshipName, String stpType) {
        final RelationshipType relationshipType = (relationshipName == null)
                ? null
                : RelationshipFactory.newRelationshipType(relationshipName);
        // No currency, history or permission filter is applied here, unlike the outgoing variants.
        return new RelationshipToEdgeIterable(this, (getMultipleRelationships(
                getNeoNodeInTx(object, false), relationshipType, stpType,
                Direction.INCOMING)));
    }

    @Override
    public CloseableIterable<EdgeInterface> getInEdgesInTx(NodeInterface object,
            String relationshipName, String stpType,
            CachingSecurity cachingSecurity) {
        final RelationshipType relationshipType = (relationshipName == null)
                ? null
                : RelationshipFactory.newRelationshipType(relationshipName);
        // The passed CachingSecurity is unused; this returns the same unfiltered result as the
        // overload above.
        return new RelationshipToEdgeIterable(this, (getMultipleRelationships(
                getNeoNodeInTx(object, false), relationshipType, stpType,
                Direction.INCOMING)));
    }

    @Override
    public CloseableIterable<EdgeInterface> getEdgesInTx(
            final NodeInterface startNode, final String relationshipName,
            final String type, final boolean currentVersion) {
        // A fresh cache is made per call, so permission answers are not reused across calls.
        final CachingSecurity cachingSecurity = new CachingSecurity(
                modelSecurity);
        return getEdgesInTx(startNode, relationshipName, type, currentVersion,
                cachingSecurity);
    }

    @Override
    public CloseableIterable<EdgeInterface> getEdgesInTx(
            final NodeInterface startNode, final String relationshipName,
            final String type, final boolean currentVersion,
            CachingSecurity cachingSecurity) {
        final RelationshipType relationshipType = (relationshipName == null)
                ? null
                : RelationshipFactory.newRelationshipType(relationshipName);
        // Historic relationships and any relationship whose edge type, source type or destination
        // type is unreadable are dropped.
        Filter<Relationship> currentAndPermittedFilter = (relationship -> isCurrentAndPermitted(
                relationship, startNode::getType, currentVersion,
                cachingSecurity));
        // currentVersion selects incoming relationships, and hasRead then treats the
        // relationship's start node as the destination.
        Direction direction = currentVersion ? Direction.INCOMING
                : Direction.OUTGOING;
        CloseableIterable<Relationship> filteredRelationships = getMultipleRelationships(
                getNeoNodeInTx(startNode, false), relationshipType, type,
                direction);
        final CloseableIterable<Relationship> relationships = FilteringIterable
                .newFilteringIterable(filteredRelationships,
                        currentAndPermittedFilter);
        return new RelationshipToEdgeIterable(this, relationships);
    }

    CloseableIterable<EdgeInterface> getEdgesInTx(
            final NodeInterface startNodeInterface, final Direction direction,
            final RelationshipType... relationshipTypes) {
        final Node startNode = getNeoNodeInTx(startNodeInterface, false);
        // Only INCOMING counts as current-version, which makes hasRead read the start node as the
        // far end.
        final boolean currentVersion = (direction == Direction.INCOMING);
        final CachingSecurity cachingSecurity = new CachingSecurity(
                modelSecurity);
        // For BOTH, each relationship's direction is decided separately: if this node is its end
        // node, the far end is the start node.
        final Filter<Relationship> permittedFilter = direction == Direction.BOTH
                ? (relationship -> {
                    try {
                        return hasRead(relationship, startNodeInterface::getType,
                                relationship.getEndNode().equals(startNode),
                                cachingSecurity);
                    } catch (final NotFoundException e) {
                        // Neo4j's NotFoundException for a deleted element is rethrown as the
                        // graph's own ElementNotFoundException.
                        throw new ElementNotFoundException(e);
                    }
                })
                : (relationship -> {
                    try {
                        return hasRead(relationship, startNodeInterface::getType,
                                currentVersion, cachingSecurity);
                    } catch (final NotFoundException e) {
                        throw new ElementNotFoundException(e);
                    }
                });
        // Unlike the string-typed overload, historic relationships are not excluded here; only
        // read permission is checked.
        Iterable<Relationship> relationships0 = startNode.getRelationships(direction, relationshipTypes);
        CloseableIterable<Relationship> relationships = FilteringIterable.newFilteringIterable(relationships0,
                permittedFilter);
        return new RelationshipToEdgeIterable(this, relationships);
    }

    @Override
    public CloseableIterable<EdgeInterface> getInterEdgesInTx(
            final Collection<NodeInterface> startNodes, final String relationName,
            final Collection<NodeInterface> others,
            final CachingSecurity cachingSecurity) {
        // Only Long ids can match Neo4j node ids, so other ids are ignored and those nodes never
        // match.
        final Set<Long> otherIds = new LinkedHashSet<>();
        others.forEach(node -> {
            final Object id = node.getId();
            if (id instanceof Long) {
                otherIds.add((Long) id);
            }
        });
        // If every target is also a start node, outgoing edges alone find each inter-edge once;
        // otherwise both directions are needed to catch edges that point inward.
        final Direction direction = startNodes.containsAll(others)
                ? Direction.OUTGOING
                : Direction.BOTH;
        final List<Iterable<Relationship>> iterables = new ArrayList<>(
                otherIds.size());
        final RelationshipType relationshipType = (relationName == null) ? null
                : RelationshipFactory.newRelationshipType(relationName);
        for (NodeInterface nodeInterface : startNodes) {
            // Virtual nodes have no Neo4j node, so they add no relationships.
            if (!nodeInterface.isVirtual()) {
                final Node startNode = getNeoNodeInTx(nodeInterface, false);
                final CloseableIterable<Relationship> filteredRelationships;
                if (relationshipType == null) {
                    filteredRelationships = getRelationships(startNode,
                            direction);
                } else {
                    filteredRelationships = getRelationships(startNode,
                            relationshipType, direction);
                }

                final Filter<Relationship> currentAndPermittedFilter = relationshipHasOtherNodeAndNodeInterfaceIsPermitted(
                        otherIds, nodeInterface, startNode, cachingSecurity);
                final CloseableIterable<Relationship> relationships = FilteringIterable
                        .newFilteringIterable(filteredRelationships,
                                currentAndPermittedFilter);
                iterables.add(relationships);
            }
        }
        // Results are chained lazily in start-node order; an edge joining two start nodes under
        // BOTH can appear twice.
        return new RelationshipToEdgeIterable(this,
                CompositeIterable.newCompositeIterable(iterables));
    }

    private Filter<Relationship> relationshipHasOtherNodeAndNodeInterfaceIsPermitted(
            final Set<Long> otherIds, final NodeInterface nodeInterface,
            final Node startNode, final CachingSecurity cachingSecurity) {
        return (relationship -> {
            try {
                // The other end must be one of the targets before any permission check is made.
                return otherIds
                        .contains(relationship.getOtherNode(startNode).getId())
                        && isCurrentAndPermitted(relationship,
                                nodeInterface::getType, false, cachingSecurity);
            } catch (final NotFoundException e) {
                throw new ElementNotFoundException(e);
            }
        });
    }

    private boolean isCurrentAndPermitted(final Relationship relationship,
            final Supplier<String> sourceNodeTypeSupplier,
            final boolean currentVersion,
            final CachingSecurity cachingSecurity) {
        // The cheaper historic check runs first and short-circuits the permission lookups.
        return !isHistoricRelationship(relationship) && hasRead(relationship,
                sourceNodeTypeSupplier, currentVersion, cachingSecurity);
    }

    private boolean hasRead(final Relationship relationship,
            final Supplier<String> sourceNodeTypeSupplier,
            final boolean currentVersion, GraphSecurityChecker cachingSecurity) {
        // Make sure we have read permission on all pieces of what we are
        // returning:
        // the relationship type,
        // the type of the source node
        // and the type of the dest node
        try {
            // A null checker falls back to the uncached model security.
            if (cachingSecurity == null) {
                cachingSecurity = modelSecurity;
            }
            String id = edgeIdGenerator
                    .getTypeId(relationship.getType().name());
            if (!cachingSecurity.hasRead(id)) {
                return false;
            }
            id = nodeIdGenerator.getTypeId(sourceNodeTypeSupplier.get());
            if (!cachingSecurity.hasRead(id)) {
                return false;
            }
            // For current-version traversal the relationship is incoming, so its start node is the
            // far end.
            final Node destNode = currentVersion ? relationship.getStartNode()
                    : relationship.getEndNode();
            id = nodeIdGenerator.getTypeId(getNodeType(destNode));
            return cachingSecurity.hasRead(id);
        } catch (final NotFoundException e) {
            throw new ElementNotFoundException(e);
        }
    }

    /**
     * Same three checks as above, using type names given as strings; unlike the overload above, it
     * does not translate NotFoundException.
     */
    private boolean hasRead(final String relationship, final String startNodeType,
            final Node endNode, GraphSecurityChecker cachingSecurity) {
        if (cachingSecurity == null) {
            cachingSecurity = modelSecurity;
        }
        if (!cachingSecurity.hasRead(edgeIdGenerator.getTypeId(relationship))) {
            return false;
        }
        if (!cachingSecurity
                .hasRead(nodeIdGenerator.getTypeId(startNodeType))) {
            return false;
        }
        return cachingSecurity.hasRead(nodeIdGenerator.getTypeId(getNodeType(endNode)));
    }

    @Override
    public CloseableIterable<NodeInterface> listNodes() {
        // The transaction is handed to the returned iterable, which owns it from then on; it is
        // closed here only if building the iterable fails.
        final Transaction tx = graph.beginTx();
        try {
            return new TransactionIterable<>(tx, listNodesInTx());
        } catch (RuntimeException e) {
            tx.close();
            throw e;
        }
    }

    /**
     * The caller must already hold a transaction; node types the model security cannot read are
     * filtered out.
     */
    CloseableIterable<NodeInterface> listNodesInTx() {
        final CloseableIterable<Node> allNodesInTx = getAllNodesInTx();
        try {
            final CloseableIterable<NodeInterface> nodes = new CloseableIterableAdapter<>(
                    allNodesInTx, NeoGraph.this::toDcgNode);
            return FilteringIterable.newFilteringIterable(nodes,
                    getReadNodeTypeFilter());
        } catch (RuntimeException e) {
            allNodesInTx.close();
            throw e;
        }
    }

    @Override
    public CloseableIterable<EdgeInterface> listEdges() {
        final Transaction tx = graph.beginTx();
        try {
            final CloseableIterable<EdgeInterface> edgeInterfaces = listEdgesInTx();
            return new TransactionIterable<>(tx, edgeInterfaces);
        } catch (RuntimeException e) {
            tx.close();
            throw e;
        }
    }

    CloseableIterable<EdgeInterface> listEdgesInTx() {
        // Null property and value select every relationship.
        final CloseableIterable<Relationship> allEdgesInTx = getAllEdgesByProperty(null, null);
        try {
            final CloseableIterable<EdgeInterface> edges = new CloseableIterableAdapter<>(allEdgesInTx, NeoGraph.this::toDcgEdge);
            final CachingSecurity cachingSecurity = new CachingSecurity(modelSecurity);
            // Edges are filtered on their label's type only; endpoint node types are not checked,
            // unlike the per-node edge lookups.
            final Filter<EdgeInterface> filter = edgeInterface -> cachingSecurity
                    .hasRead(edgeIdGenerator.getTypeId(edgeInterface.getLabel()));
            return FilteringIterable.newFilteringIterable(edges, filter);
        } catch (RuntimeException e) {
            allEdgesInTx.close();
            throw e;
        }
    }

    /**
     * @return the node referred to by stpId.
     */
    @Override
    public NeoNode getNode(String stpId) {
        return toDcgNode(getNodeByStpId(stpId));
    }

}
