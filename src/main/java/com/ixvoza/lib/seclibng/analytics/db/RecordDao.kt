/*
 * DAO for analytics records. Besides the inherited insert, delete and update, it offers bulk,
 * by-epoch and single-oldest deletes, a limited read and a count as a Flow.
 */
package com.ixvoza.lib.seclibng.analytics.db

import com.ixvoza.lib.seclibng.analytics.models.Record
import com.ixvoza.lib.seclibng.common.dp.BaseDao
import kotlinx.coroutines.flow.Flow

interface RecordDao : BaseDao<Record> {
    suspend fun deleteAll()
    suspend fun deleteEvents(events: List<Record>)
    suspend fun deleteEventsBefore(oldestEpoch: Long)
    suspend fun deleteOldestEvent()
    suspend fun getOldestEvents(limit: Int): List<Record>
    fun getEventsCount(): Flow<Int>
}
