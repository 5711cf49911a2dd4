/*
 * Declares the Room database type whose one DAO holds analytics records.
 */
package com.ixvoza.lib.seclibng.analytics.db

import androidx.room.RoomDatabase

abstract class AnalyticsDatabase : RoomDatabase() {
    abstract fun eventDao(): RecordDao
}
