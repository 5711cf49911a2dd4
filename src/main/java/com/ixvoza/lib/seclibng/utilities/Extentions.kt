package com.ixvoza.lib.seclibng.utilities

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * This file consists of secLibng Common Extension functions for Context and Map
 * */


const val KEY_LOGGER_PREFIX = "SecLib:"
/**
 * Meta-data is looked up under this prefix, a dot, then the caller's key.
 */
private const val KEY_METADATA = "com.ixvoza.lib.seclibng"

/**
 * This method is to read MetaData values like String
 * */
internal fun Context.stringMetaData(key: String): String? {
    // Any failure while reading gives null, so the overloads with a default fall back to it.
    return try {
        metaData()?.getString("$KEY_METADATA.$key")
    } catch (exception: Exception) {
        null
    }
}

/**
 * This method is to read MetaData values like String
 * */
internal fun Context.stringMetaData(key: String, defaultValue: String): String {
    return stringMetaData(key) ?: defaultValue
}

/**
 * This method is to read MetaData values like Boolean
 * */
internal fun Context.booleanMetaData(key: String): Boolean? {
    return try {
        // Bundle.getBoolean gives false for a missing key, so null comes only from a missing
        // bundle or a failed read. The caller's default is therefore not used for an absent key.
        metaData()?.getBoolean("$KEY_METADATA.$key")
    } catch (exception: Exception) {
        null
    }
}

/**
 * This method is to read MetaData value
 * */
internal fun Context.booleanMetaData(key: String, defaultValue: Boolean): Boolean {
    return booleanMetaData(key) ?: defaultValue
}

/**
 * This method is to return default verbose logging code
 * */
internal fun Context.defaultVerboseEnabled(): Boolean {
    return booleanMetaData("DEFAULT_VERBOSE_LOGGING_ENABLED", false)
}

/**
 * This method is to return meta data values
 * */
private fun Context.metaData(): Bundle? {
    return try {
        val ai = packageManager.getApplicationInfo(this.packageName,
            PackageManager.GET_META_DATA)
        ai.metaData
    } catch (e: PackageManager.NameNotFoundException) {
        // When the package can't be found, there is no meta-data, and lookups give null.
        null
    }
}

/**
 * Extension functions special to Map
 */
internal fun Map<*, *>.getStringOrDefault(key: String, defaultValue: String): String {
    return (get(key) as? String) ?: defaultValue
}

internal fun Map<*, *>.getBooleanOrDefault(key: String, defaultValue: Boolean): Boolean {
    return (get(key) as? Boolean) ?: defaultValue
}

internal fun Map<*, *>.getListOrDefault(key: String, defaultValue: Set<String>?): Collection<String>? {
    // Only an ArrayList value matches. Any other collection type falls back to the default.
    return (get(key) as? ArrayList<String>) ?: defaultValue
}

internal fun Map<*, *>.getIntOrDefault(key: String, defaultValue: Int): Int {
    // A number stored as Long or Double is not an Int, so it also gives the default.
    return (get(key) as? Int) ?: defaultValue
}
