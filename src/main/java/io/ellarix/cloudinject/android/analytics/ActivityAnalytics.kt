/*
 * Reports each Android activity lifecycle callback to the Ellarix service as an event tagged with
 * the activity's class name. Once registered with an Application, it gets one call per lifecycle
 * step. When fragment analytics are enabled, each newly created AppCompatActivity also gets a
 * FragmentAnalytics callback on its support fragment manager.
 */
package io.ellarix.cloudinject.android.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.ellarix.cloudinject.core.EllarixService
import io.ellarix.data.event.EventAction

internal class ActivityAnalytics(
    private val useFragmentAnalytics: Boolean,
    private val service: EllarixService
) :
    Application.ActivityLifecycleCallbacks {

    /**
     * Uses the fully qualified runtime class name, so activities with the same simple name in
     * different packages stay distinct.
     */
    private fun getActivityName(activity: Activity): String {
        return activity::class.java.name
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_CREATED, getActivityName(activity))

        // Activities that are not an AppCompatActivity are skipped without error. The false flag
        // limits callbacks to this manager's own fragments, not nested child fragments.
        if (useFragmentAnalytics) {
            (activity as? AppCompatActivity)?.supportFragmentManager?.registerFragmentLifecycleCallbacks(
                FragmentAnalytics(service), false
            )
        }
    }

    override fun onActivityStarted(activity: Activity) {
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_STARTED, getActivityName(activity))
    }

    override fun onActivityResumed(activity: Activity) {
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_RESUMED, getActivityName(activity))
    }

    override fun onActivityPaused(activity: Activity) {
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_PAUSED, getActivityName(activity))
    }

    override fun onActivityStopped(activity: Activity) {
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_STOPPED, getActivityName(activity))
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_SAVE_INSTANCE, getActivityName(activity))
    }

    override fun onActivityDestroyed(activity: Activity) {
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_DESTROYED, getActivityName(activity))
    }
}
