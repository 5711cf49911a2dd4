/*
 * Exposes the current network type and an optional mobile band.
 */
package com.ixvoza.lib.seclibng.utilities.interfaces

import com.ixvoza.lib.seclibng.utilities.models.NetworkType

interface NetworkTypeHandler {
    val mobileNetworkBand: String?

    val networkType: NetworkType
}
