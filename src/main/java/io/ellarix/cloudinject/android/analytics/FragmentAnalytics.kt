/*
 * Forwards the lifecycle callbacks of a FragmentManager to EllarixService as Android events, one
 * per callback, each tagged with the fragment's fully qualified class name. Each of the nine
 * overrides picks its matching EventAction and goes through send, so every event takes one path.
 * The instance holds no state beyond the service and reports nothing until it is registered with a
 * FragmentManager.
 */
package io.ellarix.cloudinject.android.analytics

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.ellarix.cloudinject.core.EllarixService
import io.ellarix.data.event.EventAction

/**
 * Sends one event per fragment lifecycle callback, tagged with the fragment's class name.
 */
internal class FragmentAnalytics(private val service: EllarixService) : FragmentManager.FragmentLifecycleCallbacks() {

    /**
     * fragment::class.java.name gives the runtime subclass, so the SDK test expects contents such
     * as af_att:io.ellarix.example.ExampleFragment.
     */
    private fun send(action: EventAction, fragment: Fragment) {
        service.sendAndroidEvent(action, fragment::class.java.name)
    }

    override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
        send(EventAction.ANDROID_FRAGMENT_ATTACHED, f)
    }

    override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
        send(EventAction.ANDROID_FRAGMENT_CREATED, f)
    }

    /**
     * Android calls this only when onCreateView returned a non-null view, so a fragment without a
     * view produces no view-created event.
     */
    override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
        send(EventAction.ANDROID_FRAGMENT_VIEW_CREATED, f)
    }

    override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
        send(EventAction.ANDROID_FRAGMENT_STARTED, f)
    }

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        send(EventAction.ANDROID_FRAGMENT_RESUMED, f)
    }

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        send(EventAction.ANDROID_FRAGMENT_PAUSED, f)
    }

    override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
        send(EventAction.ANDROID_FRAGMENT_STOPPED, f)
    }

    override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
        send(EventAction.ANDROID_FRAGMENT_DESTROYED, f)
    }

    override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
        send(EventAction.ANDROID_FRAGMENT_DETACHED, f)
    }
}
