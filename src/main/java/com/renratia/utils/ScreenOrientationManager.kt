/*
 * Reads the string resource named screenorientation, normalises it and maps it to a
 * ScreenOrientation entry whose value is the matching Android ActivityInfo constant.
 * getPreferredScreenOrientation only returns the parsed entry. isValidOrientation and
 * setScreenOrientation each parse the resource again and assign the matching constant to the
 * activity's requestedOrientation. Each parse throws when the trimmed, upper-cased text names no
 * entry.
 */
package com.renratia.utils

import android.app.Activity
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

object ScreenOrientationManager {
    private val TAG = ScreenOrientationManager::class.java.simpleName

    /**
     * Entry names must match the resource text after upper-casing, so the resource may use any
     * letter case, such as sensor_portrait.
     */
    enum class ScreenOrientation(val value: Int) {
        SENSOR(SCREEN_ORIENTATION_SENSOR),
        SENSOR_LANDSCAPE(SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
        SENSOR_PORTRAIT(SCREEN_ORIENTATION_SENSOR_PORTRAIT),
        PORTRAIT(SCREEN_ORIENTATION_PORTRAIT)
    }

    fun getPreferredScreenOrientation(activity: Activity): ScreenOrientation {
        // Trimming drops leading and trailing spaces and control characters, so " portrait\n"
        // becomes "PORTRAIT" after upper-casing.
        val orientationStr =
            ResourceUtil.getResourceString(activity, "screenorientation").trim { it <= ' ' }.toUpperCase()
        // Enum valueOf throws IllegalArgumentException for text such as LANDSCAPE that names no
        // entry.
        return ScreenOrientation.valueOf(orientationStr)
    }

    fun isValidOrientation(activity: Activity): Boolean {

        val orientationStr =
            ResourceUtil.getResourceString(activity, "screenorientation").trim { it <= ' ' }.toUpperCase()
        val preferredScreenOrientation = ScreenOrientation.valueOf(orientationStr)

        // The when covers all four entries, so every parsed value sets a requested orientation.
        when (preferredScreenOrientation) {
            ScreenOrientation.SENSOR -> {
                activity.requestedOrientation = SCREEN_ORIENTATION_SENSOR
            }
            ScreenOrientation.PORTRAIT -> {
                activity.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
            }
            ScreenOrientation.SENSOR_PORTRAIT -> {
                activity.requestedOrientation = SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
            ScreenOrientation.SENSOR_LANDSCAPE -> {
                activity.requestedOrientation = SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
        return false
    }

    fun setScreenOrientation(activity: Activity) {

        val orientationStr =
            ResourceUtil.getResourceString(activity, "screenorientation").trim { it <= ' ' }.toUpperCase()
        val preferredScreenOrientation = ScreenOrientation.valueOf(orientationStr)

        // Each branch assigns the same constant that the entry carries in value.
        when (preferredScreenOrientation) {
            ScreenOrientation.SENSOR -> {
                activity.requestedOrientation = SCREEN_ORIENTATION_SENSOR
            }
            ScreenOrientation.PORTRAIT -> {
                activity.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
            }
            ScreenOrientation.SENSOR_PORTRAIT -> {
                activity.requestedOrientation = SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
            ScreenOrientation.SENSOR_LANDSCAPE -> {
                activity.requestedOrientation = SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
    }
}
