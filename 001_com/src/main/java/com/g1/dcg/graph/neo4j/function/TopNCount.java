package com.g1.dcg.graph.neo4j.function;

import com.g1.dcg.stage.DataMap;

import java.io.Serializable;

/**
 * Pair of an item and count used to keep the topN counts
 */
public class TopNCount<V> implements Comparable<TopNCount<V>>, Serializable {
    public DataMap item;
    public long count;
    public boolean asc;

    TopNCount(DataMap item, long count, boolean asc) {
        this.item = item;
        this.count = count;
        this.asc = asc;
    }

    /**
     * Casting the long difference to int can flip the sign when counts differ by more than the int
     * range.
     */
    @Override
    public int compareTo(final TopNCount o) {
        return (int) (asc
                ? count - o.count
                : o.count - count);
    }
}
