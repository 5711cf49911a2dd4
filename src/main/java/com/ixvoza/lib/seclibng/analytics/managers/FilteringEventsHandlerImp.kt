/*
 * Combines the whitelist and blacklist checks: an event is saved only if it matches the whitelist
 * and does not match the blacklist.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.ixvoza.lib.seclibng.analytics.interfaces.FilterListEventsHandler
import com.ixvoza.lib.seclibng.analytics.interfaces.FilteringEventsHandler
import com.ixvoza.lib.seclibng.analytics.models.Event

class FilteringEventsHandlerImp(
    private val blackListEventsHandler: FilterListEventsHandler,
    private val whiteListEventsHandler: FilterListEventsHandler,
) : FilteringEventsHandler {

    override suspend fun shouldBeSaved(event: Event): Boolean {
        // The whitelist runs first, so an event it rejects never reaches the blacklist check.
        if (!whiteListEventsHandler.validateAgainstFilteringList(event)) return false
        return !blackListEventsHandler.validateAgainstFilteringList(event)
    }

}
