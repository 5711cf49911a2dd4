/*
 * Flushes stored events, calling back to cancel flushing or schedule another flush.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

interface FlushEventHandler {
    suspend fun flushEvents(flushCount: Int, cancelFlush: () -> Unit, scheduleFlush: (expFlush: Boolean) -> Unit)
}
