/*
 * Lets aspect code send events and log. Its implementation gets the stream and logger in
 * AnalyticsComponentImp.start.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

import com.ixvoza.lib.seclibng.analytics.models.ChannelEvent

interface AspectUseCase {
    fun sendEvent(event: ChannelEvent)
    fun logVerbose(tag: String, message: String)
    fun logException(tag: String, message: String)
}
