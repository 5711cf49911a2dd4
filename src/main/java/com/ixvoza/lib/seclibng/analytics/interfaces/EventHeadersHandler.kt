/*
 * Builds the string header map used when uploading events.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

interface EventHeadersHandler {
    suspend fun createEventHeaders(): Map<String, String>
}
