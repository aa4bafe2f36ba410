/*
 * Callback for a removed node; implementers must override it, since the default throws
 * UnsupportedOperationException.
 */
package com.g1.dcg.graph.event;

import com.g1.dcg.graph.NodeInterface;

public interface NodeRemovedListener {
  default void nodeRemoved(NodeInterface node) {
    throw new UnsupportedOperationException();
  }
}
