/*
 * Stand-in for the host platform's dataflow stage SDK: the port a stage writes its records to.
 */
package com.g1.dcg.stage;

public interface OutputPort {

    void write(DataMap dataMap);

    /**
     * Whether a following stage reads this port.
     */
    boolean isConnected();
}
