/*
 * createApplicationDetails is the entry point. It combines identifiers passed in by the caller
 * with values read at call time from DeviceDetailsHandler and ActivityDetailsManagerImp, and with
 * version data from package info fetched once at construction. The version and name helpers are
 * also reachable through the interface.
 */
package com.ixvoza.lib.seclibng.utilities.managers

import android.content.Context
import android.os.Build
import com.ixvoza.lib.seclibng.packageName
import com.ixvoza.lib.seclibng.utilities.interfaces.ApplicationDetailsHandler
import com.ixvoza.lib.seclibng.utilities.interfaces.DeviceDetailsHandler
import com.ixvoza.lib.seclibng.utilities.models.ApplicationDetails

/**
 * Builds the application part of crash reports and event headers from the package info, the
 * device and the current page.
 */
class ApplicationDetailsHandlerImp(
    private val context: Context,
    private val deviceDetailsHandler: DeviceDetailsHandler,
    private val activityDetailsManager: ActivityDetailsManagerImp
) : ApplicationDetailsHandler {

    /**
     * Fetched once at construction for this app's own package, so all later version values come
     * from this snapshot.
     */
    private val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

    /**
     * appStatus is null until an app state has been set. currentView carries only the activity
     * name, which is null when no activity is held; the current fragment is not included.
     */
    override fun createApplicationDetails(
        installId: String,
        sessionId: String,
        userId: String,
        sdkVersion: String,
        coreSdkVersion: String
    ) = ApplicationDetails(
        name = getApplicationName(),
        bundleID = context.packageName,
        customBundleID = context.packageName(),
        buildVersion = getVersionCode().toString(),
        displayVersion = getTraceSourceVersion(),
        appStatus = activityDetailsManager.currentAppState,
        batteryState = deviceDetailsHandler.getBatteryPercentage(),
        carrier = deviceDetailsHandler.getCarrierName(),
        orientation = activityDetailsManager.getDeviceOrientation(),
        currentView = activityDetailsManager.getCurrentActivityName(),
        sDKVersion = sdkVersion,
        coreSdkVersion = coreSdkVersion,
        installID = installId,
        userID = userId,
        sessionID = sessionId
    )

    /**
     * longVersionCode exists from API 28 on; older releases widen the int versionCode instead.
     * buildVersion is its decimal string, so 42 gives "42".
     */
    @Suppress("DEPRECATION")
    private fun getVersionCode(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
        else packageInfo.versionCode.toLong()

    /**
     * versionName can be null, and a null is reported as an empty string.
     */
    override fun getTraceSourceVersion(): String = packageInfo.versionName ?: ""

    override fun getApplicationName(): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()
}
