/*
 * Gets a nullable trace id key and sets it; setting may throw InterruptedException.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

interface TraceId {
    fun getTraceIdKey(): String?

    @Throws(InterruptedException::class)
    fun setTraceIdKey(traceIdKey: String)
}
