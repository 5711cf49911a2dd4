/*
 * Reports whether the device is online now, and also as a StateFlow that callers can collect.
 */
package com.ixvoza.lib.seclibng.utilities.interfaces

import kotlinx.coroutines.flow.StateFlow

interface InternetCheckerManager {
    fun listenForNetworkState(): StateFlow<Boolean>

    fun isDeviceOnline(): Boolean
}
