/*
 * Builds ApplicationDetails from install, session and user ids plus two SDK version strings, and
 * reports the trace source version and the application name.
 */
package com.ixvoza.lib.seclibng.utilities.interfaces

import com.ixvoza.lib.seclibng.utilities.models.ApplicationDetails

interface ApplicationDetailsHandler {
    fun createApplicationDetails(
        installId: String,
        sessionId: String,
        userId: String,
        sdkVersion: String,
        coreSdkVersion: String
    ): ApplicationDetails

    fun getTraceSourceVersion(): String

    fun getApplicationName(): String
}
