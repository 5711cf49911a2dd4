/*
 * Builds and stores one analytics Event per incoming ChannelEvent. It drops non-custom network
 * events unless monitoring is on, and copies the event so the caller's object is not changed. The
 * copy then passes the filtering handler and is filled with network, screen, session, group and
 * user data. PII is masked before an at-most-one-row trim of storage and the final save, all in a
 * single suspend call.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.adapter
import com.ixvoza.lib.seclibng.analytics.interfaces.AnalyticsStorageManager
import com.ixvoza.lib.seclibng.analytics.interfaces.FilteringEventsHandler
import com.ixvoza.lib.seclibng.analytics.interfaces.SaveEventsHandler
import com.ixvoza.lib.seclibng.analytics.models.ChannelEvent
import com.ixvoza.lib.seclibng.analytics.models.DynamicPII
import com.ixvoza.lib.seclibng.analytics.models.Event
import com.ixvoza.lib.seclibng.common.moshi
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import com.ixvoza.lib.seclibng.utilities.interfaces.NetworkTypeHandler
import com.ixvoza.lib.seclibng.utilities.interfaces.lifecycle.LifeCycleGetter
import kotlinx.coroutines.flow.first

class SaveEventsHandlerImp(
    private val logger: Logger,
    private val filteringEventsHandler: FilteringEventsHandler,
    private val networkTypeHandler: NetworkTypeHandler,
    private val activityManager: LifeCycleGetter,
    private val storageManager: AnalyticsStorageManager
) : SaveEventsHandler {

    /**
     * Gate for non-custom network events: while false, saveEvent returns for them before reading
     * any storage.
     */
    override var networkMonitoredStatus: Boolean = false


    /**
     * Deletes at most one event per call, only when the count is at or above the limit; with a
     * limit of 500 and 500 stored, one is removed so the next save leaves 500.
     */
    suspend fun checkIfMaxEventsReached() {
        val eventsCount = storageManager.getEventsCount().first()
        val maxEvent = storageManager.getMaxEventsInDB()
        if (eventsCount >= maxEvent)
            storageManager.deleteOldestEvent()
    }

    override suspend fun saveEvent(channelEvent: ChannelEvent) {

        // Only base events count as custom here, so a custom network event still receives the
        // orientation and page details below.
        val isCustom: Boolean = channelEvent is ChannelEvent.BaseEvent && channelEvent.isCustom()
        val isNetworkEvent: Boolean = channelEvent is ChannelEvent.NetworkEvent
        val isNetworkCustom: Boolean = isNetworkEvent && channelEvent.isCustom()

        if (isNetworkEvent && !isNetworkCustom && !networkMonitoredStatus)
            return

        // Falls back to the default PII rules when storage holds none.
        val dynamicPII = storageManager.getDynamicPII() ?: DynamicPII.default()

        val event: Event? = when (channelEvent) {
            is ChannelEvent.NetworkEvent -> Event.networkEvent(
                channelEvent.eventDescription.copy().apply {
                    // The stored trace id value names the request header to read; a missing header
                    // gives "NA". Network events are masked here on the copy, which is why the
                    // later mask skips them.
                    this.traceId = channelEvent.eventDescription.requestHeaders[storageManager.getTraceId()] ?: "NA"
                    this.mask(dynamicPII)
                }
            )

            is ChannelEvent.BaseEvent -> channelEvent.event.copy()

            else -> null

        }

        // Null only for ChannelEvent kinds other than network and base events.
        if (event == null)
            return

        // Filtering runs before enrichment, so the filter sees the event without the network,
        // session or user fields set below.
        if (!filteringEventsHandler.shouldBeSaved(event)) return

        event.networkType = networkTypeHandler.networkType
        event.netBand = networkTypeHandler.mobileNetworkBand ?: "NA"
        if (!isCustom) {
            event.deviceOrientation = activityManager.getDeviceOrientation()
            // Page names the event already carries are kept rather than replaced by the current
            // screen.
            if (!event.hasActivityDetails) {
                event.pageName = activityManager.getCurrentActivityName() ?: "NA"
                event.subpageName = activityManager.getCurrentFragmentName() ?: "NA"
            }
        }
        event.sessionId = storageManager.getSessionId()
        // The event's own group stays unless storage has a non-empty group name.
        if (!storageManager.getGroupName().isNullOrEmpty()) {
            event.eventGroup = storageManager.getGroupName()
        }
        if (!isNetworkEvent){
            event.mask(dynamicPII)
        }
        event.userId = storageManager.getUserId()

        // The JSON is built only for the verbose log; the Event object itself is what gets stored.
        val jsonAdapter: JsonAdapter<Event> = moshi(null).adapter<Event>()
        val dataJson: String = jsonAdapter.toJson(event)
        logVerbose(dataJson)

        // Trimming before the save keeps room for the new event.
        checkIfMaxEventsReached()

        storageManager.saveEvent(event)

        logVerbose("Events saved")
    }


    companion object {
        private const val TAG = "SaveEventsHandlerImp"
    }

    private fun logVerbose(msg: String) {
        logger.logVerbose(TAG, msg)
    }

}
