/*
 * Robolectric tests of RenraTiaGameActivity that check what reaches Unity: player calls are read
 * back as log lines under the UnityPlayer tag, sent messages from UnityPlayer.messages. start
 * grants the chosen permissions, builds and sets up the activity and drains the main looper; post
 * does the same after an EventBus post so subscribers have run; unity returns the calls logged so
 * far and clears the log, so each reading sees only new calls. setUp puts the shared statics back
 * to GooglePlay and empty logs, since a test may change them.
 */
package com.renratia.activity;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import com.renratia.TocaConfiguration;
import com.renratia.broadcast.ZioskResetReceiver;
import com.renratia.events.Events;
import com.unity3d.player.UnityPlayer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Granting all four lets the game stay open; the first three alone leave out
     * WRITE_EXTERNAL_STORAGE, which sends it back to the launcher.
     */
    private static final String[] ALL = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ActivityController<RenraTiaGameActivity> controller;

    @Before
    public void setUp() {
        TocaConfiguration.platform = TocaConfiguration.Platform.GooglePlay;
        UnityPlayer.messages.clear();
        ShadowLog.reset();
    }

    @After
    public void tearDown() {
        // Every test must call start, since controller is set only there.
        controller.pause().stop().destroy();
    }

    private RenraTiaGameActivity start(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        controller = Robolectric.buildActivity(RenraTiaGameActivity.class).setup();
        // Draining the looper lets work posted during set-up, such as a redirect to the launcher,
        // run before the test looks.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static List<String> unity() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            calls.add(item.msg);
        }
        // The reset clears every tag, not only UnityPlayer, so a test that checks another tag must
        // read it before calling unity.
        ShadowLog.reset();
        return calls;
    }

    private static void post(Object event) {
        EventBus.getDefault().post(event);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lifecycleReachesUnityAndPauseUnityEventHoldsItPaused() {
        assertNull(shadowOf(start(ALL)).getNextStartedActivity());
        assertTrue(unity().contains("resume()"));
        controller.pause();
        assertTrue(ShadowLog.getLogsForTag("AnalyticsSessionTracker").stream().anyMatch(l -> l.msg.startsWith("Session ended")));
        assertTrue(unity().contains("pause()"));
        // While the pause event holds, resuming the activity must not resume the player; only
        // ResumeUnityEvent does.
        post(new Events.PauseUnityEvent());
        controller.resume();
        assertFalse(unity().contains("resume()"));
        post(new Events.ResumeUnityEvent());
        assertTrue(unity().contains("resume()"));
    }

    @Test
    public void removeOverlayEventTakesTheWhiteOverlayAway() {
        RenraTiaGameActivity activity = start(ALL);
        // Kotlin keeps a lazy property in a field named overlay$delegate; getValue returns the
        // view the activity holds.
        View overlay = ((Lazy<View>) ReflectionHelpers.getField(activity, "overlay$delegate")).getValue();
        assertNotNull(overlay.getParent());
        post(new Events.RemoveOverlayEvent());
        assertNull(overlay.getParent());
    }

    @Test
    public void audioFocusLossIsToldToUnity() {
        RenraTiaGameActivity activity = start(ALL);
        AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
        // Calls the registered focus listener directly, as the system would on a permanent loss,
        // and checks the message Unity gets.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("TocaGrowTool.OnAudioFocusChange(AUDIOFOCUS_LOSS)", UnityPlayer.messages.get(0));
    }

    @Test
    public void revokedPermissionGoesBackToTheLauncher() {
        // Without WRITE_EXTERNAL_STORAGE the game sends the user back to the launcher, with
        // ARGS_SKIP_INIT set so the launcher does not read the settings again.
        RenraTiaGameActivity activity = start(ALL[0], ALL[1], ALL[2]);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RenraTiaMainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(RenraTiaGameActivity.Companion.getARGS_SKIP_INIT(), false));
    }

    @Test
    public void backKeyGoesToTheListenerThatConsumesIt() {
        RenraTiaGameActivity activity = start(ALL);
        final boolean[] consume = {true};
        activity.setBackButtonListener(() -> consume[0]);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Clears log lines from start-up so only key handling is seen.
        unity();
        // While the listener returns true the key stops there; once it returns false, Unity gets
        // onKeyUp with keycode 4, KEYCODE_BACK.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, up));
        assertFalse(unity().contains("onKeyUp(4)"));
        consume[0] = false;
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, up);
        assertTrue(unity().contains("onKeyUp(4)"));
    }

    @Test
    public void onlySupportedOrientationsReachUnity() {
        RenraTiaGameActivity activity = start(ALL);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        unity();
        // Orientation 2 is landscape and 1 portrait; here landscape reaches Unity as
        // configurationChanged and portrait does not.
        activity.onConfigurationChanged(config);
        assertTrue(unity().contains("configurationChanged(orientation 2)"));
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(config);
        assertFalse(unity().contains("configurationChanged(orientation 1)"));
    }

    @Test
    public void zioskResetRestartsAtTheLauncher() {
        // Set before start so the activity is created as a Ziosk build.
        TocaConfiguration.platform = TocaConfiguration.Platform.Ziosk;
        start(ALL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ZioskResetReceiver.ACTION_RESET));
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RenraTiaMainActivity.class.getName(), intent.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking checks that both flags are set while ignoring any others the intent carries.
        assertEquals(flags, intent.getFlags() & flags);
    }
}
