/*
 * Wraps a row sorter so that adding rows, sorting, and iterating over the sorted rows each check
 * the stage context for a stop request first, throwing if one is pending. getCount goes straight
 * to the wrapped sorter.
 */
package com.g1.component.graph.stage;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.SortException;

import java.util.Iterator;
import java.util.Map;

public class CallableRowSorter implements RowSorter {
    
    private final CallableStageContext callableStageContext;
    private final RowSorter rowSorter;
    
    public CallableRowSorter(CallableStageContext callableStageContext, 
                             RowSorter rowSorter) {
        
        this.callableStageContext = callableStageContext;
        this.rowSorter = rowSorter;
    }
    
    @Override
    public void add(DataMap dataMap) throws SortException {

        callableStageContext.checkCancelled();
        rowSorter.add(dataMap);
    }
    
    @Override
    public void add(Map map) throws SortException {

        callableStageContext.checkCancelled();
        rowSorter.add(map);
    }
    
    @Override
    public void sort() throws SortException {

        callableStageContext.checkCancelled();
        rowSorter.sort();
        // Checked again after sorting, because a stop may have been requested while the sort was
        // running.
        callableStageContext.checkCancelled();
    }
    
    @Override
    public Iterator getRowIterator() {

        // The wrapped iterator is fetched once. Each hasNext and next on the returned iterator
        // checks for cancellation before delegating, so a stop can end a long read of sorted rows.
        final Iterator rowIterator = rowSorter.getRowIterator();
        return new Iterator() {

            @Override
            public boolean hasNext() {

                callableStageContext.checkCancelled();
                return rowIterator.hasNext();
            }

            @Override
            public Object next() {

                callableStageContext.checkCancelled();
                return rowIterator.next();
            }
        };
    }
    
    @Override
    public long getCount() {

        return rowSorter.getCount();
    }
}
