/*
 * Stand-in for the host platform's dataflow stage SDK: settings of a stage whose output the host
 * limits to a number of rows.
 */
package com.g1.dcg.stage;

public interface MaxRows {

    void setMaxRows(int maxRows);
}
