/*
 * Stand-in for the host platform's dataflow stage SDK: the licence a stage checks and counts its
 * records against.
 */
package com.g1.dcg.stage;

public interface License {

    void check(String feature) throws LicenseException;

    void disable(String feature) throws LicenseException;

    boolean isValid(String feature);

    void increment(String feature) throws LicenseException;
}
