/*
 * Wraps a GraphDatabaseAPI so that callers can read the graph but cannot create nodes. Nodes and
 * relationships returned by id lookups, full scans and label searches are wrapped as ReadOnlyNode
 * or ReadOnlyRelationship, with this wrapper as their graph database. index() likewise returns a
 * ReadOnlyIndexManager bound to this wrapper. Both createNode overloads throw
 * ReadOnlyGraphException through throwReadOnlyException. Transactions, query execution, schema,
 * event handlers, traversal descriptions and label, type and key listings are handed straight to
 * the wrapped graph.
 */
package com.g1.dcg.graph.neo4j.readonly;

import com.g1.dcg.graph.neo4j.GraphDatabaseApiDecorator;
import com.g1.dcg.graph.util.ConvertingResourceIterator;
import com.g1.dcg.graph.util.ResourceIterableAdapter;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.neo4j.graphdb.DependencyResolver;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.QueryExecutionException;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.ResourceIterable;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.event.KernelEventHandler;
import org.neo4j.graphdb.event.TransactionEventHandler;
import org.neo4j.graphdb.index.IndexManager;
import org.neo4j.graphdb.schema.Schema;
import org.neo4j.graphdb.security.URLAccessValidationError;
import org.neo4j.graphdb.traversal.BidirectionalTraversalDescription;
import org.neo4j.graphdb.traversal.TraversalDescription;
import org.neo4j.internal.kernel.api.Transaction;
import org.neo4j.internal.kernel.api.security.LoginContext;
import org.neo4j.kernel.impl.coreapi.InternalTransaction;
import org.neo4j.kernel.impl.store.StoreId;
import org.neo4j.kernel.internal.GraphDatabaseAPI;

public class ReadOnlyGraph implements GraphDatabaseApiDecorator {

    /**
     * The wrapped database that every delegated call reaches; it may itself be another decorator,
     * which getBaseGraphDatabase looks through.
     */
    private final GraphDatabaseAPI graph;

    public ReadOnlyGraph(GraphDatabaseAPI graph) {
        this.graph = graph;
    }

    /**
     * Always returns null without touching the wrapped graph, so no node id is reserved or
     * allocated here.
     */
    public Long createNodeId() {
        return null;
    }

    @Override
    public GraphDatabaseAPI getBaseGraphDatabase() {
        // If the wrapped graph is itself a decorator, that decorator's own base is returned, so
        // stacked decorators are skipped; for example, this wrapper over decorator D over base B
        // returns whatever D reports (B). Otherwise the wrapped graph is the base.
        return graph instanceof GraphDatabaseApiDecorator ? ((GraphDatabaseApiDecorator) graph).getBaseGraphDatabase() : graph;
    }

    @Override
    public DependencyResolver getDependencyResolver() {
        return graph.getDependencyResolver();
    }

    @Override
    public StoreId storeId() {
        return graph.storeId();
    }

    @Override
    public URL validateURLAccess(URL url) throws URLAccessValidationError {
        return graph.validateURLAccess(url);
    }

    @Override
    public File getStoreDir() {
        return graph.getStoreDir();
    }

    /**
     * Transactions open on the wrapped graph with the caller's type and login context unchanged;
     * nothing here limits the transaction type.
     */
    @Override
    public InternalTransaction beginTransaction(Transaction.Type type, LoginContext securityContext) {
        return graph.beginTransaction(type, securityContext);
    }

    @Override
    public InternalTransaction beginTransaction(Transaction.Type type, LoginContext securityContext, long timeout, TimeUnit unit) {
        return graph.beginTransaction(type, securityContext, timeout, unit);
    }

    @Override
    public Node createNode() {
        // Always throws, so nothing is returned; the generic return type of throwReadOnlyException
        // lets it stand as a Node-valued return.
        return throwReadOnlyException();
    }

    @Override
    public Node createNode(Label... labels) {
        return throwReadOnlyException();
    }

    @Override
    public Node getNodeById(long id) {
        // Lookup errors from the wrapped graph propagate unchanged, and a found node is wrapped
        // with this instance as its owner.
        return readOnlyNode(graph.getNodeById(id));
    }

    @Override
    public Relationship getRelationshipById(long id) {
        return readOnlyRelationship(graph.getRelationshipById(id));
    }

    @Override
    public ResourceIterable<Node> getAllNodes() {
        // The adapter receives the wrapped graph's iterable together with readOnlyNode as its
        // converter, so nodes come out wrapped rather than raw.
        return new ResourceIterableAdapter<>(graph.getAllNodes(), this::readOnlyNode);
    }

    @Override
    public ResourceIterable<Relationship> getAllRelationships() {
        return new ResourceIterableAdapter<>(graph.getAllRelationships(), this::readOnlyRelationship);
    }

