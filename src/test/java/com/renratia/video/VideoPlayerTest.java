/*
 * Drives VideoPlayer inside RenraTiaGameActivity with Robolectric's ShadowMediaPlayer, where every
 * source lasts 10000 ms. Each test captures the MediaPlayer the player creates and fires the
 * surface-ready callback by hand. The tests then check the video's layout, its position across
 * activity pauses and surface changes, each way a video closes, and the order of UnityPlayer pause
 * and resume calls, read back from log lines. The finished counter counts listener calls, one for
 * each video that closes, whether it played or failed. The last test checks that
 * VideoPlayerProperties survive a Parcel round trip.
 */
package com.renratia.video;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.renratia.R;
import com.renratia.TocaConfiguration;
import com.renratia.activity.RenraTiaGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private ActivityController<RenraTiaGameActivity> controller;
    private RenraTiaGameActivity activity;
    private MediaPlayer player;
    /**
     * Incremented by every VideoPlayer listener call; never reset within a test, so the checks use
     * running totals.
     */
    private int finished;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TocaConfiguration.platform = TocaConfiguration.Platform.GooglePlay;
        controller = Robolectric.buildActivity(RenraTiaGameActivity.class).setup();
        activity = controller.get();
        // MediaInfo(10000, 0): every source reports a 10 s duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Each new MediaPlayer replaces the last, so player is always the one behind the latest
        // play().
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        // Logs from the activity's setup are dropped, so unity() sees only calls made during the
        // test body.
        ShadowLog.reset();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Messages logged under the UnityPlayer tag, oldest first, such as pause() and resume().
     */
    private List<String> unity() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Robolectric never creates a surface on its own, so onSurfaceTextureAvailable is called here
     * with a 100x100 size right after init.
     */
    private VideoPlayer play(VideoPlayerProperties.Builder props) {
        VideoPlayer video = new VideoPlayer();
        video.setVideoPlayerListener(() -> finished++);
        video.init(activity, props.build(), null);
        TextureView surface = activity.findViewById(R.id.video_texture_surface);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        return video;
    }

    @Test
    public void storedVideoPlaysOverPausedUnityFillsTheScreenKeepsItsPlaceAndCloses() throws Exception {
        File movie = new File(activity.getFilesDir(), "intro.mp4");
        Files.write(movie.toPath(), new byte[]{1});
        VideoPlayer video = play(new VideoPlayerProperties.Builder("intro.mp4").showCloseButton(true).aspectFit(2));
        // Opening a video pauses Unity exactly once.
        assertEquals("[pause()]", unity().toString());
        // A bare file name is resolved to a file in filesDir.
        assertEquals(movie.getPath(), shadowOf(player).getSourceUri().toString());
        // The 64x47 video size is written straight into the shadow's fields before preparation
        // finishes.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 64);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 47);
        shadowOf(player).invokePreparedListener();
        assertTrue(player.isPlaying());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.findViewById(R.id.video_texture_surface).getLayoutParams();
        // With aspectFit(2) on a 320x470 screen, the 64x47 video is scaled by 470/47 = 10 to
        // 640x470 to fill the height, and centering gives leftMargin (320 - 640) / 2 = -160.
        assertEquals("640x470 -160 0", lp.width + "x" + lp.height + " " + lp.leftMargin + " " + lp.topMargin);

        shadowOf(getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        int position = player.getCurrentPosition();
        // Three seconds of looper time move the fake clock past 2000 ms.
        assertTrue(position > 2000);
        controller.pause();
        assertFalse(player.isPlaying());
        // Position is forced to 0 while paused, so an equal position after resume proves the
        // player seeks back to where it stopped.
        shadowOf(player).setCurrentPosition(0);
        controller.resume();
        shadowOf(getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(position, player.getCurrentPosition());
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        player.pause();
        int later = player.getCurrentPosition();
        TextureView surface = activity.findViewById(R.id.video_texture_surface);
        // A change of surface size must not move playback.
        surface.getSurfaceTextureListener().onSurfaceTextureSizeChanged(new SurfaceTexture(0), 100, 200);
        shadowOf(getMainLooper()).idle();
        assertEquals(later, player.getCurrentPosition());

        video.toggleCurtain(false, 300);
        activity.findViewById(R.id.video_texture_close).performClick();
        shadowOf(getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertNull(activity.findViewById(R.id.video_texture_container));
        assertEquals(1, finished);
        // Three entries: pause() on open, pause() from the activity pause, and resume() only at
        // close; the activity resume while the video showed did not resume Unity.
        assertEquals("[pause(), pause(), resume()]", unity().toString());
    }

    @Test
    public void expansionVideoIsCopiedOutAndAMissingBrokenOrUnreadableOneClosesAtOnce() throws Exception {
        // A main obb for com.renratia is built with broken.mp4 (about 20000 lines) stored first
        // and promo.mp4 (three bytes) after it.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.renratia/main."
                + activity.getPackageManager().getPackageInfo("com.renratia", 0).versionCode + ".com.renratia.obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("assets/broken.mp4"));
            for (int i = 0; i < 20000; i++) {
                zip.write(("frame " + i + "\n").getBytes("UTF-8"));
            }
            zip.putNextEntry(new ZipEntry("assets/promo.mp4"));
            zip.write(new byte[]{7, 8, 9});
        }
        try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
            // Zeros written at offset 3000 land inside broken.mp4's stored data, so its copy fails
            // while promo.mp4 stays readable.
            file.seek(3000);
            file.write(new byte[64]);
        }
        play(new VideoPlayerProperties.Builder("promo.mp4").showCloseButton(true).aspectFit(1));
        File copy = new File(activity.getFilesDir(), "promo.mp4");
        // An expansion video is copied into filesDir, and the player plays the copy.
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getPath(), shadowOf(player).getSourceUri().toString());
        shadowOf(player).invokePreparedListener();
        assertTrue(player.isPlaying());
        activity.findViewById(R.id.video_texture_close).performClick();

        play(new VideoPlayerProperties.Builder("absent.mp4"));
        // A missing video closes at once, with no container left and a listener call (promo close
        // plus this one make 2).
        assertNull(activity.findViewById(R.id.video_texture_container));
        assertEquals(2, finished);
        play(new VideoPlayerProperties.Builder("broken.mp4"));
        // A failed copy leaves no partial file behind.
        assertFalse(new File(activity.getFilesDir(), "broken.mp4").exists());
        File unreadable = new File(activity.getFilesDir(), "unreadable.mp4");
        Files.write(unreadable.toPath(), new byte[]{1});
        // Makes setDataSource throw for this path, so a file that exists but cannot be opened is
        // covered.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse(unreadable.getPath())),
                new IllegalArgumentException("cannot decode"));
        play(new VideoPlayerProperties.Builder("unreadable.mp4"));
        assertNull(activity.findViewById(R.id.video_texture_container));
        // Four calls: promo, absent, broken and unreadable.
        assertEquals(4, finished);
        // Each of the four videos paused Unity once on open and resumed it once on close.
        assertEquals("[pause(), resume(), pause(), resume(), pause(), resume(), pause(), resume()]", unity().toString());
    }

    @Test
    public void controllerShowsOnATapAndTheVideoClosesOnFinish() throws Exception {
        Files.write(new File(activity.getFilesDir(), "intro.mp4").toPath(), new byte[]{1});
        VideoPlayer video = play(new VideoPlayerProperties.Builder("intro.mp4").showUi(true).closeOnFinish(true));
        shadowOf(player).invokePreparedListener();
        // The controller is read from the private field mMediaController, since the player exposes
        // no getter.
        MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
        assertFalse(controller.isShowing());
        activity.findViewById(R.id.video_texture_touchreceiver)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(controller.isShowing());

        // Eleven seconds pass the 10000 ms duration, so closeOnFinish closes the video with no
        // tap.
        shadowOf(getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        assertNull(activity.findViewById(R.id.video_texture_container));
        assertEquals(1, finished);
        assertEquals("[pause(), resume()]", unity().toString());
    }

    @Test
    public void propertiesSurviveAParcel() {
        VideoPlayerProperties props = new VideoPlayerProperties.Builder("a.mp4").startPos(12).red(0.1f).green(0.2f)
                .blue(0.3f).alpha(0.4f).aspectFit(3).isAbsolutePath(true).showCloseButton(true).closeOnClick(true)
                .showUi(true).closeOnFinish(true).removeIntroOverview(true).build();
        Parcel parcel = Parcel.obtain();
        props.writeToParcel(parcel, 0);
        // The write leaves the position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        assertEquals(props.toString(), VideoPlayerProperties.CREATOR.createFromParcel(parcel).toString());
        // An out-of-range aspectFit value such as 7 falls back to ASPECT_FIT.
        assertEquals(VideoPlayerProperties.AspectRatio.ASPECT_FIT, new VideoPlayerProperties.Builder("b").aspectFit(7).build().aspectRatio);
    }
}
