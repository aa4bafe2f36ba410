/*
 * Stand-in for the host platform's dataflow stage SDK: creates row sorters.
 */
package com.g1.dcg.stage.sort;

import java.util.List;

public interface RowSorterFactory {

    /**
     * @param internalCacheSize   rows kept in memory before the sorter spills to disk
     * @param externalCacheSize   rows per spilled block
     * @param useCompressedStream whether spilled blocks are compressed
     */
    RowSorter create(List<SortColumn> sortColumns,
                     int internalCacheSize,
                     int externalCacheSize,
                     boolean useCompressedStream);

    RowSorter create(List<SortColumn> sortColumns);
}
