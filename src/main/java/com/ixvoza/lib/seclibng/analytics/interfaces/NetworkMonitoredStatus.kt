/*
 * Reads and sets whether network events are monitored.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

interface NetworkMonitoredStatus {
    fun getNetworkMonitoredStatus(): Boolean
    fun setNetworkMonitoredStatus(networkMonitoredStatus: Boolean)
}
