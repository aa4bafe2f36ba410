/*
 * Callback for a property removed from an edge; the default throws UnsupportedOperationException
 * unless overridden.
 */
package com.g1.dcg.graph.event;

import com.g1.dcg.graph.EdgeInterface;

public interface EdgePropertyRemovedListener {
  default void edgePropertyRemoved(EdgeInterface edge, String property) {
    throw new UnsupportedOperationException();
  }
}
