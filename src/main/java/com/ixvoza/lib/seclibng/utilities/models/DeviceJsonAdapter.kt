/*
 * Reads a Device by matching each JSON name to its position in options and parsing the value with
 * the adapter for that property's type into a slot array. The Device is built once the object
 * ends. Writing emits the names in a fixed order. The same index numbers tie together options, the
 * slot array and the required calls, so adding a property means changing all three.
 */
package com.ixvoza.lib.seclibng.utilities.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceJsonAdapter(moshi: Moshi) : JsonAdapter<Device>() {
    /**
     * Position in this list is the selectName index used in fromJson.
     */
    private val options = JsonReader.Options.of("manufacturer", "model", "cpu_name", "os_version",
        "os_name", "platform", "locale", "total_ram", "used_ram", "orientation", "screen_resolution",
        "storage", "storage_available", "is_rooted", "device_bearer")

    /**
     * The last argument names the property in Moshi's diagnostics. One adapter per type serves
     * every property of that type, for example stringAdapter serves eight properties.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "manufacturer")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "cpuName")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "totalRam")
    private val orientationAdapter: JsonAdapter<Orientation> = moshi.adapter(Orientation::class.java, emptySet(), "orientation")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "isRooted")

    override fun toString() = "GeneratedJsonAdapter(Device)"

    override fun fromJson(reader: JsonReader): Device {
        // There is one slot per name in options, and a slot stays null until its name has been
        // read.
        val values = arrayOfNulls<Any>(15)
        reader.beginObject()
        while (reader.hasNext()) {
            // A name that appears twice keeps the later value, because its slot is simply
            // overwritten.
            when (val index = reader.selectName(options)) {
                2 -> values[2] = nullableStringAdapter.fromJson(reader)
                // These indices are total_ram, used_ram, storage and storage_available.
                7, 8, 11, 12 -> values[index] = longAdapter.fromJson(reader)
                9 -> values[9] = orientationAdapter.fromJson(reader)
                13 -> values[13] = booleanAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                else -> values[index] = stringAdapter.fromJson(reader)
            }
        }
        // The required checks run only after the whole object has been read, so names may arrive
        // in any order.
        reader.endObject()
        // Every value but cpu_name is required.
        fun <T> required(index: Int): T {
            // The cast is unchecked because T is erased, so only a null slot throws. Example:
            // input without "model" leaves slot 1 null, so required(1) throws a missing-property
            // error for model.
            @Suppress("UNCHECKED_CAST")
            return values[index] as T ?: throw Util.missingProperty(
                options.strings()[index], options.strings()[index], reader)
        }
        // cpu_name is taken straight from its slot and may stay null.
        return Device(
            manufacturer = required(0), model = required(1), cpuName = values[2] as String?,
            osVersion = required(3), osName = required(4), platform = required(5),
            locale = required(6), totalRam = required(7), usedRam = required(8),
            orientation = required(9), screenResolution = required(10), storage = required(11),
            storageAvailable = required(12), isRooted = required(13), deviceBearer = required(14)
        )
    }

    override fun toJson(writer: JsonWriter, value: Device?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("manufacturer"); stringAdapter.toJson(writer, value.manufacturer)
        writer.name("model"); stringAdapter.toJson(writer, value.model)
        // With the writer's default of not serializing nulls, a null cpuName drops the cpu_name
        // pair from the output.
        writer.name("cpu_name"); nullableStringAdapter.toJson(writer, value.cpuName)
        writer.name("os_version"); stringAdapter.toJson(writer, value.osVersion)
        writer.name("os_name"); stringAdapter.toJson(writer, value.osName)
        writer.name("platform"); stringAdapter.toJson(writer, value.platform)
        writer.name("locale"); stringAdapter.toJson(writer, value.locale)
        writer.name("total_ram"); longAdapter.toJson(writer, value.totalRam)
        writer.name("used_ram"); longAdapter.toJson(writer, value.usedRam)
        writer.name("orientation"); orientationAdapter.toJson(writer, value.orientation)
        writer.name("screen_resolution"); stringAdapter.toJson(writer, value.screenResolution)
        writer.name("storage"); longAdapter.toJson(writer, value.storage)
        writer.name("storage_available"); longAdapter.toJson(writer, value.storageAvailable)
        writer.name("is_rooted"); booleanAdapter.toJson(writer, value.isRooted)
        writer.name("device_bearer"); stringAdapter.toJson(writer, value.deviceBearer)
        writer.endObject()
    }
}
