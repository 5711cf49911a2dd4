/*
 * Reports whether the device has the leanback system feature; a null context or package manager
 * gives false.
 */
package device

import android.content.Context
import android.content.pm.PackageManager

object LeanbackChecker {

    fun hasLeanback(context: Context?) =
        context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_LEANBACK) == true
}
