/*
 * One storage surface for analytics state, read and written by the handlers built in start. It
 * covers ids, the event store, group and trace ids, and flush, filter, masking and event-limit
 * settings.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

import com.ixvoza.lib.seclibng.analytics.models.DynamicPII
import com.ixvoza.lib.seclibng.analytics.models.Event
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray

interface AnalyticsStorageManager {
    suspend fun getSubmitEventUrl(): String?
    suspend fun getSessionId(): String
    suspend fun getUserId(): String
    /**
     * These event operations match AnalyticsDatabaseManager's, and the storage manager is built
     * over one in start.
     */
    suspend fun deleteAllEvents(): Boolean
    suspend fun deleteEvents(events: List<Event>): Boolean
    suspend fun deleteEventsBefore(timestamp: Long): Boolean
    suspend fun deleteOldestEvent(): Boolean
    suspend fun getEvents(count: Int): List<Event>
    suspend fun saveEvent(event: Event): Boolean
    fun getEventsCount(): Flow<Int>
    fun getGroupName(): String?
    fun setGroupName(group: String?)
    fun getTraceId(): String

    /**
     * Unlike the suspend members, setTraceId is a plain call that may throw InterruptedException.
     */
    @Throws(InterruptedException::class)
    fun setTraceId(traceId: String)
    suspend fun getFlushEventChunk(): Int
    suspend fun getFlushEventCount(): Int
    suspend fun getFlushIntervalSeconds(): Int
    suspend fun getBlacklist(): JSONArray
    /**
     * The whitelist and the dynamic PII setting may be null; the blacklist may not.
     */
    suspend fun getWhiteList(): JSONArray?
    suspend fun getDynamicPII(): DynamicPII?
    suspend fun getMaximumEventAgeInDays(): Int
    suspend fun getMaxEventsPerWeek(): Int
    suspend fun getMaxEventsInDB(): Int
    suspend fun getSentEventCount(): Int
    suspend fun increaseSentEventCount(count: Int): Boolean
    suspend fun getMaxEventsSentDate(): Long
    suspend fun setMaxEventsSentDate(timeInMillis: Long): Boolean
}
