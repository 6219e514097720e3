/*
 * Checks three licensing pieces on their own. WorldLicenseListener must answer per platform.
 * RenraTiaPolicy must grant access only after a licensed response, keep that for new instances
 * with the same device id and lose it on a refusal. loadInstance must give null instead of
 * throwing for a missing class or one of the wrong type.
 */
package com.renratia.licensing;

import android.app.Activity;
import android.content.Context;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Policy;
import com.renratia.TocaConfiguration;
import com.renratia.life.world.WorldLicenseListener;
import com.renratia.utils.LoadInstanceKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LicensingTest {

    @Test
    public void worldLicenseListenerAnswersPerPlatform() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        WorldLicenseListener listener = new WorldLicenseListener(c.get());
        final List<Boolean> answers = new ArrayList<>();
        // The same listener is asked once per platform, with the platform set just before each
        // check.
        for (TocaConfiguration.Platform p : Arrays.asList(TocaConfiguration.Platform.GooglePlay,
                TocaConfiguration.Platform.Kindle, TocaConfiguration.Platform.Ziosk)) {
            TocaConfiguration.platform = p;
            listener.checkLicense(licensed -> {
                answers.add(licensed);
                return Unit.INSTANCE;
            });
            // Idling runs the callback before the next platform is set, so the answers come in the
            // order GooglePlay, Kindle, Ziosk.
            ShadowLooper.idleMainLooper();
        }
        // Only Kindle is expected to answer licensed.
        assertEquals(Arrays.asList(false, true, false), answers);
        c.destroy();
    }

    private static RenraTiaPolicy policy(String deviceId) {
        Context context = RuntimeEnvironment.getApplication();
        // Only the device id differs between calls, so a new instance shows what is read back
        // under that id.
        return new RenraTiaPolicy(context, new AESObfuscator(new byte[20], context.getPackageName(), deviceId));
    }

    @Test
    public void policyAllowsOnlyAfterLicensedAndKeepsIt() {
        RenraTiaPolicy policy = policy("device");
        assertFalse(policy.allowAccess());
        policy.processServerResponse(Policy.LICENSED);
        assertTrue(policy.allowAccess());
        // A new instance for the same device sees the saved licensed answer; one for another id
        // does not.
        assertTrue(policy("device").allowAccess());
        assertFalse(policy("other device").allowAccess());
        // After a LICENSED answer, NOT_LICENSED and RETRY are each expected to revoke access, both
        // in this instance and in a newly made one.
        for (int refusal : new int[]{Policy.NOT_LICENSED, Policy.RETRY}) {
            policy.processServerResponse(Policy.LICENSED);
            policy.processServerResponse(refusal);
            assertFalse(policy.allowAccess());
            assertFalse(policy("device").allowAccess());
        }
    }

    @Test
    public void loadInstanceGivesNullForMissingOrOtherClass() {
        assertTrue(LoadInstanceKt.loadInstance("java.util.ArrayList", List.class) instanceof ArrayList);
        // Null both for a name that cannot be loaded and for a class that is not a
        // PartnerLicenseManager.
        assertNull(LoadInstanceKt.loadInstance("com.renratia.NoSuchManager", PartnerLicenseManager.class));
        assertNull(LoadInstanceKt.loadInstance("java.lang.Object", PartnerLicenseManager.class));
    }
}
