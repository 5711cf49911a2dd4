/*
 * Adds the current activity, which may be null, and the app state to fragment recording.
 */
package com.ixvoza.lib.seclibng.utilities.interfaces.lifecycle

import android.app.Activity
import com.ixvoza.lib.seclibng.utilities.models.AppState

interface LifeCycleSetter : FragmentSetterManager {
    fun setActivity(activity: Activity?)

    fun setCurrentAppState(appState: AppState)
}
