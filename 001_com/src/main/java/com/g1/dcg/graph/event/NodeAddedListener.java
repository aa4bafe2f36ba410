/*
 * Callback for a newly added node; implementers must override it, since the default throws
 * UnsupportedOperationException.
 */
package com.g1.dcg.graph.event;

import com.g1.dcg.graph.NodeInterface;

public interface NodeAddedListener {
  default void nodeAdded(NodeInterface node) {
    throw new UnsupportedOperationException();
  }
}
