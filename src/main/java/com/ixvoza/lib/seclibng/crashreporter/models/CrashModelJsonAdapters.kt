/*
 * Converts the crash report classes to and from JSON, with one adapter per class. Each fromJson
 * asks readFields to collect values by the position of their name in the adapter's options, then
 * builds the object, failing through required when a non-null field is absent. Nested objects and
 * lists go to adapters fetched from the Moshi instance in the constructor. Each toJson rejects a
 * null value and writes every field in options order, nullable ones included. Adding a field means
 * extending options, the when branches and toJson together, with the indexes kept aligned.
 */
package com.ixvoza.lib.seclibng.crashreporter.models

import com.ixvoza.lib.seclibng.utilities.models.ApplicationDetails
import com.ixvoza.lib.seclibng.utilities.models.Device
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Reads an object whose names are listed in options into an array by position; unknown names are
 * skipped and a missing required name fails.
 */
private fun JsonReader.readFields(options: JsonReader.Options, read: (Int) -> Any?): Array<Any?> {
    // One slot per option name, so values[i] holds the value for name i, or null when that name
    // never appears.
    val values = arrayOfNulls<Any>(options.strings().size)
    beginObject()
    while (hasNext()) {
        // selectName matches the next name against options and returns its index; a name given
        // twice keeps only the later value, e.g. {"name":"A","name":"B"} ends with values[0] = B.
        when (val index = selectName(options)) {
            -1 -> {
                // Unknown name, skip it.
                skipName()
                // selectName leaves an unmatched name unconsumed, so it must be skipped before its
                // value.
                skipValue()
            }
            else -> values[index] = read(index)
        }
    }
    // Consumes the closing brace, so the reader stands after this object, ready for the parent's
    // next name.
    endObject()
    return values
}

/**
 * Returns the value at index cast to T, or throws Moshi's missing-property error naming the option
 * when the slot is null, whether the name was absent or its value was JSON null.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Array<Any?>.required(index: Int, options: JsonReader.Options, reader: JsonReader): T =
    this[index] as T ?: throw Util.missingProperty(options.strings()[index], options.strings()[index], reader)

/**
 * Thrown by every toJson here when handed a null value, so writing a null needs the nullSafe
 * wrapper.
 */
private fun nullValue(): Nothing =
    throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")

class CrashModelJsonAdapter(moshi: Moshi) : JsonAdapter<CrashModel>() {
    // Option order fixes the indexes used in fromJson: metadata 0, exception 1, threads 2.
    private val options = JsonReader.Options.of("metadata", "exception", "threads")
    private val metadataAdapter: JsonAdapter<Metadata> = moshi.adapter(Metadata::class.java, emptySet(), "metadata")
    private val exceptionAdapter: JsonAdapter<ExceptionDetails> =
        moshi.adapter(ExceptionDetails::class.java, emptySet(), "exception")
    // Built from a parameterized List type, so each element goes through CrashThread's adapter.
    private val threadsAdapter: JsonAdapter<List<CrashThread>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, CrashThread::class.java), emptySet(), "threads")

    override fun toString() = "GeneratedJsonAdapter(CrashModel)"

    override fun fromJson(reader: JsonReader): CrashModel {
        val values = reader.readFields(options) {
            when (it) {
                0 -> metadataAdapter.fromJson(reader)
                1 -> exceptionAdapter.fromJson(reader)
                else -> threadsAdapter.fromJson(reader)
            }
        }
        // metadata and exception are required; threads stays optional and is null when its name is
        // absent.
        @Suppress("UNCHECKED_CAST")
        return CrashModel(values.required(0, options, reader), values.required(1, options, reader),
            values[2] as List<CrashThread>?)
    }

    override fun toJson(writer: JsonWriter, value: CrashModel?) {
        if (value == null) nullValue()
        writer.beginObject()
        writer.name("metadata"); metadataAdapter.toJson(writer, value.metadata)
        writer.name("exception"); exceptionAdapter.toJson(writer, value.exception)
        // threads is always named, even when null, leaving how a null is written to
        // threadsAdapter.
        writer.name("threads"); threadsAdapter.toJson(writer, value.threads)
        writer.endObject()
    }
}

class MetadataJsonAdapter(moshi: Moshi) : JsonAdapter<Metadata>() {
    /**
     * Indexes: event 0, device 1, application 2, and all three are required.
     */
    private val options = JsonReader.Options.of("event", "device", "application")
    private val eventAdapter: JsonAdapter<CrashEvent> = moshi.adapter(CrashEvent::class.java, emptySet(), "event")
    private val deviceAdapter: JsonAdapter<Device> = moshi.adapter(Device::class.java, emptySet(), "device")
    private val applicationAdapter: JsonAdapter<ApplicationDetails> =
        moshi.adapter(ApplicationDetails::class.java, emptySet(), "application")

