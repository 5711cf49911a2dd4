/*
 * Sends a batch of analytics events to a URL the caller supplies. The API service is built from
 * the shared NetworkManager, and each logEvents request is wrapped in a LogEventApi and handed to
 * performNetworkCall together with the caller's callbacks.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.ixvoza.lib.seclibng.analytics.interfaces.AnalyticsNetworkManager
import com.ixvoza.lib.seclibng.analytics.models.Event
import com.ixvoza.lib.seclibng.analytics.network.AnalyticsApiServices
import com.ixvoza.lib.seclibng.common.interfaces.NetworkManager

internal class AnalyticsNetworkManagerImp(private val networkManager: NetworkManager) : AnalyticsNetworkManager {

    /**
     * The service is created once, when the instance is constructed, and every logEvent call
     * reuses it.
     */
    val analyticsApiServices: AnalyticsApiServices =
        networkManager.createApiService(AnalyticsApiServices::class.java)

    override fun logEvent(
        url: String,
        header: Map<String, String>,
        events: List<Event>,
        onErrorResponse: (Throwable) -> Unit,
        onSuccessResponse: suspend (Unit) -> Unit,
    ) {
        // The request is only wrapped in a lambda here. performNetworkCall runs it and sends
        // failures to onErrorResponse.
        val api = LogEventApi {
            // The URL and headers come with each call, so a single service can post to different
            // endpoints.
            analyticsApiServices.logEvents(url, header, events)
        }
        networkManager.performNetworkCall(api, onErrorResponse, onSuccessResponse)
    }
}
