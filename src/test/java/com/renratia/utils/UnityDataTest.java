/*
 * Checks three helpers against the test application: ResourceUtil parses the bundled Unity version
 * and picks the player-prefs name from it, TBDeviceInfo reports the package version code, and
 * AdjustProperties serializes to JSON.
 */
package com.renratia.utils;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;

import com.renratia.plugins.TBDeviceInfo;
import com.renratia.tracking.AdjustProperties;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UnityDataTest {

    /**
     * Builds an Activity on the test application whose resources are either the real ones (null)
     * or a copy whose getString answers unityVersion for every id, so getSharedPreferenceName sees
     * exactly that version.
     */
    private static String prefsName(final String unityVersion) {
        final Application app = RuntimeEnvironment.getApplication();
        final Resources res = app.getResources();
        return ResourceUtil.getSharedPreferenceName(new Activity() {
            { attachBaseContext(app); }

            @Override
            public Resources getResources() {
                return unityVersion == null ? res : new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return unityVersion;
                    }
                };
            }
        });
    }

    @Test
    public void unityVersionChoosesThePlayerPrefsName() {
        ResourceUtil.UnityVersion shipped = ResourceUtil.getUnityVersion(RuntimeEnvironment.getApplication());
        // The shipped version comes back split into a version string, suffix letters and a suffix
        // number.
        assertEquals("2017.4.1 f 1", shipped.getVersionString() + " " + shipped.getSuffix() + " " + shipped.getSuffixVersion());
        // Null keeps the real resources, so the shipped 2017.4.1 version applies and gives the v2
        // name.
        assertEquals("com.renratia.v2.playerprefs", prefsName(null));
        // 5.2.4f1 gives the plain name while 5.3.0p2 and 2017.1 give the v2 name, so the switch
        // lies between 5.2.4 and 5.3.0; 5.x cannot be read as a number and also falls back to the
        // plain name.
        assertEquals("com.renratia", prefsName("5.2.4f1"));
        assertEquals("com.renratia.v2.playerprefs", prefsName("5.3.0p2"));
        assertEquals("com.renratia.v2.playerprefs", prefsName("2017.1"));
        assertEquals("com.renratia", prefsName("5.x"));
    }

    @Test
    public void deviceInfoGivesThePackageVersionCode() {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        // getVersionCode reads the activity set just above, and 1 is the version code of the
        // package under test.
        assertEquals(1, TBDeviceInfo.getVersionCode());
    }

    @Test
    public void adjustPropertiesWriteTheFourFields() throws Exception {
        JSONObject json = new JSONObject(new AdjustProperties.Builder().adgroup("a").campaign("c")
                .network("n").osName("android").build().toJSON());
        // Five setters but four keys: osName writes no key, and Creative is present although never
        // set, as an empty string, which gives the double space in "a c  n".
        assertEquals(4, json.length());
        assertEquals("a c  n", json.getString("Adgroup") + " " + json.getString("Campaign") + " "
                + json.getString("Creative") + " " + json.getString("Network"));
    }
}
