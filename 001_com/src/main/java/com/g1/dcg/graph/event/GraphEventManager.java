/*
 * Keeps one listener registry per graph event kind and broadcasts each event to the listeners
 * registered for that kind. Callers register or unregister listeners through the add/remove pairs,
 * and graph code calls the matching notification method, which loops over that registry and
 * invokes each listener synchronously on the calling thread. Property notifications for nodes and
 * edges are dropped when the property name starts with "_stp_", while structural and transaction
 * notifications are forwarded without filtering. The registries share no state, and the manager
 * imposes no order on transaction events; each transaction method broadcasts one EventType value.
 */
package com.g1.dcg.graph.event;

import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.NodeInterface;

import java.util.LinkedHashSet;
import java.util.Set;

public class GraphEventManager {
  /**
   * Each registry is a LinkedHashSet, so listeners are notified in the order they were first
   * added, and adding an equal listener again has no effect, leaving it called once per event.
   */
  private final Set<NodeAddedListener> nodeAddedListeners = new LinkedHashSet<>();
  private final Set<NodeModifiedListener> nodeModifiedListeners = new LinkedHashSet<>();
  private final Set<NodeRemovedListener> nodeRemovedListeners = new LinkedHashSet<>();

  private final Set<EdgeAddedListener> edgeAddedListeners = new LinkedHashSet<>();
  private final Set<EdgeModifiedListener> edgeModifiedListeners = new LinkedHashSet<>();
  private final Set<EdgeRemovedListener> edgeRemovedListeners = new LinkedHashSet<>();

  /**
   * Property registries are reached only for names outside the "_stp_" prefix; see the filtering
   * in the property notification methods.
   */
  private final Set<NodePropertyAddedListener> nodePropertyAddedListeners = new LinkedHashSet<>();
  private final Set<NodePropertyModifiedListener> nodePropertyModifiedListeners = new LinkedHashSet<>();
  private final Set<NodePropertyRemovedListener> nodePropertyRemovedListeners = new LinkedHashSet<>();

  private final Set<EdgePropertyAddedListener> edgePropertyAddedListeners = new LinkedHashSet<>();
  private final Set<EdgePropertyModifiedListener> edgePropertyModifiedListeners = new LinkedHashSet<>();
  private final Set<EdgePropertyRemovedListener> edgePropertyRemovedListeners = new LinkedHashSet<>();

  /**
   * One registry serves all five transaction phases; listeners tell them apart by the EventType
   * argument.
   */
  private final Set<TransactionListener> transactionListeners = new LinkedHashSet<>();

  /**
   * Registration goes through Set.add, which uses the listener's equals and hashCode; a listener
   * already present keeps its original position in the notification order.
   */
  public void addNodeAddedListener(final NodeAddedListener listener) {
    nodeAddedListeners.add(listener);
  }

  /**
   * Removing a listener that was never added does nothing; removal also goes by equals, so an
   * equal but distinct instance removes the registered one.
   */
  public void removeNodeAddedListener(final NodeAddedListener listener) {
    nodeAddedListeners.remove(listener);
  }

  public void addNodeModifiedListener(final NodeModifiedListener listener) {
    nodeModifiedListeners.add(listener);
  }

  public void removeNodeModifiedListener(final NodeModifiedListener listener) {
    nodeModifiedListeners.remove(listener);
  }

  public void addNodeRemovedListener(final NodeRemovedListener listener) {
    nodeRemovedListeners.add(listener);
  }

  public void removeNodeRemovedListener(final NodeRemovedListener listener) {
    nodeRemovedListeners.remove(listener);
  }

  public void addEdgeAddedListener(final EdgeAddedListener listener) {
    edgeAddedListeners.add(listener);
  }

  public void removeEdgeAddedListener(final EdgeAddedListener listener) {
    edgeAddedListeners.remove(listener);
  }

  public void addEdgeModifiedListener(final EdgeModifiedListener listener) {
    edgeModifiedListeners.add(listener);
  }

