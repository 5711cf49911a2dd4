/*
 * Supplies FilterListEventsHandlerImp with the whitelist from storage, true as its default
 * filtering value, and a "WhiteListed Condition" prefix for its log messages.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.ixvoza.lib.seclibng.analytics.interfaces.AnalyticsStorageManager
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import org.json.JSONArray

class WhiteListEventsHandlerImp(
    private val logger: Logger,
    private val storageManager: AnalyticsStorageManager
) : FilterListEventsHandlerImp() {
    override fun getDefaultFilteringValue() = true

    override suspend fun getListFromStorage(): JSONArray? {
        return storageManager.getWhiteList()
    }

    companion object {
        const val TAG = "Filtering"
    }

    override fun logVerbose(message: String) {
        logger.logVerbose(TAG, "WhiteListed Condition : $message")
    }

}
