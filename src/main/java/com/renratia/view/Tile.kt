/*
 * Base for an image tile that throttles clicks, shows an enabled or dimmed state, and checks
 * whether it is on screen. Subclasses set tile first, since setEnabled and tileIsVisible do
 * nothing useful while it is null.
 */
package com.renratia.view

import android.app.Activity
import android.view.View
import android.widget.ImageView
import com.renratia.Logging
import com.renratia.utils.ViewUtil

abstract class Tile {

    var tile: ImageView? = null
    var isEnabled = true
        protected set

    var lastClick = System.currentTimeMillis()
        protected set

    // Minimum time in milliseconds between two accepted clicks
    val clickThreshold = 1000

    /**
     * A click is accepted only when enabled and more than 1000 ms have passed since the last
     * accepted one, which resets lastClick. Because lastClick starts at construction, clicks in
     * the first second are rejected.
     */
    fun canBeClicked(): Boolean {
        return if (System.currentTimeMillis() - lastClick > clickThreshold && isEnabled) {
            lastClick = System.currentTimeMillis()
            true
        } else {
            false
        }
    }

    fun setEnabled(enabled: Boolean, activity: Activity) {
        Logging.log(this::class.java.simpleName, "setEnabled($enabled) called.")
        // With tile null, isEnabled stays unchanged.
        tile?.let {
            isEnabled = enabled
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    tile!!.alpha = if (enabled) 1.0f else 0.5f
                    Logging.log(javaClass.simpleName, "Tile enabled: false. Invalidating.")
                    tile!!.invalidate()
                    tile!!.requestLayout()
                }
            })
        }
    }

    protected fun tileIsVisible(activity: Activity): Boolean {
        return tile?.let {
            // Visible means VISIBLE and a y below the y that ViewUtil reports for the root
            // container's dimension.
            if (it.visibility == View.VISIBLE &&
                (it.y < ViewUtil.getViewDimension(ViewUtil.getRootContainer(activity)).y)
            ) {
                true
            } else false
        } ?: false
    }
}
