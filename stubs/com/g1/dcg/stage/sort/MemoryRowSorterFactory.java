/*
 * Stand-in for the host platform's row sorter factory: every sorter it creates sorts in memory,
 * so the cache sizes and the compression flag have no effect.
 */
package com.g1.dcg.stage.sort;

import java.util.List;

public class MemoryRowSorterFactory implements RowSorterFactory {

    @Override
    public RowSorter create(List<SortColumn> sortColumns,
                            int internalCacheSize,
                            int externalCacheSize,
                            boolean useCompressedStream) {
        return create(sortColumns);
    }

    @Override
    public RowSorter create(List<SortColumn> sortColumns) {
        return new MemoryRowSorter(sortColumns);
    }
}
