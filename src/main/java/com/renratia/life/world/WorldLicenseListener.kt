/*
 * Decides whether the app may run and reports the answer through a Boolean callback. On Google
 * Play it builds a license checker on first use, tied to the package name and the device's
 * ANDROID_ID, and starts an access check whose answers arrive in a private listener. Kindle builds
 * pass straight through as true, and every other platform as false. The listener maps policy
 * reasons to true or false and re-runs the same check on RETRY.
 */
package com.renratia.life.world

import android.app.Activity
import android.provider.Settings
import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.Policy
import com.renratia.TocaConfiguration
import com.renratia.licensing.RenraTiaPolicy

class WorldLicenseListener(val context: Activity) {

    companion object {
        private val TAG = WorldLicenseListener::class.java.simpleName
        // Salt for the obfuscator that protects the cached license response
        val SALT = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    }

    /**
     * Built on the first Google Play check only, so other platforms never read the device ID or
     * the license key; later checks on this instance reuse the same checker.
     */
    private val licenseChecker by lazy {
        com.renratia.Logging.log(TAG, "LicenseChecker lazy called");
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val obfuscator = AESObfuscator(SALT, context.packageName, deviceId)
        // The application context is passed so the checker does not hold the Activity itself.
        val licenseChecker = LicenseChecker(context.applicationContext, RenraTiaPolicy(context, obfuscator), TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY)
        licenseChecker
    }

    fun checkLicense(onFinished: (Boolean) -> Unit) {
        com.renratia.Logging.log(TAG, "checkLicense()");
        when (TocaConfiguration.platform) {
            TocaConfiguration.Platform.GooglePlay -> {
                // A fresh listener per call starts its retry count at zero.
                licenseChecker.checkAccess(LicenseCheckerListener(licenseChecker, onFinished))
            }
            TocaConfiguration.Platform.Kindle -> {
                onFinished(true)
            }
            else -> {
                onFinished(false)
            }
        }
    }

    /**
     * retryCount is shared by allow and dontAllow, since both re-run the check with this same
     * instance.
     */
    private class LicenseCheckerListener(val licenseChecker: LicenseChecker, val callback: (Boolean) -> Unit, var policyResponse: Int = 0, var retryCount: Int = 0) : LicenseCheckerCallback {

        override fun allow(reason: Int) {
            com.renratia.Logging.log(TAG, "LicenseCheckerListener.allow($reason)");
            when (reason) {
                Policy.LICENSED -> {
                    callback(true)
                }
                Policy.NOT_LICENSED -> {
                    callback(false)
                }
                Policy.RETRY -> {
                    retryCount++
                    if (retryCount > 3) {
                        callback(false)
                    } else {
                        licenseChecker.checkAccess(this)
                    }
                }
            }
        }

        override fun dontAllow(reason: Int) {
            com.renratia.Logging.log(TAG, "LicenseCheckerListener.dontAllow($reason)");
            policyResponse = reason

            // Handled like allow, so a LICENSED reason arriving here still reports true.
            when (policyResponse) {
                Policy.LICENSED -> {
                    callback(true)
                }
                Policy.NOT_LICENSED -> {
                    callback(false)
                }
                Policy.RETRY -> {
                    retryCount++
                    if (retryCount > 3) {
                        callback(false)
                    } else {
                        licenseChecker.checkAccess(this)
                    }
                }
            }
        }

        override fun applicationError(errorCode: Int) {
            com.renratia.Logging.log(TAG, "LicenseCheckerListener.applicationError($errorCode)");
            callback(false)
        }
    }
}
