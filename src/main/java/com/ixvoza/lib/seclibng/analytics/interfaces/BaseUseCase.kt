package com.ixvoza.lib.seclibng.analytics.interfaces

import com.ixvoza.lib.seclibng.analytics.models.ChannelEvent
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Puts the use cases' events on the shared stream, whichever of the two kinds they were given.
 */
abstract class BaseUseCase private constructor(
    private val flow: MutableSharedFlow<ChannelEvent>?,
    private val channel: SendChannel<ChannelEvent>?
) {
    constructor(eventChannel: MutableSharedFlow<ChannelEvent>) : this(eventChannel, null)
    constructor(eventChannel: Channel<ChannelEvent>) : this(null, eventChannel)

    protected fun sendEvent(event: ChannelEvent) {
        flow?.tryEmit(event)
        channel?.trySend(event)
    }
}
