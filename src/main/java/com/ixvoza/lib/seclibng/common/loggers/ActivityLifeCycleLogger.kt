/*
 * Turns the whole application's activity lifecycle callbacks into LifeCycleEvent values on a
 * shared flow. It also records the latest created, started or resumed activity through the
 * LifeCycleSetter. One instance is built by the companion factory, and its init block registers
 * the callbacks, so building it is what starts the logging. For each FragmentActivity that is
 * created, a FragmentLifeCycleLogger is attached so that fragment events reach the same flow.
 */
package com.ixvoza.lib.seclibng.common.loggers

import android.app.Activity
import android.app.Application
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.ixvoza.lib.seclibng.utilities.interfaces.lifecycle.LifeCycleSetter

import kotlinx.coroutines.flow.MutableSharedFlow

internal class ActivityLifeCycleLogger private constructor(
    application: Application,
    private val lifeCycleEventChannel: MutableSharedFlow<LifeCycleEvent>,
    private val lifeCycleSetter: LifeCycleSetter
) {

    companion object {
        @Volatile
        private var instance: ActivityLifeCycleLogger? = null

        /**
         * Once an instance is stored, later calls return without registering callbacks again.
         * Nothing is returned to the caller, and the stored instance only serves the null check.
         */
        fun createActivityLifeCycleLogger(
            application: Application,
            lifeCycleEventChannel: MutableSharedFlow<LifeCycleEvent>,
            lifeCycleSetter: LifeCycleSetter
        ) {
            if (instance == null) {
                synchronized(this) {
                    instance = ActivityLifeCycleLogger(
                        application,
                        lifeCycleEventChannel,
                        lifeCycleSetter
                    )
                }
            }
        }
    }

    init {
        registerLifeCycleCallbacks(application)
    }

    /**
     * A new FragmentLifeCycleLogger is made for each created FragmentActivity. The object is not
     * stored here; its effect is the callbacks its init registers on that activity's fragment
     * manager.
     */
    private fun addFragmentListener(activity: FragmentActivity) {
        FragmentLifeCycleLogger(
            activity,
            lifeCycleEventChannel,
            lifeCycleSetter
        )
    }

    private fun registerLifeCycleCallbacks(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {

            // Only created, started and resumed update the current activity, while pause, stop and
            // destroy just emit, so the setter keeps the last activity that came forward.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                lifeCycleSetter.setActivity(activity)
                sendEvent(LifeCycleEvent.ActivityCreated(activity))
                if (activity is FragmentActivity)
                    addFragmentListener(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                lifeCycleSetter.setActivity(activity)
                sendEvent(LifeCycleEvent.ActivityResumed(activity))
            }

            override fun onActivityStarted(activity: Activity) {
                lifeCycleSetter.setActivity(activity)
                sendEvent(LifeCycleEvent.ActivityStarted(activity))
            }

            override fun onActivityDestroyed(activity: Activity) {
                sendEvent(LifeCycleEvent.ActivityDestroyed(activity))
            }

            override fun onActivityPaused(activity: Activity) {
                sendEvent(LifeCycleEvent.ActivityPaused(activity))
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                // Unused
            }

            override fun onActivityStopped(activity: Activity) {
                sendEvent(LifeCycleEvent.ActivityStopped(activity))
            }
        })
    }

    /**
     * The Boolean from tryEmit is ignored, so an event the flow cannot take without suspending is
     * dropped rather than blocking the main-thread callback.
     */
    private fun sendEvent(event: LifeCycleEvent) {
        lifeCycleEventChannel.tryEmit(event)
    }
}
