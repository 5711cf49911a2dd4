/*
 * Records the current fragment, and accepts null when there is none.
 */
package com.ixvoza.lib.seclibng.utilities.interfaces.lifecycle

import androidx.fragment.app.Fragment

interface FragmentSetterManager {
    fun setFragment(fragment: Fragment?)
}
