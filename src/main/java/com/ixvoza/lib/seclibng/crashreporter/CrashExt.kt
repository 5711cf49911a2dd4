package com.ixvoza.lib.seclibng.crashreporter

import com.ixvoza.lib.seclibng.SecLib
import com.ixvoza.lib.seclibng.crashreporter.components.CrashReporterComponent
import com.ixvoza.lib.seclibng.SMAPIStatus

/**
 * Null whenever SMAPIStatus is false or no instance is given; every extension below then silently does nothing, so
 * crashes and exceptions go unreported.
 */
private fun SecLib?.component(): CrashReporterComponent? =
    if (this != null && SMAPIStatus) {
        getComponent(CrashReporterComponent::class.java)
    } else {
        null
    }

fun SecLib?.setCrashReportingStatus(enabled: Boolean) {
    if (enabled) {
        component()?.startCrashReporting()
    } else {
        component()?.disableCrashReporting()
    }
}

fun SecLib?.logException(throwable: Throwable) {
    component()?.logException(throwable)
}

fun SecLib?.setCrashReportingWhiteList(whiteList: Set<String>?) {
    component()?.setCrashReportingWhiteList(whiteList)
}
