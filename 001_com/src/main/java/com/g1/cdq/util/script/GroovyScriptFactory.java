package com.g1.cdq.util.script;

import com.g1.dcg.stage.script.Script;
import com.g1.dcg.stage.script.ScriptException;
import com.g1.dcg.stage.script.ScriptFactory;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

/**
 * Compiles script text as Groovy. Each script is compiled once, when it is made, and runs with
 * the values bound to it since its bindings were last cleared.
 */
public class GroovyScriptFactory implements ScriptFactory {

    @Override
    public Script newScript(String scriptText, ClassLoader classLoader) throws ScriptException {
        // Without a class loader, this class's own loader resolves the script's classes.
        ClassLoader loader = classLoader != null ? classLoader : GroovyScriptFactory.class.getClassLoader();
        try {
            // Parsing compiles the script text once; run() reuses that result.
            return new GroovyScript(new GroovyShell(loader).parse(scriptText));
        } catch (RuntimeException e) {
            // Groovy reports syntax errors as CompilationFailedException, a RuntimeException.
            throw new ScriptException("Unable to compile script: " + e.getMessage(), e);
        }
    }

    private static class GroovyScript implements Script {
        private final groovy.lang.Script script;

        GroovyScript(groovy.lang.Script script) {
            this.script = script;
            // Replaces the binding the shell gave the script, so each script starts with an empty
            // binding of its own.
            clearBindings();
        }

        @Override
        public void clearBindings() {
            script.setBinding(new Binding());
        }

        @Override
        public void bind(String name, Object value) {
            // Binding a name again replaces its value; clearBindings drops every value at once.
            script.getBinding().setVariable(name, value);
        }

        @Override
        public Object run() throws ScriptException {
            try {
                return script.run();
            } catch (Exception e) {
                // Checked and runtime exceptions from the script are wrapped; Errors pass through.
                throw new ScriptException("Exception running script: " + e.getMessage(), e);
            }
        }
    }
}
