/*
 * Writes calls on a wrapped GraphDatabaseAPI to a PrintOperationWriter and then forwards them
 * unchanged, so the trace shows the order of database operations across threads. Most operations
 * are written before the call, so a call that throws still appears; creation calls are written
 * after, so the line can hold the new node or id. Each beginTx wraps the returned transaction in
 * an inner class that shares this object's writer and counter, so later lines for that transaction
 * carry its number. Lookups of the store id, store directory, dependency resolver and availability
 * are forwarded without a trace line.
 */
package com.g1.dcg.graph.neo4j;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.neo4j.graphdb.DependencyResolver;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Lock;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.PropertyContainer;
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

/**
 * Decorator that writes each operation called on the wrapped database to an operation writer
 * before passing it on. Transactions begun through it are numbered, and their success, failure,
 * termination and close are written too. Nodes and relationships are returned unwrapped, so
 * operations on them are not traced. Shutting the database down closes the writer.
 */
class TracingGraphDatabaseService implements GraphDatabaseApiDecorator {

    /**
     * The wrapped database, which may itself be a decorator; each operation is forwarded to it.
     */
    private final GraphDatabaseAPI graph;
    /**
     * Shared with every TracingTransaction made here, and closed by shutdown.
     */
    private final PrintOperationWriter writer;
    /**
     * Source of transaction numbers; atomic, so transactions begun on different threads get
     * distinct numbers, the first being 1 because incrementAndGet runs before the value is read.
     */
    private final AtomicLong txCount = new AtomicLong(0);

    TracingGraphDatabaseService(GraphDatabaseAPI graph, PrintOperationWriter writer) {
        this.graph = graph;
        this.writer = writer;
    }

    @Override
    public GraphDatabaseAPI getBaseGraphDatabase() {
        // Recurses through a chain of decorators: a wrapped decorator is asked for its own base,
        // so the caller gets the undecorated database rather than the next layer.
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
        writer.writeOperation("validateURLAccess", url);
        return graph.validateURLAccess(url);
    }

    @Override
    public File getStoreDir() {
        return graph.getStoreDir();
    }

    @Override
    public InternalTransaction beginTransaction(Transaction.Type type, LoginContext securityContext) {
        // Only the type is written; the login context is passed on but left out of the trace.
        writer.writeOperation("beginTransaction", type);
        return graph.beginTransaction(type, securityContext);
    }

    @Override
    public InternalTransaction beginTransaction(Transaction.Type type, LoginContext securityContext, long timeout, TimeUnit unit) {
        writer.writeOperation("beginTransaction", type, timeout, unit);
        return graph.beginTransaction(type, securityContext, timeout, unit);
    }

    @Override
    public Node createNode() {
        // The node is created before the line is written so that the line can show it; if
        // createNode throws, nothing is written.
        Node node = graph.createNode();
        writer.writeOperation("createNode", node);
        return node;
    }

    @Override
    public Long createNodeId() {
        Long id = graph.createNodeId();
        writer.writeOperation("createNodeId", id);
        return id;
    }

    @Override
    public Node createNode(Label... labels) {
        Node node = graph.createNode(labels);
        // The writer prints the labels array element by element, so two labels appear in brackets,
        // followed by the new node.
        writer.writeOperation("createNode", labels, node);
        return node;
    }

    @Override
    public Node getNodeById(long id) {
        // Written before the lookup, so a lookup of a missing id still shows in the trace even
        // though the call throws.
        writer.writeOperation("getNodeById", id);
        return graph.getNodeById(id);
    }

    @Override
    public Relationship getRelationshipById(long id) {
        writer.writeOperation("getRelationshipById", id);
        return graph.getRelationshipById(id);
    }

    @Override
    public ResourceIterable<Node> getAllNodes() {
        writer.writeOperation("getAllNodes");
        // Only the call is traced; the returned iterable and anything read from it are not.
        return graph.getAllNodes();
    }

    @Override
    public ResourceIterable<Relationship> getAllRelationships() {
        writer.writeOperation("getAllRelationships");
        return graph.getAllRelationships();
    }

    @Override
    public ResourceIterator<Node> findNodes(Label label, String key, Object value) {
        writer.writeOperation("findNodes", label, key, value);
        return graph.findNodes(label, key, value);
    }

    @Override
    public Node findNode(Label label, String key, Object value) {
        writer.writeOperation("findNode", label, key, value);
        return graph.findNode(label, key, value);
    }

    @Override
    public ResourceIterator<Node> findNodes(Label label) {
        writer.writeOperation("findNodes", label);
        return graph.findNodes(label);
    }

    @Override
    public ResourceIterable<Label> getAllLabelsInUse() {
        writer.writeOperation("getAllLabelsInUse");
        return graph.getAllLabelsInUse();
    }

    @Override
    public ResourceIterable<RelationshipType> getAllRelationshipTypesInUse() {
        writer.writeOperation("getAllRelationshipTypesInUse");
        return graph.getAllRelationshipTypesInUse();
    }

    @Override
    public ResourceIterable<Label> getAllLabels() {
        writer.writeOperation("getAllLabels");
        return graph.getAllLabels();
    }

    @Override
    public ResourceIterable<RelationshipType> getAllRelationshipTypes() {
        writer.writeOperation("getAllRelationshipTypes");
        return graph.getAllRelationshipTypes();
    }

    @Override
    public ResourceIterable<String> getAllPropertyKeys() {
        writer.writeOperation("getAllPropertyKeys");
        return graph.getAllPropertyKeys();
    }

