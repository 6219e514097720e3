package com.renratia.crosspromo

import android.app.Activity
import android.view.Gravity
import com.renratia.Logging
import com.renratia.R
import com.renratia.utils.UnityMessenger

/** Top right; a click tells Unity to open its grown-ups section. */
class GrownupsTile : SlidingTile(R.drawable.tile_grownups, Gravity.RIGHT) {

    override fun onClick(activity: Activity) {
        Logging.log(TAG, "Clicked.")
        UnityMessenger.sendMessage("TocaGrowTool", "OnGrownupsTileClicked", "")
    }
}
