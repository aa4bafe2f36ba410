/*
 * Buffers license changes made on the worker thread and replays them on the real license when the
 * stage context closes. Increments are counted per feature, disables are collected as a set, and
 * isValid goes straight to the real license. check is refused because execute already performs it
 * on the main thread.
 */
package com.g1.component.graph.stage;

import com.g1.dcg.stage.License;
import com.g1.dcg.stage.LicenseException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CallableLicense implements License {

    private final License license;
    /**
     * Created lazily; null means no feature was disabled, and reconcile then skips disables.
     */
    private Set<String> disabledFeatures = null;
    /**
     * Maps each feature to its number of buffered increments; null until the first increment.
     */
    private Map<String, Long> featureIncrements = null;

    public CallableLicense(License license) {

        this.license = license;
    }

    @Override
    public void check(String s) throws LicenseException {

        throw new IllegalStateException("Calls to check must be made by main stage thread.");
    }

    @Override
    public synchronized void disable(String s) throws LicenseException {

        if (disabledFeatures == null) {
            disabledFeatures = new HashSet();
        }
        disabledFeatures.add(s);
    }

    @Override
    public boolean isValid(final String s) {
        return license.isValid(s);
    }

    @Override
    public void increment(String s) throws LicenseException {

        if (featureIncrements == null) {
            featureIncrements = new HashMap<String, Long>();
        }
        // Example: three increment("A") calls leave A mapped to 3.
        Long count = featureIncrements.get(s);
        if (count == null) {
            featureIncrements.put(s, 1L);
        }
        else {
            featureIncrements.put(s, count + 1);
        }
    }

    /**
     * Replays increments first, then disables. If an increment for one feature fails, that
     * feature's remaining increments are skipped, but other features are still replayed. All
     * failures are collected and thrown together at the end.
     */
    void reconcile() throws LicenseException {

        LicenseException exception = null;
        if (featureIncrements != null) {
            for (Map.Entry<String, Long> featureEntry : featureIncrements.entrySet()) {
                String feature = featureEntry.getKey();
                Long increments = featureEntry.getValue();
                try {
                    // With A mapped to 3, this calls license.increment("A") three times.
                    for (long i = 0; i < increments; i++) {
                        license.increment(feature);
                    }
                }
                catch (LicenseException e) {
                    exception = addException(exception, e);
                }
            }
        }
        if (disabledFeatures != null) {
            for (String feature : disabledFeatures) {
                try {
                    license.disable(feature);
                }
                catch (LicenseException e) {
                    exception = addException(exception, e);
                }
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * The first failure becomes the exception that is thrown; later ones are attached to it as
     * suppressed exceptions.
     */
    private static LicenseException addException(LicenseException exception, LicenseException e) {
        if (exception == null) {
            exception = e;
        }
        else {
            exception.addSuppressed(e);
        }
        return exception;
    }
}
