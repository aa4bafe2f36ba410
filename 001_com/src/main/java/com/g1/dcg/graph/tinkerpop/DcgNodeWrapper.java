/*
 * Adapts a NodeInterface from a GraphSource to the TinkerPop Vertex interface so Gremlin
 * traversals can read it. Edge lookups go through getEdges, which resolves the direction and
 * labels and falls back to the metadata manager's relationship labels when none are given. It then
 * fetches per-label edge iterables from the GraphSource and wraps each surviving edge in a
 * DcgEdgeWrapper, and vertices are derived from those edges by taking the far endpoint. Properties
 * are lazy DcgVertexProperty objects whose values come from getPropertyValue, while writes,
 * graph() and remove() throw. The cachingSecurity given at construction is passed to every
 * attribute and edge read.
 */
package com.g1.dcg.graph.tinkerpop;

import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.ElementNotFoundException;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.GraphSource;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CloseableIterableAdapter;
import com.g1.dcg.graph.util.CompositeIterable;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.graph.util.FilteringIterable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

public class DcgNodeWrapper extends DcgElementWrapper implements Vertex {

    /**
     * The wrapped node; id, label, equality and hash code all derive from it.
     */
    private final NodeInterface node;
    final private GraphSource graphSource;
    /**
     * May be null, as the two-argument constructor sets it; it is passed unchanged to each
     * GraphSource edge query, attribute load and edge wrapper.
     */
    final private CachingSecurity cachingSecurity;

    /**
     * Here cachingSecurity is null, so the eager attribute load below receives null as its
     * security argument.
     */
    public DcgNodeWrapper(final GraphSource graphSource, final NodeInterface node) {
        this.graphSource = graphSource;
        this.node = node;
        this.cachingSecurity = null;
        node.attributes(cachingSecurity);   // load the node's attributes up front under the caching security
    }

    public DcgNodeWrapper(final GraphSource graphSource, final NodeInterface node, final CachingSecurity cachingSecurity) {
        this.graphSource = graphSource;
        this.node = node;
        this.cachingSecurity = cachingSecurity;
        node.attributes(cachingSecurity);   // load the node's attributes up front under the caching security
    }

    /**
     * Shares the source's graph source, node and security, and reloads the node's attributes
     * through the three-argument constructor.
     */
    protected DcgNodeWrapper(DcgNodeWrapper node) {
        this(node.graphSource, node.node, node.cachingSecurity);
    }

    @Override
    public CloseableIterator<Edge> edges(final Direction direction, final String... edgeLabels) {
        // The iterable is built lazily and wrapped so the caller can close the underlying
        // GraphSource iterables through the returned iterator.
        return getCloseableIterator(getEdges(direction, edgeLabels));
    }

    /**
     * Any direction other than IN or OUT (that is, BOTH) concatenates the incoming edges before
     * the outgoing ones.
     */
    private CloseableIterable<Edge> getEdges(Direction direction, String[] edgeLabels) {
        if (direction.equals(Direction.IN)) {
            return getEdges(false, edgeLabels);
        } else if (direction.equals(Direction.OUT)) {
            return getEdges(true, edgeLabels);
        }
        return CompositeIterable.newCompositeIterable(getEdges(false, edgeLabels),
                getEdges(true, edgeLabels));
    }

    private static CloseableIterator<Edge> getCloseableIterator(CloseableIterable<Edge> closeableIterable) {
        return new CloseableIteratorImpl<>(closeableIterable);
    }

    @Override
    public CloseableIterator<Vertex> vertices(final Direction direction, final String... edgeLabels) {
        return new CloseableIteratorImpl<>(getVertices(direction, edgeLabels));
    }

    /**
     * For each edge this returns the endpoint that is not this node: if the in-vertex id equals
     * this node's id, the out-vertex is returned instead. For a self-loop both ends match, so the
     * out-vertex, which is this node, comes back.
     */
    private CloseableIterable<Vertex> getVertices(Direction direction, String[] edgeLabels) {
        CloseableIterable<Edge> edges = getEdges(direction, edgeLabels);
        return new CloseableIterableAdapter<Edge, Vertex>(edges, edge -> {
            Vertex v = edge.inVertex();
            if (v.id().equals(this.id())) {
                return edge.outVertex();
            } else {
                return v;
            }
        });
    }

