/*
 * Keys history entries by a millisecond timestamp with a nanosecond tiebreak; compareTo sorts by
 * timestamp and then nanos, and equals needs both fields to match.
 */
package com.g1.dcg.graph.history;

import java.util.Comparator;
import java.util.Objects;

public class HistoryMapKey implements Comparable {
  public long timestamp;
  public long timestampNanos;

  public HistoryMapKey(long timestamp, long timestampNanos) {
    this.timestamp = timestamp;
    this.timestampNanos = timestampNanos;
  }

  @Override
  public int hashCode() {
    // Hashes only timestamp, so keys that differ only in nanos share a hash yet stay unequal.
    return Long.hashCode(this.timestamp);
  }

  @Override
  public boolean equals(Object obj) {
    boolean eq = false;
    if (obj instanceof HistoryMapKey && this.timestamp == ((HistoryMapKey)obj).timestamp &&
        this.timestampNanos == ((HistoryMapKey)obj).timestampNanos) {
      eq = true;
    }
    return eq;
  }

  @Override
  public int compareTo(Object o) {
    // Any argument that is not a HistoryMapKey throws ClassCastException here.
    HistoryMapKey other = (HistoryMapKey) o;
    int compare = Objects.compare(this.timestamp, other.timestamp, Comparator.naturalOrder());
    // Nanos are compared only on a timestamp tie, so (5,9) sorts before (6,0).
    if (compare == 0) {
      compare = Objects.compare(this.timestampNanos, other.timestampNanos, Comparator.naturalOrder());
    }
    return compare;
  }

  @Override
  public String toString() {
    return "" + timestamp + "/" + timestampNanos;
  }
}
