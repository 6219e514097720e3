/*
 * Plays a video in an overlay layered over the current activity and routes every way of ending
 * playback into one teardown. init inflates the overlay, wires the close button, touch and key
 * handlers, posts a PauseUnityEvent and queues the view to be attached on the UI thread. Once
 * attached, the TextureView reports a surface and prepareAndStartVideoPlayer either creates a
 * MediaPlayer or reconnects the existing one to the new surface. To create one, the file comes
 * from a given path or is copied into internal storage from assets or the expansion zip. EventBus
 * lifecycle events pause the player, save its position and restart it. The close button, back key,
 * click, completion and errors all go to destroy, which clears the shared player and view fields,
 * removes the overlay, posts a ResumeUnityEvent and notifies the listener.
 */
package com.renratia.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.renratia.R;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.events.Events;
import com.renratia.utils.ViewUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implementation of a video playing on top of Unity.
 *
 */
public class VideoPlayer implements RenraTiaGameActivity.BackButtonListener
{
  private static final String TAG = VideoPlayer.class.getSimpleName();
  /**
   * Formats the wall-clock time as hours, minutes, seconds and milliseconds for logTime entries.
   */
  private static final DateFormat logFormat = new SimpleDateFormat("HH:mm:ss.SSS");
  /**
   * Passed as the delay to toggleCurtain when a reused player restarts on older API levels; any
   * positive value selects the timed hide there.
   */
  private static final int SURFACE_CURTAIN_LAG = 300;

  private VideoPlayerProperties mProps;
  private MediaController mMediaController;
  private Activity mContext;
  private MediaPlayer mMediaPlayer;
  private ViewGroup mVideoRootContainer;
  private View mSurfaceCurtain;
  private TextureView mSurface;
  private ImageButton mCloseButton;
  private View mInputReceiver;
  /**
   * Set only at the end of destroy and read through isFinished.
   */
  private boolean finished = false;
  /**
   * True between onPause and onResume; while it is set, surface size changes do not restart
   * playback.
   */
  private boolean activityPaused = false;
  /**
   * Last percentage from the buffering listener, reported to the media controller and reset to 0
   * by destroy.
   */
  private int mBufferPercentage = 0;
  /**
   * Set by onPause only when a player existed and was playing; onResume consumes it and restarts
   * the player.
   */
  private boolean shouldPlayAtResume = false;
  /**
   * Playback position in milliseconds saved by onPause; -1 and 0 both mean no seek-back.
   */
  private int pausedPosition = -1;

  /**
   * Called once at the very end of destroy, after all view and player fields are cleared.
   */
  private VideoPlayerListener listener;
  /**
   * Maps a 0..1 color channel to 0..255 by truncating, e.g. 0.5f gives 127 and 1f gives 255; no
   * clamping is done here.
   */
  private int colorFromFloat(float value)
  {
    return (int) (value * 255f);
  }

  /**
   * Errors are only logged, so callers find out whether the copy worked by checking that the
   * target file exists.
   */
  private void copyFileFromAssets(final String fileName, final String assetName)
  {
    InputStream videoFile = null;

    try
    {
      videoFile = mContext.getAssets().open(assetName);
      copyVideo(videoFile, fileName);
    }
    catch (Exception e)
    {
      Logging.logError(TAG, "Exception while copying video file from assets.", e);
    }
    finally
    {
      if (videoFile != null)
      {
        try
        {
          // copyVideo already closes this stream in its own finally block, so this is a second
          // close whose failure is ignored.
          videoFile.close();
        }
        catch (Exception e)
        {
          //ignore
        }
      }
    }
  }

  private void copyFileFromExpansionFile(final String fileName, final String assetName)
  {
    // If the package lookup fails this is 0, and the expansion zip is requested for that version.
    final int versionCode = getVersionCode();
    ZipResourceFile expansionFile = null;
    try
    {
      // The version code is the main expansion version and 0 the patch version; a failure leaves
      // expansionFile null and the copy is skipped.
      expansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, versionCode, 0);
    }
    catch (IOException e)
    {
      Logging.logError(TAG, "Exception while trying to get the expansion file.", e);
    }

