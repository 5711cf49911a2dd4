/*
 * Decides whether an event is saved, and is built from blacklist and whitelist checks.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

import com.ixvoza.lib.seclibng.analytics.models.Event

interface FilteringEventsHandler {
    suspend fun shouldBeSaved(event: Event): Boolean
}
