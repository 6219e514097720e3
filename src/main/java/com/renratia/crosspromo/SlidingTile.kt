package com.renratia.crosspromo

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringSystem
import com.renratia.Logging
import com.renratia.utils.TileAnimationSpring
import com.renratia.utils.ViewUtil
import com.renratia.view.Tile

/**
 * A cross-promo tile that slides up from below the root container to its top, and back down.
 * Spring value 0 is shown (y = margin), 1 is hidden (y = the container's height).
 * The ImageView is made on the first show or hide and added to the container on the UI thread, where
 * all other view work runs.
 */
abstract class SlidingTile(private val drawableId: Int, private val horizontalGravity: Int) : Tile() {

    protected val TAG: String = javaClass.simpleName

    private var spring: Spring? = null
    private var animation: TileAnimationSpring? = null

    /** Called on the UI thread for a click that canBeClicked() accepts. */
    protected abstract fun onClick(activity: Activity)

    fun show(activity: Activity) {
        Logging.log(TAG, "show()")
        slide(activity, SHOWN)
    }

    fun hide(activity: Activity) {
        Logging.log(TAG, "hide()")
        slide(activity, HIDDEN)
    }

    private fun slide(activity: Activity, endValue: Double) {
        // Made on the calling thread, so that a setEnabled right after show or hide finds the tile.
        val view = tile ?: ImageView(activity).also {
            it.setImageResource(drawableId)
            it.setOnClickListener { if (canBeClicked()) onClick(activity) }
            tile = it
        }
        activity.runOnUiThread {
            val container = ViewUtil.getRootContainer(activity)
            val margin = (MARGIN_DP * activity.resources.displayMetrics.density).toInt()
            if (spring == null) {
                view.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or horizontalGravity
                ).apply { setMargins(margin, 0, margin, 0) }
                view.y = container.height.toFloat()
                container.addView(view)
                val listener = TileAnimationSpring(view, margin, container.height, false)
                animation = listener
                spring = SpringSystem.create().createSpring().setCurrentValue(HIDDEN).addListener(listener)
                Logging.log(TAG, "Tile added to the root container.")
            }
            // The container may have changed size since the tile was made (e.g. on rotation).
            animation!!.setStartAndEndY(margin, container.height)
            spring!!.setEndValue(endValue)
        }
    }

    companion object {
        private const val SHOWN = 0.0
        private const val HIDDEN = 1.0
        private const val MARGIN_DP = 16
    }
}
