/*
 * Runs a suspend action under a name after a delay, and cancels it by that name.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

interface AlarmManager {
    fun cancelAlarm(name: String)

    /**
     * delay is in seconds.
     */
    fun startAlarm(name: String, delay: Long, replaceCurrent: Boolean, action: suspend () -> Unit)
}
