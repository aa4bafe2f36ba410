/*
 * Stand-in for the host platform's dataflow stage SDK: a script that cannot be compiled or that
 * fails while running.
 */
package com.g1.dcg.stage.script;

public class ScriptException extends Exception {

    private static final long serialVersionUID = 1L;

    public ScriptException(String message) {
        super(message);
    }

    public ScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
