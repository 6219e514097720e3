/*
 * Brings the app back to the launcher when the reset broadcast arrives; start registers this
 * receiver at runtime, on the given context, for that one action.
 */
package com.renratia.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.renratia.Logging
import com.renratia.activity.RenraTiaMainActivity

/**
 * On Ziosk devices the kiosk broadcasts a reset between guests: the app then starts over at the launcher.
 */
class ZioskResetReceiver : BroadcastReceiver() {

    companion object {
        private val TAG: String = ZioskResetReceiver::class.java.simpleName
        const val ACTION_RESET = "com.renratia.broadcast.ZIOSK_RESET"
    }

    fun start(context: Context) {
        context.registerReceiver(this, IntentFilter(ACTION_RESET))
    }

    override fun onReceive(context: Context, intent: Intent) {
        Logging.log(TAG, "onReceive(${intent.action}) -> back to the start")
        // NEW_TASK allows a start from a non-activity context, and CLEAR_TASK ends every activity
        // already in the task, so the start-up tasks run again from the beginning.
        context.startActivity(Intent(context, RenraTiaMainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
