/*
 * Checks which first screen the launcher activity shows when APK expansion files are required.
 * With the main OBB file present it moves on to the licence fragment; without it, the expansion
 * fragment shows the downloader's state. setUp fixes the configuration and the storage, and each
 * test may create the OBB, then calls launch and inspects the fragment container. tearDown
 * destroys the activity that launch built, so every test has to call launch.
 */
package com.renratia.activity.tasks;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.renratia.R;
import com.renratia.TocaConfiguration;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.activity.RenraTiaMainActivity;
import com.renratia.licensing.RenraTiaDownloaderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<RenraTiaMainActivity> launcher;

    @Before
    public void setUp() {
        // These are static settings shared by the whole process, and tearDown resets only
        // USES_APK_EXPANSION, so the other values carry into later tests.
        TocaConfiguration.platform = TocaConfiguration.Platform.GooglePlay;
        TocaConfiguration.USES_APK_EXPANSION = true;
        TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY = "refused";
        TocaConfiguration.initialised = true;
        // Storage starts mounted and writable so createMainObb can make the file; one test turns
        // it read-only afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        launcher.destroy();
        TocaConfiguration.USES_APK_EXPANSION = false;
    }

    private Fragment launch() {
        // setup drives the activity to resumed with the skip-init extra set.
        launcher = Robolectric.buildActivity(RenraTiaMainActivity.class, new Intent(app, RenraTiaMainActivity.class)
                .putExtra(RenraTiaGameActivity.Companion.getARGS_SKIP_INIT(), true)).setup();
        // Idling runs the work the activity posted, so the container holds its fragment before it
        // is read.
        ShadowLooper.idleMainLooper();
        return launcher.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void createMainObb() throws Exception {
        // With a versionCode of 3, the path ends in
        // Android/obb/com.renratia/main.3.com.renratia.obb.
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.renratia/main." + version + ".com.renratia.obb");
        // Both calls must create something: mkdirs gives false if the folder already exists, and
        // createNewFile gives false if the file does.
        assertTrue(obb.getParentFile().mkdirs() && obb.createNewFile());
    }

    @Test
    public void presentMainObbLetsTheLauncherGoOnToTheLicence() throws Exception {
        createMainObb();
        assertTrue(launch() instanceof LicenseFragment);
        // With the file found, no service start is expected to be recorded.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void obbOnReadOnlyStorageThatTheDownloaderFindsAlsoGoesOnToTheLicence() throws Exception {
        createMainObb();
        // Storage turns read-only only after the file exists, and the licence screen is still
        // expected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(launch() instanceof LicenseFragment);
    }

    @Test
    public void missingMainObbShowsTheDownloadEndingUnlicensed() {
        // A real service instance is created and its binder registered for that component, so a
        // bind from the app to the downloader reaches this object.
        RenraTiaDownloaderService service = Robolectric.buildService(RenraTiaDownloaderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RenraTiaDownloaderService.class), service.onBind(null));
        Fragment fragment = launch();
        assertTrue(fragment instanceof ExpansionFragment);
        TextView text = fragment.getView().findViewById(R.id.downloadingTextView);
        assertEquals(app.getString(R.string.downloader_state_idle), text.getText().toString());
        // Robolectric only records service starts, so the recorded intent is handed to
        // onStartCommand by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RenraTiaDownloaderService.class.getName(), started.getComponent().getClassName());
        service.onStartCommand(started, 0, 1);
        // Idling delivers the service's state change to the text view; with the setUp
        // configuration, the expected final state is failed-unlicensed.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.downloader_state_failed_unlicensed), text.getText().toString());
        // The download ending unlicensed still leaves the same fragment in the container.
        assertSame(fragment, launcher.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }
}