    @Override
    public Edge addEdge(final String label, final Vertex inVertex, final Object... keyValues) {
        throw new UnsupportedOperationException();
    }

    /**
     * The caller treats a null result as "fetch without a label filter" and an empty array as "no
     * edges for this type".
     */
    private String[] getRelationshipLabelsOrNullIfAllRelationshipsPhysical(boolean outGoing) {
        String entityType = node.getType();
        return graphSource.getGraphMetadataManager().getRelationshipLabelsOrNullIfAllRelationshipsPhysical(outGoing, entityType);
    }

    /**
     * With no labels given, the type's labels from metadata replace them, and the result then
     * takes one of four paths. For example, {"a"} makes a single getOutEdgesInTx call, {"a","b"}
     * makes a composite of two queries, and {} from metadata gives an empty iterable.
     */
    private CloseableIterable<Edge> getEdges(boolean outGoing, String... labels) {
        try {
            if (labels.length == 0) {
                labels = getRelationshipLabelsOrNullIfAllRelationshipsPhysical(outGoing);
            }

            if (labels == null) {
                // all relationships are physical, fetch edges without a label filter
                return outGoing ? getCompositeEdges(true, labels) : getCompositeEdges(false, labels);
            } else if (labels.length == 0) {
                // no relationship labels for this entity type
                return CloseableIterable.emptyIterable();
            } else if (labels.length == 1) {
                CloseableIterable<EdgeInterface> iterable;
                iterable = outGoing ? graphSource.getOutEdgesInTx(node, labels[0], null, cachingSecurity)
                        : graphSource.getInEdgesInTx(node, labels[0], null, cachingSecurity);
                return newEdgeIterable(iterable);
            } else {
                return getCompositeEdges(outGoing, labels);
            }
        } catch (GraphException e) {
            // GraphException is checked, so it is rethrown unchecked because the Vertex methods
            // cannot declare it. When labels is null, Arrays.toString prints "null" in the
            // message.
            throw new RuntimeException("Exception getting " + (outGoing ? "out" : "in") + " edges for node " + node.getStpId()
                    + " by labels(s): " + Arrays.toString(labels) + ", Root cause: " + ExceptionUtil.getMessage(e), e);
        }

    }

    /**
     * With labels, one GraphSource query is issued per label and the results are concatenated in
     * label order; a label repeated in the array is queried once per occurrence. With null labels,
     * a single query with a null label is issued.
     */
    private CloseableIterable<Edge> getCompositeEdges(boolean outgoing, String... labels) {
        if (labels != null) {
            List<Iterable<Edge>> iterables = new ArrayList<>(labels.length);
            for (String label : labels) {
                CloseableIterable<EdgeInterface> edgesInTx = outgoing ? graphSource.getOutEdgesInTx(node, label, null, cachingSecurity)
                        : graphSource.getInEdgesInTx(node, label, null, cachingSecurity);
                iterables.add(newEdgeIterable(edgesInTx));
            }
            return CompositeIterable.newCompositeIterable(iterables);
        } else {
            CloseableIterable<EdgeInterface> edgesInTx = outgoing ? graphSource.getOutEdgesInTx(node, null, null, cachingSecurity)
                    : graphSource.getInEdgesInTx(node, null, null, cachingSecurity);
            return newEdgeIterable(edgesInTx);
        }
    }

    @Override
    public <V> VertexProperty<V> property(final String key) {
        // Returns at once; the value lookup is deferred until value(), isPresent() or id() is
        // called on the property.
        return new DcgVertexProperty<>(this, key, this::getPropertyValue); // value may be null, then the property is not present
    }

    /**
     * Five reserved keys map to node fields, with the two flags boxed as Boolean, and every other
     * key, including other "_stp_" keys, goes to node.get. The cast to V is unchecked, so a wrong
     * type surfaces only when the caller uses the value.
     */
    private <V> V getPropertyValue(final String key) {
        if (key.startsWith("_stp_")) {
            switch (key) {
                case "_stp_id":
                    return (V)node.getStpId();
                case "_stp_type":
                    return (V)node.getType();
                case "_stp_label":
                    return (V)node.getName();
                case "_stp_is_historic":
                    return (V)(Boolean.valueOf(node.isHistoric()));
                case "_stp_is_virtual":
                    return (V)(Boolean.valueOf(node.isVirtual()));
            }
        }
        return (V)node.get(key);
    }

