/*
 * Callback for a property removed from a node; the default throws UnsupportedOperationException
 * unless overridden.
 */
package com.g1.dcg.graph.event;

import com.g1.dcg.graph.NodeInterface;

public interface NodePropertyRemovedListener {
  default void nodePropertyRemoved(NodeInterface node, String property) {
    throw new UnsupportedOperationException();
  }
}
