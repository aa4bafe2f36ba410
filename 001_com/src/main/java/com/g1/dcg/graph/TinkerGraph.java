/*
 * Exposes a DCG graph as a read-only TinkerPop graph, turning each underlying node or edge into a
 * DcgNodeWrapper or DcgEdgeWrapper when it is produced. All wrappers made by one instance share a
 * single CachingSecurity built from the engine's model security. A static block registers a
 * strategy set for this class, so traversals over it run DcgGraphStepStrategy on top of the global
 * defaults. Writes, transactions, graph computers, base-graph access and close all throw
 * UnsupportedOperationException. The nested feature classes advertise string ids only,
 * single-cardinality properties and no concurrent access.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.tinkerpop.CloseableIteratorImpl;
import com.g1.dcg.graph.tinkerpop.DcgEdgeWrapper;
import com.g1.dcg.graph.tinkerpop.DcgNodeWrapper;
import com.g1.dcg.graph.tinkerpop.strategy.DcgGraphStepStrategy;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CloseableIterableAdapter;
import com.g1.dcg.graph.util.FilteringIterable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategies;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Transaction;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.apache.tinkerpop.gremlin.structure.util.wrapped.WrappedGraph;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

public class TinkerGraph implements org.apache.tinkerpop.gremlin.structure.Graph, WrappedGraph<Graph> {
    static {
        // Register the DCG graph step strategy on top of the global graph strategies
        TraversalStrategies strategies = TraversalStrategies.GlobalCache.getStrategies(org.apache.tinkerpop.gremlin.structure.Graph.class).clone();
        strategies = strategies.addStrategies(DcgGraphStepStrategy.instance());
        TraversalStrategies.GlobalCache.registerStrategies(TinkerGraph.class, strategies);
    }

    /**
     * Feature flags hold no per-graph state, so one static instance serves every TinkerGraph.
     */
    private static final DcgGraphFeatures FEATURES = new DcgGraphFeatures();

    private final Graph dcgGraph;
    private DcgGraphVariables dcgGraphVariables; // Initialized in the constructor
    /**
     * Starts empty and configuration() returns this same object, so changes a caller makes to it
     * are seen by later callers.
     */
    private BaseConfiguration configuration = new BaseConfiguration();
    private final Function<NodeInterface, Vertex> nodeToBlueprintsConverter;
    private final Function<EdgeInterface, Edge> edgeToBlueprintsConverter;
    private final Function<Object, Vertex>      idToVertexConverter;
    private final Function<Object, Edge> idToEdgeConverter;
    /**
     * Shared by every wrapper this instance creates, including those made later by the converters
     * below.
     */
    private final CachingSecurity cachingSecurity;

    public TinkerGraph(Graph dcgGraph, GraphEngine graphEngine) {
        this.dcgGraph = dcgGraph;
        this.dcgGraphVariables = new DcgGraphVariables(dcgGraph);
        this.cachingSecurity = new CachingSecurity(graphEngine.getModelSecurity());
        this.nodeToBlueprintsConverter = nodeInterface -> new DcgNodeWrapper(this.dcgGraph, nodeInterface, cachingSecurity);
        this.edgeToBlueprintsConverter = edgeInterface -> new DcgEdgeWrapper(this.dcgGraph, edgeInterface, cachingSecurity);
        // The id converters resolve an id only when the iterator reaches it, so lookups happen one
        // at a time during iteration rather than when vertices() or edges() is called.
        this.idToVertexConverter =  id -> new DcgNodeWrapper(dcgGraph, dcgGraph.getNode(id), cachingSecurity);
        this.idToEdgeConverter  = id -> new DcgEdgeWrapper(dcgGraph, dcgGraph.getEdge(id), cachingSecurity);
    }

    @Override
    public Graph getBaseGraph() {
        // Although WrappedGraph is implemented, the underlying DCG graph cannot be obtained
        // through this method.
        throw new UnsupportedOperationException();
    }

    @Override
    public Transaction tx() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Features features() {
        return FEATURES;
    }

    @Override
    public Vertex addVertex(Object... keyValues) {
        // Adding vertices through the TinkerPop API is rejected; writes go through the DCG graph
        // object itself.
        throw new UnsupportedOperationException("Write operations must be performed through the graph object.");
    }


    @Override
    public CloseableIterator<Vertex> vertices(Object... vertexIds) {
        CloseableIterable<Vertex> closeableIterable;

        // With no ids, every node is listed and passed through preloadNodeAttributes. For example,
        // if listNodes yields A, B and C and B is no longer found, the traversal sees only A and
        // C.
        if ((vertexIds == null) || (vertexIds.length == 0)) {
            final CloseableIterable<NodeInterface> nodeInterfaces = FilteringIterable.newFilteringIterable(
                    dcgGraph.listNodes(),
                    node -> preloadNodeAttributes(node, cachingSecurity)
            );
            closeableIterable = new CloseableIterableAdapter<>(nodeInterfaces, nodeToBlueprintsConverter);
        } else {
            // Explicit ids skip the preload filter, and each id is converted on demand by
            // idToVertexConverter.
            closeableIterable = new CloseableIterableAdapter<>(Arrays.asList(vertexIds), idToVertexConverter);
        }
        return new CloseableIteratorImpl<Vertex>(closeableIterable);
    }

    //
    // Preload node attributes; returns false for nodes that are no longer found so they can be filtered out
    //
    public static boolean preloadNodeAttributes(NodeInterface nodeInterface, CachingSecurity cachingSecurity) {
        // The returned attributes are discarded; here the call matters only for whether it throws.
        try {
            nodeInterface.attributes(cachingSecurity);
            return true;
        } catch (ElementNotFoundException ignore) {
            return false;
        }
    }


    @Override
    public CloseableIterator<Edge> edges(Object... edgeIds) {
        CloseableIterable<Edge> closeableIterable;

        // Unlike vertices(), listing all edges applies no preload or not-found filter.
        if ((edgeIds == null) || (edgeIds.length == 0)) {
            final CloseableIterable<EdgeInterface> edgeInterfaces = dcgGraph.listEdges();
            closeableIterable = new CloseableIterableAdapter<>(edgeInterfaces, edgeToBlueprintsConverter);
        } else {
            closeableIterable = new CloseableIterableAdapter<>(Arrays.asList(edgeIds), idToEdgeConverter);
        }
        return new CloseableIteratorImpl<Edge>(closeableIterable);
    }

    @Override
    public <C extends GraphComputer> C compute(final Class<C> graphComputerClass) throws IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public GraphComputer compute() throws IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws Exception {
        // Closing is not supported, so a try-with-resources block around this graph fails when it
        // exits.
        throw new UnsupportedOperationException();
    }


    @Override
    public org.apache.tinkerpop.gremlin.structure.Graph.Variables variables() {
        return dcgGraphVariables;
    }

    @Override
    public Configuration configuration() {
        return configuration;
    }

    /**
     * Used by the DCG graph step strategy path. ids must be non-null; an empty array means no ids
     * were given.
     */
    public CloseableIterator<? extends Vertex> lookupVertices(final List<HasContainer> hasContainers, final Object[] ids) {
        if (ids.length > 0) {
            final CloseableIterator<Vertex> vertices = vertices(ids);
            // Vertices fetched by id are filtered here against every HasContainer, because the id
            // path does not evaluate them.
            final Iterator<Vertex> iterator = IteratorUtils.filter(vertices, vertex -> HasContainer.testAll(vertex, hasContainers));
            // The source iterator is kept alongside the filtered view so that closing the result
            // can reach the underlying iterable.
            return new CloseableIteratorImpl<>(vertices, iterator);
        }
        // Without ids, evaluation of the has-containers is left to the DCG graph, which builds
        // vertices with the same node converter.
        return dcgGraph.lookupVertices(hasContainers, nodeToBlueprintsConverter);
    }



    /**
     * One instance of each nested feature group is created per Features object and returned on
     * every call.
     */
    private static class DcgGraphFeatures implements Features {
        GraphFeatures graphFeatures = new DcgGraphGraphFeatures();
        VertexFeatures vertexFeatures = new DcgVertexFeatures();
        EdgeFeatures edgeFeatures = new DcgEdgeFeatures();

        @Override
        public GraphFeatures graph() {
            return graphFeatures;
        }

        @Override
        public VertexFeatures vertex() {
            return vertexFeatures;
        }

        @Override
        public EdgeFeatures edge() {
            return edgeFeatures;
        }

        @Override
        public String toString() {
            return StringFactory.featureString(this);
        }

        class DcgGraphGraphFeatures implements GraphFeatures {
            /**
             * Variable features come from DcgGraphVariables so that they stay consistent with the
             * variables object returned by variables().
             */
            private VariableFeatures variableFeatures = new DcgGraphVariables.DcgVariableFeatures();

            @Override
            public boolean supportsConcurrentAccess() {
                // Declares that one graph instance must not be used from several threads at once.
                return false;
            }

            @Override
            public boolean supportsComputer() {
                return false;
            }

            @Override
            public VariableFeatures variables() {
                return variableFeatures;
            }

            @Override
            public boolean supportsThreadedTransactions() {
                return false;
            }
        }

        /**
         * Id support flags are inherited from DcgElementFeatures, so edges and vertices report the
         * same id rules.
         */
        class DcgEdgeFeatures extends DcgElementFeatures implements EdgeFeatures {
            private final EdgePropertyFeatures edgePropertyFeatures = new DcgEdgePropertyFeatures();

            @Override
            public EdgePropertyFeatures properties() {
                return edgePropertyFeatures;
            }
        }

        class DcgVertexFeatures extends DcgElementFeatures implements VertexFeatures {
            private final VertexPropertyFeatures vertexPropertyFeatures = new DcgVertexPropertyFeatures();

            @Override
            public VertexPropertyFeatures properties() {
                return vertexPropertyFeatures;
            }

            @Override
            public boolean supportsMetaProperties() {
                return false;
            }

            @Override
            public boolean supportsMultiProperties() {
                return false;
            }

            @Override
            public VertexProperty.Cardinality getCardinality(String key) {
                // Every key has single cardinality, consistent with multi-properties and
                // meta-properties being unsupported.
                return VertexProperty.Cardinality.single;
            }
        }

        /**
         * Only string ids are reported as supported; user-supplied, UUID, custom and arbitrary ids
         * are all declared unsupported.
         */
        class DcgElementFeatures implements ElementFeatures {
            @Override
            public boolean supportsUserSuppliedIds() {
                return false;
            }

            @Override
            public boolean supportsStringIds() {
                return true;
            }

            @Override
            public boolean supportsUuidIds() {
                return false;
            }

            @Override
            public boolean supportsAnyIds() {
                return false;
            }

            @Override
            public boolean supportsCustomIds() {
                return false;
            }
        }

        /**
         * Property values may not be maps, lists or arbitrary serializable objects, and vertex
         * properties do not take user-supplied or arbitrary ids.
         */
        class DcgVertexPropertyFeatures implements VertexPropertyFeatures {
            @Override
            public boolean supportsMapValues() {
                return false;
            }

            @Override
            public boolean supportsMixedListValues() {
                return false;
            }

            @Override
            public boolean supportsSerializableValues() {
                return false;
            }

            @Override
            public boolean supportsUniformListValues() {
                return false;
            }

            @Override
            public boolean supportsUserSuppliedIds() {
                return false;
            }

            @Override
            public boolean supportsAnyIds() {
                return false;
            }
        }

        /**
         * Same value-type limits as vertex properties; edge properties carry no ids in TinkerPop,
         * so no id flags are overridden.
         */
        class DcgEdgePropertyFeatures implements EdgePropertyFeatures {
            @Override
            public boolean supportsMapValues() {
                return false;
            }

            @Override
            public boolean supportsMixedListValues() {
                return false;
            }

            @Override
            public boolean supportsSerializableValues() {
                return false;
            }

            @Override
            public boolean supportsUniformListValues() {
                return false;
            }
        }
    }
}
