/*
 * Hosts the Unity player as a full-screen game activity, passing input, configuration, window
 * focus and lifecycle calls on to it while trading events over the default EventBus. onCreate
 * builds the player, lays a white overlay view over it, installs an immersive-mode listener and
 * takes audio focus, and a later RemoveOverlayEvent takes the overlay off again. A `stopping`
 * flag, set in onPause and cleared in onResume, keeps orientation and focus changes from reaching
 * Unity while paused. `shouldResumeUnity`, toggled by PauseUnityEvent and ResumeUnityEvent,
 * decides whether onResume restarts the player. Cross-promo events show, hide or enable three
 * tiles, and audio focus changes are relayed to Unity through UnityMessenger.
 */
package com.renratia.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.broadcast.ZioskResetReceiver
import com.renratia.crosspromo.GrownupsTile
import com.renratia.crosspromo.PromoTile
import com.renratia.crosspromo.SettingsTile
import com.renratia.events.Events.CrossPromoAction
import com.renratia.events.Events.CrossPromoEvent
import com.renratia.events.Events.Lifecycle
import com.renratia.events.Events.OnConfigurationChangedEvent
import com.renratia.events.Events.OnLifecycleEvent
import com.renratia.events.Events.OnUIChangedEvent
import com.renratia.events.Events.PauseUnityEvent
import com.renratia.events.Events.RemoveOverlayEvent
import com.renratia.events.Events.ResumeUnityEvent
import com.renratia.extensions.supportsOrientation
import com.renratia.plugin.Mixpanel
import com.renratia.tracking.AnalyticsSessionTracker
import com.renratia.tracking.SessionTrackedActivity
import com.renratia.utils.ScreenOrientationManager
import com.renratia.utils.TerriblyHackyFixes
import com.renratia.utils.UnityMessenger
import com.renratia.utils.ViewUtil
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class RenraTiaGameActivity : RenraTiaBaseActivity(), SessionTrackedActivity {

    companion object {
        private val TAG: String = RenraTiaGameActivity::class.java.simpleName

        /**
         * Extra key that recheckPermissions sets to true on the intent that sends the user back to
         * RenraTiaMainActivity.
         */
        val ARGS_SKIP_INIT = "SKIP_INITIALISATION"
    }

    /**
     * When set, onBackPressed always delegates to it and ignores the returned value, while onKeyUp
     * uses that value to decide whether the back key still reaches Unity.
     */
    private var backButtonListener: BackButtonListener? = null

    fun setBackButtonListener(listener: BackButtonListener?) {
        backButtonListener = listener
    }

    /**
     * Return true to mark the back press as consumed; only onKeyUp acts on this result.
     */
    interface BackButtonListener {
        fun onBackButtonPressed(): Boolean
    }

    /**
     * True from the start of onPause until the next onResume; while true, orientation and window
     * focus changes are not passed to Unity and immersive mode is not reapplied.
     */
    private var stopping: Boolean = false

    private var zioskResetReceiver: ZioskResetReceiver? = null

    /**
     * Fetched lazily on the first audio focus call, which happens in onCreate once the activity
     * has a context.
     */
    private val mAudioManager: AudioManager by lazy {
        getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Cleared by PauseUnityEvent and set again by ResumeUnityEvent; onResume resumes the player
     * only while it is true, so a game paused by event stays paused across an activity resume.
     */
    private var shouldResumeUnity = true

    /**
     * Starts at -1 so any supported orientation counts as a change; onCreate then seeds it with
     * the current orientation.
     */
    var lastOrientation = -1

    /**
     * Each system UI visibility change is posted as an OnUIChangedEvent before immersive mode is
     * considered, so listeners hear every change, not only the ones that reapply it.
     */
    private fun SetupUiChangeListener() {
        Logging.log(TAG, "SetupUiChangeListener")
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            Logging.log(TAG, "SetupUiChangeListener.onSystemUiVisibilityChange: $visibility")
            // Trigger the actual UI transition
            EventBus.getDefault().post(OnUIChangedEvent())
            // Note that system bars will only be "visible" if none of the
            // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                // A clear FULLSCREEN bit means the system bars came back; from KitKat on,
                // immersive mode is reapplied unless the activity is pausing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Logging.log(TAG, "onSystemUiVisibilityChange() -> Enabling Immersive Again")
                    if(!stopping) {
                        ViewUtil.enableImmersive(this)
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the AudioManager answers AUDIOFOCUS_REQUEST_GRANTED; an exception is
     * logged and reported as false, so it never reaches the lifecycle callers.
     */
    private fun abandonAudioFocus(): Boolean {
        return try {
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(mAudioFocusListener)
        } catch (e: Exception) {
            Logging.logError(TAG, "Exception while abandoning Audio Focus.", e)
            false
        }

    }

    /**
     * One tile of each kind lives as long as the activity and is driven only by onCrossPromoEvent.
     */
    private val settings = SettingsTile()
    private val promo = PromoTile()
    private val grownups = GrownupsTile()

    /**
     * Lazy, so the same view instance is added by addOverlay and later removed by removeOverlay.
     */
    private val overlay: View by lazy {
        View(this)
    }

    /**
     * Styles the white overlay at full opacity, anchored top-center, and adds it as a sibling of
     * the deepest view that ViewUtil finds under the root container.
     */
    private fun addOverlay() {
        Logging.log(TAG, "addOverlay()")
        // Layout params
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, 0, 0, 0)
        }

        // Set up view
        overlay.setPadding(0, 0, 0, 0)
        overlay.setBackgroundColor(Color.WHITE)
        params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        overlay.alpha = 1f
        overlay.layoutParams = params

        // The view insertion runs on the main thread through the UI coroutine dispatcher.
        launch(UI) {
            Logging.log(TAG, "addOverlay() -> Adding overlay view")
            val leafView = ViewUtil.getLeafView(ViewUtil.getRootContainer(this@RenraTiaGameActivity))
            (leafView.parent as ViewGroup).addView(overlay)
            Logging.log(TAG, "addOverlay() -> Overlay view added")
        }
    }

    /**
     * Asks for lasting focus (AUDIOFOCUS_GAIN) on the music stream with the shared listener; like
     * abandonAudioFocus, it turns exceptions into false.
     */
    private fun requestAudioFocus(): Boolean {
        return try {
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        } catch (e: Exception) {
            Logging.logError(TAG, "Exception while requesting Audio Focus.", e)
            false
        }

    }

    /**
     * ACTION_MULTIPLE events, which carry repeated keys or a character string, go straight to
     * Unity; all other keys take the normal path into onKeyDown and onKeyUp.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null && KeyEvent.ACTION_MULTIPLE == event.action) {
            return mUnityPlayer.injectEvent(event)
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onBackPressed() {
        Logging.log(TAG, "onBackPressed")
        if(backButtonListener != null) {
            backButtonListener!!.onBackButtonPressed()
        }
        else {
            super.onBackPressed()
        }
    }

    /**
     * Listeners and Unity hear only orientation changes that supportsOrientation accepts: with
     * lastOrientation 1 (portrait) and a new orientation 2 (landscape), the event is posted and
     * the field becomes 2, while a second config with 2 is ignored. Other config changes only
     * reach super.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {

        if (Logging.isDebuggingEnabled()) {
            var out = """onConfigurationChanged(). newConfig=densityDpi: ${newConfig.densityDpi}, navigation: ${newConfig.navigation}, mcc: ${newConfig.mcc}, mnc: ${newConfig.mnc}, orientation: ${newConfig.orientation}, screenLayout: ${newConfig.screenLayout}, uiMode: ${newConfig.uiMode}, screenHeightDp: ${newConfig.screenHeightDp}, screenWidthDp: ${newConfig.screenWidthDp}, fontScale: ${newConfig.fontScale}"""

            // layoutDirection exists from API 17, hence the strict comparison with JELLY_BEAN
            // (16).
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                out += " layoutDirection: ${newConfig.layoutDirection}"
            }

            Logging.log(TAG, out)
        }

        if (lastOrientation != newConfig.orientation && supportsOrientation(newConfig.orientation)) {
            lastOrientation = newConfig.orientation

            // Notify listeners
            EventBus.getDefault().post(OnConfigurationChangedEvent(newConfig))
            // lastOrientation is updated even while stopping, so a rotation during pause is not
            // replayed to Unity after resume.
            if(!stopping) {
                Logging.log(TAG, "Will send onconfigurationchanged to Unity")
                mUnityPlayer.configurationChanged(newConfig)
            }
            else {
                Logging.log(TAG, "Will not send onconfigurationchanged to Unity")
            }
        }

        super.onConfigurationChanged(newConfig)
    }

    /**
     * UnityPlayer is built and the window feature requested before super.onCreate, and the content
     * view is set only after it; the overlay and UI listener come last so the view hierarchy
     * already exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Logging.log(TAG, "onCreate()")

        // When a permission is found revoked, this starts RenraTiaMainActivity, yet the rest of
        // onCreate still runs.
        recheckPermissions()

        // Set screen orientation manually
        ScreenOrientationManager.setScreenOrientation(this)

        // Save this config
        lastOrientation = resources.configuration.orientation

        // Startup event bus
        EventBus.getDefault().register(this)
        // Setup UnityPlayer
        mUnityPlayer = UnityPlayer(this)
        // requestWindowFeature must come before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The reset receiver is created and started with this activity only on the Ziosk platform.
        if (TocaConfiguration.Platform.Ziosk == TocaConfiguration.platform) {
            zioskResetReceiver = ZioskResetReceiver()
            // Start receiver to listen for reset events
            zioskResetReceiver!!.start(this)
        }
        super.onCreate(savedInstanceState)

        window.takeSurface(null)
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen)
        window.setFormat(PixelFormat.RGB_565)
        window.setBackgroundDrawableResource(android.R.color.white)
        // gles_mode falls back to 1 when the player's settings hold no value, and is handed to
        // init as is.
        val glesMode = mUnityPlayer.settings.getInt("gles_mode", 1)
        mUnityPlayer.init(glesMode, false)
        val view = mUnityPlayer.view
        view.setBackgroundColor(resources.getColor(android.R.color.white))
        view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(view)
        // Only the Panasonic and Thales platforms keep the screen on while this window is shown.
        if (TocaConfiguration.platform === TocaConfiguration.Platform.Panasonic || TocaConfiguration.platform === TocaConfiguration.Platform.Thales) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        view.requestFocus()

        addOverlay()
        SetupUiChangeListener()

        // Start tracking this session
        AnalyticsSessionTracker.init(this)
        // Gain audio focus
        requestAudioFocus()

        TerriblyHackyFixes.viewOverlayAlphaBug(this)
    }

    /**
     * For each entry in the action map, true shows and false hides the matching tile, the promo
     * tile also getting event.url. ENABLE applies its value to the enabled state of all three
     * tiles at once.
     */
    @Subscribe
    fun onCrossPromoEvent(event: CrossPromoEvent) {
        for ((key, value) in event.actions) {
            when (key) {
                CrossPromoAction.SETTINGS -> if (value) {
                    settings.show(this)
                } else {
                    settings.hide(this)
                }
                CrossPromoAction.PROMO -> if (value) {
                    promo.show(event.url, this)
                } else {
                    promo.hide(this)
                }
                CrossPromoAction.GROWNUPS -> if (value) {
                    grownups.show(this)
                } else {
                    grownups.hide(this)
                }
                CrossPromoAction.ENABLE -> {
                    settings.setEnabled(value, this)
                    promo.setEnabled(value, this)
                    grownups.setEnabled(value, this)
                }
            }
        }
    }

    /**
     * DESTROY is posted while the activity is still registered, and the player is quit only after
     * super.onDestroy; the isRegistered check keeps unregister from running for an activity that
     * is no longer registered.
     */
    override fun onDestroy() {
        Logging.log(TAG, "onDestroy()")
        EventBus.getDefault().post(OnLifecycleEvent(Lifecycle.DESTROY))

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        super.onDestroy()
        Logging.log(TAG, "onDestroyAfterSuper()")
        mUnityPlayer.quit()
    }

    /**
     * Every generic motion event goes to Unity, and its result is returned as the handled flag.
     */
    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        return mUnityPlayer.injectEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Logging.log(TAG, "onKeyDown()")
        return mUnityPlayer.onKeyDown(keyCode, event)
    }

    /**
     * A back key-up is swallowed only when a listener exists and returns true; otherwise, like
     * every other key, it goes to Unity.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logging.log(TAG, "onKeyUp($keyCode, ${event.action}) -> Back button hit")
            if(backButtonListener != null) {
                if(backButtonListener!!.onBackButtonPressed()) {
                    Logging.log(TAG, "Forwarding backbutton listener")
                    return true
                }
            }
        }
        return mUnityPlayer.onKeyUp(keyCode, event)
    }

    /**
     * stopping is set first so that focus or configuration callbacks arriving during the pause are
     * filtered. Cached Mixpanel data is flushed with any exception only logged, then audio focus
     * is released, and when the activity is finishing the player is quit here as well, before
     * onDestroy.
     */
    override fun onPause() {
        stopping = true
        mUnityPlayer.pause()
        try {
            Mixpanel.sendCachedData()
        } catch(e: Exception) {
            Log.i("spx", " spxed ${e.message} \n ")
        }
        abandonAudioFocus()

        Logging.log(TAG, "onPause()")
        EventBus.getDefault().post(OnLifecycleEvent(Lifecycle.PAUSE))
        if(isFinishing) {
            mUnityPlayer.quit()
        }
        super.onPause()
    }

    /**
     * Only logs the result; nothing here reacts to granted or denied permissions.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Logging.log(TAG, "onRequestPermissionsResult($requestCode, $permissions, grantResults")
    }

    /**
     * Reverses onPause: clears stopping, reapplies orientation, posts RESUME, takes back the audio
     * focus given up in onPause and reapplies immersive mode, resuming Unity only if no
     * PauseUnityEvent is outstanding.
     */
    @SuppressLint("InlinedApi")
    override fun onResume() {
        Logging.log(TAG, "onResume()")
        stopping = false

        // Set screen orientation manually
        ScreenOrientationManager.setScreenOrientation(this)

        EventBus.getDefault().post(OnLifecycleEvent(Lifecycle.RESUME))
        super.onResume()

        // Gain Audio Focus
        requestAudioFocus()

        // Make sure we are immersive
        ViewUtil.enableImmersive(this)

        if (shouldResumeUnity) {
            mUnityPlayer.resume()
        }
    }

    override fun onStart() {
        Logging.log(TAG, "onStart()")
        super.onStart()
    }

    override fun onStop() {
        Logging.log(TAG, "onStop()")
        super.onStop()
    }

    /**
     * Every touch event goes to Unity, and its result is returned as the handled flag.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return mUnityPlayer.injectEvent(event)
    }

    /**
     * Immersive mode is reapplied only when focus is gained while not stopping, and the focus
     * change reaches Unity only while not stopping, in either direction.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Logging.log(TAG, "onWindowFocusChanged($hasFocus)")

        if(hasFocus && !stopping) {
            Logging.log(TAG, "Has focus, is not stopping. Will enableImmersive again")
            ViewUtil.enableImmersive(this)
        }

        super.onWindowFocusChanged(hasFocus)

        if(!stopping) {
            Logging.log(TAG, "Forwarding windowFocusChanged($hasFocus) to unity")
            mUnityPlayer.windowFocusChanged(hasFocus)
        }
        else {
            Logging.log(TAG, "Stopping, will not forward windowFocusChanged($hasFocus) to unity")
        }
    }

    /**
     * The flag is cleared before pausing so the next onResume leaves the player paused, and
     * runOnUiThread moves the pause onto the main thread whatever thread posted the event.
     */
    @Subscribe
    fun pauseUnity(ignored: PauseUnityEvent) {
        Logging.log(TAG, "PauseUnityEvent published")
        shouldResumeUnity = false
        runOnUiThread {
            mUnityPlayer.pause()
        }
    }

    /**
     * From API 23 on, scans the permissions the package requests and stops at the first denied
     * one, returning to RenraTiaMainActivity with CLEAR_TOP, no animation and ARGS_SKIP_INIT set
     * to true. A missing package info is silently ignored.
     */
    fun recheckPermissions() {
        // Only proceed if we are running on Marshmallow+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check whether any requested permission has been revoked
            try {
                val pi = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                var revokedRequired = false
                for (permission in pi.requestedPermissions) {
                    if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(this, permission)) {
                        revokedRequired = true
                        break
                    }
                }

                // If any of the required permissions are revoked
                if (revokedRequired) {
                    Logging.log(TAG, "Permissions has been ungranted")
                    // ... go back to MainActivity
                    val myIntent = Intent(this, RenraTiaMainActivity::class.java)
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    myIntent.putExtra(ARGS_SKIP_INIT, true)
                    startActivity(myIntent)
                } else {
                    Logging.log(TAG, "No change in permissions, carry on....")
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // Ignored
            }

        }
    }

    /**
     * Removes the overlay added in addOverlay from the parent of the current leaf view, on the
     * main thread through the UI dispatcher.
     */
    @Subscribe
    fun removeOverlay(event: RemoveOverlayEvent) {
        try {
            Logging.log(TAG, "removeOverlay()")
            launch(UI) {
                val leafView = ViewUtil.getLeafView(ViewUtil.getRootContainer(this@RenraTiaGameActivity))
                (leafView.parent as ViewGroup).removeView(overlay)
                Logging.log(TAG, "removeOverlay() -> Overlay removed")
            }
        }
        catch(e: Exception) {
            Logging.log(TAG, "removeOverlay() -> An exception was thrown while removing overlay")
        }
    }

    /**
     * Mirrors pauseUnity: sets the flag so later onResume calls restart the player, then resumes
     * it on the main thread.
     */
    @Subscribe
    fun resumeUnity(ignored: ResumeUnityEvent) {
        Logging.log(TAG, "ResumeUnityEvent published")
        shouldResumeUnity = true
        runOnUiThread {
            mUnityPlayer.resume()
        }
    }

    /**
     * Created when the activity is constructed, so it exists before onCreate first requests focus.
     * GAIN reports AUDIOFOCUS_GAIN to Unity. LOSS, LOSS_TRANSIENT and GAIN_TRANSIENT_MAY_DUCK
     * report AUDIOFOCUS_LOSS and give focus up until the next onResume requests it again.
     * LOSS_TRANSIENT_CAN_DUCK and other values are ignored.
     */
    private val mAudioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        Logging.log(TAG, "onAudioFocusChangeListener: $focusChange")

        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                UnityMessenger.sendMessage("TocaGrowTool", "OnAudioFocusChange", "AUDIOFOCUS_GAIN")
            }

            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                UnityMessenger.sendMessage("TocaGrowTool", "OnAudioFocusChange", "AUDIOFOCUS_LOSS")
                abandonAudioFocus()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
            }
            else -> {
            }
        }
    }
}
