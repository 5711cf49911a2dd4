/*
 * Models app-level moves (launch, foreground, background, new session) and per-activity and
 * per-fragment lifecycle steps as one type hierarchy. A single stream can then carry all of them,
 * and consumers tell them apart with when and is checks.
 */
package com.ixvoza.lib.seclibng.common.loggers

import android.app.Activity
import androidx.fragment.app.Fragment

/**
 * What the lifecycle loggers emit on the shared lifecycle flow.
 */
abstract class LifeCycleEvent {
    /**
     * Objects, since these carry no data and one instance serves every emission.
     */
    object AppLaunched : LifeCycleEvent()
    object AppSentToForeground : LifeCycleEvent()
    object AppSentToBackground : LifeCycleEvent()
    /**
     * Only this app-level event carries data, the id of the session just created.
     */
    class NewSessionCreated(val sessionId: String) : LifeCycleEvent()

    class ActivityCreated(val activity: Activity) : LifeCycleEvent()
    class ActivityStarted(val activity: Activity) : LifeCycleEvent()
    class ActivityResumed(val activity: Activity) : LifeCycleEvent()
    class ActivityPaused(val activity: Activity) : LifeCycleEvent()
    class ActivityStopped(val activity: Activity) : LifeCycleEvent()
    class ActivityDestroyed(val activity: Activity) : LifeCycleEvent()

    /**
     * Shared base, so a consumer can match any fragment step once and read its activity and
     * fragment without checking each subclass.
     */
    abstract class FragmentLifeCycle(val activity: Activity, val fragment: Fragment) : LifeCycleEvent() {
        class FragmentCreated(activity: Activity, fragment: Fragment) : FragmentLifeCycle(activity, fragment)
        class FragmentStarted(activity: Activity, fragment: Fragment) : FragmentLifeCycle(activity, fragment)
        class FragmentResumed(activity: Activity, fragment: Fragment) : FragmentLifeCycle(activity, fragment)
        class FragmentPaused(activity: Activity, fragment: Fragment) : FragmentLifeCycle(activity, fragment)
        class FragmentStopped(activity: Activity, fragment: Fragment) : FragmentLifeCycle(activity, fragment)
        class FragmentDestroyed(activity: Activity, fragment: Fragment) : FragmentLifeCycle(activity, fragment)
    }
}
