/*
 * Stand-in for the host platform's licence service: the licence of one module. The licence
 * server cannot be had here, so every check is refused.
 */
package com.g1.dcg.license;

public final class License {

    private final String module;

    License(String module) {
        this.module = module;
    }

    /**
     * Always refuses: no licence server answers for the feature.
     */
    public void check(String feature) throws LicenseException {
        throw new LicenseException("No licence for feature " + feature + " of module " + module
                + ": the licence server is not available");
    }

    public void close() {
    }
}
