/*
 * Room CRUD base for DAOs. An insert that conflicts is ignored, and Room then returns -1 instead
 * of a row id.
 */
package com.ixvoza.lib.seclibng.common.dp

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

interface BaseDao<T> {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(event: T): Long

    @Delete
    suspend fun delete(event: T)

    @Update
    suspend fun update(event: T)
}
