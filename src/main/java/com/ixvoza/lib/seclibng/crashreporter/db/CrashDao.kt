/*
 * Room access to the crash table; inserts come from BaseDao.
 */
package com.ixvoza.lib.seclibng.crashreporter.db

import androidx.room.Dao
import androidx.room.Query
import com.ixvoza.lib.seclibng.common.dp.BaseDao
import com.ixvoza.lib.seclibng.crashreporter.models.CrashString

@Dao
internal interface CrashDao : BaseDao<CrashString> {

    /**
     * Returns null when the table is empty; with several rows, Room returns the first.
     */
    @Query("SELECT data FROM crash")
    suspend fun getCrash(): String?

    @Query("DELETE FROM crash")
    suspend fun deleteAll()
}
