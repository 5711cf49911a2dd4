/*
 * Builds the shared helpers from one Application: internet and network-type checks over one
 * ConnectivityManager, activity, device and application details, and data encryption. Properties
 * initialize in declaration order, and later helpers receive earlier ones. The application details
 * therefore see the same device details and activity manager that the component exposes.
 */
package com.ixvoza.lib.seclibng.utilities.components

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.ixvoza.lib.seclibng.utilities.interfaces.ApplicationDetailsHandler
import com.ixvoza.lib.seclibng.utilities.interfaces.DataEncryptionHandler
import com.ixvoza.lib.seclibng.utilities.interfaces.DeviceDetailsHandler
import com.ixvoza.lib.seclibng.utilities.interfaces.InternetCheckerManager
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import com.ixvoza.lib.seclibng.utilities.interfaces.NetworkTypeHandler
import com.ixvoza.lib.seclibng.utilities.managers.ActivityDetailsManagerImp
import com.ixvoza.lib.seclibng.utilities.managers.ApplicationDetailsHandlerImp
import com.ixvoza.lib.seclibng.utilities.managers.DataEncryptionHandlerImp
import com.ixvoza.lib.seclibng.utilities.managers.DeviceDetailsHandlerImpl
import com.ixvoza.lib.seclibng.utilities.managers.InternetCheckerManagerImp
import com.ixvoza.lib.seclibng.utilities.managers.NetworkTypeHandlerImp

/**
 * The device, application, network and page helpers every component shares.
 */
class UtilitiesComponent(application: Application, logger: Logger) {
    /**
     * Fetched once and shared by both network helpers.
     */
    private val connectivityManager =
        application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val internetCheckerManager: InternetCheckerManager = InternetCheckerManagerImp(connectivityManager)
    val networkTypeHandler: NetworkTypeHandler = NetworkTypeHandlerImp(connectivityManager)
    val activityDetailsManager = ActivityDetailsManagerImp(application)
    /**
     * Must come after internetCheckerManager, which it takes; Kotlin initializes properties top to
     * bottom, so moving it above would pass null.
     */
    val deviceDetailsHandler: DeviceDetailsHandler =
        DeviceDetailsHandlerImpl(logger, internetCheckerManager, application)
    /**
     * Declared last of the detail helpers because it needs both deviceDetailsHandler and
     * activityDetailsManager.
     */
    val applicationDetailsHandler: ApplicationDetailsHandler =
        ApplicationDetailsHandlerImp(application, deviceDetailsHandler, activityDetailsManager)
    val dataEncryptionHandler: DataEncryptionHandler = DataEncryptionHandlerImp()
}
