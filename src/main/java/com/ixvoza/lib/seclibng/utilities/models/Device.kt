package com.ixvoza.lib.seclibng.utilities.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Device details sent with every crash.
 */
@JsonClass(generateAdapter = true)
data class Device(
    @Json(name = "manufacturer") val manufacturer: String,
    @Json(name = "model") val model: String,
    @Json(name = "cpu_name") val cpuName: String?,
    @Json(name = "os_version") val osVersion: String,
    @Json(name = "os_name") val osName: String,
    @Json(name = "platform") val platform: String,
    @Json(name = "locale") val locale: String,
    @Json(name = "total_ram") val totalRam: Long,
    @Json(name = "used_ram") val usedRam: Long,
    @Json(name = "orientation") val orientation: Orientation,
    @Json(name = "screen_resolution") val screenResolution: String,
    @Json(name = "storage") val storage: Long,
    @Json(name = "storage_available") val storageAvailable: Long,
    @Json(name = "is_rooted") val isRooted: Boolean,
    @Json(name = "device_bearer") val deviceBearer: String
)
