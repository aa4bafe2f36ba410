/*
 * Callback receiving an edge's before and after states; its single abstract method lets a lambda
 * implement it.
 */
package com.g1.dcg.graph.event;

import com.g1.dcg.graph.EdgeInterface;

public interface EdgeModifiedListener {
  void edgeModified(EdgeInterface edgeBefore, EdgeInterface edgeAfter);
}
