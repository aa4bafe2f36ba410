package com.g1.dcg.graph.stream;

/**
 * simple wrapper for the Edge identifier details used for [De]Serialization to JSON.
 *
 */
public class EdgeIdWrapper {

  /**
   * Key is optional; the three-argument constructor leaves it null.
   */
  public String sourceId;
  public String targetId;
  public String label;
  public String key;

  public EdgeIdWrapper() {
  }

  public EdgeIdWrapper(String sourceId, String targetId, String label, String key) {
    this.sourceId = sourceId;
    this.targetId = targetId;
    this.label = label;
    this.key = key;
  }

  public EdgeIdWrapper(String sourceId, String targetId, String label) {
    this(sourceId, targetId, label, null);
  }
}
