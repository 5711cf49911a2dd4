/*
 * Builds an analytics event from a positional list of strings and broadcasts it as a Serializable
 * extra of an Intent. The public sendEvent reads the first four strings as element, description,
 * page and subpage, and turns later strings into key/value pairs. It logs every field, then hands
 * the filled object to the private overload, which wraps it in the broadcast. Nothing is kept
 * between calls: each call builds a fresh object and map.
 */
package com.ixvoza.idsdk.id.analytics

import android.content.Context
import android.content.Intent
import android.util.Log

import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants

import java.io.Serializable
import java.util.HashMap

/**
 * Serializable so an instance can travel as an Intent extra; all fields stay null until sendEvent
 * fills them.
 */
class IDSDKEvents : Serializable {

    var eventElement: String? = null
    var pageName: String? = null
    var subPageName: String? = null
    var eventDescription: String? = null
    var payload: Map<String, String>? = null

    companion object {
        val ACTION_IDSDK_EVENT = "com.ixvoza.idsdk.analytics.events"
        val IDSDK_EVENT = "idsdk_event"
        private const val TAG = "IDSDKEvents"
        @JvmStatic
        fun sendEvent(context: Context, vararg args: String?) {
            // Null arguments become empty strings here, so every field and map entry below is
            // non-null and the !! in the log calls cannot fail.
            val params = Array(args.size) { args[it] ?: "" }
            if (params.size < 1) {
                throw IllegalArgumentException("sendEvent() needs at least the name of the event")
            }
            val eventElement: String // mandatory for all events
            // These defaults stay for any position the caller leaves out; in the one- and
            // two-argument cases pageName is reassigned from subPageName, which still holds this
            // same default.
            var pageName = SmapiConstants.PARAM_NOT_AVAILABLE // optional
            var subPageName = SmapiConstants.PARAM_NOT_AVAILABLE // optional
            var eventDesc = SmapiConstants.PARAM_NOT_AVAILABLE // optional
            val customEventProps: MutableMap<String, String> = HashMap()

            // Positional order is element, description, page, subpage, which differs from the
            // field order; for example ("login", "ok", "home") gives description "ok" and page
            // "home", with subpage left at the default. Five or more arguments are read like four,
            // and the rest are handled below.
            when (params.size) {
                1 -> {
                    eventElement = params[0]
                    pageName = subPageName
                }
                2 -> {
                    eventElement = params[0]
                    eventDesc = params[1]
                    pageName = subPageName
                }
                3 -> {
                    eventElement = params[0]
                    eventDesc = params[1]
                    pageName = params[2]
                }
                4 -> {
                    eventElement = params[0]
                    eventDesc = params[1]
                    pageName = params[2]
                    subPageName = params[3]
                }
                else -> {
                    eventElement = params[0]
                    eventDesc = params[1]
                    pageName = params[2]
                    subPageName = params[3]
                }
            }

            // The version and time entries are added only when at least five arguments are passed,
            // so a call with four or fewer sends an empty payload.
            if (params.size > 4) {
                // Pairs are read from index 4; for seven arguments evenSize is 6, so only index 4
                // → 5 becomes an entry and index 6 is dropped. A repeated key keeps its last
                // value.
                val evenSize = if (params.size % 2 == 0) params.size else params.size - 1// ignore the last param if odd
                var i = 4 // custom key/value pairs start at index 4
                while (i < evenSize) {
                    customEventProps[params[i]] = params[i + 1]
                    i += 2
                }
                // Written after the caller's pairs, so these two keys overwrite any caller entries
                // with the same names.
                customEventProps["idsdk-version"] = "1.0.50"
                customEventProps["time"] = Utility.getHumanReadableDate(System.currentTimeMillis())
            }

            val idsdkEvent = IDSDKEvents()
            idsdkEvent.eventElement = eventElement
            idsdkEvent.pageName = pageName
            idsdkEvent.subPageName = subPageName
            idsdkEvent.eventDescription = eventDesc
            idsdkEvent.payload = customEventProps
            Log.i(TAG, idsdkEvent.eventElement!!)
            Log.i(TAG, idsdkEvent.pageName!!)
            Log.i(TAG, idsdkEvent.subPageName!!)
            Log.i(TAG, idsdkEvent.eventDescription!!)
            for (key in customEventProps.keys) {
                val value = customEventProps[key]
                Log.i(TAG, "Key: $key")
                Log.i(TAG, "Value: $value")
            }
            // Resolves to the private overload because the second argument is an IDSDKEvents, not
            // strings.
            sendEvent(context, idsdkEvent)
        }

        private fun sendEvent(context: Context, idsdkEvent: IDSDKEvents) {
            val analyticsIntent = Intent()
            analyticsIntent.action = ACTION_IDSDK_EVENT
            // Lets the broadcast reach receivers in apps that are in the stopped state, which
            // Android otherwise skips.
            analyticsIntent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            analyticsIntent.putExtra(IDSDK_EVENT, idsdkEvent)
            // sendBroadcast returns at once with no result, so the caller cannot tell whether any
            // receiver got the event.
            context.sendBroadcast(analyticsIntent)
        }
    }
}