    @Override
    public boolean isAvailable(long timeout) {
        // Forwarded without a trace line.
        return graph.isAvailable(timeout);
    }

    @Override
    public void shutdown() {
        // Written before shutting down, because the writer is closed afterwards.
        writer.writeOperation("shutdown");
        // The finally closes the writer even when the wrapped shutdown throws.
        try {
            graph.shutdown();
        } finally {
            writer.close();
        }
    }

    @Override
    public org.neo4j.graphdb.Transaction beginTx() {
        // The transaction is begun before anything is written, so a beginTx that throws leaves no
        // line; the TracingTransaction constructor writes "beginTx tx<n>".
        return new TracingTransaction(graph.beginTx(), "beginTx");
    }

    @Override
    public org.neo4j.graphdb.Transaction beginTx(long timeout, TimeUnit unit) {
        // The timeout and unit become the arguments of the begin line, e.g. "beginTx tx3(30,
        // SECONDS)".
        return new TracingTransaction(graph.beginTx(timeout, unit), "beginTx", timeout, unit);
    }

    @Override
    public Result execute(String query) throws QueryExecutionException {
        // The query text is written in full, before it runs.
        writer.writeOperation("execute", query);
        return graph.execute(query);
    }

    @Override
    public Result execute(String query, long timeout, TimeUnit unit) throws QueryExecutionException {
        writer.writeOperation("execute", query, timeout, unit);
        return graph.execute(query, timeout, unit);
    }

    @Override
    public Result execute(String query, Map<String, Object> parameters) throws QueryExecutionException {
        // The parameters are written through the map's toString, so their values appear in the
        // trace.
        writer.writeOperation("execute", query, parameters);
        return graph.execute(query, parameters);
    }

    @Override
    public Result execute(String query, Map<String, Object> parameters, long timeout, TimeUnit unit) throws QueryExecutionException {
        writer.writeOperation("execute", query, parameters, timeout, unit);
        return graph.execute(query, parameters, timeout, unit);
    }

    @Override
    public <T> TransactionEventHandler<T> registerTransactionEventHandler(TransactionEventHandler<T> handler) {
        // The handler appears in the trace through its toString.
        writer.writeOperation("registerTransactionEventHandler", handler);
        return graph.registerTransactionEventHandler(handler);
    }

    @Override
    public <T> TransactionEventHandler<T> unregisterTransactionEventHandler(TransactionEventHandler<T> handler) {
        writer.writeOperation("unregisterTransactionEventHandler", handler);
        return graph.unregisterTransactionEventHandler(handler);
    }

    @Override
    public KernelEventHandler registerKernelEventHandler(KernelEventHandler handler) {
        writer.writeOperation("registerKernelEventHandler", handler);
        return graph.registerKernelEventHandler(handler);
    }

    @Override
    public KernelEventHandler unregisterKernelEventHandler(KernelEventHandler handler) {
        writer.writeOperation("unregisterKernelEventHandler", handler);
        return graph.unregisterKernelEventHandler(handler);
    }

    @Override
    public Schema schema() {
        // Only fetching the schema is traced; operations on the returned Schema are not.
        writer.writeOperation("schema");
        return graph.schema();
    }

    @Override
    public IndexManager index() {
        writer.writeOperation("index");
        return graph.index();
    }

    @Override
    public TraversalDescription traversalDescription() {
        writer.writeOperation("traversalDescription");
        return graph.traversalDescription();
    }

    @Override
    public BidirectionalTraversalDescription bidirectionalTraversalDescription() {
        writer.writeOperation("bidirectionalTraversalDescription");
        return graph.bidirectionalTraversalDescription();
    }

    /**
     * A transaction that writes its number with each of its operations.
     */
    private class TracingTransaction implements org.neo4j.graphdb.Transaction {
        /**
         * The real transaction; each method writes a line and then forwards to it.
         */
        private final org.neo4j.graphdb.Transaction tx;
        /**
         * Field initializers run before the constructor body, so the number is already set when
         * the begin line is written.
         */
        private final long number = txCount.incrementAndGet();

        TracingTransaction(org.neo4j.graphdb.Transaction tx, String operation, Object... arguments) {
            this.tx = tx;
            // Each line for this transaction is tagged by appending " tx" and the number to the
            // operation name, e.g. the third transaction writes "success tx3()" when it has no
            // arguments.
            writer.writeOperation(operation + " tx" + number, arguments);
        }

        @Override
        public void terminate() {
            // Written before forwarding, so the request is in the trace even if the call throws.
            writer.writeOperation("terminate tx" + number);
            tx.terminate();
        }

        @Override
        public void failure() {
            writer.writeOperation("failure tx" + number);
            tx.failure();
        }

        @Override
        public void success() {
            writer.writeOperation("success tx" + number);
            tx.success();
        }

        @Override
        public void close() {
            // Written before the wrapped close, so an exception thrown while closing comes after
            // the "close tx" line.
            writer.writeOperation("close tx" + number);
            tx.close();
        }

        @Override
        public Lock acquireWriteLock(PropertyContainer entity) {
            // The entity is written through its toString.
            writer.writeOperation("acquireWriteLock tx" + number, entity);
            return tx.acquireWriteLock(entity);
        }

        @Override
        public Lock acquireReadLock(PropertyContainer entity) {
            writer.writeOperation("acquireReadLock tx" + number, entity);
            return tx.acquireReadLock(entity);
        }
    }
}
