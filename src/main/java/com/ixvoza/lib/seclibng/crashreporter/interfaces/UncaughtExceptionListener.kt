/*
 * Suspend callback for an uncaught throwable and the thread it was thrown on.
 */
package com.ixvoza.lib.seclibng.crashreporter.interfaces

internal interface UncaughtExceptionListener {
    suspend fun onExceptionCaught(thread: Thread, throwable: Throwable)
}
