/*
 * Stand-in for the host platform's dataflow stage SDK: a compiled script that runs with named
 * bindings.
 */
package com.g1.dcg.stage.script;

public interface Script {

    void clearBindings();

    void bind(String name, Object value);

    /**
     * Runs the script with the current bindings and returns its result.
     */
    Object run() throws ScriptException;
}
