/*
 * Stand-in for the host platform's dataflow stage SDK: a failure while sorting rows.
 */
package com.g1.dcg.stage.sort;

public class SortException extends Exception {

    private static final long serialVersionUID = 1L;

    public SortException(String message, Throwable cause) {
        super(message, cause);
    }
}
