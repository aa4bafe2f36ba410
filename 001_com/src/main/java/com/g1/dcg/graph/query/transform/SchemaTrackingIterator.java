/*
 * Passes result maps through unchanged while building a Level tree from their keys as they are
 * read. next registers only keys not seen in earlier maps, so the tree grows during iteration
 * rather than being known up front.
 */
package com.g1.dcg.graph.query.transform;

import com.pb.spectrum.common.aggregator.Level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;

class SchemaTrackingIterator implements CloseableIterator<Map> {
  private final Level root;
  private final Map<String,Level> levels = new HashMap<>();
  private final CloseableIterator<Object> iterator;

  SchemaTrackingIterator(Level root, CloseableIterator<Object> iterator) {
    this.root = root;
    this.iterator = iterator;
  }

  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }

  @Override
  public Map next() {
    Map<String,Object> map = (Map<String,Object>)iterator.next();
    if (!levels.keySet().containsAll(map.keySet())) {
      HashSet<String> keys = new HashSet<>(map.keySet());
      keys.removeAll(levels.keySet());
      for (String key : keys) {
        Level level = addFieldOrChild(root, key, key);
        levels.put(key, level);
      }
    }
    return map;
  }

  @Override
  public void close() {
    iterator.close();
  }

  /**
   * Each '/' in a key descends one level: "a/b/c" creates or reuses child a, then its child b, and
   * adds field c there, while path keeps the whole key "a/b/c". A leading, trailing or doubled '/'
   * throws IllegalArgumentException.
   */
  private Level addFieldOrChild(Level level, String path, String name) {
    int slashIndex = name.indexOf('/');
    if (slashIndex == -1) {
      level.addField(path, name, false);
      return level;
    }
    if (slashIndex == 0) {
      throw new IllegalArgumentException(
          "Missing field name in selectStep key. Name cannot start " + "with '/' character");
    }
    if (slashIndex == name.length() - 1) {
      throw new IllegalArgumentException(
          "Missing child name in selectStep key. Name cannot end with " + "'/' character");
    }

    String fieldName = name.substring(0, slashIndex);
    String childName = name.substring(slashIndex + 1);
    Level child = level.getChild(fieldName);
    child = child == null ? level.addChild(fieldName, true) : child;
    return addFieldOrChild(child, path, childName);
  }
}
