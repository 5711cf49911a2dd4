package com.ixvoza.lib.seclibng.core.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Data model for API retry configuration.
 *
 *  @property enabled Whether retry mechanism is enabled
 *  @property limited Whether retry attempts are limited
 *  @property count Maximum number of retry attempts
 *  @property interval Time interval between retry attempts
 */
@JsonClass(generateAdapter = true)
data class ApiRetry(
    @Json(name = "enabled") val enabled: Boolean = true, // Retry mechanism enabled/disabled
    @Json(name = "limited") val limited: Boolean = true, // Limited retry attempts
    @Json(name = "count") val count: Int = 5, // Maximum number of retry attempts
    @Json(name = "interval") val interval: Int = 10 // Time interval between retries
)
