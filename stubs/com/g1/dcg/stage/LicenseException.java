/*
 * Stand-in for the host platform's dataflow stage SDK: thrown when the licence refuses a feature.
 */
package com.g1.dcg.stage;

public class LicenseException extends StageException {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
