/*
 * Collects tracing and identification headers for outgoing analytics events. It reads device,
 * application and storage details and adds two SDK version strings. All values are gathered into a
 * new map on each request. The class keeps no state of its own beyond the sources passed to its
 * constructor.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.ixvoza.lib.seclibng.analytics.BuildConfig
import com.ixvoza.lib.seclibng.analytics.interfaces.EventHeadersHandler
import com.ixvoza.lib.seclibng.common.interfaces.StorageManager
import com.ixvoza.lib.seclibng.utilities.interfaces.ApplicationDetailsHandler
import com.ixvoza.lib.seclibng.utilities.interfaces.DeviceDetailsHandler

/**
 * The getters run one after another in the listed order, and a suspending getter pauses the whole
 * call. If any getter throws, no map is returned. Being internal, the class can be created only
 * inside this module.
 */
internal class EventHeadersHandlerImp(
    private val coreSdkVersion: String,
    private val deviceDetailsHandler: DeviceDetailsHandler,
    private val storageManager: StorageManager,
    private val applicationDetailsHandler: ApplicationDetailsHandler
) : EventHeadersHandler {

    /**
     * Every getter runs again on each call, so the headers reflect current device and network
     * state. seclib-client-version is a build constant, unlike core-version, which comes from the
     * constructor. Keys must stay unique: with mapOf, a duplicate keeps only the last value.
     */
    override suspend fun createEventHeaders() = mapOf(
        "x-vf-trace-network-bearer" to deviceDetailsHandler.getNetworkBearer(),
        "x-vf-trace-source-version" to applicationDetailsHandler.getTraceSourceVersion(),
        "x-vf-trace-subject-id" to deviceDetailsHandler.getSubjectId(),
        "x-vf-trace-subject-region" to deviceDetailsHandler.getSubjectRegion(),
        "install-id" to storageManager.getInstallId(),
        "seclib-client-version" to BuildConfig.ANALYTICS_SDK_VERSION,
        "core-version" to coreSdkVersion,
        "x-vf-trace-platform" to deviceDetailsHandler.getPlatform(),
        "x-vf-trace-os-name" to deviceDetailsHandler.getOsName(),
        "x-vf-trace-os-version" to deviceDetailsHandler.getOsVersion(),
        "x-vf-trace-application-name" to applicationDetailsHandler.getApplicationName(),
        "x-vf-trace-user-agent" to deviceDetailsHandler.getUserAgent(),
        "x-vf-trace-mcc" to deviceDetailsHandler.getMcc(),
        "x-vf-trace-mnc" to deviceDetailsHandler.getMnc(),
        "x-vf-trace-width" to deviceDetailsHandler.getWidth(),
        "x-vf-trace-height" to deviceDetailsHandler.getHeight(),
        "x-vf-trace-locale" to deviceDetailsHandler.getLocale(),
        "x-vf-trace-carrier-name" to deviceDetailsHandler.getCarrierName(),
    )
}
