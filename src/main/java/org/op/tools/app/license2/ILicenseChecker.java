package org.op.tools.app.license2;

/**
 * Checks a licence key; implementations need a public no-arg constructor (app property lcc).
 */
public interface ILicenseChecker {
    /**
     * 0 means no valid licence.
     */
    int getLicenseLevel(String key);

    boolean needsLicenseKey();
}
