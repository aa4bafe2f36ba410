/*
 * Lets a caller see the next item without consuming it. peek pulls one item and sets ahead, and
 * next reuses that item and clears the flag, so a peeked item is returned once. hasNext counts the
 * buffered item first.
 */
package com.g1.dcg.graph.query.transform;

import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;

class PeekingIterator<E> implements CloseableIterator<E> {
  private final CloseableIterator<E> iterator;
  private boolean ahead = false;
  private E next;

  PeekingIterator(CloseableIterator<E> iterator) {
    this.iterator = iterator;
  }

  @Override
  public boolean hasNext() {
    return ahead || iterator.hasNext();
  }

  @Override
  public E next() {
    peek();
    ahead = false;
    return next;
  }

  E peek() {
    if (!ahead) {
      next = iterator.next();
    }
    ahead = true;
    return next;
  }

  @Override
  public void close() {
    iterator.close();
  }
}
