/*
 * Runs a full-screen landscape redeem screen that shows a looping loader animation while it
 * registers the app on a background pool thread, then returns a status to the caller. onCreate
 * picks the path by TocaConfiguration.platform: GooglePlay goes through a license check before
 * registerAsync, Kindle calls registerAsync directly, and any other platform fails at once.
 * registerAsync requests a token, then registers the package, and on success records a flag in the
 * life preferences. Each outcome that is reached is reported through setResultAndFinish, which
 * puts an "ok" or "failed" extra on the result intent and closes the activity.
 */
package com.renratia.life.world

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.utils.ViewUtil

import com.renratia.plugins.jarfilereader.R

import kotterknife.bindView

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.runBlocking

class StandaloneRedeemActivity: Activity() {
    val textView : TextView by bindView(R.id.redeem_text)
    val loader : ImageView by bindView(R.id.redeem_loading_indicator)

    private fun loadFont(){
        log(TAG, "loadFont()")
        try {
            val font = Typeface.createFromAsset(assets, "fonts/vag_rounded_bold.ttf")
            textView.typeface = font
            // OR-ing the flags keeps those already set on the paint and adds subpixel and linear
            // text rendering.
            textView.paint.flags = textView.paint.flags or Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG
            textView.paint.isAntiAlias = true
        } catch (e: RuntimeException) {
            Logging.logErrorWithException(TAG, "Failed to load custom font", e)
        }
    }

    private fun registerAsync() {
        async(CommonPool) {
            try {
                log(TAG, "Calling requestToken")
                // runBlocking makes this pool thread wait for the token before it is tested.
                val token = runBlocking {requestToken(this@StandaloneRedeemActivity)}
                // An empty token skips registration and reports "failed".
                if(token.isNotEmpty()) {
                    log(TAG,"Calling registerInCloud with " + packageName)

                    var b = runBlocking {registerInCloud(this@StandaloneRedeemActivity, packageName, true) }
                    if (b) {
                        // The flag is written only when registration returned true; apply()
                        // commits it without waiting for the disk write.
                        getLifePrefs(this@StandaloneRedeemActivity).
                                edit().
                                putBoolean("lifeserver_hasregistered_on_server", true).
                                apply()
                    }

                    setResultAndFinish(b)
                } else {
                    log(TAG, "Failed to request token....")
                    setResultAndFinish(false)
                }

            } catch (e: Exception) {
                // Any exception from either request ends the screen with "failed" instead of
                // leaving it open.
                log(TAG, "Ouch, something just died: " + e.message)
                setResultAndFinish(false)
            }
            log(TAG, "Done executing async http requests.")
        }
    }

    internal fun setResultAndFinish(status: Boolean) {
        log(TAG, "setResultAndFinish(" + status + ")")

        val result = Intent()
        result.putExtra("status", if (status) "ok" else "failed")
        // The result code is fixed at 200 for both outcomes, so callers must read the "status"
        // extra to tell success from failure.
        setResult(200, result)
        finish()
    }


    private fun validateGooglePlay(){
        log(TAG, "validateGooglePlay()")

        val listener = WorldLicenseListener(this@StandaloneRedeemActivity)

        // Registration starts only when the callback reports success; otherwise the screen
        // finishes with "failed".
        listener.checkLicense { success ->
            log(TAG, "licensecheck returns with: " + success)

            if (success) {
                registerAsync()
            } else {
                setResultAndFinish(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        log(TAG, "onCreate()")
        super.onCreate(savedInstanceState)
        TocaConfiguration.init(this)


        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        setContentView(R.layout.activity_standalone_redeem)

        loadFont()

        // The animation resource must be set as the background before the cast to
        // AnimationDrawable on the next line.
        loader.setBackgroundResource(R.drawable.redeem_loader_animation)
        val frameAnimation = loader.background as AnimationDrawable
        frameAnimation.start()

        async(CommonPool) {
            when(TocaConfiguration.platform) {
                TocaConfiguration.Platform.GooglePlay -> {
                    log(TAG, "Will validate google play")
                    validateGooglePlay()
                }
                TocaConfiguration.Platform.Kindle -> {
                    log(TAG, "Will register async")
                    registerAsync()
                }
                else -> {
                    log(TAG, "Unknown platform, will just abort")
                    setResultAndFinish(false)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        log(TAG, "onDestroy()")
    }

    override fun onPause() {
        super.onPause()
        log(TAG, "onPause()")
    }

    override fun onResume() {
        super.onResume()
        log(TAG, "onResume()")

        // Immersive mode is applied again on every resume.
        ViewUtil.enableImmersive(this)
    }

    companion object {
        val TAG = StandaloneRedeemActivity::class.java.simpleName
        val IS_VALIDATED_ON_SERVER = "is_validated_on_server"
    }
}
