/*
 * Suspend hook that logs a throwable together with the thread it came from.
 */
package com.ixvoza.lib.seclibng.crashreporter.interfaces

internal interface SavingExceptionHandler {
    suspend fun logException(thread: Thread, throwable: Throwable)
}
