/*
 * Callback that receives the new Boolean smapiStatus when it is reported as changed.
 */
package com.ixvoza.lib.seclibng.common.interfaces

interface SmapiStatusChange {
    fun onSmapiStatusChanged(smapiStatus: Boolean)
}
