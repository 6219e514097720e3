/*
 * Message types for the EventBus, which delivers by class, so each message kind is its own class
 * and several carry no data at all.
 */
package com.renratia.events

import android.content.Intent
import android.content.res.Configuration

/**
 * Everything posted on the EventBus between Unity, the activities and the plugins.
 */
object Events {
    enum class CrossPromoAction { SETTINGS, PROMO, GROWNUPS, ENABLE }

    class CrossPromoEvent(val actions: Map<CrossPromoAction, Boolean>, val url: String)

    enum class Lifecycle { PAUSE, RESUME, DESTROY }

    class OnLifecycleEvent(val event: Lifecycle)

    class OnConfigurationChangedEvent(val newConfig: Configuration)

    class OnUIChangedEvent

    class PauseUnityEvent

    class ResumeUnityEvent

    class RemoveOverlayEvent

    /**
     * Arguments of onActivityResult as posted by RenraTiaBaseActivity; data is null when the
     * result carries no intent.
     */
    class OnActivityResultEvent(val requestCode: Int, val resultCode: Int, val data: Intent?)

    class OnRequestPermissionsResultEvent(val requestCode: Int, val permissionNames: Array<out String>, val grantResults: IntArray)
}
