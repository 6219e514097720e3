package com.renratia.plugin

import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.renratia.utils.ResourceUtil
import com.unity3d.player.UnityPlayer

object Mixpanel {

    /**
     * Sends the events the Mixpanel client has queued, for the project named by the mixpanel_token setting.
     */
    fun sendCachedData() {
        val activity = UnityPlayer.currentActivity
        MixpanelAPI.getInstance(activity, ResourceUtil.getResourceString(activity, ResourceUtil.mixpanel_token)).flush()
    }
}
