/*
 * Connects the analytics storage interface to a preferences store and an event database. Calls
 * that save, read, count or delete events pass straight to the database manager. Settings such as
 * flush sizes, intervals, limits and filter lists come from preferences stored as JSON text and
 * are parsed on read. When a setting is missing or cannot be parsed, a fixed default is used
 * instead. The sent-event counter and its window start date are stored as typed preferences. The
 * group name is kept only in memory, and the trace id is read and written through blocking calls
 * so that callers outside coroutines can use them.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.squareup.moshi.adapter
import com.ixvoza.lib.seclibng.analytics.interfaces.AnalyticsDatabaseManager
import com.ixvoza.lib.seclibng.analytics.interfaces.AnalyticsStorageManager
import com.ixvoza.lib.seclibng.analytics.models.DynamicPII
import com.ixvoza.lib.seclibng.analytics.models.Event
import com.ixvoza.lib.seclibng.analytics.models.NetworkEventDescription
import com.ixvoza.lib.seclibng.common.interfaces.StorageManager
import com.ixvoza.lib.seclibng.common.moshi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException

internal class AnalyticsStorageManagerImp(private val storageManager: StorageManager, private val databaseManager: AnalyticsDatabaseManager) : AnalyticsStorageManager {

    /**
     * Kept only in this instance's memory and never written to preferences, so it is null until
     * setGroupName is called.
     */
    private var group: String? = null

    // Analytics settings are stored as strings and parsed on read
    private fun prefKey(name: String): Preferences.Key<String> {
        return stringPreferencesKey(name)
    }

    // Settings arrive as JSON text, so 50 is stored as "50.0"
    private fun String.toSettingInt() = trim('"').toDoubleOrNull()?.toInt()

    override suspend fun getSubmitEventUrl(): String? {

        // The storage manager's getUrl receives this address, and its nullable result is returned
        // unchanged.
        return storageManager.getUrl("http://a42.ixvoza.com/rels/sec/submit-events")
    }
    override suspend fun getSessionId(): String
    {
        return storageManager.getSessionId()
    }
    override suspend fun getUserId(): String {
        return storageManager.getUserId()
    }

    override suspend fun deleteAllEvents(): Boolean {

        return databaseManager.deleteAllEvents()
    }

    override suspend fun deleteEvents(events: List<Event>): Boolean {
        return databaseManager.deleteEvents(events)
    }

    override suspend fun deleteEventsBefore(timestamp: Long): Boolean {
        return databaseManager.deleteEventsBefore(timestamp)
    }

    override suspend fun deleteOldestEvent(): Boolean {
        return databaseManager.deleteOldestEvent()
    }


    override suspend fun getEvents(count: Int): List<Event> {
        return databaseManager.getEvents(count)
    }

    override fun getEventsCount(): Flow<Int> {
      return  databaseManager.getEventsCount()
    }

    override fun getGroupName(): String? {
        return group
    }

   override fun getTraceId(): String {

       // runBlocking holds the calling thread until the preference read finishes. When no trace id
       // is stored, NetworkEventDescription.TRACE_ID_KEY is returned as the default value.
       return runBlocking {

           storageManager.getPreference(
               stringPreferencesKey("trace_id"),
               NetworkEventDescription.TRACE_ID_KEY
           )

       }
   }

    override suspend fun getFlushEventChunk(): Int {
        // Stored text "\"50.0\"" loses its quotes, parses to 50.0 and becomes 50, and "2.9"
        // becomes 2 because the fraction is cut off. A missing key or non-numeric text gives null,
        // so the default of 50 applies.
        return  storageManager.getPreference(prefKey("no_events_in_flush"))?.toSettingInt() ?: 50
    }

    override suspend fun getFlushEventCount(): Int {
        return  storageManager.getPreference(prefKey("flush_event_count"))?.toSettingInt() ?: 10
    }

    override suspend fun getFlushIntervalSeconds(): Int {
        return storageManager.getPreference(prefKey("flush_interval_seconds"))?.toSettingInt() ?: 30
    }

    override suspend fun getBlacklist(): JSONArray {

        // A missing value falls back to the text of an empty array, and malformed JSON also gives
        // an empty array, so this never returns null.
        val blacklist = storageManager.getPreference(prefKey("blacklist"), "[]")

        return try {
            JSONArray(blacklist)

        } catch (e: JSONException) {

            JSONArray()
        }
    }

    override suspend fun getWhiteList(): JSONArray? {

        // Unlike the blacklist, a missing or malformed whitelist returns null. Callers can
        // therefore tell an absent whitelist from an empty one.
        val whitelist = storageManager.getPreference(prefKey("whitelist")) ?: return null

        try {

            return JSONArray(whitelist)

        } catch (e: JSONException) {

            return null
        }
    }

    override suspend fun getDynamicPII(): DynamicPII? {

        val dynamicPIIJsonString: String = storageManager.getPreference(prefKey("dynamicPII")) ?: return null

        return try {
            // Any exception thrown while parsing gives null. fromJson can also return null when
            // the stored JSON is the literal null.
            moshi(null).adapter<DynamicPII>().fromJson(dynamicPIIJsonString)

        }
        catch(e: Exception) {
            null
        }
    }

    override suspend fun getMaximumEventAgeInDays(): Int {
        return storageManager.getPreference(prefKey("no_user_id_event_age"))?.toSettingInt() ?: 28
    }

    override suspend fun getMaxEventsPerWeek(): Int {

     return storageManager.getPreference(prefKey("max_number_of_events"))?.toSettingInt() ?: 3000
    }

    override suspend fun getSentEventCount(): Int {
        return storageManager.getPreference(intPreferencesKey("NO_OF_EVENTS_SENT")) ?: 0
    }

    override suspend fun increaseSentEventCount(count: Int): Boolean {
        // The new total is the stored count plus count, with a missing count read as 0. For
        // example, a stored 40 plus 10 writes 50. The result is whatever setPreference reports.
        return storageManager.setPreference(intPreferencesKey("NO_OF_EVENTS_SENT"), getSentEventCount() + count)
    }

    override suspend fun getMaxEventsInDB(): Int {
        return storageManager.getPreference(prefKey("max_events_in_database"))?.toSettingInt() ?: 1000
    }

    override suspend fun getMaxEventsSentDate(): Long {

        // Returns 0L when no start date has ever been saved.
        return storageManager.getPreference(longPreferencesKey("MAX_NO_OF_EVENTS_SENT_START_DATE")) ?: 0L
    }

    override suspend fun setMaxEventsSentDate(timeInMillis: Long): Boolean {

        return storageManager.setPreference(longPreferencesKey("MAX_NO_OF_EVENTS_SENT_START_DATE"), timeInMillis)
    }

    override suspend fun saveEvent(event: Event): Boolean {
       return databaseManager.saveEvent(event)
    }

    /**
     * Blocks the calling thread until the write finishes. The annotation declares
     * InterruptedException for Java callers.
     */
    @Throws(InterruptedException::class)
    override fun setTraceId(traceId: String) {

        runBlocking {
             storageManager.setPreference(
                 stringPreferencesKey("trace_id"),
                 traceId
             )
         }
    }

    override fun setGroupName(group: String?) {
        // Overwrites any earlier value, and passing null clears it.
        this.group = group
    }
}
