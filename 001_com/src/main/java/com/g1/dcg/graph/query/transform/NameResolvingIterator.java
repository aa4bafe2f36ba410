/*
 * Hands its wrapped iterator and a single shared NameResolver, which has no fields, to the
 * converting superclass as the function for its items.
 */
package com.g1.dcg.graph.query.transform;

import com.g1.dcg.graph.tinkerpop.ConvertingCloseableIterator;

import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;

public class NameResolvingIterator extends ConvertingCloseableIterator<Object, Object> {
  private static final NameResolver NAME_RESOLVER = new NameResolver();

  public NameResolvingIterator(CloseableIterator<Object> iterator) {
    super(iterator, NAME_RESOLVER);
  }
}
