/*
 * Checks one event against a stored filter list, such as the whitelist or blacklist.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

import com.ixvoza.lib.seclibng.analytics.models.Event

interface FilterListEventsHandler {
    suspend fun validateAgainstFilteringList(event: Event): Boolean
}
