/*
 * Pairs a property value with its occurrence count for top-N ranking. The count is the primary
 * key: ascending or descending according to asc.
 */
package com.g1.dcg.graph.neo4j.function;

import com.g1.dcg.stage.DataMap;

import java.io.Serializable;

/**
 * An item with a value and its count used to keep the topN value counts
 */
public class TopNValueCount<V extends Comparable<V>> implements Comparable<TopNValueCount<V>>, Serializable {
    public DataMap item;
    public V value;
    public long count;
    public boolean asc;

    TopNValueCount(DataMap item, V value, long count, boolean asc) {
        this.item = item;
        this.value = value;
        this.count = count;
        this.asc = asc;
    }

    /**
     * Example with asc false: counts 5 and 3 return -1, so 5 sorts first. Equal counts fall back
     * to the value's natural order, whatever asc says.
     */
    @Override
    public int compareTo(final TopNValueCount<V> o) {
        if (count < o.count) {
            return asc
                    ? -1
                    : 1;
        } else if (o.count < count) {
            return asc
                    ? 1
                    : -1;
        }
        return value.compareTo(o.value);
    }

    @Override
    public String toString() {
        return String.valueOf(value) + ':' + count;
    }
}
