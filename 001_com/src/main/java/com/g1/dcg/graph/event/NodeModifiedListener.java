/*
 * Callback receiving a node's before and after states; its single abstract method lets a lambda
 * implement it.
 */
package com.g1.dcg.graph.event;

import com.g1.dcg.graph.NodeInterface;

public interface NodeModifiedListener {
  void nodeModified(NodeInterface nodeBefore, NodeInterface nodeAfter);
}
