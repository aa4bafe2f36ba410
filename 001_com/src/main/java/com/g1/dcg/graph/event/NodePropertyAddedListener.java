/*
 * Callback for a property added to a node; the default throws UnsupportedOperationException, so
 * implementers override it.
 */
package com.g1.dcg.graph.event;

import com.g1.dcg.graph.NodeInterface;

public interface NodePropertyAddedListener {
  default void nodePropertyAdded(NodeInterface node, String property, Object value) {
    throw new UnsupportedOperationException();
  }
}
