/*
 * Provides a base class for aspects that routes their logging and events to the shared
 * AspectUseCaseImp object. Events are wrapped in ChannelEvent variants before being sent. A helper
 * flags responses that look like images or static assets.
 */
package com.ixvoza.lib.seclibng.analytics.aspects

import com.ixvoza.lib.seclibng.analytics.managers.AspectUseCaseImp
import com.ixvoza.lib.seclibng.analytics.models.ChannelEvent
import com.ixvoza.lib.seclibng.analytics.models.Event
import com.ixvoza.lib.seclibng.analytics.models.NetworkEventDescription

abstract class BaseAspect {

    /**
     * AspectUseCaseImp is referenced as an object, so every subclass uses the same provider.
     */
    private val provider = AspectUseCaseImp

    /**
     * Matching is case-sensitive and ignores query strings. A null content type with a URL ending
     * in ".css" gives true, while "a.png?x=1" gives false.
     */
    protected fun isDownloadingAnImage(contentType: String?, url: String) =
        (!contentType.isNullOrEmpty() && (contentType.contains("image"))) ||
                (url.endsWith(".jpg")) ||
                (url.endsWith(".png")) ||
                (url.endsWith(".js")) ||
                (url.endsWith(".css")) ||
                (url.endsWith(".jpeg")) ||
                (url.endsWith(".gif"))

    protected fun logException(tag: String, message: String) {
        provider.logException(tag, message)
    }

    protected fun logVerbose(tag: String, message: String) {
        provider.logVerbose(tag, message)
    }

    /**
     * Plain events are wrapped as BaseEvent, while sendNetworkEvent wraps descriptions as
     * NetworkEvent, and both go through the same provider.sendEvent.
     */
    protected fun sendEvent(event: Event) {
        provider.sendEvent(ChannelEvent.BaseEvent(event))
    }

    protected fun sendNetworkEvent(event: NetworkEventDescription) {
        provider.sendEvent(ChannelEvent.NetworkEvent(event))
    }

}
