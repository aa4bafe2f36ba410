/*
 * Stand-in for the host platform's dataflow stage SDK: collects rows, sorts them by its columns
 * and hands them back in order.
 */
package com.g1.dcg.stage.sort;

import com.g1.dcg.stage.DataMap;

import java.util.Iterator;
import java.util.Map;

public interface RowSorter {

    void add(DataMap dataMap) throws SortException;

    void add(Map map) throws SortException;

    void sort() throws SortException;

    /**
     * The rows (DataMaps), in sorted order once sort has run.
     */
    Iterator getRowIterator();

    /**
     * The number of rows added.
     */
    long getCount();
}
