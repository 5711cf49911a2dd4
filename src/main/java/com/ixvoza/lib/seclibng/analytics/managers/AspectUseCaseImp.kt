/*
 * Singleton that forwards events to a shared flow and log lines to a logger, both assigned from
 * outside; until they are set, every call does nothing.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.ixvoza.lib.seclibng.analytics.interfaces.AspectUseCase
import com.ixvoza.lib.seclibng.analytics.models.ChannelEvent
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import kotlinx.coroutines.flow.MutableSharedFlow

object AspectUseCaseImp : AspectUseCase {
    var aspectEventChannel: MutableSharedFlow<ChannelEvent>? = null
    var logger: Logger? = null

    override fun sendEvent(event: ChannelEvent) {
        // tryEmit never suspends; an event it cannot emit is lost, since its Boolean result is
        // ignored.
        aspectEventChannel?.tryEmit(event)
    }

    override fun logVerbose(tag: String, message: String) {
        logger?.logVerbose(tag, message)
    }

    override fun logException(tag: String, message: String) {
        logger?.logException(tag, message)
    }
}
