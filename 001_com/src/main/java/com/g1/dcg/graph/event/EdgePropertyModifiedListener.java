/*
 * Callback for a changed edge property carrying the new value; the default throws
 * UnsupportedOperationException unless overridden.
 */
package com.g1.dcg.graph.event;

import com.g1.dcg.graph.EdgeInterface;

public interface EdgePropertyModifiedListener {
  default void edgePropertyModified(EdgeInterface edge, String property, Object value) {
    throw new UnsupportedOperationException();
  }
}
