/*
 * Registered as Application activity lifecycle callbacks, it reports every activity lifecycle step
 * to EllarixService as an Android event tagged with the activity's class name. The service is
 * injected lazily from the given Koin instance, so it must be declared there by the first callback
 * rather than at construction. When fragment analytics are enabled, each created AppCompatActivity
 * also gets its own FragmentAnalytics on its support fragment manager.
 */
package io.ellarix.cloudinject.android.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.ellarix.cloudinject.core.EllarixService
import io.ellarix.data.event.EventAction
import org.koin.core.Koin

/**
 * Android Activity & Fragment analytics - send events for Activity & Fragment lifecycle
 *
 * @param useFragmentAnalytics Boolean - use fragment analytics or not
 */
class ActivityAnalytics(private val useFragmentAnalytics: Boolean, val koin: Koin) : Application.ActivityLifecycleCallbacks {

    private val service: EllarixService by koin.inject()

    /**
     * Uses the runtime class's fully qualified name, for example com.example.MainActivity, so
     * subclasses report their own name rather than a base class name.
     */
    private fun Activity.getActivityName(): String {
        return this::class.java.name
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        service.sendAndroidEvent(EventAction.ANDROID_ACTIVITY_CREATED, activity.getActivityName())
        // Plain Activity subclasses have no support fragment manager and are skipped; passing
        // false means fragments nested in child fragment managers are not observed.
        if (useFragmentAnalytics && activity is AppCompatActivity) {
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(
                FragmentAnalytics(koin), false
            )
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
