/*
 * Lists the device readings used in reports: OS, screen, carrier, disk, RAM, battery, network,
 * subject and root state. Most come back as Strings, while total and used RAM and the disk figures
 * come back as Longs. createDeviceDetails gathers readings into a Device for an orientation that
 * may be null.
 */
package com.ixvoza.lib.seclibng.utilities.interfaces

import android.app.ActivityManager
import com.ixvoza.lib.seclibng.utilities.models.Device
import com.ixvoza.lib.seclibng.utilities.models.Orientation

interface DeviceDetailsHandler {
    fun getOsVersion(): String
    fun getPlatform(): String
    fun getOsName(): String
    fun getLocale(): String
    fun getWidth(): String
    fun getHeight(): String
    fun getCarrierName(): String
    fun getAvailableFreeDisk(): String
    fun getTotalRAM(): Long
    fun getAvailableFreeRAM(): String
    fun getUsedDiskSpace(): Long
    fun getTotalDiskSpace(): Long
    fun getUsedRAM(): Long
    fun isConnected(): Boolean
    fun getBatteryPercentage(): String
    fun getSubjectId(): String
    fun getSubjectRegion(): String
    fun isDeviceRooted(): String
    fun getNetworkBearer(): String
    fun getMcc(): String
    fun getMnc(): String
    fun getNetworkTypeName(): String
    fun getUserAgent(): String
    fun createDeviceDetails(orientation: Orientation?): Device
    fun getMemoryInfo(): ActivityManager.MemoryInfo
}
