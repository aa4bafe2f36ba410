/*
 * Stand-in for the host platform's dataflow stage SDK: the failure of a stage.
 */
package com.g1.dcg.stage;

public class StageException extends Exception {

    private static final long serialVersionUID = 1L;

    public StageException(String message) {
        super(message);
    }

    public StageException(String message, Throwable cause) {
        super(message, cause);
    }

    public StageException(Throwable cause) {
        super(cause);
    }
}