  public void removeEdgeModifiedListener(final EdgeModifiedListener listener) {
    edgeModifiedListeners.remove(listener);
  }

  public void addEdgeRemovedListener(final EdgeRemovedListener listener) {
    edgeRemovedListeners.add(listener);
  }

  public void removeEdgeRemovedListener(final EdgeRemovedListener listener) {
    edgeRemovedListeners.remove(listener);
  }

  public void addNodePropertyAddedListener(final NodePropertyAddedListener listener) {
    nodePropertyAddedListeners.add(listener);
  }

  public void removeNodePropertyAddedListener(final NodePropertyAddedListener listener) {
    nodePropertyAddedListeners.remove(listener);
  }

  public void addNodePropertyModifiedListener(final NodePropertyModifiedListener listener) {
    nodePropertyModifiedListeners.add(listener);
  }

  public void removeNodePropertyModifiedListener(final NodePropertyModifiedListener listener) {
    nodePropertyModifiedListeners.remove(listener);
  }

  public void addNodePropertyRemovedListener(final NodePropertyRemovedListener listener) {
    nodePropertyRemovedListeners.add(listener);
  }

  public void removeNodePropertyRemovedListener(final NodePropertyRemovedListener listener) {
    nodePropertyRemovedListeners.remove(listener);
  }

  public void addEdgePropertyAddedListener(final EdgePropertyAddedListener listener) {
    edgePropertyAddedListeners.add(listener);
  }

  public void removeEdgePropertyAddedListener(final EdgePropertyAddedListener listener) {
    edgePropertyAddedListeners.remove(listener);
  }

  public void addEdgePropertyModifiedListener(final EdgePropertyModifiedListener listener) {
    edgePropertyModifiedListeners.add(listener);
  }

  public void removeEdgePropertyModifiedListener(final EdgePropertyModifiedListener listener) {
    edgePropertyModifiedListeners.remove(listener);
  }

  public void addEdgePropertyRemovedListener(final EdgePropertyRemovedListener listener) {
    edgePropertyRemovedListeners.add(listener);
  }

  public void removeEdgePropertyRemovedListener(final EdgePropertyRemovedListener listener) {
    edgePropertyRemovedListeners.remove(listener);
  }

  public void addTransactionListener(final TransactionListener listener) {
    transactionListeners.add(listener);
  }

  public void removeTransactionListener(final TransactionListener listener) {
    transactionListeners.remove(listener);
  }

  /**
   * Listeners run one after another on the caller's thread; if one throws, the exception
   * propagates and the listeners after it in the set are not notified.
   */
  public void nodeAdded(final NodeInterface node) {
    // A listener that adds or removes a listener of this same kind during the loop changes the set
    // being iterated, which the LinkedHashSet iterator may report with
    // ConcurrentModificationException.
    for (final NodeAddedListener listener : nodeAddedListeners) {
      listener.nodeAdded(node);
    }
  }

  /**
   * Both node states are passed straight through; the manager neither compares them nor checks
   * that they belong to the same node.
   */
  public void nodeModified(final NodeInterface nodeBefore, final NodeInterface nodeAfter) {
    for (final NodeModifiedListener listener : nodeModifiedListeners) {
      listener.nodeModified(nodeBefore, nodeAfter);
    }
  }

  public void nodeRemoved(final NodeInterface node) {
    for (final NodeRemovedListener listener : nodeRemovedListeners) {
      listener.nodeRemoved(node);
    }
  }

  /**
   * With no listeners registered the loop body never runs, so the notification simply returns.
   */
  public void edgeAdded(final EdgeInterface edge) {
    for (final EdgeAddedListener listener : edgeAddedListeners) {
      // An EdgeAddedListener that does not override edgeAdded throws UnsupportedOperationException
      // here, which ends the rest of the broadcast.
      listener.edgeAdded(edge);
    }
  }

