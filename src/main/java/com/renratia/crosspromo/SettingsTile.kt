package com.renratia.crosspromo

import android.app.Activity
import android.view.Gravity
import com.renratia.Logging
import com.renratia.R
import com.renratia.utils.UnityMessenger

/** Top left; a click tells Unity to open its settings. */
class SettingsTile : SlidingTile(R.drawable.tile_settings, Gravity.LEFT) {

    override fun onClick(activity: Activity) {
        Logging.log(TAG, "Clicked.")
        UnityMessenger.sendMessage("TocaGrowTool", "OnSettingsTileClicked", "")
    }
}
