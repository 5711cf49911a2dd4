/*
 * Loads a JSON asset by path and parses it into a string-keyed map, using a Moshi instance that
 * includes ConfigJsonAdapter. It returns null when the asset cannot be opened or the JSON fails to
 * parse.
 */
package com.ixvoza.lib.seclibng.utilities

import android.app.Application
import android.util.Log
import com.squareup.moshi.Moshi
import com.ixvoza.lib.seclibng.utilities.jsonadapters.ConfigJsonAdapter
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

@Suppress("RedundantExplicitType", "BlockingMethodInNonBlockingContext", "UNCHECKED_CAST")
internal class JsonFileReader(val application: Application) {
    fun readConfigFile(filePath: String): Map<String, Any>? {
            val manager =  application.assets

            // A missing asset gives null.
            val inputStream: InputStream = try { manager.open(filePath) } catch (e: IOException) { return null }
            val reader = BufferedReader(InputStreamReader(inputStream))
            val jsonStringBuilder = StringBuilder()
            var line: String?
            while ((reader.readLine().also { line = it }) != null) {
                jsonStringBuilder.append(line)
            }

        val moshi = Moshi.Builder().add(ConfigJsonAdapter()).build()
        val type = Map::class.java
        val adapter = moshi.adapter<Map<String, *>>(type)
        return try {
            adapter.fromJson(jsonStringBuilder.toString()) as Map<String, Any>?
        } catch (exception: IOException) {
            Log.e(KEY_LOGGER_PREFIX, ERROR_JSON_SCHEMA_NOT_VALID)
            null
        }
    }
}
