/*
 * Stand-in for the host platform's licence service: thrown when the licence server refuses a
 * module or feature.
 */
package com.g1.dcg.license;

public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
