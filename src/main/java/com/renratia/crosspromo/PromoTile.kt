package com.renratia.crosspromo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import com.renratia.Logging
import com.renratia.R

/** Top centre; a click opens the url it was last shown with. */
class PromoTile : SlidingTile(R.drawable.tile_promo, Gravity.CENTER_HORIZONTAL) {

    private var url = ""

    fun show(url: String, activity: Activity) {
        this.url = url
        show(activity)
    }

    override fun onClick(activity: Activity) {
        Logging.log(TAG, "Clicked, opening $url")
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
