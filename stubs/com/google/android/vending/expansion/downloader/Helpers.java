// Stand-in for the APK expansion downloader library's Helpers: not served by any registry.
// Only the expansion file name and the text of a download state (strings named "downloader_state_*"
// in the app's resources, see res/values/downloader_strings.xml).
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {
    // Indexed by the IDownloaderClient.STATE_ values; index 0 is for any state not known.
    private static final String[] STATE_NAMES = {
            "unknown", "idle", "fetching_url", "connecting", "downloading", "completed",
            "paused_by_request", "paused_wifi_disabled_need_cellular_permission",
            "paused_need_cellular_permission", "paused_roaming", "paused_sdcard_unavailable",
            "failed_unlicensed", "failed_fetching_url", "failed_canceled", "failed"
    };

    /** For example main.42.com.example.app.obb, or patch.42.com.example.app.obb. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static int getDownloaderStringResourceIDFromState(Context c, int state) {
        String name = STATE_NAMES[state > 0 && state < STATE_NAMES.length ? state : 0];
        return c.getResources().getIdentifier("downloader_state_" + name, "string", c.getPackageName());
    }
}
