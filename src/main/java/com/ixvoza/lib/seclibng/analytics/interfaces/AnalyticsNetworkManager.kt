/*
 * Posts a list of events with headers to a URL. It reports failure through onErrorResponse and
 * success through the suspend onSuccessResponse.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

import com.ixvoza.lib.seclibng.analytics.models.Event

interface AnalyticsNetworkManager {
    fun logEvent(
        url: String,
        header: Map<String, String>,
        events: List<Event>,
        onErrorResponse: (Throwable) -> Unit,
        onSuccessResponse: suspend (Unit) -> Unit
    )
}
