/*
 * Thin static wrappers over android.util.Log: callers pass their own tag, which goes straight
 * through at debug, warning or error level.
 */
package com.renratia;

import android.util.Log;

/**
 * The app's log: every class logs through these statics under its own tag.
 */
public class Logging {

    private static final String TAG = "RenraTia";

    /**
     * Checks the shared app tag, not any caller's tag, so it answers for the app as a whole.
     */
    public static boolean isDebuggingEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Same call as the three-argument logError.
     */
    public static void logErrorWithException(String tag, String message, Throwable throwable) {
        logError(tag, message, throwable);
    }
}
