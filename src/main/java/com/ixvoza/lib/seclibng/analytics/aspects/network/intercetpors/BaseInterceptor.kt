/*
 * Shared base for HTTP interceptors. Subclasses first ask isNotDownloadingAnImage whether a
 * request is worth recording. They then pass the filled NetworkEventDescription to
 * logNetworkEvent, which writes it as JSON to the verbose log under the subclass's tag and
 * forwards it as a NetworkEvent.
 */
package com.ixvoza.lib.seclibng.analytics.aspects.network.intercetpors

import com.squareup.moshi.adapter
import com.ixvoza.lib.seclibng.analytics.managers.AspectUseCaseImp
import com.ixvoza.lib.seclibng.analytics.models.ChannelEvent
import com.ixvoza.lib.seclibng.analytics.models.NetworkEventDescription
import com.ixvoza.lib.seclibng.common.moshi

abstract class BaseInterceptor {
    abstract val tag: String

    // Returns false for image responses and for URLs of static resources (images, scripts, stylesheets).
    protected fun isNotDownloadingAnImage(contentType: String?, url: String): Boolean {
        // Only one trailing slash is dropped, so "/logo.png/" still matches the extension checks.
        val finalURL = if (url.endsWith("/")) {
            url.substring(0, url.length - 1)
        } else {
            url
        }
        // Matching is case-sensitive, so "photo.JPG" or "a.png?v=2" counts as a non-image.
        return (contentType == null || contentType.isEmpty() || !contentType.contains("image")) &&
                !finalURL.endsWith(".jpg") &&
                !finalURL.endsWith(".png") &&
                !finalURL.endsWith(".js") &&
                !finalURL.endsWith(".css") &&
                !finalURL.endsWith(".jpeg") &&
                !finalURL.endsWith(".gif")
    }

    internal fun logNetworkEvent(eventDescription: NetworkEventDescription) {
        val jsonEvent =
            moshi(null).adapter<NetworkEventDescription>().toJson(eventDescription)
        AspectUseCaseImp.logVerbose(tag, jsonEvent)
        AspectUseCaseImp.sendEvent(ChannelEvent.NetworkEvent(eventDescription))
    }
}
