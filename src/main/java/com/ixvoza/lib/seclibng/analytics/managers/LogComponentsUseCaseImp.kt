/*
 * Serializes a string-to-string map of components to JSON with a Moshi adapter and queues it as a
 * components event. The Boolean result tells the caller whether this succeeded.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.squareup.moshi.adapter
import com.ixvoza.lib.seclibng.analytics.interfaces.BaseUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.LogComponentsUseCase
import com.ixvoza.lib.seclibng.analytics.models.ChannelEvent
import com.ixvoza.lib.seclibng.analytics.models.Event
import com.ixvoza.lib.seclibng.common.moshi
import kotlinx.coroutines.channels.Channel

class LogComponentsUseCaseImp(
    eventChannel: Channel<ChannelEvent>
) : BaseUseCase(eventChannel), LogComponentsUseCase {

    override fun logComponents(components: Map<String, String>): Boolean {
        // An exception from building the adapter, serializing or sending returns false instead of
        // propagating. The result is true only after sendEvent has returned.
        return try {
            val mapAdapter = moshi(null)
                .adapter<Map<String, String>>()
            mapAdapter.run {
                val json = toJson(components) // Map<String, String>

                sendEvent(ChannelEvent.BaseEvent(Event.componentsEvent(json)))
                true
            }
        } catch (e: Exception) {
            false
        }
    }
}
