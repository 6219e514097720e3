/*
 * Stand-in for the Play licensing client's LicenseCheckerCallback: not served by any registry.
 * Told the outcome of LicenseChecker.checkAccess.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
