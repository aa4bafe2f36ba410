/*
 * Stand-in for the host platform's dataflow stage SDK: the errors found while reading a stage's
 * settings.
 */
package com.g1.dcg.stage;

import java.util.ArrayList;
import java.util.List;

public class ValidationResults {

    private final List<String> errors = new ArrayList<>();

    public void addError(String error) {
        errors.add(error);
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    @Override
    public String toString() {
        return errors.toString();
    }
}
