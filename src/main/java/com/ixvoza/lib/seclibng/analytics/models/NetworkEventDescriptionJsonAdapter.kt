/*
 * Converts NetworkEventDescription to and from JSON with Moshi. fromJson matches the eight
 * serialized names by their index in options and records which optional fields were present in a
 * bit mask. If every optional field was seen, it calls the ordinary constructor. Otherwise it
 * calls a cached reflective constructor that fills in the Kotlin defaults. toJson writes the same
 * eight names, so fields marked ignore are never read or written.
 */
package com.ixvoza.lib.seclibng.analytics.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class NetworkEventDescriptionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NetworkEventDescription>() {
    /**
     * The index order here drives the when branches in fromJson: requestDate is 0, endPoint is 1,
     * and so on through error at 7.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("requestDate", "endPoint",
            "responseTimeinMS", "protocol", "responseCode", "responseContentType", "responseMessage",
            "error")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "requestDate")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
            "tookMs")

    /**
     * This is the same String adapter as stringAdapter, but its nullable type lets the four
     * optional text fields keep a JSON null, whereas requestDate and endPoint turn a null into
     * unexpectedNull.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "protocol")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "responseCode")

    @Volatile
    private var constructorRef: Constructor<NetworkEventDescription>? = null

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("NetworkEventDescription").append(')')
    }

    override fun fromJson(reader: JsonReader): NetworkEventDescription {
        var requestDate: String? = null
        var url: String? = null
        var tookMs: Long? = 0L
        var protocol: String? = null
        var responseCode: Int? = 0
        var responseContentType: String? = null
        var responseMessage: String? = null
        var error: String? = null
        // Every bit starts set, meaning "use the default" for that constructor parameter. Bit n
        // stands for the n-th parameter in declaration order, so tookMs is bit 6 (0x40) and error
        // is bit 11 (0x800). Each branch below clears its bit once the field is read.
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated name overwrites the earlier value, so the last occurrence wins.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // requestDate and endPoint have no defaults and never touch mask. An explicit
                    // JSON null fails here, while an absent key fails later with missingProperty.
                    requestDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("requestDate",
                            "requestDate", reader)
                }
                1 -> {
                    url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url",
                            "endPoint", reader)
                }
                2 -> {
                    tookMs = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tookMs",
                            "responseTimeinMS", reader)
                    mask = mask and 0xffffffbf.toInt()
                }
                3 -> {
                    // A JSON null is stored and still clears the bit, so null is passed
                    // explicitly, which equals the default.
                    protocol = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffff7f.toInt()
                }
                4 -> {
                    responseCode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("responseCode",
                            "responseCode", reader)
                    mask = mask and 0xfffffeff.toInt()
                }
                5 -> {
                    responseContentType = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffdff.toInt()
                }
                6 -> {
                    responseMessage = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffbff.toInt()
                }
                7 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffff7ff.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffff03f is -1 with bits 6 to 11 cleared, so it means all six optional fields were
        // present and only the ignored fields need defaults. For example, JSON holding only
        // requestDate, endPoint and responseCode leaves mask at 0xfffffeff, which fails this test.
        if (mask == 0xfffff03f.toInt()) {
            return NetworkEventDescription(
                requestDate = requestDate ?: throw Util.missingProperty("requestDate", "requestDate",
                        reader),
                url = url ?: throw Util.missingProperty("url", "endPoint", reader),
                tookMs = tookMs!!,
                protocol = protocol,
                responseCode = responseCode!!,
                responseContentType = responseContentType,
                responseMessage = responseMessage,
                error = error
            )
        } else {
            // The parameter types must follow the declaration order of NetworkEventDescription
            // exactly, followed by the int mask and the marker type; otherwise
            // getDeclaredConstructor throws NoSuchMethodException.
            val localConstructor: Constructor<NetworkEventDescription> = this.constructorRef ?:
                    NetworkEventDescription::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, MutableMap::class.java, String::class.java, String::class.java,
                    Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, String::class.java,
                    Int::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // The null and 0L placeholders fill traceId, requestHeaders, httpType and startTime.
            // Their bits are still set, so the constructor swaps in defaults, and startTime comes
            // from TimeHelper.now() at this point. In the example above, tookMs, protocol,
            // responseContentType, responseMessage and error also keep their bits and become 0 or
            // null.
            return localConstructor.newInstance(
                requestDate ?: throw Util.missingProperty("requestDate", "requestDate", reader),
                null,
                null,
                null,
                url ?: throw Util.missingProperty("url", "endPoint", reader),
                0L,
                tookMs,
                protocol,
                responseCode,
                responseContentType,
                responseMessage,
                error,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: NetworkEventDescription?) {
        // A null value throws instead of producing JSON null, and wrapping this adapter with
        // nullSafe() is what allows null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All eight names are written in this fixed order every time, including null optional
        // fields. No masking happens here, so output is masked only if mask() ran on the object
        // first.
        writer.beginObject()
        writer.name("requestDate")
        stringAdapter.toJson(writer, value_.requestDate)
        writer.name("endPoint")
        stringAdapter.toJson(writer, value_.url)
        writer.name("responseTimeinMS")
        longAdapter.toJson(writer, value_.tookMs)
        writer.name("protocol")
        nullableStringAdapter.toJson(writer, value_.protocol)
        writer.name("responseCode")
        intAdapter.toJson(writer, value_.responseCode)
        writer.name("responseContentType")
        nullableStringAdapter.toJson(writer, value_.responseContentType)
        writer.name("responseMessage")
        nullableStringAdapter.toJson(writer, value_.responseMessage)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.endObject()
    }
}