  public void edgeModified(final EdgeInterface edgeBefore, final EdgeInterface edgeAfter) {
    for (final EdgeModifiedListener listener : edgeModifiedListeners) {
      listener.edgeModified(edgeBefore, edgeAfter);
    }
  }

  public void edgeRemoved(final EdgeInterface edge) {
    for (final EdgeRemovedListener listener : edgeRemovedListeners) {
      listener.edgeRemoved(edge);
    }
  }

  /**
   * Only a prefix match filters: "_stp_x" is dropped, while "stp_x" or "x_stp_" is delivered to
   * every registered listener.
   */
  public void nodePropertyAdded(final NodeInterface node, final String property, final Object value) {
    // startsWith is called on the name itself, so a null property name throws NullPointerException
    // even when no listeners are registered.
    if (!property.startsWith("_stp_")) {
      for (final NodePropertyAddedListener listener : nodePropertyAddedListeners) {
        listener.nodePropertyAdded(node, property, value);
      }
    }
  }

  /**
   * The value is forwarded as given; the manager neither supplies nor looks up the property's
   * previous value.
   */
  public void nodePropertyModified(final NodeInterface node, final String property, final Object value) {
    if (!property.startsWith("_stp_")) {
      for (final NodePropertyModifiedListener listener : nodePropertyModifiedListeners) {
        listener.nodePropertyModified(node, property, value);
      }
    }
  }

  public void nodePropertyRemoved(final NodeInterface node, final String property) {
    if (!property.startsWith("_stp_")) {
      for (final NodePropertyRemovedListener listener : nodePropertyRemovedListeners) {
        listener.nodePropertyRemoved(node, property);
      }
    }
  }

  /**
   * Applies the same "_stp_" prefix filter as the node property methods; changing the prefix means
   * changing all six checks.
   */
  public void edgePropertyAdded(final EdgeInterface edge, final String property, final Object value) {
    if (!property.startsWith("_stp_")) {
      for (final EdgePropertyAddedListener listener : edgePropertyAddedListeners) {
        listener.edgePropertyAdded(edge, property, value);
      }
    }
  }

  public void edgePropertyModified(final EdgeInterface edge, final String property, final Object value) {
    if (!property.startsWith("_stp_")) {
      for (final EdgePropertyModifiedListener listener : edgePropertyModifiedListeners) {
        listener.edgePropertyModified(edge, property, value);
      }
    }
  }

  public void edgePropertyRemoved(final EdgeInterface edge, final String property) {
    if (!property.startsWith("_stp_")) {
      for (final EdgePropertyRemovedListener listener : edgePropertyRemovedListeners) {
        listener.edgePropertyRemoved(edge, property);
      }
    }
  }

  /**
   * Each transaction method broadcasts a single EventType constant to every transaction listener;
   * the caller decides the sequence, and nothing here checks that, say, FINISH follows START.
   */
  public void transactionStart() {
    for (final TransactionListener listener : transactionListeners) {
      listener.transactionOccurred(TransactionListener.EventType.START);
    }
  }

  public void transactionSuccess() {
    for (final TransactionListener listener : transactionListeners) {
      listener.transactionOccurred(TransactionListener.EventType.SUCCESS);
    }
  }

  public void transactionFailure() {
    for (final TransactionListener listener : transactionListeners) {
      listener.transactionOccurred(TransactionListener.EventType.FAILURE);
    }
  }

  /**
   * BEFORE_COMMIT goes through the same registry as the other phases, so a listener interested
   * only in commits must test the EventType itself.
   */
  public void beforeCommit() {
    for (final TransactionListener listener : transactionListeners) {
      listener.transactionOccurred(TransactionListener.EventType.BEFORE_COMMIT);
    }
  }

  public void transactionFinish() {
    for (final TransactionListener listener : transactionListeners) {
      listener.transactionOccurred(TransactionListener.EventType.FINISH);
    }
  }
}
