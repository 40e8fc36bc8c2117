/*
 * Turns per-activity start and stop callbacks into app-wide foreground and background events for
 * its listener. Only these two callbacks are used once it is registered through
 * Application.registerActivityLifecycleCallbacks; the others do nothing.
 */
package com.tallevel.sociales

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts the started activities and tells [AppStateListener] when the app as a whole goes to the
 * foreground (first activity started) or to the background (last activity stopped).
 */
class ActivityLiveCycleListener(private val listener: AppStateListener) : Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0

    override fun onActivityStarted(activity: Activity) {
        // Going from activity A to B starts B before A stops, so the count goes 1, 2, 1 and no
        // event fires.
        startedActivities++
        if (startedActivities == 1) {
            listener.onAppForeGround()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the count from going below zero for a stop whose start was not counted,
        // such as an activity already started when the callbacks were registered.
        if (startedActivities > 0) {
            startedActivities--
            if (startedActivities == 0) {
                listener.onAppBackground()
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
