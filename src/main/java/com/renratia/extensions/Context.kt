/*
 * Extension functions on Activity that show modal dialogs and toasts, read the activity's manifest
 * meta-data, find a container view, and test an orientation against the preferred screen
 * orientation. The orientation test reads the screenOrientation property, which asks
 * ScreenOrientationManager again on every access, so it follows the current preference.
 */
package com.renratia.extensions

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.ViewGroup
import android.widget.Toast
import com.renratia.Logging
import com.renratia.R
import com.renratia.utils.ScreenOrientationManager
import com.renratia.utils.ViewUtil

/**
 * Since cancelable defaults to false, back presses and outside taps leave the dialog open and only
 * the neutral button closes it; the dialog and id arguments are ignored.
 */
fun Activity.alertNeutral(title: String, message: String, buttonLabel: String, onClick: () -> Unit, cancelable: Boolean = false,
                          theme: Int = R.style.RenraTiaTheme_Dialog) {
    AlertDialog.Builder(this, theme)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setNeutralButton(buttonLabel, { dialog, id ->
                onClick()
            })
            .create()
            .show()
}

/**
 * Each button callback ignores the dialog and which-button arguments and runs its no-argument
 * handler.
 */
fun Activity.alertYesOrNo(title: String?, message: String, positiveButton: String, onClickPositive: () -> Unit,
                          negativeButton: String, onClickNegative: () -> Unit, cancelable: Boolean = false,
                          theme: Int = R.style.RenraTiaTheme_Dialog) {
    AlertDialog.Builder(this, theme)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(positiveButton, {_,_ -> onClickPositive() })
            .setNegativeButton(negativeButton, {_,_ -> onClickNegative() })
            .create()
            .show()
}

/**
 * Returns null after logging when the package manager cannot resolve this activity's component;
 * metaData itself is also null when the activity declares no meta-data.
 */
fun Activity.getMetaData(): Bundle? {
    return try {
        packageManager.getActivityInfo(this.componentName, PackageManager.GET_META_DATA).metaData
    } catch (e: PackageManager.NameNotFoundException) {
        Logging.logErrorWithException("Activity.getMetaData", "Exception while fetching metadata", e)
        null
    }
}

// Parent of the deepest leaf view under the content view.
fun Activity.getRootContainer(): ViewGroup {
    val root = findViewById<ViewGroup>(android.R.id.content)
    return ViewUtil.getLeafView(root).parent as ViewGroup
}

val Activity.screenOrientation: ScreenOrientationManager.ScreenOrientation
    get() = ScreenOrientationManager.getPreferredScreenOrientation(this)

fun Activity.supportsOrientation(orientation: Int): Boolean {
    val preferred = screenOrientation
    // Portrait passes for SENSOR, SENSOR_PORTRAIT or PORTRAIT, and landscape only for SENSOR or
    // SENSOR_LANDSCAPE, so a preferred PORTRAIT rejects ORIENTATION_LANDSCAPE; any other value,
    // such as ORIENTATION_UNDEFINED, returns true.
    return when (orientation) {
        Configuration.ORIENTATION_PORTRAIT -> preferred == ScreenOrientationManager.ScreenOrientation.SENSOR ||
                preferred == ScreenOrientationManager.ScreenOrientation.SENSOR_PORTRAIT ||
                preferred == ScreenOrientationManager.ScreenOrientation.PORTRAIT
        Configuration.ORIENTATION_LANDSCAPE -> preferred == ScreenOrientationManager.ScreenOrientation.SENSOR ||
                preferred == ScreenOrientationManager.ScreenOrientation.SENSOR_LANDSCAPE
        else -> true
    }
}

fun Activity.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}
