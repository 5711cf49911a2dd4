/*
 * Stores analytics events in a local record table through the DAO, encrypting each event into a
 * string before it is written and decrypting it when it is read back. Each suspend method wraps
 * its DAO work in a try/catch and reports any exception as false or an empty list instead of
 * throwing. The event count is passed straight through from the DAO as a Flow.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.ixvoza.lib.seclibng.analytics.db.RecordDao
import com.ixvoza.lib.seclibng.analytics.interfaces.AnalyticsDatabaseManager
import com.ixvoza.lib.seclibng.analytics.models.Event
import com.ixvoza.lib.seclibng.analytics.models.Record
import com.ixvoza.lib.seclibng.utilities.interfaces.DataEncryptionHandler
import kotlinx.coroutines.flow.Flow

class AnalyticsDatabaseManagerImp(
    private val recordDao: RecordDao,
    private val dataEncryptionHandler: DataEncryptionHandler
) : AnalyticsDatabaseManager {

    /**
     * One serializer is shared by encryption and decryption, so saved events are read back in the
     * same format they were written in.
     */
    private val eventSerializer = Event.serializer()

    override suspend fun deleteAllEvents(): Boolean {
        return try {
            recordDao.deleteAll()
            true
        } catch (ex: Exception) {
            false
        }
    }

    override suspend fun deleteEvents(events: List<Event>): Boolean {
        return try {
            // Each event is rebuilt into a Record with its time, a fresh encrypted payload and the
            // id that getEvents attached.
            val records = events.map { event ->
                Record(event.time, encryptData(event), event.id)
            }
            recordDao.deleteEvents(records)
            true
        } catch (ex: Exception) {
            false
        }
    }

    override suspend fun deleteEventsBefore(timestamp: Long): Boolean {
        return try {
            recordDao.deleteEventsBefore(timestamp)
            true
        } catch (ex: Exception) {
            false
        }
    }

    override suspend fun deleteOldestEvent(): Boolean {
        return try {
            recordDao.deleteOldestEvent()
            true
        } catch (ex: Exception) {
            false
        }
    }

    override suspend fun getEvents(count: Int): List<Event> {
        return try {
            val events = recordDao.getOldestEvents(count)
            events.map {
                // The string came from encryptData, which builds it from bytes with the platform
                // default charset, so this conversion restores the same bytes only under that same
                // charset.
                val data = it.event.toByteArray()
                val event = dataEncryptionHandler.decryptData(data, eventSerializer)
                // The id lives on the record and not in the encrypted payload, so it is copied
                // onto the event here for deleteEvents to send back later.
                event.id = it.id
                event
            }
        } catch (ex: Exception) {
            // A failure on any single record drops the whole batch, so callers cannot tell a
            // failure apart from an empty table.
            listOf()
        }
    }

    override suspend fun saveEvent(event: Event): Boolean {
        return try {
            val encryptedEvent = encryptData(event)
            // Unlike deleteEvents, no id is passed here, so the record gets whatever id Record
            // assigns by default.
            val record = Record(event.time, encryptedEvent)
            recordDao.insert(record)
            true
        } catch (ex: Exception) {
            false
        }
    }

    override fun getEventsCount(): Flow<Int> {
        return recordDao.getEventsCount()
    }

    private fun encryptData(event: Event): String {
        val encEvent =dataEncryptionHandler.encryptData(event, eventSerializer)
        return String(encEvent)
    }

}
