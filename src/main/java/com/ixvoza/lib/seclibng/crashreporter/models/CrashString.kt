package com.ixvoza.lib.seclibng.crashreporter.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored crash: the CrashModel's JSON text.
 */
@Entity(tableName = "crash")
data class CrashString(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "data") val crash: String
)
