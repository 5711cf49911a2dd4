/*
 * Keeps a Boolean state flow of whether the device is online. The flow is seeded from the active
 * network at construction and then updated by a connectivity callback that a background coroutine
 * registers. isDeviceOnline reads the latest value; listenForNetworkState returns the same mutable
 * flow, so anyone holding it can also write to it.
 */
package com.ixvoza.lib.seclibng.utilities.managers

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import com.ixvoza.lib.seclibng.utilities.interfaces.InternetCheckerManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class InternetCheckerManagerImp(
    private val manager: ConnectivityManager
) : InternetCheckerManager {

    private val networkStateFlow = MutableStateFlow(getCurrentNetworkState())

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            networkStateFlow.value = true
        }
        override fun onLost(network: Network) {
            networkStateFlow.value = false
        }
    }

    /**
     * This block must stay below networkCallback's declaration. Properties and init blocks run in
     * source order, and registration needs the callback to exist already.
     */
    init { startNetworkCallback() }

    override fun listenForNetworkState(): MutableStateFlow<Boolean> = networkStateFlow

    /**
     * Any exception while reading the active network gives false.
     */
    private fun getCurrentNetworkState(): Boolean =
        try {
            manager.activeNetworkInfo?.isConnected == true
        } catch (e:Exception) {
            false
        }

    /**
     * Registration runs asynchronously and swallows every Throwable, so if it fails the flow keeps
     * its initial value. From API 24 the default network is followed; below that, Wi-Fi, Ethernet
     * or cellular networks trigger updates.
     */
    private fun startNetworkCallback() {
        CoroutineScope(Dispatchers.Default).launch {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    manager.registerDefaultNetworkCallback(networkCallback)
                } else {
                    val builder = NetworkRequest.Builder().apply {
                        addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                        addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    }
                    manager.registerNetworkCallback(builder.build(), networkCallback)
                }
            } catch (e: Throwable) { }
        }
    }

    override fun isDeviceOnline(): Boolean = networkStateFlow.value
}
