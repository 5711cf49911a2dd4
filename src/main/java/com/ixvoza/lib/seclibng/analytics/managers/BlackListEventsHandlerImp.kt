/*
 * Blacklist variant of the filter-list check: it reads its patterns from analytics storage and
 * logs each matching pattern under the Filtering tag.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.ixvoza.lib.seclibng.analytics.interfaces.AnalyticsStorageManager
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import org.json.JSONArray

class BlackListEventsHandlerImp(
    private val logger: Logger,
    private val storageManager: AnalyticsStorageManager
) : FilterListEventsHandlerImp() {

    companion object {
        const val TAG = "Filtering"
    }

    override fun getDefaultFilteringValue(): Boolean {
        // When no blacklist is stored, events count as not blacklisted, so
        // FilteringEventsHandlerImp does not block them.
        return false
    }

    override suspend fun getListFromStorage(): JSONArray? {
        return storageManager.getBlacklist()
    }

    override fun logVerbose(pattern: String){
        logger.logVerbose(TAG,"Blacklisted Condition : $pattern")
    }
}
