package com.renratia.activity

import android.content.Intent
import android.support.v4.app.FragmentActivity
import com.renratia.events.Events
import com.unity3d.player.UnityPlayer
import org.greenrobot.eventbus.EventBus

/**
 * Base of the app's activities: hands activity and permission results on to the EventBus, where the
 * tasks and plugins that asked for them subscribe.
 */
abstract class RenraTiaBaseActivity : FragmentActivity() {

    protected lateinit var mUnityPlayer: UnityPlayer

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EventBus.getDefault().post(Events.OnActivityResultEvent(requestCode, resultCode, data))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EventBus.getDefault().post(Events.OnRequestPermissionsResultEvent(requestCode, permissions, grantResults))
    }
}
