/*
 * Presents a read-only, merged view of a node in which newly written attribute values override
 * those of an existing base node. Identity accessors always delegate to the base node, while
 * attribute lookups consult the update map first and fall back to the base. Every mutating or
 * whole-collection operation throws UnsupportedOperationException.
 */
package com.g1.dcg.graph.monitor;

import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.DcgPropertyContainer;
import com.g1.dcg.graph.NodeInterface;

import java.util.Map;

/**
 * Class used for notifications when newly written data for a node must be
 * composited with stored data to determine the full set of data.
 */
public class ReadonlyCompositeNode extends DcgNode {

  private final NodeInterface baseNode;
  private final Map<String, Object> updates;

  public ReadonlyCompositeNode(NodeInterface baseNode,
                               DcgPropertyContainer updates) {
    super(baseNode.getId());
    this.baseNode = baseNode;
    // The update map is fetched once here, and later lookups read whatever that map holds.
    this.updates = updates.attributes();
  }

  @Override
  public Object getId() {
    return baseNode.getId();
  }

  @Override
  public String getType() {
    return baseNode.getType();
  }

  @Override
  @Deprecated
  public String get_stp_type() {
    return baseNode.get_stp_type();
  }

  @Override
  public String getName() {
    return baseNode.getName();
  }

  @Override
  @Deprecated
  public String get_stp_label() {
    return baseNode.get_stp_label();
  }

  @Override
  @Deprecated
  public String get_stp_id() {
    return baseNode.get_stp_id();
  }

  @Override
  public String getStpId() {
    return baseNode.getStpId();
  }

  @Override
  public int size() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isEmpty() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsKey(String key) {
    // A key present in the updates with a null value counts as absent even if the base node has
    // it; for base {a:1,b:2} and updates {b:null,c:3}, "b" is absent while "a" and "c" are
    // present.
    if (updates.containsKey(key))
      return updates.get(key) != null;
    else
      return baseNode.containsKey(key);
  }

  @Override
  public Object get(String key) {
    // An update with a null value yields null rather than falling through to the base, so in that
    // example get("b") is null and get("a") is 1.
    return updates.containsKey(key) ? updates.get(key) : baseNode.get(key);
  }

  @Override
  public void put(String key, Object value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void remove(String key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(Map<String, ?> m) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Iterable<String> keySet() {
    // Only keys in the updates are listed; keys held solely by the base node are left out.
    return updates.keySet();
  }

  @Override
  public Iterable<String> keySet(CachingSecurity cachingSecurity) {
    return updates.keySet();
  }

  @Override
  public Map<String, Object> attributes() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int hashCode() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean equals(Object o) {
    throw new UnsupportedOperationException();
  }
}
