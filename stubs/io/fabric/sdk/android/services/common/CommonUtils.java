package io.fabric.sdk.android.services.common;

/**
 * Stand-in for the one call the app makes into Fabric's common utilities, which no registry serves.
 */
public class CommonUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
