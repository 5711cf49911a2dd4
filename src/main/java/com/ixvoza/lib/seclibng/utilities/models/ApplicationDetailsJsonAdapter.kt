/*
 * Converts ApplicationDetails objects to and from JSON objects with snake_case keys using Moshi.
 * fromJson matches each key to an index in options, reads the value with the String, AppState or
 * Orientation adapter, and clears one bit of a mask per key found. When every key was seen it
 * calls the constructor directly; otherwise it calls a defaults-aware constructor found by
 * reflection, which receives the mask and is cached in constructorRef across calls. toJson writes
 * all sixteen keys in the same order as options.
 */
package com.ixvoza.lib.seclibng.utilities.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import com.squareup.moshi.internal.Util

class ApplicationDetailsJsonAdapter(moshi: Moshi) : JsonAdapter<ApplicationDetails>() {

    @Volatile
    private var constructorRef: Constructor<ApplicationDetails>? = null

    /**
     * The position of each key here is the index selectName returns, the when branch that handles
     * it and the mask bit it clears, so reordering or inserting keys must be mirrored in fromJson.
     */
    private val options = JsonReader.Options.of("name", "bundle_id",
            "custom_bundle_id", "build_version", "display_version", "extension_id",
            "app_status", "battery_state", "carrier", "orientation",
            "current_view", "sdk_version", "core_version",
            "install_id", "user_id", "session_id")

    /**
     * Shared by all fourteen String properties; the "name" argument is only the field name Moshi
     * receives for this adapter.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "name")

    /**
     * Reads and writes appStatus, the only AppState property.
     */
    private val nullableAppStateAdapter: JsonAdapter<AppState?> = moshi.adapter(AppState::class.java,
            emptySet(), "appStatus")

    /**
     * Reads and writes orientation, the only Orientation property.
     */
    private val nullableOrientationAdapter: JsonAdapter<Orientation?> = moshi.adapter(Orientation::class.java,
            emptySet(), "orientation")

    override fun toString() = "GeneratedJsonAdapter(ApplicationDetails)"

    /**
     * Keys may arrive in any order; for a duplicate key the later value overwrites the earlier one
     * and its bit stays cleared.
     */
    override fun fromJson(reader: JsonReader): ApplicationDetails? {
        // Each bit still set marks a property absent from the JSON, left to its default value
        var mask = -1
        var name: String? = null
        var bundleID: String? = null
        var customBundleID: String? = null

        var buildVersion: String? = null
        var displayVersion: String? = null
        var extensionID: String? = null

        var appStatus: AppState? = null
        var batteryState: String? = null
        var carrier: String? = null

        var orientation: Orientation? = null
        var currentView: String? = null
        var sdkVersion: String? = null
        var coreSdkVersion: String? = null
        var installID: String? = null
        var userID: String? = null
        var sessionID: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a key not in options, and that branch discards both the
            // name and its value.
            when (reader.selectName(options)) {
                0 -> { name = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 0).inv() }
                1 -> { bundleID = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 1).inv() }
                2 -> { customBundleID = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 2).inv() }

                3 -> { buildVersion = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 3).inv() }
                4 -> { displayVersion = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 4).inv() }
                5 -> { extensionID = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 5).inv() }

                6 -> { appStatus = nullableAppStateAdapter.fromJson(reader); mask = mask and (1 shl 6).inv() }
                7 -> { batteryState = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 7).inv() }
                8 -> { carrier = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 8).inv() }

                9 -> { orientation = nullableOrientationAdapter.fromJson(reader); mask = mask and (1 shl 9).inv() }
                10 -> { currentView = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 10).inv() }
                11 -> { sdkVersion = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 11).inv() }
                12 -> { coreSdkVersion = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 12).inv() }

                13 -> { installID = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 13).inv() }
                14 -> { userID = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 14).inv() }
                15 -> { sessionID = nullableStringAdapter.fromJson(reader); mask = mask and (1 shl 15).inv() }

                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // All sixteen properties were present
        if (mask == 0xffff0000.toInt()) {
            // A key present with a JSON null counts as present, so null is passed here instead of
            // the property's default.
            return ApplicationDetails(
                    name = name, bundleID = bundleID, customBundleID = customBundleID,
                    buildVersion = buildVersion, displayVersion = displayVersion, extensionID = extensionID, appStatus = appStatus,
                    orientation = orientation, currentView = currentView,
                    batteryState = batteryState, carrier = carrier,
                    sDKVersion = sdkVersion, coreSdkVersion = coreSdkVersion ,
                    installID = installID, userID = userID, sessionID = sessionID)
        }
        // The looked-up signature is the sixteen property types in constructor order, then an Int
        // mask and the marker type; the Int tells the constructor which arguments to replace with
        // defaults.
        val localConstructor: Constructor<ApplicationDetails> = this.constructorRef
                ?: ApplicationDetails::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java, String::class.java,
                        AppState::class.java, String::class.java, String::class.java, Orientation::class.java,
                        String::class.java, String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Example: for {"name":"x"} only bit 0 is cleared, giving mask 0xFFFFFFFE, so the fifteen
        // properties on bits 1 to 15 take their defaults while name becomes "x"; null fills the
        // marker slot.
        return localConstructor.newInstance(name, bundleID, customBundleID, buildVersion, displayVersion,
                extensionID, appStatus, batteryState, carrier, orientation, currentView, sdkVersion,
                coreSdkVersion, installID, userID, sessionID, mask, null)
    }

    /**
     * Writes every property as a key, including those whose value is null, each through the same
     * adapter fromJson uses for it.
     */
    override fun toJson(writer: JsonWriter, value: ApplicationDetails?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as options, so JSON produced here lists fields in the
        // same order fromJson assigns their bits.
        writer.beginObject()
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("bundle_id")
        nullableStringAdapter.toJson(writer, value.bundleID)
        writer.name("custom_bundle_id")
        nullableStringAdapter.toJson(writer, value.customBundleID)

        writer.name("build_version")
        nullableStringAdapter.toJson(writer, value.buildVersion)
        writer.name("display_version")
        nullableStringAdapter.toJson(writer, value.displayVersion)
        writer.name("extension_id")
        nullableStringAdapter.toJson(writer, value.extensionID)

        writer.name("app_status")
        nullableAppStateAdapter.toJson(writer, value.appStatus)
        writer.name("battery_state")
        nullableStringAdapter.toJson(writer, value.batteryState)
        writer.name("carrier")
        nullableStringAdapter.toJson(writer, value.carrier)

        writer.name("orientation")
        nullableOrientationAdapter.toJson(writer, value.orientation)
        writer.name("current_view")
        nullableStringAdapter.toJson(writer, value.currentView)
        writer.name("sdk_version")
        nullableStringAdapter.toJson(writer, value.sDKVersion)
        writer.name("core_version")
        nullableStringAdapter.toJson(writer, value.coreSdkVersion)

        writer.name("install_id")
        nullableStringAdapter.toJson(writer, value.installID)
        writer.name("user_id")
        nullableStringAdapter.toJson(writer, value.userID)
        writer.name("session_id")
        nullableStringAdapter.toJson(writer, value.sessionID)
        writer.endObject()
    }
}