    override fun toString() = "GeneratedJsonAdapter(Metadata)"

    override fun fromJson(reader: JsonReader): Metadata {
        val values = reader.readFields(options) {
            when (it) {
                0 -> eventAdapter.fromJson(reader)
                1 -> deviceAdapter.fromJson(reader)
                else -> applicationAdapter.fromJson(reader)
            }
        }
        return Metadata(values.required(0, options, reader), values.required(1, options, reader),
            values.required(2, options, reader))
    }

    override fun toJson(writer: JsonWriter, value: Metadata?) {
        if (value == null) nullValue()
        writer.beginObject()
        writer.name("event"); eventAdapter.toJson(writer, value.event)
        writer.name("device"); deviceAdapter.toJson(writer, value.device)
        writer.name("application"); applicationAdapter.toJson(writer, value.application)
        writer.endObject()
    }
}

class CrashEventJsonAdapter(moshi: Moshi) : JsonAdapter<CrashEvent>() {
    /**
     * Indexes: internal_id 0, is_crash 1, date_time 2, and all three are required.
     */
    private val options = JsonReader.Options.of("internal_id", "is_crash", "date_time")
    /**
     * One String adapter serves both internal_id and date_time.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "internalId")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "isCrash")

    override fun toString() = "GeneratedJsonAdapter(CrashEvent)"

    override fun fromJson(reader: JsonReader): CrashEvent {
        val values = reader.readFields(options) {
            // Only index 1 is boolean, so {"internal_id":"a","is_crash":true,"date_time":"t"}
            // fills values as [a, true, t].
            if (it == 1) booleanAdapter.fromJson(reader) else stringAdapter.fromJson(reader)
        }
        return CrashEvent(values.required(0, options, reader), values.required(1, options, reader),
            values.required(2, options, reader))
    }

    override fun toJson(writer: JsonWriter, value: CrashEvent?) {
        if (value == null) nullValue()
        writer.beginObject()
        writer.name("internal_id"); stringAdapter.toJson(writer, value.internalId)
        writer.name("is_crash"); booleanAdapter.toJson(writer, value.isCrash)
        writer.name("date_time"); stringAdapter.toJson(writer, value.dateTime)
        writer.endObject()
    }
}

class ExceptionDetailsJsonAdapter(moshi: Moshi) : JsonAdapter<ExceptionDetails>() {
    private val options = JsonReader.Options.of("name")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")

    override fun toString() = "GeneratedJsonAdapter(ExceptionDetails)"

    override fun fromJson(reader: JsonReader): ExceptionDetails {
        // There is a single option, so readFields only ever passes index 0 and the lambda can
        // ignore it.
        val values = reader.readFields(options) { stringAdapter.fromJson(reader) }
        return ExceptionDetails(values.required(0, options, reader))
    }

    override fun toJson(writer: JsonWriter, value: ExceptionDetails?) {
        if (value == null) nullValue()
        writer.beginObject()
        writer.name("name"); stringAdapter.toJson(writer, value.name)
        writer.endObject()
    }
}

class CrashThreadJsonAdapter(moshi: Moshi) : JsonAdapter<CrashThread>() {
    /**
     * Indexes: crashed 0, current 1, id 2, name 3, stack 4; the first four are required.
     */
    private val options = JsonReader.Options.of("crashed", "current", "id", "name", "stack")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "crashed")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    private val stackAdapter: JsonAdapter<List<ThreadStackTrace>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ThreadStackTrace::class.java), emptySet(), "stack")

    override fun toString() = "GeneratedJsonAdapter(CrashThread)"

    override fun fromJson(reader: JsonReader): CrashThread {
        val values = reader.readFields(options) {
            when (it) {
                // Booleans for crashed and current, strings for id and name, and the stack list
                // for index 4.
                0, 1 -> booleanAdapter.fromJson(reader)
                2, 3 -> stringAdapter.fromJson(reader)
                else -> stackAdapter.fromJson(reader)
            }
        }
        // Only stack may be missing or null, so
        // {"crashed":true,"current":false,"id":"1","name":"main"} builds a CrashThread with stack
        // null.
        @Suppress("UNCHECKED_CAST")
        return CrashThread(values.required(0, options, reader), values.required(1, options, reader),
            values.required(2, options, reader), values.required(3, options, reader),
            values[4] as List<ThreadStackTrace>?)
    }

    override fun toJson(writer: JsonWriter, value: CrashThread?) {
        if (value == null) nullValue()
        writer.beginObject()
        writer.name("crashed"); booleanAdapter.toJson(writer, value.crashed)
        writer.name("current"); booleanAdapter.toJson(writer, value.current)
        writer.name("id"); stringAdapter.toJson(writer, value.id)
        writer.name("name"); stringAdapter.toJson(writer, value.name)
        writer.name("stack"); stackAdapter.toJson(writer, value.stack)
        writer.endObject()
    }
}
