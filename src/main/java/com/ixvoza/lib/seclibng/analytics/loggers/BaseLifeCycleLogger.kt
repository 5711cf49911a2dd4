/*
 * Base for lifecycle loggers that turns Activity and Fragment references into names through
 * LifeCycleGetter and forwards them to LifeCycleEventUseCase. Subclasses call sendPageEvent with
 * the activity and fragment in hand, or sendAppEvent, which asks the getter to resolve the names
 * on its own. The class holds no mutable state.
 */
package com.ixvoza.lib.seclibng.analytics.loggers

import android.app.Activity
import androidx.fragment.app.Fragment
import com.ixvoza.lib.seclibng.analytics.enums.AppEventDescription
import com.ixvoza.lib.seclibng.analytics.enums.PageEventElement
import com.ixvoza.lib.seclibng.analytics.interfaces.LifeCycleEventUseCase
import com.ixvoza.lib.seclibng.utilities.interfaces.lifecycle.LifeCycleGetter

abstract class BaseLifeCycleLogger(
    private val lifeCycleGetter: LifeCycleGetter,
    private val lifeCycleEventUseCase: LifeCycleEventUseCase
) {

    private fun activityName(activity: Activity): String =
        lifeCycleGetter.getActivityName(activity)

    /**
     * The fragment may be null, and the getter decides what name that yields.
     */
    private fun fragmentName(fragment: Fragment?): String =
        lifeCycleGetter.getFragmentName(fragment)

    protected fun sendPageEvent(
        activity: Activity,
        fragment: Fragment?,
        element: PageEventElement,
        time: String,
        hangDuration: Long?
    ) {
        // Both names are looked up at call time, so each event carries the names as of this
        // moment.
        lifeCycleEventUseCase.sendPageEvent(
            activityName(activity),
            fragmentName(fragment),
            element,
            time,
            hangDuration
        )
    }

    /**
     * This no-argument overload leaves it to the getter to resolve the current activity; no object
     * is passed in.
     */
    private fun activityName(): String =
        lifeCycleGetter.getActivityName()

    private fun fragmentName(): String =
        lifeCycleGetter.getFragmentName()

    protected fun sendAppEvent(type: AppEventDescription) {
        lifeCycleEventUseCase.sendAppEvent(activityName(), fragmentName(), type)
    }
}
