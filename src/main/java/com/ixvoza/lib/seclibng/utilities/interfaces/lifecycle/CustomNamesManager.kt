/*
 * Registers a display name for an activity or fragment class, keyed by that class.
 */
package com.ixvoza.lib.seclibng.utilities.interfaces.lifecycle

import android.app.Activity
import androidx.fragment.app.Fragment

interface CustomNamesManager {
    fun setActivityName(activity: Class<out Activity>, name: String)

    fun setFragmentName(fragment: Class<out Fragment>, name: String)
}
