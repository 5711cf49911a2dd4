/*
 * Stores a labeled start time, and duration returns (end − start) / 1000.0, so 1500 to 3000 gives
 * 1.5.
 */
package com.ixvoza.lib.seclibng.analytics.models

data class Timer(val purpose: String, val startTime: Long) {
    fun duration(endTime: Long): Double {
        return (endTime - this.startTime) / 1000.0
    }
}
