/*
 * Receives node, edge and transaction events from a graph's event manager and runs the configured
 * event monitors against them. Each change goes to the node or edge monitor map. Each enabled
 * monitor's condition expression is evaluated as a graph query, with the before and after items
 * bound to it. A matching monitor either runs its actions at once, inline or on a cached thread
 * pool, or queues a MonitorEvent in a per-thread MonitorTransaction that is finished when the
 * FINISH transaction event arrives. setGraph registers the listener; clear unregisters it and
 * drops all monitors.
 */
package com.g1.dcg.graph.monitor;

import com.g1.cdq.util.NamedThreadFactory;
import com.g1.cdq.util.StringUtil;
import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.Graph;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.event.EdgeAddedListener;
import com.g1.dcg.graph.event.EdgeModifiedListener;
import com.g1.dcg.graph.event.EdgeRemovedListener;
import com.g1.dcg.graph.event.GraphEventManager;
import com.g1.dcg.graph.event.NodeAddedListener;
import com.g1.dcg.graph.event.NodeModifiedListener;
import com.g1.dcg.graph.event.NodeRemovedListener;
import com.g1.dcg.graph.event.TransactionListener;
import com.g1.dcg.graph.monitor.transaction.MonitorEvent;
import com.g1.dcg.graph.monitor.transaction.MonitorTransaction;
import com.g1.dcg.graph.query.QueryUtil;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.pb.spectrum.api.security.SystemMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class EventListener implements NodeAddedListener, NodeModifiedListener, NodeRemovedListener, EdgeAddedListener, EdgeModifiedListener,
        EdgeRemovedListener, TransactionListener {

    /**
     * Each thread lazily gets its own MonitorTransaction, so events queued during one thread's
     * transaction are kept apart from another's. The FINISH branch removes it so the next
     * transaction on that thread starts with a fresh one.
     */
    private static final ThreadLocal<MonitorTransaction> threadLocalFactory = new ThreadLocal<MonitorTransaction>() {
        @Override
        protected MonitorTransaction initialValue() {
            return new MonitorTransaction();
        }
    };

    /**
     * Placeholder for the side that does not exist, so conditions get a non-null before item when
     * a node is added and a non-null after item when one is removed.
     */
    private static final DcgNode NULL_NODE = new DcgNode(-9) {
    };
    /**
     * Edge placeholder whose label and id are null and whose endpoints are NULL_NODE. An
     * expression can then read these from the missing side of an added or removed edge.
     */
    private static final DcgEdge NULL_EDGE = new DcgEdge(-9) {
        @Override
        public String get_stp_label() {
            return null;
        }

        @Override
        public String get_stp_id() {
            return null;
        }

        @Override
        public NodeInterface getSubject() {
            return NULL_NODE;
        }

        @Override
        public NodeInterface getObject() {
            return NULL_NODE;
        }
    };

    private final String graphName;
    private Graph graph;
    /**
     * monitorMap holds every monitor by name. nodeMonitorMap and edgeMonitorMap hold the same
     * instances split by kind, and addMonitor and removeMonitor update them together.
     */
    private final Map<String, EventMonitor> monitorMap = new HashMap<>();
    private final Map<String, EventMonitor> nodeMonitorMap = new HashMap<>();
    private final Map<String, EventMonitor> edgeMonitorMap = new HashMap<>();
    private final Executor executorService;

    EventListener(String graphName) {
        this.graphName = graphName;
        // Cached pool, with threads named after the graph, that runs the actions of monitors
        // flagged runAsynchronously.
        executorService = Executors.newCachedThreadPool(new NamedThreadFactory(graphName + " event monitor executor"));
    }

    /**
     * Registers this listener for all six node and edge change events and for transaction events.
     * Passing null only clears the reference and registers nothing.
     */
    void setGraph(Graph graph) {
        this.graph = graph;
        if (graph != null) {
            GraphEventManager eventManager = graph.getGraphEventManager();

            eventManager.addNodeAddedListener(this);
            eventManager.addNodeModifiedListener(this);
            eventManager.addNodeRemovedListener(this);

            eventManager.addEdgeAddedListener(this);
            eventManager.addEdgeModifiedListener(this);
            eventManager.addEdgeRemovedListener(this);

            eventManager.addTransactionListener(this);
        }
    }

    boolean hasMonitors() {
        return !monitorMap.isEmpty();
    }

    Set<String> getMonitorNames() {
        // Returns the map's live key set, so later adds and removes show through it.
        return monitorMap.keySet();
    }

    EventMonitor getMonitor(String monitorName) {
        return monitorMap.get(monitorName);
    }

    void addMonitor(EventMonitor eventMonitor) {
        String monitorName = eventMonitor.monitorName;
        // A monitor whose name is already present overwrites the earlier entry.
        monitorMap.put(monitorName, eventMonitor);

        if (eventMonitor instanceof NodeMonitor) {
            nodeMonitorMap.put(monitorName, eventMonitor);
        } else if (eventMonitor instanceof EdgeMonitor) {
            edgeMonitorMap.put(monitorName, eventMonitor);
        } else {
            throw new IllegalArgumentException("Unrecognized monitor type: " + eventMonitor.getClass().getName());
        }
    }

    /**
     * Unregisters every listener that setGraph added, then nulls the graph. setGraph must be
     * called again before events are handled.
     */
    void clear() {
        monitorMap.clear();
        nodeMonitorMap.clear();
        edgeMonitorMap.clear();

        if (graph != null) {
            GraphEventManager eventManager = graph.getGraphEventManager();
            if (eventManager != null) {
                eventManager.removeNodeAddedListener(this);
                eventManager.removeNodeModifiedListener(this);
                eventManager.removeNodeRemovedListener(this);
                eventManager.removeEdgeAddedListener(this);
                eventManager.removeEdgeModifiedListener(this);
                eventManager.removeEdgeRemovedListener(this);
                eventManager.removeTransactionListener(this);
            }
        }

        graph = null;
    }

    void removeMonitor(String monitorName) {
        EventMonitor eventMonitor = monitorMap.remove(monitorName);

        // A name that was never registered gives null and is ignored.
        if (eventMonitor instanceof NodeMonitor) {
            nodeMonitorMap.remove(monitorName);
        } else if (eventMonitor instanceof EdgeMonitor) {
            edgeMonitorMap.remove(monitorName);
        } else if (eventMonitor != null) {
            throw new IllegalArgumentException("Unrecognized monitor type: " + eventMonitor.getClass().getName());
        }
    }

    private MonitorTransaction getMonitorTransaction() {
        return threadLocalFactory.get();
    }

    private void removeMonitorTransaction() {
        threadLocalFactory.remove();
    }

    @Override
    public void nodeAdded(NodeInterface node) {
        processNodeMonitors("added", NULL_NODE, node);
    }

    @Override
    public void nodeModified(NodeInterface nodeBefore, NodeInterface nodeAfter) {
        processNodeMonitors("modified", nodeBefore, nodeAfter);
    }

    @Override
    public void nodeRemoved(NodeInterface node) {
        processNodeMonitors("removed", node, NULL_NODE);
    }

    @Override
    public void edgeAdded(EdgeInterface edge) {
        processEdgeMonitors("added", NULL_EDGE, edge);
    }

    @Override
    public void edgeModified(EdgeInterface edgeBefore, EdgeInterface edgeAfter) {
        processEdgeMonitors("modified", edgeBefore, edgeAfter);
    }

    @Override
    public void edgeRemoved(EdgeInterface edge) {
        processEdgeMonitors("removed", edge, NULL_EDGE);
    }

    /**
     * SUCCESS and FAILURE only mark the current thread's transaction. FINISH calls finish and then
     * removes the thread-local in a finally block, so it is cleared even if finish throws.
     */
    @Override
    public void transactionOccurred(EventType eventType) {
        switch (eventType) {
            case SUCCESS:
                getMonitorTransaction().setSuccess(true);
                break;
            case FAILURE:
                getMonitorTransaction().setFailure(true);
                break;
            case FINISH:
                try {
                    getMonitorTransaction().finish();
                } finally {
                    removeMonitorTransaction();
                }
                break;
        }
    }

    private void processNodeMonitors(String changeType, NodeInterface itemBefore, NodeInterface itemAfter) {
        processMonitors(nodeMonitorMap, "node", changeType, itemBefore, itemAfter);
    }

    private void processEdgeMonitors(String changeType, EdgeInterface itemBefore, EdgeInterface itemAfter) {
        processMonitors(edgeMonitorMap, "edge", changeType, itemBefore, itemAfter);
    }

    private void processMonitors(Map<String, EventMonitor> monitorMap, String monitorType, String changeType, DcgPropertyContainer itemBefore,
            DcgPropertyContainer itemAfter) {
        // A matching monitor with runAfterTransactionComplete queues a MonitorEvent on this
        // thread's transaction and gives the transaction this listener. Any other matching monitor
        // runs its actions immediately, inside the graph change.
        for (EventMonitor eventMonitor : monitorMap.values()) {
            if (eventMonitor.enabled) {
                String expression = eventMonitor.getConditionExpression();
                if (evaluateCondition(eventMonitor, expression, monitorType, changeType, itemBefore, itemAfter)) {
                    if (eventMonitor.runAfterTransactionComplete) {
                        MonitorEvent monitorEvent = new MonitorEvent(eventMonitor, monitorType, changeType, itemBefore, itemAfter);
                        MonitorTransaction monitorTransaction = getMonitorTransaction();
                        monitorTransaction.setListener(this);
                        monitorTransaction.addEvent(monitorEvent);
                    } else {
                        executeActions(eventMonitor, monitorType, changeType, itemBefore, itemAfter);
                    }
                }
            }
        }
    }

    /**
     * Any exception from the query is wrapped in a GraphException that names the monitor, the
     * change type and both items. It then propagates out of the event callback.
     */
    private boolean evaluateCondition(EventMonitor eventMonitor, String expression, String monitorType, String changeType,
            DcgPropertyContainer itemBefore, DcgPropertyContainer itemAfter) {
        try {
            return runScript(expression, itemBefore, itemAfter);
        } catch (Exception e) {
            throw new GraphException("Exception caught while evaluating " + monitorType + " monitor (" + eventMonitor + ") condition on " +
                    changeType + ' ' + monitorType + ": " + itemBefore + " ==> " + itemAfter + " (" + ExceptionUtil.getMessage(e) + ')', e);
        }
    }

    /**
     * Runs the actions of the queued events in order. This is the public entry point for events
     * deferred until after the transaction.
     */
    public void executeActions(Collection<MonitorEvent> events) {
        for (MonitorEvent event : events) {
            executeActions(event.eventMonitor, event.monitorType, event.changeType, event.itemBefore, event.itemAfter);
        }
    }

    private void executeActions(EventMonitor eventMonitor, String monitorType, String changeType, DcgPropertyContainer itemBefore,
            DcgPropertyContainer itemAfter) {
        for (EventMonitorAction action : eventMonitor.actions) {
            executeAction(eventMonitor, action, monitorType, changeType, itemBefore, itemAfter);
        }
    }

    private void executeAction(EventMonitor eventMonitor, EventMonitorAction action, String monitorType, String changeType,
            DcgPropertyContainer itemBefore, DcgPropertyContainer itemAfter) {
        try {
            // In asynchronous mode only the submission sits inside the try. An exception thrown by
            // the action on a pool thread is therefore not rewrapped here.
            if (eventMonitor.runAsynchronously) {
                executorService.execute(() -> executeAction(action, itemBefore, itemAfter));
            } else {
                executeAction(action, itemBefore, itemAfter);
            }
        } catch (RuntimeException e) {
            final String exceptionMessage = e.getMessage();
            // A blank exception message becomes a single space, so the text reads "Exception
            // caught ..."; any other message is inserted as " (message) ".
            String causeMessage = StringUtil.isBlank(exceptionMessage) ? " " : " (" + exceptionMessage + ") ";
            final String message = "Exception" + causeMessage + "caught while performing action (" + action + ") " + monitorType +
                    " monitor (" + eventMonitor + ") action on " + changeType + ' ' + monitorType + ": " + itemBefore + " ==> " + itemAfter +
                    " (" + e.getMessage() + ')';
            throw new RuntimeException(message, e);
        }
    }

    @SystemMethod
    private void executeAction(EventMonitorAction action, DcgPropertyContainer itemBefore, DcgPropertyContainer itemAfter) {
        action.execute(graph, itemBefore, itemAfter);
    }

    /**
     * The items and the graph name are bound as itemBefore, itemAfter and graphName, and the
     * expression runs through QueryUtil inside a graph transaction.
     */
    private boolean runScript(String expression, DcgPropertyContainer itemBefore, DcgPropertyContainer itemAfter) {
        final Map<String, Object> bindings = new HashMap<>();
        bindings.put("itemBefore", itemBefore);
        bindings.put("itemAfter", itemAfter);
        bindings.put("graphName", graphName);
        Object result = QueryUtil.queryGraphInTx(graph, expression, bindings);
        // A list result is reduced to its first element, and an empty list counts as null.
        // Anything other than Boolean true, null included, means no match. For example, [true,
        // false] matches but [] does not.
        if (result instanceof ArrayList) {
            List list = (List) result;
            result = list.isEmpty() ? null : list.get(0);
        }
        return result instanceof Boolean && (Boolean) result;
    }
}
