/*
 * Carries per-connection data from one network callback to the next. `setUrl` opens a record,
 * later callbacks read or replace it through `getNetworkEvent`/`setNetworkEvent` and read the
 * start time, and `removeURL` drops both entries. Concurrent maps let callbacks on different
 * threads share one instance.
 */
package com.ixvoza.lib.seclibng.analytics.aspects.network

import com.ixvoza.lib.seclibng.analytics.models.NetworkEventDescription
import com.ixvoza.lib.seclibng.utilities.helpers.DateHelper
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the HttpURLConnection records between the aspect's callbacks, keyed by URL identity.
 */
class NetworkHelper {
    companion object {
        var sharedInstance: NetworkHelper? = NetworkHelper()
    }

    private val networkEvents = ConcurrentHashMap<Long, NetworkEventDescription>()
    private val requestStartTimes = ConcurrentHashMap<Long, Long>()

    fun setUrl(id: Long, url: URL) {
        // `putIfAbsent` keeps the first record, so repeated callbacks for the same connection
        // don't reset its date or URL.
        networkEvents.putIfAbsent(id, NetworkEventDescription(DateHelper.getDateString(), url = url.toString()))
    }

    fun setRequestStartTime(id: Long, time: Long) {
        // Last write wins; the getter returns null for an id never set or already removed.
        requestStartTimes[id] = time
    }

    fun getRequestStartTime(id: Long): Long? = requestStartTimes[id]

    fun getNetworkEvent(id: Long): NetworkEventDescription? = networkEvents[id]

    fun setNetworkEvent(id: Long, event: NetworkEventDescription) {
        networkEvents[id] = event
    }

    /**
     * Must be called once a connection is done; otherwise both maps keep its entries for the life
     * of the instance.
     */
    fun removeURL(id: Long) {
        networkEvents.remove(id)
        requestStartTimes.remove(id)
    }
}
