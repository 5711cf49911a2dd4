package com.ixvoza.lib.seclibng.analytics.models

import com.ixvoza.lib.seclibng.analytics.enums.EventType
import com.squareup.moshi.JsonClass

/**
 * Masking rule from the server settings: the descriptions of events of the given types have every
 * pattern replaced by mask.
 */
@JsonClass(generateAdapter = true)
data class DynamicPII(
    val type: List<EventType>? = null,
    val pattern: List<String> = emptyList(),
    val mask: String = "***"
) {
    companion object {
        fun default() = DynamicPII()
    }
}