    InputStream videoFile = null;
    if (expansionFile != null)
    {
      try
      {
        // Entries are looked up under an assets/ prefix inside the zip, so a movie title of
        // intro.mp4 is read from assets/intro.mp4.
        final String videoPath = "assets/" + assetName;
        videoFile = expansionFile.getInputStream(videoPath);
        copyVideo(videoFile, fileName);
      }
      catch (IOException e)
      {
        Logging.logError(TAG, "Exception while trying to read " + assetName + " from expansion file.", e);
      }
      finally
      {
        if (videoFile != null)
        {
          try
          {
            videoFile.close();
          }
          catch (Exception e)
          {
            //ignore
          }
        }
      }
    }
  }

  /**
   * Streams the input into the given file in 1 KB chunks and returns true only after everything
   * was written and flushed; the callers ignore the result and test the file's existence instead.
   */
  private Boolean copyVideo(InputStream videoFile, String fileName)
  {
    BufferedOutputStream bos = null;
    Boolean result = false;
    try
    {
      // FileOutputStream creates the file or truncates an existing one, so a retry overwrites what
      // was there.
      bos = new BufferedOutputStream(new FileOutputStream(new File(fileName)));
      Logging.log(TAG, "Created fileoutputstream for video.");
      byte[] buffer = new byte[1024];
      int read;
      // read returns -1 only at end of stream; each chunk writes exactly the bytes read, which may
      // be fewer than 1024.
      while ((read = videoFile.read(buffer)) != -1)
      {
        bos.write(buffer, 0, read);
      }
      // Flushing before setting result makes sure buffered bytes reach the file before success is
      // reported.
      bos.flush();
      result = true;
    }
    catch (IOException e)
    {
      Logging.log(TAG, "An exception occurred while copying file. " + e.getMessage());
      // A part copy is removed, so the callers' exists check sees the copy as failed.
      new File(fileName).delete();
    }
    finally
    {
      // The input stream is closed here even though the caller opened it, so callers must not read
      // from it afterwards.
      if (videoFile != null)
      {
        try
        {
          videoFile.close();
        }
        catch (Exception e)
        {
          //ignore
        }
      }
      if (bos != null)
      {
        try
        {
          bos.close();
        }
        catch (Exception e)
        {
          //ignore
        }
      }
    }

    return result;
  }

  /**
   * Teardown order matters: the controller is hidden before the player is released, and the view
   * is removed while mContext is still set.
   */
  private void destroy()
  {
    // destroy is reached from the close button, back key, click, completion, errors and the
    // activity's destroy event.
    Logging.log(TAG, "destroy() -> Resuming unity and stopping media player");
    if (mMediaController != null)
    {
      mMediaController.hide();
    }
    if (mMediaPlayer != null)
    {
      // stop is only called while playing; release follows in every case, after which the player
      // cannot be used again.
      if (mMediaPlayer.isPlaying())
      {
        mMediaPlayer.stop();
      }
      mMediaPlayer.release();
    }
    if (mSurface != null)
    {
      // Detaching the listener keeps later surface callbacks from calling
      // prepareAndStartVideoPlayer on a torn-down player.
      mSurface.setSurfaceTextureListener(null);
    }
    if (mCloseButton != null)
    {
      mCloseButton.setOnClickListener(null);
    }
    // Unregistering stops lifecycle and configuration events from reaching this object after
    // teardown.
    EventBus.getDefault().unregister(this);
    if (mContext instanceof RenraTiaGameActivity)
    {
      ((RenraTiaGameActivity) mContext).setBackButtonListener(null);
    }

    Logging.log(TAG, "destroy() -> Removing view!");
    // getRootContainer reads mContext, which is why the view is removed before mContext is cleared
    // below.
    getRootContainer().removeView(mVideoRootContainer);
    getRootContainer().requestLayout();
    // Posted only after the overlay is gone, pairing with the PauseUnityEvent posted in init.
    resumeUnity();

    // Clearing the fields lets a pending curtain timer see a null mContext and skip its work.
    mMediaPlayer = null;
    mMediaController = null;
    mSurface = null;
    mSurfaceCurtain = null;
    mCloseButton = null;
    mVideoRootContainer = null;
    mInputReceiver = null;
    mBufferPercentage = 0;
    finished = true;
    mContext = null;
    if (listener != null)
    {
      listener.onVideoFinished();
    }
  }

  /**
   * Resolves a movie title to a playable path in the app's files directory. An existing file is
   * reused without copying. Otherwise the asset is copied, and if that leaves no file, the
   * expansion zip is tried. Returns the absolute path, or null when neither source produced the
   * file.
   */
  private String getFilePathFromAssets(final String movieTitle)
  {
    String videoFile = null;
    final String fileName = mContext.getFilesDir().getAbsolutePath() + "/" + movieTitle;
    File f = new File(fileName);

    // A file left by an earlier run counts as complete; copyVideo deletes the target when the copy
    // throws.
    if (f.exists())
    {
      Logging.log(TAG, "File already existed in internal storage. No need to copy it, just play it.");
      videoFile = f.getAbsolutePath();
    }
    else
    { // Start copying movie to internal storage
      Logging.log(TAG, "Trying to copy file from assets to internal storage.");
      copyFileFromAssets(fileName, movieTitle);

      File copiedFile = new File(fileName);
      if (copiedFile.exists())
      {
        Logging.log(TAG, "File copied to internal storage. Returning " + copiedFile.getAbsolutePath() + " for playing the file.");
        videoFile = copiedFile.getAbsolutePath();
      }
      else
      {
        Logging.log(TAG, "Trying to copy file from expansion file to internal storage.");
        copyFileFromExpansionFile(fileName, movieTitle);

        File expansionFile = new File(fileName);
        if (expansionFile.exists())
        {
          videoFile = expansionFile.getAbsolutePath();
        }
        else
        {
          Logging.log(TAG, "Failed to find video file.");
        }
      }
    }

    return videoFile;
  }

  /**
   * Returns the parent of the view that ViewUtil.getLeafView picks under the content view; the
   * overlay is added to and removed from this container.
   */
  private ViewGroup getRootContainer()
  {
    ViewGroup contentView = mContext.findViewById(android.R.id.content);
    View leafView = ViewUtil.getLeafView(contentView);
    return (ViewGroup) leafView.getParent();
  }

  /**
   * Returns the installed package's versionCode, or 0 when the lookup throws.
   */
  private int getVersionCode()
  {
    int versionCode = 0;
    try
    {
      PackageManager packageManager = mContext.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
      versionCode = packageInfo.versionCode;
    }
    catch (Exception e)
    {
      // Ignore
    }
    return versionCode;
  }

  /**
   * The activity is needed for assets, inflation, the window size and the UI thread. When
   * nativeViewParent is null, the inflated layout becomes the overlay root. Playback does not
   * start here; it starts when the surface becomes available after the view is attached.
   */
  public void init(Activity context, VideoPlayerProperties properties, @Nullable ViewGroup nativeViewParent)
  {
    Logging.log(TAG, "VideoPlayer.init");
    mContext = context;
    mProps = properties;
    // Registering here lets lifecycle and configuration events reach this player until destroy
    // unregisters it.
    EventBus.getDefault().register(this);

    if (mContext instanceof RenraTiaGameActivity)
    {
      ((RenraTiaGameActivity) mContext).setBackButtonListener(this);
    }

    // With a non-null parent, LayoutInflater attaches the layout to it and returns that parent, so
    // mVideoRootContainer is then nativeViewParent itself.
    mVideoRootContainer = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.videoplayer, nativeViewParent);
    mSurfaceCurtain = mVideoRootContainer.findViewById(R.id.video_texture_surface_curtain);

    mSurface = mVideoRootContainer.findViewById(R.id.video_texture_surface);
    mSurface.setSurfaceTextureListener(new TBSurfaceTextureListener());


    mCloseButton = mVideoRootContainer.findViewById(R.id.video_texture_close);
    Logging.log(TAG, "Setting background colors. Bg r: " + mProps.red + ", g: " + mProps.green + ", b: " + mProps.blue + ", a: " + mProps.alpha);
    // The container and the curtain get the same color, e.g. red 1, green 0, blue 0, alpha 1 gives
    // opaque red, so the curtain matches the background until the first frame is shown.
    mVideoRootContainer.findViewById(R.id.video_texture_container).setBackgroundColor(Color.argb(colorFromFloat(mProps.alpha), colorFromFloat(mProps.red), colorFromFloat(mProps.green), colorFromFloat(mProps.blue)));
    mSurfaceCurtain.setBackgroundColor(Color.argb(colorFromFloat(mProps.alpha), colorFromFloat(mProps.red), colorFromFloat(mProps.green), colorFromFloat(mProps.blue)));
    if (mProps.showCloseButton)
    {
      mCloseButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          onFinished();
        }
      });
    }
    else
    {
      // Without the close button, only the back key, a click (when enabled) or completion (when
      // enabled) can end playback.
      mCloseButton.setVisibility(View.GONE);
    }

    pauseUnity();

    mInputReceiver = mVideoRootContainer.findViewById(R.id.video_texture_touchreceiver);
    // The receiver is always shown so that touches reach onTouchEvent even when clicks do not
    // close the video.
    mInputReceiver.setVisibility(View.VISIBLE);

    if (mProps.closeOnClick)
    {
      Logging.log(TAG, "close on click = true -> using touchReceiver layer");
      mInputReceiver.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Logging.log(TAG, "touchReceiver.onClick()");
          onFinished();
        }
      });

    }
    // onTouchEvent returns false, so the touch is not consumed and the click listener above still
    // fires.
    mInputReceiver.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        return onTouchEvent(event);
      }
    });
    mInputReceiver.setOnKeyListener(new View.OnKeyListener()
    {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        Logging.log(TAG, "Input receiver received key event.");
        boolean consumed = false;
        // Only the key release closes, so the matching key-down does not trigger a second close.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
          Logging.log(TAG, "InputReceiver received onKey() -> ");
          // Back button pressed!
          onFinished();
          consumed = true;
        }
        return consumed;
      }
    });
    // Now actually add the whole view to the root container!
    mContext.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        getRootContainer().addView(mVideoRootContainer);
      }
    });

    Logging.log(TAG, "View added.");
  }


  public boolean isFinished()
  {
    return finished;
  }

  @Override
  public boolean onBackButtonPressed()
  {
    // Always reports the back press as handled after closing the video.
    Logging.log(TAG, "onBackButtonPressed() -> Received backbutton click from RenraTiaNativeActivity:");
    onFinished();
    return true;
  }

  @Subscribe
  public void onConfigurationChanged(Events.OnConfigurationChangedEvent event)
  {
    Logging.log(TAG, "configurationChanged.");
    // Forwards the new configuration to the surface and forces a new layout pass; ignored after
    // destroy has cleared the surface.
    if (mSurface != null)
    {
      mSurface.dispatchConfigurationChanged(event.getNewConfig());
      mSurface.requestLayout();
      mSurface.invalidate();
    }
  }

  @SuppressWarnings("unused")
  public void onDestroy()
  {
    // Runs on a DESTROY lifecycle event and closes the video like any other finish.
    Logging.log(TAG, "onActivityDestroy()");
    onFinished();
  }

  public void onError()
  {
    destroy();
  }

  public void onFinished()
  {
    destroy();
  }

  @SuppressWarnings("unused")
  @Subscribe
  public void onLifecycleEvent(Events.OnLifecycleEvent lifecycleEvent)
  {
    // Only PAUSE, RESUME and DESTROY are handled; any other event value falls through and is
    // ignored.
    switch (lifecycleEvent.getEvent())
    {
      case PAUSE:
        onPause();
        break;
      case RESUME:
        onResume();
        break;
      case DESTROY:
        onDestroy();
    }
  }

  private void logTime(String message)
  {
    // Prefixes the message with the current time, e.g. "TimeLog: 14:03:07.250 ->
    // MediaPlayer.onPrepared()".
    Logging.log(TAG, String.format("TimeLog: %s -> %s", logFormat.format(new Date()), message));
  }

  /**
   * shouldPlayAtResume is only set while a player exists and was playing. The player seeks back to
   * the saved position first, unless that position is 0 or less, and the position is then
   * dropped, so a later new surface does not seek back to it.
   */
  private void onResume()
  {
    Logging.log(TAG, "onActivityResume()");
    if (shouldPlayAtResume)
    {
      shouldPlayAtResume = false;

      if (pausedPosition > 0)
      {
        // seekTo is asynchronous; start follows at once without waiting for the seek to complete.
        mMediaPlayer.seekTo(pausedPosition);
        pausedPosition = -1;
      }
      mMediaPlayer.start();
    }

    // Cleared even when nothing was playing, so surface size changes restart playback again.
    activityPaused = false;
  }

  public void onPause()
  {
    Logging.log(TAG, "onActivityPause()");
    // Set first so that a surface size change during the pause does not restart playback.
    activityPaused = true;
    if (mMediaPlayer != null && mMediaPlayer.isPlaying())
    {
      shouldPlayAtResume = true;
      // Saved in milliseconds, e.g. 12000 after twelve seconds; if the player was not playing,
      // nothing is saved and onResume will not start it.
      pausedPosition = mMediaPlayer.getCurrentPosition();
      mMediaPlayer.pause();
    }
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    // Shows the controller for 5000 ms, but only when clicks do not close the video and a
    // controller exists (showUi was set).
    if (!mProps.closeOnClick && mMediaController != null)
    {
      mMediaController.show(5000);
    }

    return false;
  }

  private void pauseUnity()
  {
    Logging.log(TAG, "Posting pauseUnity event");
    EventBus.getDefault().post(new Events.PauseUnityEvent());
  }

  /**
   * Called for every new or resized surface. An existing player is only moved to the new surface
   * and restarted, seeking back first when a position was saved. Otherwise a player is created
   * from the resolved file and its listeners, controller and start position are set up. If no file
   * or player can be obtained, playback ends through destroy or onError.
   */
  private void prepareAndStartVideoPlayer(final Surface surface)
  {
    Logging.log(TAG, "prepareAndStartVideoPlayer() -> called.");
    if (mMediaPlayer != null)
    {
      Logging.log(TAG, "prepareAndStartVideoPlayer() -> mMediaPlayer is not null. probably ready to play. Paused position: " + pausedPosition + ", file length: " + mMediaPlayer.getDuration());
      mMediaPlayer.setSurface(surface);

      // The seek-back runs only for a saved position inside the file, e.g. 12000 with a 60000 ms
      // duration; start then waits for onSeekComplete.
      if (pausedPosition > 0 && mMediaPlayer.getDuration() > pausedPosition)
      {
        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
        {
          @Override
          public void onSeekComplete(MediaPlayer mp)
          {
            mp.start();
            logTime("MediaPlayer.onSeekComplete");
            // Removing the listener makes later seeks, e.g. from the controller, not call start
            // again.
            mMediaPlayer.setOnSeekCompleteListener(null);
            // MEDIA_INFO_VIDEO_RENDERING_START exists only from API 17, so on older versions the
            // curtain is hidden by the delayed path instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
            {
              toggleCurtain(false, SURFACE_CURTAIN_LAG);
            }
          }
        });
        mMediaPlayer.seekTo(pausedPosition);
      }
      else
      {
        logTime("MediaPlayer not null and starting....");
        mMediaPlayer.start();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
        {
          toggleCurtain(false, SURFACE_CURTAIN_LAG);
        }
      }
    }
    else
    {
      Logging.log(TAG, "prepareAndStartVideoPlayer() -> MediaPlayer is null, creating new....");

      String videoFile = null;
      // With isAbsolutePath the uri is used as given and no copy into internal storage is
      // attempted.
      if (mProps.isAbsolutePath)
      {
        Logging.log(TAG, "Treating " + mProps.movieUri + " as an absolute path.");
        videoFile = mProps.movieUri;
        mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(mProps.movieUri));
      }
      else
      {
        videoFile = getFilePathFromAssets(mProps.movieUri);
        if (videoFile == null)
        {
          Logging.logError(TAG, "prepareAndStartVideoPlayer() -> Failed to get file path from assets for file: " + mProps.movieUri);
          // When no copy could be made, the title is tried as a file path; if no file exists there
          // either, playback ends through destroy.
          File f = new File(mProps.movieUri);
          if (!f.exists())
          {
            Logging.logError(TAG, "And path is not absolute");
            destroy();
            return;
          }
          else
          {
            Logging.logWarning(TAG, "prepareAndStartVideoPlayer() -> Using path " + mProps.movieUri + " as absolute path. Please update referencing call to add correct prop.");
            videoFile = mProps.movieUri;
            mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(videoFile));
          }
        }
        else
        {
          Logging.log(TAG, "prepareAndStartVideoPlayer() -> Setting video uri to " + videoFile);
          mMediaPlayer = MediaPlayer.create(mContext, Uri.parse(videoFile));
        }
      }
      // MediaPlayer.create answers null when the file cannot be opened or decoded.
      if (mMediaPlayer == null)
      {
        onError();
        return;
      }

      // Remove surface from curtain!
      mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
      {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra)
        {
          if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
          {
            Logging.log(TAG, "onInfo(MEDIA_INFO_VIDEO_RENDERING_START): " + extra);
            toggleCurtain(false, -1);
          }
          return false;
        }
      });
      mMediaPlayer.setSurface(surface);

      if (mProps.showUi)
      {
        // The controller is only built with showUi; anchoring it to the surface places it over the
        // video.
        mMediaController = new TBMediaController(mContext);
        mMediaController.setAnchorView(mSurface);
        mMediaController.setMediaPlayer(new TBMediaPlayerControl());
      }
      if (mProps.startPos > 0)
      {
        // startPos is in seconds and seekTo takes milliseconds, e.g. 5 becomes 5000.
        mMediaPlayer.seekTo(mProps.startPos * 1000);
      }


      mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
      {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent)
        {
          mBufferPercentage = percent;
        }
      });

      mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
      {
        @Override
        public void onPrepared(final MediaPlayer mp)
        {
          logTime("MediaPlayer.onPrepared()");
          // new Handler() binds to the looper of the thread running this callback, so enabling the
          // controller runs after this callback returns.
          Handler handler = new Handler();
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              Logging.log(TAG, "onPrepared() -> enabling media controller");
              if (mMediaController != null)
              {
                mMediaController.setEnabled(true);
              }
            }
          });

          // Recalc layout
          RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSurface.getLayoutParams();
          final float videoWidth = mp.getVideoWidth();
          final float videoHeight = mp.getVideoHeight();
          final float screenWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
          final float screenHeight = mContext.getWindowManager().getDefaultDisplay().getHeight();
          // Both ratios are width over height, e.g. 1920x1080 gives 1.78 and 1440x1080 gives 1.33.
          final float videoRatio = videoWidth / videoHeight;
          final float screenRatio = screenWidth / screenHeight;

          if (mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FIT)
          {
            Logging.log(TAG, "onPrepared() -> AspectFit. Screen w: " + screenWidth + ", h: " + screenHeight + ". Video w: " + videoWidth + ", h: " + videoHeight);
            // Fit example: a 1.33 video on a 1.78 screen takes the else branch, giving width 1.33
            // * 1080 = 1440 and height 1080, letterboxed at the sides.
            if (videoRatio > screenRatio)
            {
              // Scale to screen width and adjust height
              lp.width = (int) screenWidth;
              lp.height = (int) (screenWidth / videoRatio);
            }
            else
            {
              // Scale to screen height and adjust width
              lp.width = (int) (videoRatio * screenHeight);
              lp.height = (int) screenHeight;
            }
          }
          else if (mProps.aspectRatio == VideoPlayerProperties.AspectRatio.ASPECT_FILL)
          {
            float wRatio = screenWidth / videoWidth;
            float hRatio = screenHeight / videoHeight;
            // Fill scales by the larger ratio so the video covers both dimensions, e.g. a
            // 1440x1080 video on 1920x1080 gives ratios 1.33 and 1, so it scales by 1.33.
            float variableRatio = Math.max(wRatio, hRatio);
            int horizontalMargin = 0, verticalMargin = 0;
            float setWidth = videoWidth * variableRatio;
            float setHeight = videoHeight * variableRatio;
            // Overhangs are stored as negative margins
            float widthOverhang = setWidth - screenWidth;
            if (widthOverhang > 0)
            {
              horizontalMargin = -(int) (widthOverhang / 2);
            }
            float heightOverhang = setHeight - screenHeight;
            if (heightOverhang > 0)
            {
              // Half the overhang goes on each side; in the example above the height becomes 1440,
              // an overhang of 360, so the vertical margin is -180 and the horizontal one 0.
              verticalMargin = -(int) (heightOverhang / 2);
            }

            Logging.log(TAG, String.format("onPrepared() -> AspectFill. Screen w: %s, h: %s. Video w: %s, h: %s. wRatio: %s, hRatio: %s, Ratio: %s. Set w: %s, h: %s, Margins horizontal: %s, vertical: %s", screenWidth, screenHeight, videoWidth, videoHeight, wRatio, hRatio, variableRatio, setWidth, setHeight, horizontalMargin, verticalMargin));
            lp.width = (int) setWidth;
            lp.height = (int) setHeight;
            // Margins are changed only when there is overhang; otherwise the layout's existing
            // margins stay.
            if (horizontalMargin < 0 || verticalMargin < 0)
            {
              Logging.log(TAG, "onPrepared() -> Setting negative margins on surface");
              lp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
            }
          }
          else
          {
            // Any aspect ratio other than fit or fill is sized exactly like fit.
            if (videoRatio > screenRatio)
            {
              // Scale to screen width and adjust height
              lp.width = (int) screenWidth;
              lp.height = (int) (screenWidth / videoRatio);
            }
            else
            {
              // Scale to screen height and adjust width
              lp.width = (int) (videoRatio * screenHeight);
              lp.height = (int) screenHeight;
            }
          }
          Logging.log(TAG, "onPrepared() -> Video Layout size set to: width: " + lp.width + ", height: " + lp.height + ". Margins. l: " + lp.leftMargin + ", t: " + lp.topMargin + ", r: " + lp.rightMargin + ", b: " + lp.bottomMargin + ".");

          mSurface.setLayoutParams(lp);

          logTime("onPrepared() -> Recalculating layout.");
          mp.start();
        }
      });

      mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
      {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
        {
          Logging.log(TAG, "onVideoSizeChangedListener(mp, " + width + ", " + height + ")");
        }
      });

      if (mProps.closeOnFinish)
      {
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
          @Override
          public void onCompletion(MediaPlayer mp)
          {
            // Only with closeOnFinish does reaching the end close the video; otherwise the player
            // stays on its last frame.
            onFinished();
          }
        });
      }

      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }
  }

  private void resumeUnity()
  {
    Logging.log(TAG, "Posting resumeUnity event");
    EventBus.getDefault().post(new Events.ResumeUnityEvent());
  }

  public void setVideoPlayerListener(VideoPlayerListener listener)
  {
    this.listener = listener;
  }

  /**
   * Showing only makes the curtain visible. Hiding always posts a RemoveOverlayEvent first, then
   * hides the curtain at once when the delay is zero or negative. A positive delay hides it on a
   * fixed 150 ms timer instead. Nothing more is done when the curtain is already gone.
   */
  public void toggleCurtain(boolean show, long delay)
  {
    if (show)
    {
      mSurfaceCurtain.setVisibility(View.VISIBLE);
    }
    else
    {
      EventBus.getDefault().post(new Events.RemoveOverlayEvent());
      if (mSurfaceCurtain.getVisibility() != View.GONE)
      {
        if (delay > 0)
        {
          // new Handler() needs a looper on the calling thread; the hide itself is still sent to
          // the UI thread through mContext.
          new Handler().postDelayed(new Runnable()
          {
            @Override
            public void run()
            {
              // Checked again when the timer fires because destroy may have run in the meantime,
              // and destroy clears mContext and the curtain, so mContext is checked first.
              if (mContext != null && mSurfaceCurtain.getVisibility() == View.VISIBLE)
              {
                // Hide the curtain on the UI thread
                mContext.runOnUiThread(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    Logging.log(TAG, "Setting curtain visibility to gone");
                    mSurfaceCurtain.setVisibility(View.GONE);
                  }
                });
              }
            }
          }, 150L);
        }
        else
        {
          mSurfaceCurtain.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Only logs key events, back included, and leaves their handling to MediaController.
   */
  private class TBMediaController extends MediaController
  {

    public TBMediaController(Context context)
    {
      super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
      Logging.log(TAG, "MediaController.dispatchKeyEvent. Event action: " + event.getAction());
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
      {
        Logging.log(TAG, "MediaController received back button event.");
      }
      return super.dispatchKeyEvent(event);
    }
  }


  /**
   * Connects the controller to the current mMediaPlayer; every call reads the field at that
   * moment, so the controller sees whichever player is active.
   */
  private final class TBMediaPlayerControl implements MediaController.MediaPlayerControl
  {

    @Override
    public boolean canPause()
    {
      // Always reports pausing as possible, so the controller always shows its pause button.
      return true;
    }

    @Override
    public boolean canSeekBackward()
    {
      // Backward seeking is offered only past position 0, forward seeking only before the
      // duration.
      return mMediaPlayer.getCurrentPosition() > 0;
    }

    @Override
    public boolean canSeekForward()
    {
      return mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration();
    }

    @Override
    public int getAudioSessionId()
    {
      // Only this method guards against a cleared player, returning 0 then.
      return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }

    @Override
    public int getBufferPercentage()
    {
      return mBufferPercentage;
    }

    @Override
    public int getCurrentPosition()
    {
      return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration()
    {
      return mMediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying()
    {
      return mMediaPlayer.isPlaying();
    }

    @Override
    public void pause()
    {
      mMediaPlayer.pause();
    }

    @Override
    public void seekTo(int pos)
    {
      mMediaPlayer.seekTo(pos);
    }

    @Override
    public void start()
    {
      mMediaPlayer.start();
    }
  }


  private final class TBSurfaceTextureListener implements TextureView.SurfaceTextureListener
  {

    private int updateCount = 0;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
      Logging.log(TAG, "onSurfaceTextureAvailable(surface, " + width + ", " + height + ")");
      prepareAndStartVideoPlayer(new Surface(surface));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
      Logging.log(TAG, "onSurfaceTextureDestroyed");
      // The TextureView releases the texture; a new one comes to onSurfaceTextureAvailable.
      return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
      Logging.log(TAG, "onSurfaceTextureSizeChanged");

      // While the activity is paused the restart is skipped; onResume restarts the player itself.
      if (!activityPaused)
      {
        prepareAndStartVideoPlayer(new Surface(surface));
      }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }
  }

  /**
   * Implemented by the caller to learn that the overlay was closed and torn down.
   */
  public interface VideoPlayerListener
  {
    void onVideoFinished();
  }

}
