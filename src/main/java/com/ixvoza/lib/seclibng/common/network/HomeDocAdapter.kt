/*
 * Moshi adapter that turns the entries of a JSON object's "links" into (name, href) pairs, using
 * "NA" when an entry has no href; e.g. {"links":{"a":{"href":"u"}}} gives [("a","u")]. Writing
 * back only opens an object.
 */
package com.ixvoza.lib.seclibng.common.network

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import java.io.IOException

internal class HomeDocAdapter {

    @FromJson
    fun mapFromJson(jsonResponse: Map<String, Any>): List<Pair<String, String>> {
        @Suppress("UNCHECKED_CAST")
        return (jsonResponse["links"] as Map<String, Any>).map {
            it.key to ((it.value as Map<String, String>)["href"] ?: "NA")
        }
    }

    /**
     * Serialization back to json is not needed; this only begins an object.
     */
    @ToJson
    @Throws(IOException::class)
    fun mapToJson(writer: JsonWriter, links: List<Pair<String, String>>) {
        writer.beginObject()
    }
}
