/*
 * Combines UI trace, network-monitoring and trace-id operations with enabling and the home-doc and
 * Smapi notifications.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

interface AnalyticsManager : GroupEventUseCase, NetworkMonitoredStatus, TraceId {
    fun onHomeDocReceived()
    fun onSmapiStatusChanged(smapiStatus: Boolean)
    fun toggleAnalyticsEnabling(isAnalyticsEnabled: Boolean)
    fun getAnalyticsStatus(): Boolean
}
