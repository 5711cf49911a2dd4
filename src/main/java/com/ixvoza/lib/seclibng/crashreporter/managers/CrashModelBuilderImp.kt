/*
 * Assembles a CrashModel from a throwable in three parts: metadata, the exception's class name and
 * the thread list built by ExceptionThreadsBuilders. Metadata joins a new event with a fresh id
 * and timestamp, application details filled from the stored install, session and user ids, and
 * device details that take the application's orientation. Storage reads are suspend calls, so
 * createCrash must run inside a coroutine.
 */
package com.ixvoza.lib.seclibng.crashreporter.managers

import com.ixvoza.lib.seclibng.crashreporter.interfaces.CrashModelBuilder
import com.ixvoza.lib.seclibng.crashreporter.interfaces.CrashStorageManager
import com.ixvoza.lib.seclibng.crashreporter.interfaces.ExceptionThreadsBuilders
import com.ixvoza.lib.seclibng.crashreporter.models.CrashEvent
import com.ixvoza.lib.seclibng.crashreporter.models.CrashModel
import com.ixvoza.lib.seclibng.crashreporter.models.ExceptionDetails
import com.ixvoza.lib.seclibng.crashreporter.models.Metadata
import com.ixvoza.lib.seclibng.utilities.helpers.DateHelper
import com.ixvoza.lib.seclibng.utilities.helpers.UUIDHelper
import com.ixvoza.lib.seclibng.utilities.interfaces.ApplicationDetailsHandler
import com.ixvoza.lib.seclibng.utilities.interfaces.DeviceDetailsHandler
import com.ixvoza.lib.seclibng.utilities.models.ApplicationDetails

internal class CrashModelBuilderImp(
    private val coreSdkVersion: String,
    private val exceptionThreadsBuilders: ExceptionThreadsBuilders,
    private val deviceDetailsHandler: DeviceDetailsHandler,
    private val applicationDetailsHandler: ApplicationDetailsHandler,
    private val storageManager: CrashStorageManager
) : CrashModelBuilder {

    /**
     * isCrash goes both to the event and to thread building, so the one flag marks the report in
     * two places.
     */
    override suspend fun createCrash(thread: Thread, throwable: Throwable, isCrash: Boolean): CrashModel {
        val metaData = createMetaData(isCrash)
        val exception = createException(throwable)
        val threads = exceptionThreadsBuilders.createThreads(thread, throwable, isCrash)
        return CrashModel(metaData, exception, threads)
    }

    private suspend fun createMetaData(isCrash: Boolean): Metadata {
        val application = createApplication()
        val event = createEvent(isCrash)
        // Application details are built first because device details take their orientation from
        // them.
        val deviceDetails = deviceDetailsHandler.createDeviceDetails(application.orientation)
        return Metadata(event, deviceDetails, application)
    }

    private suspend fun createApplication(): ApplicationDetails {
        val installId = storageManager.getInstallId()
        val sessionId = storageManager.getSessionId()
        // The three ids are read through storageManager on every report, and the builder keeps
        // none of them.
        val userId = storageManager.getUserId()
        // "7.0.1" is the crash reporter SDK version
        return applicationDetailsHandler.createApplicationDetails(installId, sessionId, userId,
            "7.0.1", coreSdkVersion)
    }

    private fun createEvent(isCrash: Boolean): CrashEvent {
        val internalId = UUIDHelper.generateUUID()
        val dateTime = DateHelper.getDateTime()

        return CrashEvent(internalId, isCrash, dateTime)
    }

    private fun createException(throwable: Throwable): ExceptionDetails {
        // canonicalName is null for anonymous and local classes, so an object expression
        // subclassing RuntimeException is reported as "NA".
        return ExceptionDetails(throwable.javaClass.canonicalName ?: "NA")
    }
}
