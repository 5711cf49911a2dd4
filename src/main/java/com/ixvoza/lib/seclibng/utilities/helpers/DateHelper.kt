package com.ixvoza.lib.seclibng.utilities.helpers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object DateHelper {
    /**
     * Whole days from the given epoch ms until now.
     */
    fun getDaysNumber(timestamp: Long): Long =
        TimeUnit.MILLISECONDS.toDays(TimeHelper.now() - timestamp)

    fun getDateTime(): String = getDateString()

    /**
     * Now as ISO-8601 in UTC, e.g. 2024-05-01T10:20:30.123Z.
     */
    fun getDateString(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(TimeHelper.now()))
}
