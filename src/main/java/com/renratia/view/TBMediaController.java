/*
 * Drives a play/pause button and a seek bar, inflated into a given parent, and maps seek bar
 * positions onto a VideoView's timeline. The seek bar starts disabled and stays inert until
 * setVideoLengthMillis supplies the duration and marks the video prepared. Only after that do the
 * listener's seeks, pauses and resumes reach the VideoView.
 */
package com.renratia.view;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.renratia.R;

public class TBMediaController {

    private VideoView mVideoView;
    private ViewGroup mContainer;
    private ImageButton mPausePlayButton;
    private SeekBar mSeekBar;
    private long videoLengthMillis = -1L;
    private boolean videoViewPrepared = false;
    private boolean shouldResumePlayer = false;
    /**
     * The seek bar runs from 0 to SEEK_MAX, so each step is a thousandth of the video length.
     */
    private static final int SEEK_MAX = 1000;

    public TBMediaController(ViewGroup parent, VideoView videoView, Context context) {
        mVideoView = videoView;
        // Inflating with a parent attaches the layout to it and returns the parent, so mContainer
        // is the parent and the lookups below search all of it.
        mContainer = (ViewGroup)((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mediacontroller_layout, parent);
        mPausePlayButton = mContainer.findViewById(R.id.mediacontroller_playpause);
        mSeekBar = mContainer.findViewById(R.id.mediacontroller_seekbar);
        init();
    }

    private void onDestroy() {
        videoViewPrepared = false;
        mVideoView.setOnPreparedListener(null);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mVideoView.setOnInfoListener(null);
        }
        mSeekBar.setEnabled(false);
        mSeekBar.setOnSeekBarChangeListener(null);
        mVideoView = null;
        mSeekBar = null;
        mPausePlayButton = null;
    }

    public void init() {
        mPausePlayButton.setImageResource(android.R.drawable.ic_media_play);

        mSeekBar.setMax(SEEK_MAX);
        mSeekBar.setProgress(0);

        mSeekBar.setOnSeekBarChangeListener(new TBOnSeekBarChangeListener());
        mSeekBar.setEnabled(false);
    }

    /**
     * Must be called once the video's duration is known; seeking does nothing until then.
     */
    public void setVideoLengthMillis(long videoLengthMillis) {
        this.videoLengthMillis = videoLengthMillis;
        mSeekBar.setEnabled(true);
        videoViewPrepared = true;
    }

    private final class TBOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (videoViewPrepared == true) {
                // Scales progress to milliseconds: for a 60000 ms video, progress 250 gives 60000
                // × 0.25 = 15000 ms.
                mVideoView.seekTo((int) (videoLengthMillis * (progress / (float) SEEK_MAX)));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pauses during a drag only if the video is playing, and records that so the release
            // resumes it; a video that was paused stays paused after the drag.
            if (videoViewPrepared == true && mVideoView.isPlaying()) {
                mVideoView.pause();
                shouldResumePlayer = true;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (videoViewPrepared == true && shouldResumePlayer) {
                shouldResumePlayer = false;
                mVideoView.start();
            }
        }
    }

}
