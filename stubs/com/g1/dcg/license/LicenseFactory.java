/*
 * Stand-in for the host platform's licence service: hands out the licence of a module. The
 * licences it gives refuse every check.
 */
package com.g1.dcg.license;

public final class LicenseFactory {

    public License newLicense(String module) throws LicenseException {
        return new License(module);
    }
}
