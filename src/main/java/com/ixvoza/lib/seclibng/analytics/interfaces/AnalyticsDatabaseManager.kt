/*
 * Mirrors RecordDao's operations, but on Event instead of Record. Its signatures match the event
 * methods of AnalyticsStorageManager, and the writes return Boolean results.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

import com.ixvoza.lib.seclibng.analytics.models.Event
import kotlinx.coroutines.flow.Flow

interface AnalyticsDatabaseManager {
    suspend fun deleteAllEvents(): Boolean
    suspend fun deleteEvents(events: List<Event>): Boolean
    suspend fun deleteEventsBefore(timestamp: Long): Boolean
    suspend fun deleteOldestEvent(): Boolean
    suspend fun getEvents(count: Int): List<Event>
    suspend fun saveEvent(event: Event): Boolean
    fun getEventsCount(): Flow<Int>
}
