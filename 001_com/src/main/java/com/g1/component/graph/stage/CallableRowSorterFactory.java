/*
 * Wraps a row sorter factory so that every sorter it creates is a CallableRowSorter bound to the
 * same stage context, making sorting respect that context's stop requests. Both create overloads
 * pass their arguments unchanged to the wrapped factory and wrap what it returns.
 */
package com.g1.component.graph.stage;

import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.RowSorterFactory;
import com.g1.dcg.stage.sort.SortColumn;

import java.util.List;

public class CallableRowSorterFactory implements RowSorterFactory {
    
    private final CallableStageContext callableStageContext;
    private final RowSorterFactory rowSorterFactory;
    
    public CallableRowSorterFactory(CallableStageContext callableStageContext, 
                                    RowSorterFactory rowSorterFactory) {
        
        this.callableStageContext = callableStageContext;
        this.rowSorterFactory = rowSorterFactory;
    }
    
    @Override
    public RowSorter create(List<SortColumn> sortColumns,
                            int internalCacheSize,
                            int externalCacheSize,
                            boolean useCompressedStream) {
        
        RowSorter rowSorter = 
            rowSorterFactory.create(sortColumns, 
                                    internalCacheSize, 
                                    externalCacheSize, 
                                    useCompressedStream);
        // The sorter shares this factory's context, so a stop requested on that context reaches
        // every sorter created here.
        return new CallableRowSorter(callableStageContext, rowSorter);
    }

    @Override
    public RowSorter create(List<SortColumn> sortColumns) {

        RowSorter rowSorter = rowSorterFactory.create(sortColumns);
        return new CallableRowSorter(callableStageContext, rowSorter);
    }
}