    @Override
    public Set<String> keys() {
        // The node's attribute names are combined with five reserved names; reserved names that
        // getPropertyValue has no case for are resolved through node.get like ordinary attributes.
        Set<String> keys = new HashSet<>();
        keys.addAll(node.attributes(cachingSecurity).keySet());
        keys.add("_stp_id");
        keys.add("_stp_type");
        keys.add("_stp_label");
        keys.add("_stp__indegree");
        keys.add("_stp__outdegree");
        return keys;
    }

    @Override
    public <V> Iterator<VertexProperty<V>> properties(final String... propertyKeys) {
        // ElementHelper.keyExists accepts every key when propertyKeys is empty, so calling this
        // with no arguments yields all keys.
        return IteratorUtils.stream(keys())
                .filter(k -> ElementHelper.keyExists(k, propertyKeys))
                .map(key -> this.<V> property(key)).iterator();
    }

    @Override
    public <V> VertexProperty<V> property(String key, V value) {
        throw new UnsupportedOperationException("Write operations must be performed through the graph object.");
    }

    /**
     * Only single cardinality without meta-properties passes these checks, and even then the call
     * delegates to property(key, value), which throws, so every write ends in an exception.
     */
    @Override
    public <V> VertexProperty<V> property(VertexProperty.Cardinality cardinality, String key, V value, Object... keyValues) {
        if (cardinality != VertexProperty.Cardinality.single)
            throw VertexProperty.Exceptions.multiPropertiesNotSupported();
        if (keyValues.length > 0) {
            throw VertexProperty.Exceptions.metaPropertiesNotSupported();
        }
        return property(key, value);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object id() {
        // The id is node.getId(), not the stp id; getVertices compares endpoints by this value.
        return node.getId();
    }

    @Override
    public String label() {
        return node.getType();
    }

    @Override
    public Graph graph() {
        throw new UnsupportedOperationException();
    }

    /**
     * Skips null edges and edges whose attributes cannot be loaded. Each iterator() call builds a
     * fresh filtering iterator that turns each remaining EdgeInterface into a new DcgEdgeWrapper,
     * and close() closes the filtering iterable.
     */
    private CloseableIterable<Edge> newEdgeIterable(CloseableIterable<EdgeInterface> iterable) {
        CloseableIterable<EdgeInterface> filteringIterable = FilteringIterable.newFilteringIterable(iterable,
                edgeInterface -> {
                    try {
                        if (edgeInterface == null)
                            return false;
                        // Loading the attributes doubles as an existence check: an edge that
                        // throws ElementNotFoundException here is dropped from the results.
                        edgeInterface.attributes(cachingSecurity);
                        return true;
                    } catch (ElementNotFoundException ignore) {
                        return false;
                    }
                });

        return new CloseableIterable<Edge>() {
            @Override
            public CloseableIterator<Edge> iterator() {
                CloseableIterator<EdgeInterface> filteringIterator = new CloseableIteratorImpl<>(filteringIterable,
                        filteringIterable.iterator());
                return new ConvertingCloseableIterator<EdgeInterface, Edge>(filteringIterator,
                        edgeInterface -> new DcgEdgeWrapper(graphSource, edgeInterface, cachingSecurity));

            }

            @Override
            public void close() {
                filteringIterable.close();
            }
        };
    }

    /**
     * Hash and equality depend only on the wrapped node, so wrappers of the same node with
     * different security compare equal.
     */
    @Override
    public int hashCode() {
        return node == null ? 0 : node.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // instanceof also accepts subclasses built through the protected copy constructor.
        if (!(o instanceof DcgNodeWrapper))
            return false;

        DcgNodeWrapper other = (DcgNodeWrapper) o;
        return node == null ? other.node == null : node.equals(other.node);
    }

    @Override
    public String toString() {
        return node.toString();
    }

    /**
     * Gives callers the underlying node for operations outside the TinkerPop API.
     */
    public NodeInterface getBaseNode() {
        return node;
    }
}
