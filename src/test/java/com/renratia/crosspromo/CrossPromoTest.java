/*
 * Drives the game activity's cross-promo tiles by posting CrossPromoEvent on the default EventBus
 * from a separate thread, then checks tile position, alpha, started activities and the messages
 * recorded on UnityPlayer. Each test gets a freshly set-up activity and an emptied message list.
 * tearDown takes the activity through pause, stop and destroy.
 */
package com.renratia.crosspromo;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.renratia.TocaConfiguration;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events.CrossPromoAction;
import com.renratia.events.Events.CrossPromoEvent;
import com.renratia.view.Tile;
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
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Instrumenting Tile puts its System.currentTimeMillis() on Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renratia.view")
public class CrossPromoTest {
    private static final String URL = "https://example.org/app";
    private ActivityController<RenraTiaGameActivity> controller;
    private RenraTiaGameActivity activity;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TocaConfiguration.platform = TocaConfiguration.Platform.GooglePlay;
        // The list is static, so it is cleared here to keep the last test's exact-list assertion
        // to this test's clicks.
        UnityPlayer.messages.clear();
        controller = Robolectric.buildActivity(RenraTiaGameActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private ImageView tile(String name) {
        // Reads the activity's private Tile field of that name by reflection, so a renamed field
        // fails at run time.
        return ((Tile) ReflectionHelpers.getField(activity, name)).getTile();
    }

    /** Posts as Unity does, from its own thread. */
    private void post(Object... actionsAndValues) throws InterruptedException {
        // Arguments alternate action and value: (PROMO, true, ENABLE, false) gives {PROMO=true,
        // ENABLE=false}. An odd count throws ArrayIndexOutOfBoundsException, and a wrong type
        // throws ClassCastException.
        EnumMap<CrossPromoAction, Boolean> actions = new EnumMap<>(CrossPromoAction.class);
        for (int i = 0; i < actionsAndValues.length; i += 2) {
            actions.put((CrossPromoAction) actionsAndValues[i], (Boolean) actionsAndValues[i + 1]);
        }
        // join waits until the post has finished on that thread before the main looper is
        // advanced.
        Thread unity = new Thread(() -> EventBus.getDefault().post(new CrossPromoEvent(actions, URL)));
        unity.start();
        unity.join();
        // Two seconds of looper time run the main-thread work the event caused and let the tiles
        // settle.
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    @Test
    public void promoTileSlidesInAndOut() throws Exception {
        post(CrossPromoAction.PROMO, true);
        ImageView promo = tile("promo");
        View container = (View) promo.getParent();
        // Shown, the tile rests 16 dp from the top; at a density of 1.5 that is y = 24 px.
        assertEquals(16 * activity.getResources().getDisplayMetrics().density, promo.getY(), 0.01f);
        post(CrossPromoAction.PROMO, false);
        // Hidden, it sits at the container's bottom edge; the height check keeps a zero-height
        // container from passing this trivially.
        assertEquals(container.getHeight(), promo.getY(), 0.01f);
        assertTrue(container.getHeight() > 100);
    }

    @Test
    public void clicksActOnlyWhenEnabledAndOncePerSecond() throws Exception {
        post(CrossPromoAction.SETTINGS, true, CrossPromoAction.PROMO, true, CrossPromoAction.GROWNUPS, true,
                CrossPromoAction.ENABLE, false);
        for (String name : Arrays.asList("settings", "promo", "grownups")) {
            // With ENABLE false, each tile is at half alpha and clicking it neither starts an
            // activity nor messages Unity.
            assertEquals(0.5f, tile(name).getAlpha(), 0f);
            tile(name).performClick();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(UnityPlayer.messages.isEmpty());

        post(CrossPromoAction.ENABLE, true);
        assertEquals(1f, tile("promo").getAlpha(), 0f);
        // The first enabled click opens the URL with ACTION_VIEW.
        tile("promo").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(URL, intent.getDataString());
        // A second click at the same clock time is dropped; only after 1100 ms of looper time does
        // a third click start an activity again.
        tile("promo").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
        tile("promo").performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        // These are clicked right after the promo click and both still reach Unity, in click
        // order.
        tile("settings").performClick();
        tile("grownups").performClick();
        assertEquals(Arrays.asList("TocaGrowTool.OnSettingsTileClicked()", "TocaGrowTool.OnGrownupsTileClicked()"),
                UnityPlayer.messages);
    }
}
