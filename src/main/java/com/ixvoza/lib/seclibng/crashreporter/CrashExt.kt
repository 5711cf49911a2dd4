package com.ixvoza.lib.seclibng.crashreporter

import com.ixvoza.lib.seclibng.SecLib
import com.ixvoza.lib.seclibng.crashreporter.components.CrashReporterComponent
import com.ixvoza.lib.seclibng.getSMAPIStatus

/**
 * Null whenever getSMAPIStatus() is false; every extension below then silently does nothing, so
 * crashes and exceptions go unreported.
 */
private fun SecLib.component(): CrashReporterComponent? =
    if (getSMAPIStatus()) {
        getComponent(CrashReporterComponent::class.java)
    } else {
        null
    }

fun SecLib.setCrashReportingStatus(enabled: Boolean) {
    if (enabled) {
        component()?.startCrashReporting()
    } else {
        component()?.disableCrashReporting()
    }
}

fun SecLib.logException(throwable: Throwable) {
    component()?.logException(throwable)
}

fun SecLib.setCrashReportingWhiteList(whiteList: Set<String>?) {
    component()?.setCrashReportingWhiteList(whiteList)
}
