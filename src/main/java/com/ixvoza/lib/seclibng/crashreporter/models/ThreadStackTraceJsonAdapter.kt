/*
 * Converts a ThreadStackTrace to and from a JSON object whose keys are index, crashed, symbol,
 * address, offset and library, each of them optional. Reading goes through the object key by key.
 * Each known key goes to a shared Int, Boolean or String adapter taken from the given Moshi, and
 * any other key is skipped. Writing always emits all six keys in that fixed order. The options
 * list and the when branches in fromJson use one index order, so change them together.
 */
package com.ixvoza.lib.seclibng.crashreporter.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ThreadStackTraceJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ThreadStackTrace>() {
    /**
     * selectName returns a key's position in this list, from 0 for index up to 5 for library, or
     * -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("index", "crashed", "symbol",
        "address", "offset", "library")

    /**
     * One Int adapter serves both index and offset, and the String adapter below serves symbol,
     * address and library.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "index")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "crashed")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "symbol")

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("ThreadStackTrace").append(')')
    }

    override fun fromJson(reader: JsonReader): ThreadStackTrace {
        var index: Int? = null
        var crashed: Boolean? = null
        var symbol: String? = null
        var address: String? = null
        var offset: Int? = null
        var library: String? = null
        reader.beginObject()
        // A key missing from the input leaves its field null, and a repeated key keeps its last
        // value; for {"index":3,"foo":true} the result has index 3 and every other field null.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> index = nullableIntAdapter.fromJson(reader)
                1 -> crashed = nullableBooleanAdapter.fromJson(reader)
                2 -> symbol = nullableStringAdapter.fromJson(reader)
                3 -> address = nullableStringAdapter.fromJson(reader)
                4 -> offset = nullableIntAdapter.fromJson(reader)
                5 -> library = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ThreadStackTrace(
            index = index,
            crashed = crashed,
            symbol = symbol,
            address = address,
            offset = offset,
            library = library
        )
    }

    override fun toJson(writer: JsonWriter, value: ThreadStackTrace?) {
        // A null object is rejected, not written as JSON null; callers that need null output must
        // wrap this adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("index")
        nullableIntAdapter.toJson(writer, value.index)
        writer.name("crashed")
        nullableBooleanAdapter.toJson(writer, value.crashed)
        writer.name("symbol")
        nullableStringAdapter.toJson(writer, value.symbol)
        writer.name("address")
        nullableStringAdapter.toJson(writer, value.address)
        writer.name("offset")
        nullableIntAdapter.toJson(writer, value.offset)
        writer.name("library")
        nullableStringAdapter.toJson(writer, value.library)
        writer.endObject()
    }
}
