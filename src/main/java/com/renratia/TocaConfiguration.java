package com.renratia;

import android.content.Context;

import com.renratia.utils.ResourceUtil;

/**
 * The build's configuration, read from the app's settings resources by init.
 */
public class TocaConfiguration {

    public enum Platform { GooglePlay, Kindle, Ziosk, Panasonic, Thales }

    public static Platform platform = Platform.GooglePlay;
    public static boolean USES_APK_EXPANSION = false;
    public static String GOOGLE_PLAY_LICENSE_KEY = "";
    /** True once init has read the settings in this process. */
    public static boolean initialised = false;

    public static void init(Context context) {
        platform = Platform.valueOf(ResourceUtil.getResourceString(context, ResourceUtil.platform));
        USES_APK_EXPANSION = ResourceUtil.getResourceBoolean(context, ResourceUtil.uses_apk_expansion);
        GOOGLE_PLAY_LICENSE_KEY = ResourceUtil.getResourceString(context, ResourceUtil.google_play_license_key);
        initialised = true;
    }
}
