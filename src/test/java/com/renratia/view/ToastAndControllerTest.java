/*
 * Exercises two views with main-looper time. TocaToast adds a message overlay to the activity,
 * reuses it when a new message arrives while it still shows, and removes it after fading out.
 * TBMediaController drives a VideoView from its seek bar, seeking only once the video length is
 * known and pausing playback while the bar is dragged.
 */
package com.renratia.view;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.renratia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToastAndControllerTest {

    /**
     * Advances the main looper's clock, which runs posted work and animation steps that fall due.
     */
    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void toastShowsItsIconUpdatesAndFadesOut() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(new View(activity));
        TocaToast.getInstance().toastMessage(activity, "Saved", TocaToast.ToastIcon.OK, 0);
        idle(1000);
        TextView text = activity.findViewById(R.id.toca_toast_message);
        ImageView icon = activity.findViewById(R.id.toca_toast_icon);
        assertEquals("Saved", text.getText().toString());
        // Checks which drawable resource the icon was built from.
        assertEquals(R.drawable.toast_ok, shadowOf(icon.getDrawable()).getCreatedFromResId());
        TocaToast.getInstance().toastMessage(activity, "Again", TocaToast.ToastIcon.FAIL, 0);
        idle(1500);
        // The second message reuses the same TextView and swaps text and icon instead of adding a
        // second overlay.
        assertSame(text, activity.findViewById(R.id.toca_toast_message));
        assertEquals("Again", text.getText().toString());
        assertEquals(R.drawable.toast_fail, shadowOf(icon.getDrawable()).getCreatedFromResId());
        idle(1000);
        // Gone 3500 ms after the first message and 2500 ms after the second, so the display time
        // restarts with each message.
        assertNull(activity.findViewById(R.id.toca_toast_message));

        TocaToast.getInstance().toastMessage(activity, "Plain", TocaToast.ToastIcon.NONE, 0);
        idle(1000);
        // The NONE icon hides the icon view with GONE, not INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.toca_toast_icon).getVisibility());
        idle(2500);
        assertNull(activity.findViewById(R.id.toca_toast_message));
    }

    @Test
    public void aMessageDuringTheFadeOutStaysUntilItsOwnFadeOut() {
        // With the Choreographer paused, animation frames run only as the clock advances, so the
        // alpha can be watched in 10 ms steps.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(new View(activity));
        TocaToast.getInstance().toastMessage(activity, "First", TocaToast.ToastIcon.OK, 0);
        View first = (View) activity.findViewById(R.id.toca_toast_message).getParent();
        // Waits until the fade-in is complete.
        do {
            idle(10);
        } while (first.getAlpha() < 1f);
        // Then waits until alpha drops below 1, which means the fade-out has begun.
        do {
            idle(10);
        } while (first.getAlpha() == 1f);
        // A message that arrives mid fade-out must be shown again and last its own full time
        // before fading.
        TocaToast.getInstance().toastMessage(activity, "Second", TocaToast.ToastIcon.OK, 0);
        idle(500);
        TextView text = activity.findViewById(R.id.toca_toast_message);
        assertEquals("Second", text.getText().toString());
        idle(2500);
        assertNull(activity.findViewById(R.id.toca_toast_message));
    }

    @Test
    public void seekBarSeeksOnlyOnceTheLengthIsKnownAndPlaysOnAfterADrag() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout parent = new FrameLayout(activity);
        VideoView video = new VideoView(activity);
        TBMediaController controller = new TBMediaController(parent, video, activity);
        SeekBar bar = parent.findViewById(R.id.mediacontroller_seekbar);
        // Before the length is known, setProgress does not seek: the position stays 5000 and the
        // bar is disabled.
        video.seekTo(5000);
        bar.setProgress(500);
        assertEquals(5000, video.getCurrentPosition());
        assertFalse(bar.isEnabled());
        controller.setVideoLengthMillis(120000);
        bar.setProgress(250);
        assertTrue(bar.isEnabled());
        // With a 120000 ms length, progress 250 seeks to 30000, i.e. 250 / 1000 of the length, so
        // the bar runs from 0 to 1000.
        assertEquals(30000, video.getCurrentPosition());
        video.start();
        // Starting a drag pauses the video and ending it resumes play, so playback goes on after
        // seeking.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        assertFalse(video.isPlaying());
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(video.isPlaying());
    }
}
