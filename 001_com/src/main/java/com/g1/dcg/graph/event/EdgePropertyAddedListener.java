/*
 * Callback for a property added to an edge; the default throws UnsupportedOperationException, so
 * implementers override it.
 */
package com.g1.dcg.graph.event;

import com.g1.dcg.graph.EdgeInterface;

public interface EdgePropertyAddedListener {
  default void edgePropertyAdded(EdgeInterface edge, String property, Object value) {
    throw new UnsupportedOperationException();
  }
}
