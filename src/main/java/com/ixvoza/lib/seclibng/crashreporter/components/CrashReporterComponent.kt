package com.ixvoza.lib.seclibng.crashreporter.components

import com.ixvoza.lib.seclibng.common.components.Component

/**
 * Extends Component, so the host also drives start and onSmapiStatusChanged. The methods below are
 * the calls the application makes.
 */
interface CrashReporterComponent : Component {
    /**
     * This method is called by the application to start the crash-reporter functionality
     */
    fun startCrashReporting()

    /**
     * This method is called by the application to log an exception using crash-reporter module
     * @param throwable the exception to be logged
     */
    fun logException(throwable: Throwable)

    /**
     * This method is called by the application to disable the automatic crash-reporting functionality
     * @see startCrashReporting
     */
    fun disableCrashReporting()

    /**
     * This method allows the application to set a list of module names whitelisted for
     * crash reporting.
     */
    fun setCrashReportingWhiteList(whiteListedModules: Set<String>? = null)
}
