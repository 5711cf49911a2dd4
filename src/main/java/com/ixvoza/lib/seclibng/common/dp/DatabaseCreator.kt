package com.ixvoza.lib.seclibng.common.dp

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Builds a Room database whose file name is prefixed with the trace source.
 */
class DatabaseCreator(private val traceSource: String) {
    fun <T : RoomDatabase> createDatabase(
        context: Context,
        klass: Class<T>,
        name: String,
        allowMainThreadQueries: Boolean
    ): T {
        val builder = Room.databaseBuilder(context.applicationContext, klass, "${traceSource}_$name")
        if (allowMainThreadQueries) builder.allowMainThreadQueries()
        return builder.build()
    }
}
