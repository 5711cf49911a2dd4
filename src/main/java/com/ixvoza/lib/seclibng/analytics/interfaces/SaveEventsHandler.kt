/*
 * Saves one stream event, and holds a mutable network-monitoring flag.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

import com.ixvoza.lib.seclibng.analytics.models.ChannelEvent

interface SaveEventsHandler {
    var networkMonitoredStatus: Boolean
    suspend fun saveEvent(channelEvent: ChannelEvent)
}
