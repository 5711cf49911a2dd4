/*
 * Single source of wall-clock time for the helpers, such as DateHelper.
 */
package com.ixvoza.lib.seclibng.utilities.helpers

object TimeHelper {
    /** Epoch milliseconds. */
    fun now(): Long = System.currentTimeMillis()
}
