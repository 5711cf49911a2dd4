package com.ixvoza.lib.seclibng.core.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi JsonAdapter for ApiRetry class.
 * <br/>
 * Provides JSON serialization and deserialization
 * for the ApiRetry data class, including proper handling of null values
 * and default values.
 *
 * @param moshi Moshi instance for creating individual field adapters
 */
internal class ApiRetryJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ApiRetry>() {
    /** JSON field names for options */
    private val options: JsonReader.Options =
        JsonReader.Options.of("enabled", "limited", "count", "interval")

    /** Adapter for Boolean fields */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "enabled")
    /** Adapter for Int fields */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "count")

    /** Cached defaults constructor of ApiRetry, used when some fields are absent */
    @Volatile
    private var constructorRef: Constructor<ApiRetry>? = null

    /**
     * Returns a human-readable string representation of this adapter.
     *
     * @return String representation in format "GeneratedJsonAdapter(ApiRetry)"
     */
    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("ApiRetry").append(')')
    }

    /**
     * Deserializes JSON to ApiRetry object.
     *
     * Parses JSON fields and creates ApiRetry instance.
     * Absent fields take the ApiRetry defaults.
     *
     * @param reader JsonReader to read from
     * @return ApiRetry object with all configured values
     * @throws JsonDataException when a field is explicitly null
     */
    override fun fromJson(reader: JsonReader): ApiRetry {
        // These are placeholders only. For fields that are never read, the defaults constructor
        // ignores them.
        var enabled: Boolean? = false
        var limited: Boolean? = false
        var count: Int? = 0
        var interval: Int? = 0
        // Each bit still set marks a field that was not read from JSON
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the field's index in options, or -1 for an unlisted name.
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null throws JsonDataException. Only an absent field takes
                    // the default.
                    enabled = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("enabled", "enabled", reader)
                    // Bit 0 is enabled, 1 limited, 2 count and 3 interval. The bits must follow
                    // the constructor's parameter order.
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    limited = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("limited", "limited", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    count = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("count", "count", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    interval = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("interval", "interval", reader)
                    mask0 = mask0 and 8.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -16 is -1 with its low four bits cleared, so all four fields were read. For example,
        // JSON holding only "count" leaves mask0 = -1 and 4.inv() = -5, and the defaults path
        // runs.
        if (mask0 == -16) {
            return ApiRetry(
                enabled = enabled as Boolean,
                limited = limited as Boolean,
                count = count as Int,
                interval = interval as Int
            )
        }
        // Some fields are missing: let the defaults constructor fill them in
        val localConstructor: Constructor<ApiRetry> = this.constructorRef
            ?: ApiRetry::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Set bits in mask0 tell the synthetic constructor which arguments to replace with the
        // ApiRetry defaults. The trailing null fills the marker parameter.
        return localConstructor.newInstance(enabled, limited, count, interval, mask0, null)
    }

    /**
     * Serializes ApiRetry object to JSON.
     *
     * Writes all ApiRetry fields as JSON object properties.
     * Rejects a null value.
     *
     * @param writer JsonWriter to write to
     * @param value ApiRetry object to serialize (non-null)
     * @throws NullPointerException when value is null
     */
    override fun toJson(writer: JsonWriter, value: ApiRetry?) {
        // Null is rejected here; an adapter wrapped with nullSafe() writes JSON null instead.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Written names must match options so that this output reads back through fromJson.
        writer.beginObject()
        writer.name("enabled")
        booleanAdapter.toJson(writer, value.enabled)
        writer.name("limited")
        booleanAdapter.toJson(writer, value.limited)
        writer.name("count")
        intAdapter.toJson(writer, value.count)
        writer.name("interval")
        intAdapter.toJson(writer, value.interval)
        writer.endObject()
    }
}
