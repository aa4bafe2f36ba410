/*
 * Callback for a removed edge; implementers must override it, since the default throws
 * UnsupportedOperationException.
 */
package com.g1.dcg.graph.event;

import com.g1.dcg.graph.EdgeInterface;

public interface EdgeRemovedListener {
  default void edgeRemoved(EdgeInterface edge) {
    throw new UnsupportedOperationException();
  }
}
