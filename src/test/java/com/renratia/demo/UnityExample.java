/*
 * Plays the engine's side against one running game activity in a single test. It calls static
 * plug-in entry points, posts on the default EventBus the events the engine would post, advances
 * the main looper between steps, and prints what the app gives back. The steps run in a fixed
 * order on the same activity: device info, pause and resume events, cross-promo tiles, audio focus
 * loss, asset reads, Life account calls against a local server, a video over the game, a toast,
 * and finally the messages sent to UnityPlayer.
 */
package com.renratia.demo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events;
import com.renratia.life.world.APIKt;
import com.renratia.life.world.WorldNativeBridge;
import com.renratia.plugins.TBDeviceInfo;
import com.renratia.plugins.jarfilereader.CachedFileStreamNativeBridge;
import com.renratia.stubs.lifeserver.LifeServer;
import com.renratia.utils.FileManager;
import com.renratia.utils.ViewUtil;
import com.renratia.video.VideoPlayer;
import com.renratia.video.VideoPlayerProperties;
import com.renratia.view.TocaToast;
import com.unity3d.player.UnityPlayer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part against a running game screen: calls the plug-ins' statics and posts the events
 * that Unity would, and prints what comes back. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renratia.view") // the tiles' click clock then follows the looper's
public class UnityExample {

    /**
     * Advances the main looper's clock by the given time and runs everything that becomes due;
     * delayed app work in this test only runs through here.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static void print(String format, Object... args) {
        System.out.println(String.format(format, args));
    }

    @Test
    public void playUnitysPart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity game = Robolectric.buildActivity(RenraTiaGameActivity.class).setup().get();
        // Lets the activity's posted startup work run before the first plug-in call.
        idle(100);

        print("== Device info");
        print("locale %s, SDK %d, density %s, time zone %s (%s), version %s (%d)", TBDeviceInfo.getLocale(),
                TBDeviceInfo.getSDKLevel(), TBDeviceInfo.getScreenDensity(), TBDeviceInfo.getTimeZoneName(),
                TBDeviceInfo.getTimeZoneGMT(), TBDeviceInfo.getVersionName(), TBDeviceInfo.getVersionCode());

        print("== Events Unity posts");
        EventBus.getDefault().post(new Events.RemoveOverlayEvent());
        EventBus.getDefault().post(new Events.PauseUnityEvent());
        EventBus.getDefault().post(new Events.ResumeUnityEvent());
        idle(100);
        // Prints whatever was logged under the UnityPlayer tag so far; nothing is printed if there
        // was none.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            print("Unity player: %s", item.msg);
        }

        print("== Cross-promo tiles");
        Map<Events.CrossPromoAction, Boolean> actions = new HashMap<>();
        actions.put(Events.CrossPromoAction.SETTINGS, true);
        actions.put(Events.CrossPromoAction.PROMO, true);
        actions.put(Events.CrossPromoAction.GROWNUPS, false);
        EventBus.getDefault().post(new Events.CrossPromoEvent(actions, "https://example.com/promo"));
        // Two seconds let the tiles settle; a tile whose y is at or below the root's height is
        // then reported as out of sight.
        idle(2000);
        ViewGroup root = ViewUtil.getRootContainer(game);
        View settingsTile = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            // Tiles are recognised by the drawable resource their ImageView was created from; any
            // other child gets 0 and is skipped.
            int image = view instanceof ImageView ? shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() : 0;
            if (image == R.drawable.tile_settings || image == R.drawable.tile_promo || image == R.drawable.tile_grownups) {
                print("%s tile %s", game.getResources().getResourceEntryName(image),
                        view.getY() < root.getHeight() ? "on screen at y " + view.getY() : "out of sight");
                // If no settings tile is found, settingsTile stays null and the click below throws
                // NullPointerException.
                settingsTile = image == R.drawable.tile_settings ? view : settingsTile;
            }
        }
        settingsTile.performClick();
        print("the settings tile is tapped");

        print("== Audio focus lost");
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        // Reuses the listener from the last audio focus request the activity made and reports a
        // permanent loss to it; this throws if no request was made.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);

        print("== Game files");
        // The font read must return bytes, since length is taken on the result. For missing.txt
        // the returned value is printed as is, with null shown as the text null.
        byte[] font = CachedFileStreamNativeBridge.ReadFile("fonts/vag_rounded_bold.ttf");
        print("ReadFile(fonts/vag_rounded_bold.ttf): %d bytes; ReadFile(missing.txt): %s", font.length,
                CachedFileStreamNativeBridge.ReadFile("missing.txt"));
        // File.length gives 0 when the copy produced no file, so a failed copy shows 0 bytes.
        print("copyAssetToInternalStorage(fonts): %s -> %s", FileManager.copyAssetToInternalStorage("fonts"),
                new File(game.getFilesDir(), "fonts/vag_rounded_bold.ttf").length() + " bytes copied");

        print("== Life world (server stand-in on 127.0.0.1:8080)");
        // start binds port 8080, and stop runs in finally so the port is freed even when a call
        // throws.
        LifeServer server = LifeServer.start(8080);
        try {
            print("requestToken: %s", APIKt.requestToken(game, false));
            print("registerInCloud: %s", APIKt.registerInCloud(game, game.getPackageName(), true));
            // appStatus takes its package names as a JSON array held in a string.
            print("appStatus([\"%s\"]): %s", game.getPackageName(),
                    WorldNativeBridge.INSTANCE.appStatus("[\"" + game.getPackageName() + "\"]"));
        } finally {
            server.stop();
        }

        print("== Video over Unity");
        File video = new File(game.getFilesDir(), "intro.mp4");
        // An empty file is enough, because the media shadow is told this source lasts 3000 ms with
        // a preparation delay of 0 ms.
        new FileOutputStream(video).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(game, Uri.parse(video.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        VideoPlayer player = new VideoPlayer();
        player.setVideoPlayerListener(() -> print("listener: video finished"));
        player.init(game, new VideoPlayerProperties.Builder("intro.mp4").closeOnFinish(true).showCloseButton(true).build(), null);
        idle(100);
        TextureView surface = game.findViewById(R.id.video_texture_surface);
        // No real surface exists here, so the listener is told by hand that a 1280x720 texture is
        // available.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        idle(100);
        // The player's MediaPlayer is private and is read by reflection to ask whether it is
        // playing.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mMediaPlayer");
        print("playing: %s, close button shown: %s", mediaPlayer.isPlaying(),
                game.findViewById(R.id.video_texture_close).getVisibility() == View.VISIBLE);
        // 4000 ms is past the 3000 ms length, so the video completes; with closeOnFinish set, the
        // check is whether the surface view has left the hierarchy.
        idle(4000);
        print("after the end: video view gone %s", game.findViewById(R.id.video_texture_surface) == null);

        print("== Toast");
        TocaToast.getInstance().toastMessage(game, "Saved!", TocaToast.ToastIcon.OK, 0);
        idle(100);
        // The message view is looked up after 100 ms, then again 3000 ms later to see whether it
        // was removed.
        print("toast shows: %s", ((TextView) game.findViewById(R.id.toca_toast_message)).getText());
        idle(3000);
        print("after 2 s: toast gone %s", game.findViewById(R.id.toca_toast_message) == null);

        print("== What Unity was told");
        // Prints the recorded messages in list order.
        for (String message : UnityPlayer.messages) {
            print("UnitySendMessage %s", message);
        }
    }
}
