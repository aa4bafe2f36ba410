/*
 * Stand-in for the host platform's dataflow stage SDK: the port a stage reads its records from.
 */
package com.g1.dcg.stage;

public interface InputPort {

    /**
     * The next record, or null once every record has been read.
     */
    DataMap read();
}