    @Override
    public ResourceIterator<Node> findNodes(Label label, String key, Object value) {
        // Same conversion for an iterator: each node the underlying iterator yields is passed
        // through readOnlyNode.
        return new ConvertingResourceIterator<>(graph.findNodes(label, key, value), this::readOnlyNode);
    }

    @Override
    public Node findNode(Label label, String key, Object value) {
        // The wrapped graph may return null when no node matches.
        Node node = graph.findNode(label, key, value);
        // The null check keeps a miss as null instead of wrapping null into a ReadOnlyNode.
        return node == null ? null : readOnlyNode(node);
    }

    @Override
    public ResourceIterator<Node> findNodes(Label label) {
        return new ConvertingResourceIterator<>(graph.findNodes(label), this::readOnlyNode);
    }

    @Override
    public ResourceIterable<Label> getAllLabelsInUse() {
        // Labels, relationship types and property keys are not entities, so these listings are
        // returned as they come.
        return graph.getAllLabelsInUse();
    }

    @Override
    public ResourceIterable<RelationshipType> getAllRelationshipTypesInUse() {
        return graph.getAllRelationshipTypesInUse();
    }

    @Override
    public ResourceIterable<Label> getAllLabels() {
        return graph.getAllLabels();
    }

    @Override
    public ResourceIterable<RelationshipType> getAllRelationshipTypes() {
        return graph.getAllRelationshipTypes();
    }

    @Override
    public ResourceIterable<String> getAllPropertyKeys() {
        return graph.getAllPropertyKeys();
    }

    @Override
    public boolean isAvailable(long timeout) {
        return graph.isAvailable(timeout);
    }

    @Override
    public void shutdown() {
        graph.shutdown();
    }

    @Override
    public org.neo4j.graphdb.Transaction beginTx() {
        return graph.beginTx();
    }

    @Override
    public org.neo4j.graphdb.Transaction beginTx(long timeout, TimeUnit unit) {
        return graph.beginTx(timeout, unit);
    }

    @Override
    public Result execute(String query) throws QueryExecutionException {
        // Query strings, with or without parameters and timeouts, run directly on the wrapped
        // graph.
        return graph.execute(query);
    }

    @Override
    public Result execute(String query, long timeout, TimeUnit unit) throws QueryExecutionException {
        return graph.execute(query, timeout, unit);
    }

    @Override
    public Result execute(String query, Map<String, Object> parameters) throws QueryExecutionException {
        return graph.execute(query, parameters);
    }

    @Override
    public Result execute(String query, Map<String, Object> parameters, long timeout, TimeUnit unit) throws QueryExecutionException {
        return graph.execute(query, parameters, timeout, unit);
    }

    @Override
    public <T> TransactionEventHandler<T> registerTransactionEventHandler(TransactionEventHandler<T> handler) {
        // Event handlers are registered on and removed from the wrapped graph itself.
        return graph.registerTransactionEventHandler(handler);
    }

    @Override
    public <T> TransactionEventHandler<T> unregisterTransactionEventHandler(TransactionEventHandler<T> handler) {
        return graph.unregisterTransactionEventHandler(handler);
    }

    @Override
    public KernelEventHandler registerKernelEventHandler(KernelEventHandler handler) {
        return graph.registerKernelEventHandler(handler);
    }

    @Override
    public KernelEventHandler unregisterKernelEventHandler(KernelEventHandler handler) {
        return graph.unregisterKernelEventHandler(handler);
    }

    @Override
    public Schema schema() {
        return graph.schema();
    }

    @Override
    public IndexManager index() {
        // Each call builds a fresh ReadOnlyIndexManager around the wrapped graph's index manager.
        // It passes this wrapper as the database that the indexes it hands out report.
        return new ReadOnlyIndexManager(graph.index(), this);
    }

    @Override
    public TraversalDescription traversalDescription() {
        return graph.traversalDescription();
    }

    @Override
    public BidirectionalTraversalDescription bidirectionalTraversalDescription() {
        return graph.bidirectionalTraversalDescription();
    }

    /**
     * Used as the converter for lookups and scans. Each call creates a new wrapper, so two lookups
     * of the same node give distinct objects.
     */
    private Node readOnlyNode(Node node) {
        return new ReadOnlyNode(node, this);
    }

    private Relationship readOnlyRelationship(Relationship relationship) {
        return new ReadOnlyRelationship(relationship, this);
    }


    /**
     * Package-wide helper used by every read-only wrapper here. The generic return lets a call
     * stand in any return statement, and the arguments are accepted but ignored. It always throws.
     */
    static <V> V throwReadOnlyException(Object... objects) {
        throw new ReadOnlyGraphException("No write operations are allowed on this database. This is a read-only Neo4j instance.");
    }
}
