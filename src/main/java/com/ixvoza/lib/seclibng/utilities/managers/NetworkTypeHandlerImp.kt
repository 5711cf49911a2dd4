package com.ixvoza.lib.seclibng.utilities.managers

import android.annotation.SuppressLint
import android.net.ConnectivityManager

import com.ixvoza.lib.seclibng.utilities.interfaces.NetworkTypeHandler
import com.ixvoza.lib.seclibng.utilities.models.NetworkType

/**
 * Reports the type and mobile band of the network that was active when this handler was built.
 */
class NetworkTypeHandlerImp(manager: ConnectivityManager) : NetworkTypeHandler {
    @SuppressLint("MissingPermission")
    private val networkInfo = manager.activeNetworkInfo

    override val mobileNetworkBand: String?
        get() {
            val subtypeName = networkInfo?.subtypeName
            return if (subtypeName.isNullOrEmpty()) "NA" else subtypeName
        }

    // An active network without a subtype name is treated as Wi-Fi
    override val networkType: NetworkType
        get() = try {
            networkInfo?.run {
                subtypeName.isNotEmpty()
            }?.let { isTypeMobile ->
                if (isTypeMobile) NetworkType.MOBILE else NetworkType.WIFI
            } ?: kotlin.run { NetworkType.OFFLINE }
        } catch (e: Exception) {
            // Any failure while reading the network info reports OFFLINE instead of propagating.
            NetworkType.OFFLINE
        }
}
