/*
 * Lifecycle code calls the setters as pages and app state change. The getters turn the stored page
 * into a name only when asked, so a custom name registered later still applies to a page that is
 * already recorded. The name maps and the page references are plain fields, shared by every caller
 * of one instance.
 */
package com.ixvoza.lib.seclibng.utilities.managers

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.fragment.app.Fragment
import com.ixvoza.lib.seclibng.utilities.NA
import com.ixvoza.lib.seclibng.utilities.interfaces.lifecycle.CustomNamesManager
import com.ixvoza.lib.seclibng.utilities.interfaces.lifecycle.LifeCycleGetter
import com.ixvoza.lib.seclibng.utilities.interfaces.lifecycle.LifeCycleSetter
import com.ixvoza.lib.seclibng.utilities.models.AppState
import com.ixvoza.lib.seclibng.utilities.models.Orientation
import java.lang.ref.WeakReference

/**
 * Keeps the current activity, fragment and app state and the custom page names; a page without a
 * custom name goes by its class's simple name.
 */
class ActivityDetailsManagerImp(private val context: Context) :
    CustomNamesManager, LifeCycleSetter, LifeCycleGetter {

    /**
     * Lookups use the exact runtime class, so a name set for a base activity does not cover its
     * subclasses.
     */
    private val activityNames = mutableMapOf<Class<out Activity>, String>()
    private val fragmentNames = mutableMapOf<Class<out Fragment>, String>()
    /**
     * Weak references let a finished activity or fragment be collected. Once it is collected,
     * get() gives null, and the current-name getters then return null as if nothing had been set.
     */
    private var currentActivity: WeakReference<Activity>? = null
    private var currentFragment: WeakReference<Fragment>? = null
    /**
     * Stays null until setCurrentAppState is first called; ApplicationDetailsHandlerImp reports it
     * as it is.
     */
    var currentAppState: AppState? = null
        private set

    override fun setActivityName(activity: Class<out Activity>, name: String) {
        activityNames[activity] = name
    }

    override fun setFragmentName(fragment: Class<out Fragment>, name: String) {
        fragmentNames[fragment] = name
    }

    override fun setActivity(activity: Activity?) {
        // Passing null clears the current activity.
        currentActivity = activity?.let { WeakReference(it) }
    }

    override fun setFragment(fragment: Fragment?) {
        currentFragment = fragment?.let { WeakReference(it) }
    }

    override fun setCurrentAppState(appState: AppState) {
        currentAppState = appState
    }

    override fun getActivityName(activity: Activity): String =
        activityNames[activity.javaClass] ?: activity.javaClass.simpleName

    /**
     * With no activity set, or with one that has been collected, this returns NA.
     */
    override fun getActivityName(): String = getCurrentActivityName() ?: NA

    override fun getFragmentName(fragment: Fragment?): String =
        fragment?.let { fragmentNames[it.javaClass] ?: it.javaClass.simpleName } ?: NA

    override fun getFragmentName(): String = getCurrentFragmentName() ?: NA

    /**
     * The configuration is read on each call, so the result follows rotation. Any value other than
     * portrait or landscape maps to UNKNOWN.
     */
    override fun getDeviceOrientation(): Orientation =
        when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
            else -> Orientation.UNKNOWN
        }

    override fun getCurrentActivityName(): String? = currentActivity?.get()?.let { getActivityName(it) }

    override fun getCurrentFragmentName(): String? = currentFragment?.get()?.let { getFragmentName(it) }
}
