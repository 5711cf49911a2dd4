/*
 * Internal callback that receives the new smapi enabled state.
 */
package com.ixvoza.lib.seclibng.core.interfaces

internal interface CoreManager {
    fun onSmapiStatusChanged(isEnabled: Boolean)
}
