package com.g1.dcg.graph.cache;

/**
 * Sizing of the Bloom filters kept beside the caches: the number of entries a filter is expected
 * to hold and its false positive probability at that size.
 */
public class FilterConfiguration {

    /**
     * Fifty million entries by default; a filter holding more than this gives false positives more
     * often than fpp says.
     */
    private int expectedSizeOfFilter = 50000000;

    /**
     * One in a hundred false positives when the filter holds the expected number of entries.
     */
    private double fpp = 0.01;

    public int getExpectedSizeOfFilter() {
        return expectedSizeOfFilter;
    }

    public void setExpectedSizeOfFilter(int expectedSizeOfFilter) {
        this.expectedSizeOfFilter = expectedSizeOfFilter;
    }

    public double getFpp() {
        return fpp;
    }

    public void setFpp(double fpp) {
        this.fpp = fpp;
    }
}
