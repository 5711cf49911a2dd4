/*
 * Reads page names and the device orientation. The name getters that take no argument return
 * non-null Strings, while the current-name getters are nullable; ActivityDetailsManagerImp falls
 * back to NA for the former.
 */
package com.ixvoza.lib.seclibng.utilities.interfaces.lifecycle

import android.app.Activity
import androidx.fragment.app.Fragment
import com.ixvoza.lib.seclibng.utilities.models.Orientation

interface LifeCycleGetter {
    fun getActivityName(activity: Activity): String
    fun getActivityName(): String
    fun getFragmentName(fragment: Fragment?): String
    fun getFragmentName(): String
    fun getDeviceOrientation(): Orientation
    fun getCurrentActivityName(): String?
    fun getCurrentFragmentName(): String?
}
