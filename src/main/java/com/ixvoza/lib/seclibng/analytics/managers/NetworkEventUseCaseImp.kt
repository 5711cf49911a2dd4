/*
 * Times custom network requests. startNetworkEvent stores a NetworkEventDescription under an id
 * chosen by the caller. logNetworkEvent later fills in the response fields, sends the description
 * as a ChannelEvent.NetworkEvent and removes the entry. The calls must come in that order with the
 * same id, and a log call for an unknown id does nothing.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.ixvoza.lib.seclibng.analytics.interfaces.AnalyticsStorageManager
import com.ixvoza.lib.seclibng.analytics.interfaces.BaseUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.NetworkEventUseCase
import com.ixvoza.lib.seclibng.analytics.models.ChannelEvent
import com.ixvoza.lib.seclibng.analytics.models.NetworkEventDescription
import com.ixvoza.lib.seclibng.utilities.helpers.DateHelper
import com.ixvoza.lib.seclibng.utilities.helpers.TimeHelper
import kotlinx.coroutines.channels.Channel

class NetworkEventUseCaseImp(
    eventChannel: Channel<ChannelEvent>,
    private val storageManager: AnalyticsStorageManager
) : BaseUseCase(eventChannel), NetworkEventUseCase {

    /**
     * An entry stays here until a matching logNetworkEvent runs. A second start with the same id
     * overwrites the earlier entry.
     */
    val customNetworkEvents: MutableMap<Int, NetworkEventDescription> = mutableMapOf()

    override fun logNetworkEvent(
        id: Int,
        httpStatusCode: Int,
        mediaType: String?,
        connection: String?,
        networkType: String?
    ) {
        val stopTime = TimeHelper.now()
        customNetworkEvents[id]?.apply {
            // The duration is stopTime minus the description's own startTime, for example 1500 -
            // 1200 = 300.
            this.tookMs = stopTime - startTime
            this.error = networkType
            this.responseCode = httpStatusCode
            this.responseContentType = mediaType
            this.responseMessage = connection

            sendEvent(ChannelEvent.NetworkEvent(this, hasDomain = true))
            customNetworkEvents.remove(id)
        }
    }

    override fun startNetworkEvent(id : Int, url: String, httpType: String, requestHeaders: Map<String, String>) {
        val requestStartTime = DateHelper.getDateString()
        // The header name is read from storage. If the request has no such header, traceId is
        // "NA".
        val traceId = requestHeaders[storageManager.getTraceId()] ?: "NA"

        val networkEventDescription = NetworkEventDescription(
            requestDate = requestStartTime,
            traceId = traceId,
            requestHeaders = requestHeaders.toMutableMap(),
            httpType = httpType,
            url = url
        )

        customNetworkEvents[id] = networkEventDescription
    }
}
