/*
 * Public controls for crash reporting: start, disable, log handled exceptions and set a whitelist,
 * which defaults to null.
 */
package com.ixvoza.lib.seclibng.crashreporter.interfaces

import com.ixvoza.lib.seclibng.common.interfaces.SmapiStatusChange

interface CrashReportManager : SmapiStatusChange {

    fun logException(throwable: Throwable)
    fun startCrashReporting()
    fun disableCrashReporting()
    fun setCrashReportingWhiteList(whiteList: Set<String>? = null)
    fun onHomeDocReceived()
}
