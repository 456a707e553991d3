/*
 * Forwards every Activity lifecycle callback to the EllarixService as an Android event carrying
 * the activity's fully qualified class name. It receives callbacks only once registered with the
 * Application. With fragment tracking on, each created AppCompatActivity also gets a new
 * FragmentAnalytics on its fragment manager.
 */
package io.ellarix.cloudinject.android.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.ellarix.cloudinject.core.EllarixService
import io.ellarix.data.event.EventAction

class ActivityAnalytics(private val useFragmentAnalytics: Boolean, private val service: EllarixService) : Application.ActivityLifecycleCallbacks {

    /**
     * The runtime class name includes the package, so each subclass reports its own name.
     */
    private fun Activity.getActivityName(): String {
        return javaClass.name
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_CREATED, activity.getActivityName())

        if (useFragmentAnalytics) {
            // Other Activity types cast to null and get no fragment tracking; passing false leaves
            // out fragments nested inside other fragments.
            val activity = activity as? AppCompatActivity
            activity?.supportFragmentManager?.registerFragmentLifecycleCallbacks(FragmentAnalytics(service), false)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_STARTED, activity.getActivityName())
    }

    override fun onActivityResumed(activity: Activity) {
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_RESUMED, activity.getActivityName())
    }

    override fun onActivityPaused(activity: Activity) {
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_PAUSED, activity.getActivityName())
    }

    override fun onActivityStopped(activity: Activity) {
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_STOPPED, activity.getActivityName())
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_SAVE_INSTANCE, activity.getActivityName())
    }

    override fun onActivityDestroyed(activity: Activity) {
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_DESTROYED, activity.getActivityName())
    }
}
