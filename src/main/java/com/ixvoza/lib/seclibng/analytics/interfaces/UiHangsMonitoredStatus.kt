/*
 * Reads and sets whether UI hangs are monitored.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

interface UiHangsMonitoredStatus {
    fun getUIHangsMonitoredStatus(): Boolean
    fun setUIHangsMonitoredStatus(uiHangsMonitoredStatus: Boolean)
}
