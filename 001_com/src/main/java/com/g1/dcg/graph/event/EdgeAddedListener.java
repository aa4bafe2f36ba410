/*
 * Callback for a newly added edge; implementers must override it, since the default throws
 * UnsupportedOperationException.
 */
package com.g1.dcg.graph.event;

import com.g1.dcg.graph.EdgeInterface;

public interface EdgeAddedListener {
  default void edgeAdded(EdgeInterface edge) {
    throw new UnsupportedOperationException();
  }
}
