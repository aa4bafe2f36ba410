/*
 * Prunes result maps in place: an empty list value is removed from its map, and an empty map
 * element is removed from its list. removeEmptyLists and removeEmptyMaps call each other and clean
 * children before testing the parent. For example, {a=[{b=[]}]} first loses b, then the empty
 * inner map, then a, leaving {}.
 */
package com.g1.dcg.graph.query.transform;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

class EmptyMapFilter implements Function<Object, Object> {

  @Override
  public Object apply(Object input) {
    if (input instanceof Map) {
      removeEmptyLists((Map) input);
    }
    return input;
  }

  private void removeEmptyLists(Map<?, ?> map) {
    Iterator<? extends Map.Entry<?, ?>> iterator = map.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<?, ?> entry = iterator.next();
      Object value = entry.getValue();
      if (value instanceof List) {
        removeEmptyMaps((List) value);
        if (((List<?>) value).isEmpty()) {
          iterator.remove();
        }
      }
    }
  }

  private void removeEmptyMaps(List value) {
    Iterator<?> iterator = value.iterator();
    while (iterator.hasNext()) {
      Object element = iterator.next();
      if (element instanceof Map) {
        removeEmptyLists((Map<?, ?>) element);
        if (((Map<?, ?>) element).isEmpty()) {
          iterator.remove();
        }
      }
    }
  }
}
