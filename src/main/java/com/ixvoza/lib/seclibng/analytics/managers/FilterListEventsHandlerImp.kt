/*
 * Decides whether an event matches any pattern in a JSON filter list. The event is serialized to
 * JSON and read back as a map. Each list entry is an object, and every one of its keys must exist
 * in that map with a value that matches the entry's wildcard pattern. Subclasses supply the list,
 * the result used when no list is stored, and the log line for a hit.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.squareup.moshi.adapter
import com.ixvoza.lib.seclibng.analytics.interfaces.FilterListEventsHandler
import com.ixvoza.lib.seclibng.analytics.models.Event
import com.ixvoza.lib.seclibng.common.moshi
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.regex.Pattern

abstract class FilterListEventsHandlerImp : FilterListEventsHandler {

    abstract fun logVerbose(pattern: String)
    abstract suspend fun getListFromStorage(): JSONArray?
    abstract fun getDefaultFilteringValue(): Boolean

    fun Boolean.toInt() = if (this) 1 else 0

    override suspend fun validateAgainstFilteringList(event: Event): Boolean {
        val list = getListFromStorage()
        if (list != null) {
            return isValidEvent(
                moshi(null).adapter<Event>().toJson(event),
                list
            )
        }
        return getDefaultFilteringValue()
    }

    private fun isEventMatchPattern(
        eventMap: Map<*, *>?,
        key: String,
        value: String
    ): Boolean {
        try {
            if (isValidPattern(value) && eventMap != null && eventMap.containsKey(key)) {
                val eventValue = eventMap[key] ?: ""
                return isMatching(value, eventValue.toString())
            }
        } catch (e: Exception) {
        }
        // Bad star placement, a missing key, or a regex error from other pattern characters all
        // end here as no match.
        return false
    }

    // '*' is a wildcard for digits, whitespace, word characters and hyphens
    private fun isMatching(regex: String, value: String): Boolean {
        // Other regex characters pass through unescaped, and matches() needs the whole value to
        // match; e.g. "login*" matches "Login-Page" because case is ignored.
        return Pattern.compile(
            regex.replace("*", "[\\d\\s\\w-]*"),
            Pattern.CASE_INSENSITIVE
        )
            .matcher(value).matches()
    }

    private fun isValidEvent(event: String, patterns: JSONArray): Boolean {
        var matchPattern = false
        if (event.isEmpty()) return false
        return try {
            val eventMap = moshi().adapter(Map::class.java).fromJson(event)
            for (i in 0 until patterns.length()) {
                val pattern: JSONObject = patterns.optJSONObject(i) ?: continue
                val keys = pattern.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = pattern.optString(key)
                    matchPattern = isEventMatchPattern(eventMap, key, value)
                    // Keys within one entry are combined with AND; the first entry whose keys all
                    // match decides the result.
                    if (!matchPattern) break
                }
                if (matchPattern) {
                    logVerbose("$pattern")
                    return matchPattern
                }
            }
            matchPattern
        }catch(e: JSONException) {
            false
        }
    }

    // Stars are only allowed at the start and/or end, or a single one when neither is used
    private fun isValidPattern(pattern: String): Boolean {
        // Examples: "*abc*" gives valid 2 and two stars, so it passes; "a*b" gives limit 1, so it
        // passes; "a*b*" gives valid 1 and two stars, so it fails.
        val valid = pattern.startsWith('*').toInt() + pattern.endsWith('*').toInt()
        var numOfStar = 0
        for (i in pattern.indices) {
            if (pattern[i] == '*') {
                numOfStar += 1
            }
        }
        return numOfStar <= (if (valid == 0) 1 else valid)
    }
}
