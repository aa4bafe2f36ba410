/*
 * hasNext reads one item ahead into next and records every element id inside it before comparing
 * the count with the limit. The item that first pushes the count past the limit is therefore read
 * but not reported as available.
 */
package com.g1.dcg.graph.query.transform;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;

/**
 * Stops iterating once the results seen so far reference more distinct element ids than the
 * limit.
 */
public class LimitingIterator implements CloseableIterator<Object> {
  private final CloseableIterator<Object> iterator;
  private final Long limit;
  private final Set<Object> set;
  private Object next = null;

  public LimitingIterator(CloseableIterator<Object> iterator, Long limit) {
    this.iterator = iterator;
    this.limit = limit;
    this.set = new HashSet<>();
  }

  @Override
  public boolean hasNext() {
    if (next == null) {
      if (iterator.hasNext()) {
        next = iterator.next();
        addItemToSet(next);
      } else {
        return false;
      }
    }
    // Example with limit 2: a row holding elements 1 and 2 keeps the size at 2 and passes. A row
    // repeating element 1 adds nothing. A row holding element 3 raises the size to 3, and hasNext
    // returns false.
    return set.size() <= limit;
  }

  @Override
  public Object next() {
    if (next == null && !hasNext()) {
      throw new NoSuchElementException();
    }
    Object retVal = next;
    next = null;
    return retVal;
  }

  @Override
  public void close() {
    iterator.close();
  }

  private void addItemToSet(Object item) {
    if (item instanceof List) {
      ((List<?>) item).forEach(this::addItemToSet);
    } else if (item instanceof Map) {
      ((Map<?, ?>) item).values().forEach(this::addItemToSet);
    } else if (item instanceof Element) {
      set.add(((Element)item).id());
    }
  }
}
