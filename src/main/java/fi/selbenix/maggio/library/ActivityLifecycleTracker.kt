/*
 * Counts started activities of activityClass, subclasses included, through lifecycle callbacks
 * registered when the tracker is built. isActive is true while that count is above zero.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells whether an activity of the given class is started (visible) right now.
 */
class ActivityLifecycleTracker(
    private val activityClass: Class<out Activity>,
    application: Application,
) : Application.ActivityLifecycleCallbacks {
    /**
     * More than one instance can be started at the same time, so this is a count rather than a
     * flag. Activities started before registration are not counted.
     */
    private var startedCount = 0

    val isActive: Boolean
        get() = startedCount > 0

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        if (activityClass.isInstance(activity)) startedCount++
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the count from going negative when a stop arrives without a counted
        // start.
        if (activityClass.isInstance(activity) && startedCount > 0) startedCount--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
