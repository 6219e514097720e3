/*
 * Times how long each SessionTrackedActivity stays in the foreground, through application-wide
 * lifecycle callbacks that init registers; other activities are ignored. Resume stores the start
 * time in one shared field and pause logs the difference.
 */
package com.renratia.tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import com.renratia.Logging

/**
 * A session of a SessionTrackedActivity starts when it resumes and ends when it pauses.
 */
object AnalyticsSessionTracker : Application.ActivityLifecycleCallbacks {
    private val TAG: String = AnalyticsSessionTracker::class.java.simpleName

    private var application: Application? = null
    private var sessionStart = 0L

    fun init(activity: Activity) {
        // The identity check keeps repeated init calls from one application from registering the
        // callbacks twice, which would log each session twice.
        if (application !== activity.application) {
            application = activity.application
            activity.application.registerActivityLifecycleCallbacks(this)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is SessionTrackedActivity) {
            sessionStart = SystemClock.elapsedRealtime()
            Logging.log(TAG, "Session started: ${activity.javaClass.simpleName}")
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity is SessionTrackedActivity) {
            // elapsedRealtime is monotonic, so clock changes do not skew the time: resumed at
            // 10000 and paused at 12500 logs 2500 ms.
            Logging.log(TAG, "Session ended: ${activity.javaClass.simpleName}, ${SystemClock.elapsedRealtime() - sessionStart} ms")
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
