/*
 * Converts an org.json JSONObject into a Kotlin Map by recursing into nested objects. jsonToMap
 * wraps toMap with logging and returns an empty map for a null object or a JSONException.
 */
package com.ixvoza.idsdk.id.utils.translator

import android.content.Context
import android.util.Log

import com.ixvoza.idsdk.utils.Printer

import org.json.JSONException
import org.json.JSONObject

object JsonUtils {
    private val TAG = "VodafoneIDSDK : " + JsonUtils::class.java.simpleName
    /**
     * Take in a JSONObject and return it as a regular Map.
     *
     * @param object - JsonObject
     */
    fun jsonToMap(context: Context?, `object`: JSONObject?): Map<String, Any> {
        // Starts empty and is only replaced when an object is given, so a null input yields an
        // empty map rather than null.
        var map: Map<*, *> = HashMap<Any?, Any?>()
        val printer = Printer.getInstance(context)
        printer!!.d(TAG, "converting json to Map")

        if (`object` != null) {
            map = try {
                toMap(`object`)
            } catch (ex: JSONException) {
                // In case of exception thrown,
                // Empty Map is returned
                printer.e("Exception JSONException" + Log.getStackTraceString(ex))
                HashMap<String, Any>()
            }

        }
        return map as Map<String, Any>
    }

    @Throws(JSONException::class)
    fun toMap(`object`: JSONObject): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        val keysItr = `object`.keys()
        while (keysItr.hasNext()) {
            val key = keysItr.next()
            var value: Any? = `object`.get(key)

            // Only nested objects are converted; arrays and JSONObject.NULL stay as org.json
            // values, so {"a":{"b":1}} gives an "a" entry that is itself a map.
            if (value is JSONObject) {
                value = toMap(value)
            }
            map[key] = value
        }
        return map
    }
}
