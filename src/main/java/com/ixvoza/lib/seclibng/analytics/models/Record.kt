/*
 * Pairs an event name with a mutable time and an id defaulting to 0.
 */
package com.ixvoza.lib.seclibng.analytics.models

data class Record(
    var time: Long,
    val event: String,
    val id: Long = 0L
)
