/*
 * Stand-in for the SQL builder's output (com.truemesh.squiggle.output.Output): collects the text
 * of a statement as its parts write themselves.
 */
package com.truemesh.squiggle.output;

public class Output {

    private final StringBuilder text = new StringBuilder();

    public void print(String part) {
        text.append(part);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
