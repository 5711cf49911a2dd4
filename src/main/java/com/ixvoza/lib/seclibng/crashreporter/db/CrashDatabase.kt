/*
 * Room database holding only the CrashString table at schema version 5, which hands out its DAO
 * through crashDao.
 */
package com.ixvoza.lib.seclibng.crashreporter.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.ixvoza.lib.seclibng.crashreporter.models.CrashString

@Database(entities = [CrashString::class], version = 5)
internal abstract class CrashDatabase : RoomDatabase() {
    abstract fun crashDao(): CrashDao
}
