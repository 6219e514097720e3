/*
 * Stand-in for the Play licensing client's LicenseChecker: not served by any registry. Its licence
 * server is a stand-in that always refuses: every check hands the policy NOT_LICENSED, then tells
 * the callback what the policy decides, later on the main looper as a real check completes later.
 * No network; the public key is not used.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker {
    private static final String TAG = "LicenseChecker";
    private final Policy mPolicy;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mPolicy = policy;
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Stand-in licence server answers NOT_LICENSED");
                mPolicy.processServerResponse(Policy.NOT_LICENSED);
                if (mPolicy.allowAccess()) {
                    callback.allow(Policy.LICENSED);
                } else {
                    callback.dontAllow(Policy.NOT_LICENSED);
                }
            }
        });
    }

    /** Drops answers not yet delivered, as a real checker stops when destroyed. */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
