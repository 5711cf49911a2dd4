package com.ixvoza.lib.seclibng.utilities.jsonadapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/**
 * Reads and writes the configuration file's JSON object as plain values: maps, lists, strings,
 * Doubles, Booleans and nulls.
 */
class ConfigJsonAdapter {
    @FromJson
    @Suppress("UNCHECKED_CAST")
    fun fromJson(reader: JsonReader): Map<String, Any?>? = reader.readJsonValue() as Map<String, Any?>?

    @ToJson
    fun toJson(writer: JsonWriter, value: Map<String, Any?>?) {
        writer.jsonValue(value)
    }
}
