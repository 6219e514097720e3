/*
 * Robolectric tests of the launcher's start-up tasks, driven the way a user would: granting
 * permissions before start, clicking dialog buttons, and feeding permission and activity results
 * straight into the activity. Progress is read from the onFragmentComplete log lines under the
 * RenraTiaMainActivity tag, so an empty list means no task has finished. start passes the
 * skip-init extra in the intent, and tests that set TocaConfiguration statics rely on whether init
 * then runs and overwrites them.
 */
package com.renratia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.renratia.R;
import com.renratia.TocaConfiguration;
import com.renratia.activity.tasks.LicenseFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * PackageManager's PERMISSION_DENIED value; the 0 passed further down is PERMISSION_GRANTED.
     */
    private static final int DENIED = -1;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void tearDown() {
        // Every controller started, including several from one test's loop, is destroyed here.
        for (ActivityController<?> c : started) c.destroy();
    }

    private RenraTiaMainActivity start(boolean skipInit, String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // ARGS_SKIP_INIT is a companion property, so Java reads it through its getter.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RenraTiaMainActivity.class)
                .putExtra(RenraTiaGameActivity.Companion.getARGS_SKIP_INIT(), skipInit);
        ActivityController<RenraTiaMainActivity> c = Robolectric.buildActivity(RenraTiaMainActivity.class, intent);
        started.add(c);
        c.setup();
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The info strings hold an [App Name] placeholder; the expected text swaps in app_name the
     * same way.
     */
    private static String withName(int id) {
        return str(id).replace("[App Name]", str(R.string.app_name));
    }

    /**
     * Asserts that the latest dialog is a new one, checks its message, clicks the given button and
     * drains the looper; button3, button1 and button2 are the neutral, positive and negative
     * buttons.
     */
    private static Dialog clickOnNewDialog(Dialog previous, String message, int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotSame(previous, d);
        assertEquals(message, text(d, android.R.id.message));
        d.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return d;
    }

    private static List<String> tasksDone() {
        List<String> done = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("RenraTiaMainActivity")) done.add(i.msg);
        return done;
    }

    @Test
    public void grantedPermissionsRunTheTasksInOrderAndStopAtTheRefusedLicence() {
        // With both storage permissions granted, the first two tasks finish and the licence check
        // shows its unlicensed dialog, so the game is never started.
        RenraTiaMainActivity a = start(false, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        assertEquals(Arrays.asList("onFragmentComplete(PermissionsComplete)", "onFragmentComplete(ExpansionComplete)"),
                tasksDone());
        assertEquals(str(R.string.unlicensed_message), text(ShadowDialog.getLatestDialog(), android.R.id.message));
        assertFalse(a.isFinishing());
    }

    @Test
    public void ungrantedPermissionIsAskedForAgainThenThroughSettingsUntilGranted() {
        // Only WRITE is granted, so READ_EXTERNAL_STORAGE is the one asked for, after a title
        // dialog and an info dialog.
        RenraTiaMainActivity a = start(false, WRITE_EXTERNAL_STORAGE);
        ShadowActivity sa = shadowOf(a);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.permissions_title), text(d, R.id.alertTitle));
        assertEquals(str(R.string.permissions_next), ((Button) d.findViewById(android.R.id.button3)).getText());
        d = clickOnNewDialog(null, withName(R.string.permissions_info_1), android.R.id.button3);
        ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE}, req.requestedPermissions);
        String[] read = req.requestedPermissions;

        // With a rationale to show, a denial asks again through the same info dialog and a new
        // request.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        a.onRequestPermissionsResult(req.requestCode, read, new int[]{DENIED});
        d = clickOnNewDialog(d, withName(R.string.permissions_info_1), android.R.id.button3);
        assertNotSame(req, sa.getLastRequestedPermission());

        // Without one, as after the user chose not to be asked again, the dialog offers the app's
        // details settings instead.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        a.onRequestPermissionsResult(req.requestCode, read, new int[]{DENIED});
        assertEquals(str(R.string.permissions_app_settings), ((Button) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.button3)).getText());
        d = clickOnNewDialog(d, withName(R.string.permissions_info_2), android.R.id.button3);
        ShadowActivity.IntentForResult settings = sa.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.renratia"), settings.intent.getData());

        // Coming back from settings without the permission shows the first info dialog again, and
        // no task has finished yet.
        a.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        clickOnNewDialog(d, withName(R.string.permissions_info_1), android.R.id.button3);
        assertTrue(tasksDone().isEmpty());
        // A grant finally completes the permissions task.
        a.onRequestPermissionsResult(req.requestCode, read, new int[]{0});
        ShadowLooper.idleMainLooper();
        assertEquals("onFragmentComplete(PermissionsComplete)", tasksDone().get(0));
    }

    @Test
    public void unlicensedDialogOpensTheStorePageOrQuits() {
        RenraTiaMainActivity a = start(false, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // The positive button opens the app's store page and leaves the launcher running.
        Dialog d = clickOnNewDialog(null, str(R.string.unlicensed_message), android.R.id.button1);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("http://market.android.com/details?id=com.renratia"), store.getData());
        assertFalse(a.isFinishing());

        LicenseFragment f = (LicenseFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The Kotlin property mLicenseCheckerCallback is reached through its getter; reporting an
        // application error brings up a new unlicensed dialog, whose negative button quits without
        // starting anything.
        f.getMLicenseCheckerCallback().applicationError(0);
        clickOnNewDialog(d, str(R.string.unlicensed_message), android.R.id.button2);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void skipInitInANewProcessStillReadsTheSettingsAndChecksTheLicence() {
        // Clearing initialised acts as a new process: despite the skip extra, the launcher reads
        // the settings from resources and again ends in the unlicensed dialog.
        TocaConfiguration.platform = TocaConfiguration.Platform.GooglePlay;
        TocaConfiguration.USES_APK_EXPANSION = false;
        TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY = "";
        TocaConfiguration.initialised = false;
        RenraTiaMainActivity a = start(true, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        assertEquals(str(R.string.unlicensed_title), text(ShadowDialog.getLatestDialog(), R.id.alertTitle));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void platformWithoutLicenceCheckStartsTheGame() {
        // With initialised set and the skip extra, init is skipped, so the statics set below reach
        // the tasks unchanged; both a Kindle build and a GooglePlay build with no licence key go
        // straight to the game.
        TocaConfiguration.initialised = true;
        TocaConfiguration.USES_APK_EXPANSION = false;
        Object[][] cases = {{TocaConfiguration.Platform.Kindle, "key"}, {TocaConfiguration.Platform.GooglePlay, ""}};
        for (Object[] c : cases) {
            TocaConfiguration.platform = (TocaConfiguration.Platform) c[0];
            TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY = (String) c[1];
            RenraTiaMainActivity a = start(true, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
            assertEquals(RenraTiaGameActivity.class.getName(),
                    shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertTrue(a.isFinishing());
        }
    }
}
