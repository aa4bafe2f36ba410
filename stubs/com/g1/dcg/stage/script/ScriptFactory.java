/*
 * Stand-in for the host platform's dataflow stage SDK: compiles script text into a Script.
 */
package com.g1.dcg.stage.script;

public interface ScriptFactory {

    /**
     * @param classLoader the class loader the script's classes are loaded from; null for the
     *                    factory's own
     */
    Script newScript(String scriptText, ClassLoader classLoader) throws ScriptException;
}
