/*
 * Moshi data classes for one crash report: metadata (event, device, application), the exception
 * name and per-thread stacks. Json annotations fix the wire names, so for example isCrash is
 * written as is_crash. generateAdapter makes Moshi look for an adapter class named after each,
 * such as CrashModelJsonAdapter. Only the threads and stack lists, and every frame field, may be
 * null.
 */
package com.ixvoza.lib.seclibng.crashreporter.models

import com.ixvoza.lib.seclibng.utilities.models.ApplicationDetails
import com.ixvoza.lib.seclibng.utilities.models.Device
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One crash or logged exception as stored and sent to the collector.
 */
@JsonClass(generateAdapter = true)
data class CrashModel(
    @Json(name = "metadata") val metadata: Metadata,
    @Json(name = "exception") val exception: ExceptionDetails,
    @Json(name = "threads") val threads: List<CrashThread>?
)

@JsonClass(generateAdapter = true)
data class Metadata(
    @Json(name = "event") val event: CrashEvent,
    @Json(name = "device") val device: Device,
    @Json(name = "application") val application: ApplicationDetails
)

/**
 * dateTime is kept as text rather than a date type, so its format is set by whoever builds the
 * event.
 */
@JsonClass(generateAdapter = true)
data class CrashEvent(
    @Json(name = "internal_id") val internalId: String,
    @Json(name = "is_crash") val isCrash: Boolean,
    @Json(name = "date_time") val dateTime: String
)

@JsonClass(generateAdapter = true)
data class ExceptionDetails(
    @Json(name = "name") val name: String
)

@JsonClass(generateAdapter = true)
data class CrashThread(
    @Json(name = "crashed") val crashed: Boolean,
    @Json(name = "current") val current: Boolean,
    @Json(name = "id") val id: String,
    @Json(name = "name") val name: String,
    @Json(name = "stack") val stack: List<ThreadStackTrace>?
)

/**
 * All fields are nullable, so a frame can carry only the parts known, such as a symbol without an
 * address.
 */
@JsonClass(generateAdapter = true)
data class ThreadStackTrace(
    @Json(name = "index") val index: Int?,
    @Json(name = "crashed") val crashed: Boolean?,
    @Json(name = "symbol") val symbol: String?,
    @Json(name = "address") val address: String?,
    @Json(name = "offset") val offset: Int?,
    @Json(name = "library") val library: String?
)
