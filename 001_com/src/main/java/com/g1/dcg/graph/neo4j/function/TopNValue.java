/*
 * Pairs an entity row with one comparable property value, ordered by that value. The value's
 * natural order is used when asc is true and reversed otherwise.
 */
package com.g1.dcg.graph.neo4j.function;

import com.g1.dcg.stage.DataMap;

public class TopNValue<V extends Comparable<V>> implements Comparable<TopNValue<V>> {
    public DataMap item;
    public V value;
    public boolean asc;

    TopNValue(DataMap item, V value, boolean asc) {
        this.item = item;
        this.value = value;
        this.asc = asc;
    }

    @Override
    public int compareTo(final TopNValue<V> o) {
        return asc
                ? value.compareTo(o.value)
                : o.value.compareTo(value);
    }

    /**
     * Both a null item and a missing "_stp_id" key print as an empty id, giving ":value".
     */
    @Override
    public String toString() {
        String stp_id = item == null
                ? ""
                : item.containsKey("_stp_id")
                ? (String) item.get("_stp_id")
                : "";
        return stp_id + ':' + value;
    }
}
