/*
 * Watches one FragmentActivity's fragment lifecycle callbacks and forwards created, started,
 * resumed, paused, stopped and destroyed events, each paired with the activity, to the shared
 * event flow. The resumed fragment is also recorded as the current one through the
 * FragmentSetterManager. Registration happens in init, so constructing the object is enough, and
 * ActivityLifeCycleLogger does so for each FragmentActivity it sees created.
 */
package com.ixvoza.lib.seclibng.common.loggers

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.ixvoza.lib.seclibng.utilities.interfaces.lifecycle.FragmentSetterManager

import androidx.navigation.fragment.NavHostFragment

import kotlinx.coroutines.flow.MutableSharedFlow

internal class FragmentLifeCycleLogger(
    private val activity: FragmentActivity,
    private val lifeCycleEventChannel: MutableSharedFlow<LifeCycleEvent>,
    private val fragmentSetter: FragmentSetterManager
) {

    init {
        // The true argument makes the callbacks fire for fragments in child fragment managers as
        // well, so nested fragments are reported alongside top-level ones.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(
            getFragmentCallbacks(),
            true
        )
    }

    private fun getFragmentCallbacks(): FragmentManager.FragmentLifecycleCallbacks {
        return object : FragmentManager.FragmentLifecycleCallbacks() {

            override fun onFragmentCreated(
                fm: FragmentManager,
                fragment: Fragment,
                savedInstanceState: Bundle?
            ) {
                super.onFragmentCreated(fm, fragment, savedInstanceState)
                // Fragments of type NavHostFragment produce no events in any callback and never become the
                // current fragment.
                if (isNavHostFragment(fragment)) return
                sendEvent(LifeCycleEvent.FragmentLifeCycle.FragmentCreated(activity, fragment))
            }

            override fun onFragmentDestroyed(fm: FragmentManager, fragment: Fragment) {
                super.onFragmentDestroyed(fm, fragment)
                if (isNavHostFragment(fragment)) return
                sendEvent(LifeCycleEvent.FragmentLifeCycle.FragmentDestroyed(activity, fragment))
            }

            override fun onFragmentPaused(fm: FragmentManager, fragment: Fragment) {
                super.onFragmentPaused(fm, fragment)
                if (isNavHostFragment(fragment)) return
                sendEvent(LifeCycleEvent.FragmentLifeCycle.FragmentPaused(activity, fragment))
            }

            override fun onFragmentResumed(fm: FragmentManager, fragment: Fragment) {
                super.onFragmentResumed(fm, fragment)
                if (isNavHostFragment(fragment)) return
                // The current fragment is set before FragmentResumed is emitted and is never
                // cleared here, so pause, stop and destroy leave it pointing at the last resumed
                // fragment.
                fragmentSetter.setFragment(fragment)
                sendEvent(LifeCycleEvent.FragmentLifeCycle.FragmentResumed(activity, fragment))
            }

            override fun onFragmentStarted(fm: FragmentManager, fragment: Fragment) {
                super.onFragmentStarted(fm, fragment)
                if (isNavHostFragment(fragment)) return
                sendEvent(LifeCycleEvent.FragmentLifeCycle.FragmentStarted(activity, fragment))
            }

            override fun onFragmentStopped(fm: FragmentManager, fragment: Fragment) {
                super.onFragmentStopped(fm, fragment)
                if (isNavHostFragment(fragment)) return
                sendEvent(LifeCycleEvent.FragmentLifeCycle.FragmentStopped(activity, fragment))
            }

        }
    }

    /**
     * As in ActivityLifeCycleLogger, the tryEmit result is ignored, so an event the flow cannot
     * accept at once is lost.
     */
    private fun sendEvent(event: LifeCycleEvent) {
        lifeCycleEventChannel.tryEmit(event)
    }

    /**
     * This is a plain type check, so subclasses of NavHostFragment are skipped as well.
     */
    fun isNavHostFragment(fragment: Fragment) = fragment is NavHostFragment
}
