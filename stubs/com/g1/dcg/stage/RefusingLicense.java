/*
 * Stand-in for the host platform's licence server, as stages see it: the server cannot be had, so
 * this licence refuses every feature.
 */
package com.g1.dcg.stage;

public final class RefusingLicense implements License {

    @Override
    public void check(String feature) throws LicenseException {
        throw refused(feature);
    }

    @Override
    public void disable(String feature) throws LicenseException {
        throw refused(feature);
    }

    @Override
    public boolean isValid(String feature) {
        return false;
    }

    @Override
    public void increment(String feature) throws LicenseException {
        throw refused(feature);
    }

    private static LicenseException refused(String feature) {
        return new LicenseException("No licence for feature " + feature
                + ": the licence server is not available");
    }
}
