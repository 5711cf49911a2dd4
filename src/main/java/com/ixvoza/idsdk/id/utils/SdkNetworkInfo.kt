/*
 * Reports details of the device's network: the connected transport, the downstream bandwidth, and
 * the first non-loopback IPv4 and IPv6 addresses. The address lookups walk every interface and
 * each of its addresses. They return an empty string when nothing matches or enumeration throws.
 * getNetworkType relies on getNetwork to find a connected network before checking its
 * capabilities.
 */
package com.ixvoza.idsdk.id.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.util.Log
import com.ixvoza.idsdk.utils.Printer
import java.net.NetworkInterface
import java.util.Arrays
import java.util.Collections
import java.util.Locale

@SuppressLint("MissingPermission")
object SdkNetworkInfo {
    val TYPE_WIFI = "WIFI"
    val TYPE_CELLULAR = "DATA"
    private const val NA = "NA"
    private val TAG = "VodafoneIDSDK : " + SdkNetworkInfo::class.java.name

    /**
     * Returns the first network in allNetworks whose detailed state is CONNECTED, or null when
     * there is none; the active network is not consulted.
     */
    private fun getNetwork(cm: ConnectivityManager): Network? {
        var networkInfo: NetworkInfo?
        var state: NetworkInfo.DetailedState?
        for (network in cm.allNetworks) {
            networkInfo = cm.getNetworkInfo(network)
            state = networkInfo?.detailedState
            if (state != null && state.compareTo(NetworkInfo.DetailedState.CONNECTED) == 0) {
                return network
            }
        }
        return null
    }

    @JvmStatic
    fun getNetworkSpeed(context: Context): Int {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nc = cm.getNetworkCapabilities(cm.activeNetwork)
        return nc?.linkDownstreamBandwidthKbps ?: 0
    }

    fun getIPv4Address(): String {
        return try {
            val interfaces = Collections.list(
                NetworkInterface.getNetworkInterfaces()
            )
            for (ni in interfaces) {
                val addrs = Collections.list(ni.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.hostAddress
                        val isIPv4 = sAddr.indexOf(':') < 0
                        // A non-IPv4 address continues the inner loop rather than ending the
                        // search.
                        return if (isIPv4) sAddr else continue
                    }
                }
            }
            ""
        } catch (ex: Exception) {
            // Logs the stack trace and returns an empty string instead of throwing.
            Log.e(TAG, "Exception while fetching ipV4address." + Arrays.toString(ex.stackTrace))
            ""
        }
    }

    /**
     * Returns the first non-loopback IPv6 address, upper-cased, or an empty string
     * when none exists or enumeration fails.
     */
    fun getIPv6Address(): String {
        return try {
            val interfaces = Collections.list(
                NetworkInterface.getNetworkInterfaces()
            )
            for (ni in interfaces) {
                val addrs = Collections.list(ni.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress && addr is java.net.Inet6Address) {
                        val sAddr = addr.hostAddress
                        val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                        // For fe80::1%wlan0 the zone starts at index 7, which leaves fe80::1,
                        // returned as FE80::1.
                        return if (delim < 0) sAddr.uppercase(Locale.getDefault()) else sAddr.substring(
                            0,
                            delim
                        ).uppercase(Locale.getDefault())
                    }
                }
            }
            ""
        } catch (ex: Exception) {
            Log.e(TAG, "Exception while fetching ipV6address." + Arrays.toString(ex.stackTrace))
            ""
        }
    }

    /**
     * Returns null when no connected network exists, and TYPE_WIFI or TYPE_CELLULAR by transport.
     * It returns NA when capabilities are missing or show neither transport. Wi-Fi is checked
     * first, so a network carrying both reports WIFI.
     */
    fun getNetworkType(context: Context?): String? {
        val cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = getNetwork(cm)
        val printer = Printer.getInstance(context)
        var networkType: String = NA
        if (network != null) {
            val networkCapabilities = cm.getNetworkCapabilities(network)
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    networkType = TYPE_WIFI
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    networkType = TYPE_CELLULAR
                }
            }
        } else {
            printer!!.d(TAG, "cannot find a valid connected network so returning")
            return null
        }
        return networkType
    }
}
