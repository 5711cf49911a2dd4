package com.ixvoza.lib.seclibng.analytics.models

/**
 * What the use cases and aspects put on the shared event stream.
 */
sealed class ChannelEvent {
    class BaseEvent(val event: Event, private val containsPageDetails: Boolean = false) : ChannelEvent() {
        fun isCustom() = containsPageDetails
    }

    class NetworkEvent(val eventDescription: NetworkEventDescription, val hasDomain: Boolean = false) : ChannelEvent() {
        fun isCustom() = hasDomain
    }
}
