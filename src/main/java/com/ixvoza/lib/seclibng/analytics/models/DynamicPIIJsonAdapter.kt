/*
 * Converts DynamicPII to and from JSON with Moshi. Reading starts from DynamicPII.default() and
 * replaces a field each time its key appears, so missing keys keep their defaults and a repeated
 * key keeps its last value. Writing emits all three names in a fixed order.
 */
package com.ixvoza.lib.seclibng.analytics.models

import com.ixvoza.lib.seclibng.analytics.enums.EventType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DynamicPIIJsonAdapter(moshi: Moshi) : JsonAdapter<DynamicPII>() {
    /**
     * Option indexes 0, 1 and 2 match the when branches in fromJson, so reordering these names
     * changes which field a key fills.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "pattern", "mask")

    /**
     * Declared nullable, so an explicit JSON null for type is stored as null, unlike pattern and
     * mask.
     */
    private val nullableListOfEventTypeAdapter: JsonAdapter<List<EventType>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, EventType::class.java), emptySet(), "type")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "pattern")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "mask")

    override fun toString(): String = "GeneratedJsonAdapter(DynamicPII)"

    override fun fromJson(reader: JsonReader): DynamicPII {
        var result = DynamicPII.default()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> result = result.copy(type = nullableListOfEventTypeAdapter.fromJson(reader))
                // A null pattern throws JsonDataException through Util.unexpectedNull instead of
                // keeping the default. For example, {"pattern": null} fails, while {} gives an
                // empty list.
                1 -> result = result.copy(pattern = listOfStringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("pattern", "pattern", reader))
                // A null mask also throws, while a missing mask leaves "***".
                2 -> result = result.copy(mask = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("mask", "mask", reader))
                else -> {
                    // An unknown key, for example "extra": [1, 2], is consumed whole, so reading
                    // continues at the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return result
    }

    override fun toJson(writer: JsonWriter, value_: DynamicPII?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // A null type is written as null only if the writer serializes nulls; otherwise Moshi
        // drops this name.
        writer.name("type")
        nullableListOfEventTypeAdapter.toJson(writer, value_.type)
        writer.name("pattern")
        listOfStringAdapter.toJson(writer, value_.pattern)
        writer.name("mask")
        stringAdapter.toJson(writer, value_.mask)
        writer.endObject()
    }
}
