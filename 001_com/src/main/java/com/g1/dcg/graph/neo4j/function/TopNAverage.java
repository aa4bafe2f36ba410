/*
 * Holds one entity row together with the average and the count behind that average, so a ranked
 * list can be built. The asc flag stored on each instance picks the sort direction, and ties on
 * average put the larger count first.
 */
package com.g1.dcg.graph.neo4j.function;

import com.g1.dcg.stage.DataMap;

public class TopNAverage implements Comparable<TopNAverage> {
    public DataMap item;
    public double average;
    public int count;
    public boolean asc;

    TopNAverage(DataMap item, double average, int count, boolean asc) {
        this.item = item;
        this.average = average;
        this.count = count;
        this.asc = asc;
    }

    /**
     * Example with asc false: averages 4.0 and 2.5 give -1, so 4.0 sorts first. With equal
     * averages and counts 7 and 3, o.count - count puts the 7 first.
     */
    @Override
    public int compareTo(final TopNAverage o) {
        if (asc) {
            return average > o.average
                    ? 1
                    : o.average > average
                    ? -1
                    : o.count - count;
        } else {
            return average < o.average
                    ? 1
                    : o.average < average
                    ? -1
                    : o.count - count;
        }
    }

    @Override
    public String toString() {
        return "" + item.get("_stp_id") + ", " + average + ":" + count;
    }
}
